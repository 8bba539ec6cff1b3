// Stand-in for the AliPlayer SDK (not served by any registry): the code of an info event.
package com.aliyun.player.bean;

public enum InfoCode {
    DemuxerTraceID(1);

    private final int mValue;

    InfoCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
