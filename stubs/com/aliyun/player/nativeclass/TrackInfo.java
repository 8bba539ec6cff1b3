// Stand-in for the AliPlayer SDK (not served by any registry): a track of the stream.
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type {
        TYPE_VIDEO
    }

    private final String mCodecName;
    private final int mVideoBitrate;

    public TrackInfo(String codecName, int videoBitrate) {
        mCodecName = codecName;
        mVideoBitrate = videoBitrate;
    }

    public String getCodecName() {
        return mCodecName;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }
}
