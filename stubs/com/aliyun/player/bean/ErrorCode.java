// Stand-in for the AliPlayer SDK (not served by any registry): the code of an error event.
package com.aliyun.player.bean;

public enum ErrorCode {
    ERROR_NETWORK(1);

    private final int mValue;

    ErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
