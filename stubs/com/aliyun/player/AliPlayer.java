// Stand-in for the AliPlayer SDK (a native player and renderer, not served by any registry). It
// keeps what it is given and answers its getters from that. Like the real player it reports on
// the main looper: prepare() gives state prepared and onPrepared, start() state started and
// onRenderingStart, stop() state stopped; once releaseAsync() is done nothing more is reported. It
// decodes and renders nothing: the video size is the stream's, set by the host with
// setStreamVideoSize, and 0 until set.
package com.aliyun.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.videoview.AliDisplayView;

import java.util.ArrayList;
import java.util.List;

public class AliPlayer implements IPlayer {
    private static final List<AliPlayer> sLivePlayers = new ArrayList<>();
    private static int sStreamWidth;
    private static int sStreamHeight;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mStatus = idle;
    private boolean mReleased;
    private UrlSource mDataSource;
    private UrlSource mDowngradeSource;
    private PlayerConfig mConfig = new PlayerConfig();
    private boolean mMute;
    private float mVolume = 1f;
    private ScaleMode mScaleMode = ScaleMode.SCALE_ASPECT_FIT;
    private AliDisplayView mDisplayView;
    private OnPreparedListener mOnPreparedListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnStateChangedListener mOnStateChangedListener;
    private OnRenderingStartListener mOnRenderingStartListener;
    private OnVideoRenderedListener mOnVideoRenderedListener;
    private OnInfoListener mOnInfoListener;
    private OnNetworkStatsListener mOnNetworkStatsListener;
    private OnErrorListener mOnErrorListener;
    private OnLoadingStatusListener mOnLoadingStatusListener;

    AliPlayer(Context context) {
        synchronized (sLivePlayers) {
            sLivePlayers.add(this);
        }
    }

    /**
     * The video size of the stream from now on. Every prepared player still alive reports it.
     */
    public static void setStreamVideoSize(int width, int height) {
        List<AliPlayer> players;
        synchronized (sLivePlayers) {
            sStreamWidth = width;
            sStreamHeight = height;
            players = new ArrayList<>(sLivePlayers);
        }
        for (AliPlayer player : players) {
            player.post(() -> {
                if (player.mStatus != idle && player.mOnVideoSizeChangedListener != null) {
                    player.mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
                }
            });
        }
    }

    public void setDataSource(UrlSource source) {
        mDataSource = source;
    }

    public UrlSource getDataSource() {
        return mDataSource;
    }

    public void enableDowngrade(UrlSource source, PlayerConfig config) {
        mDowngradeSource = source;
        if (config != null) {
            mConfig = config;
        }
    }

    public UrlSource getDowngradeSource() {
        return mDowngradeSource;
    }

    public PlayerConfig getConfig() {
        return mConfig;
    }

    public void setConfig(PlayerConfig config) {
        mConfig = config;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public boolean isMute() {
        return mMute;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public float getVolume() {
        return mVolume;
    }

    public void setScaleMode(ScaleMode scaleMode) {
        // Stored only; nothing is rendered here, so the mode has no effect, unlike the real
        // player.
        mScaleMode = scaleMode;
    }

    public void setDisplayView(AliDisplayView displayView) {
        // Kept but never drawn into: this stub renders nothing, whereas the real player renders
        // its video into this view.
        mDisplayView = displayView;
    }

    public int getPlayerStatus() {
        return mStatus;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public int getVideoWidth() {
        // One static size is shared by every player, and it is 0 while idle; the real player
        // reports the size of the video it has decoded.
        return mStatus == idle ? 0 : sStreamWidth;
    }

    public int getVideoHeight() {
        return mStatus == idle ? 0 : sStreamHeight;
    }

    public long getCurrentPosition() {
        return 0L;
    }

    public long getBufferedPosition() {
        return 0L;
    }

    /**
     * Nothing is decoded, so no option has a measured value.
     */
    public Object getOption(Option option) {
        return null;
    }

    public TrackInfo currentTrack(TrackInfo.Type type) {
        // Always null in this stub; the real player returns the track it is currently playing.
        return null;
    }

    public void prepare() {
        post(() -> {
            changeState(prepared);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        });
    }

    public void start() {
        post(() -> {
            changeState(started);
            if (mOnRenderingStartListener != null) {
                mOnRenderingStartListener.onRenderingStart();
            }
        });
    }

    public void stop() {
        post(() -> changeState(stopped));
    }

    /**
     * Reports already made are delivered first; nothing after.
     */
    @Override
    public void releaseAsync() {
        post(() -> {
            mReleased = true;
            mDisplayView = null;
            synchronized (sLivePlayers) {
                sLivePlayers.remove(this);
            }
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener listener) {
        mOnRenderingStartListener = listener;
    }

    public void setOnVideoRenderedListener(OnVideoRenderedListener listener) {
        mOnVideoRenderedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnNetworkStatsListener(OnNetworkStatsListener listener) {
        mOnNetworkStatsListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener listener) {
        mOnLoadingStatusListener = listener;
    }

    private void changeState(int state) {
        mStatus = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    private void post(Runnable report) {
        mHandler.post(() -> {
            if (!mReleased) {
                report.run();
            }
        });
    }
}
