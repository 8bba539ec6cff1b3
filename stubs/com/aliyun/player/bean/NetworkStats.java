// Stand-in for the AliPlayer SDK (not served by any registry): the network figures of a stream.
package com.aliyun.player.bean;

public class NetworkStats {
    public double videoDownloadSpeedKbps;
    public double audioDownloadSpeedKbps;
    public int rttMs;
    public int packetLossRatePercentage;
}
