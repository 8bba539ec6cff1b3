// Stand-in for the uni-app runtime (not served by any registry): the page instance that hosts
// components. It hands every event a component fires to the one listener that the host sets.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context mContext;
    private BiConsumer<String, Map<String, Object>> mEventListener;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEventListener(BiConsumer<String, Map<String, Object>> listener) {
        mEventListener = listener;
    }

    public void dispatchEvent(String type, Map<String, Object> data) {
        if (mEventListener != null) {
            mEventListener.accept(type, data);
        }
    }
}
