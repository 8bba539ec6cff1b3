// Stand-in for the AliPlayer SDK (not served by any registry): an info event.
package com.aliyun.player.bean;

public class InfoBean {
    private final InfoCode mCode;
    private final String mExtraMsg;

    public InfoBean(InfoCode code, String extraMsg) {
        mCode = code;
        mExtraMsg = extraMsg;
    }

    public InfoCode getCode() {
        return mCode;
    }

    public String getExtraMsg() {
        return mExtraMsg;
    }
}
