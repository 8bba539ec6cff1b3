// Stand-in for the AliPlayer SDK (not served by any registry): buffer settings, in milliseconds.
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public int mMaxDelayTime;
    public int mStartBufferDuration;
    public int mHighBufferDuration;
}
