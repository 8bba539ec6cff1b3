// Stand-in for the AliPlayer SDK (a native player, not served by any registry): the player's
// states, options, scale modes and listener interfaces.
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.NetworkStats;

public interface IPlayer {
    /**
     * Only four states exist here; the real SDK has more, such as paused, completion and error,
     * which this stub never reports.
     */
    int idle = 0;
    int prepared = 1;
    int started = 2;
    int stopped = 3;

    enum Option {
        RenderFPS,
        DownloadBitrate,
        VideoBitrate,
        AudioBitrate,
        IsAbrSwitching
    }

    enum ScaleMode {
        SCALE_ASPECT_FIT
    }

    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    interface OnStateChangedListener {
        void onStateChanged(int newState);
    }

    interface OnRenderingStartListener {
        void onRenderingStart();
    }

    interface OnVideoRenderedListener {
        void onVideoRendered(long timeMs, long pts);
    }

    interface OnInfoListener {
        void onInfo(InfoBean infoBean);
    }

    interface OnNetworkStatsListener {
        void onNetworkStats(NetworkStats stats);
    }

    interface OnErrorListener {
        void onError(ErrorInfo errorInfo);
    }

    interface OnLoadingStatusListener {
        void onLoadingBegin();

        void onLoadingProgress(int percent, float netSpeed);

        void onLoadingEnd();
    }

    void releaseAsync();
}
