// Stand-in for the AliPlayer SDK (not served by any registry): process-wide options.
package com.aliyun.player;

import java.util.HashMap;
import java.util.Map;

public class AliPlayerGlobalSettings {
    private static final Map<Integer, Integer> sOptions = new HashMap<>();

    public static synchronized void setOption(int key, int value) {
        sOptions.put(key, value);
    }
}
