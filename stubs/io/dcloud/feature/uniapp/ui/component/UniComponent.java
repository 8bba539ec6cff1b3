// Stand-in for the uni-app runtime (not served by any registry): the base of native components.
// createHostView does what the runtime does when it mounts the component: it builds the host view
// from the instance's context, then reports it initialized. Fired events go to the instance.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance mInstance;

    public UniComponent(UniSDKInstance instance,
                        AbsVContainer parent,
                        AbsComponentData basicComponentData) {
        mInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    protected void onHostViewInitialized(T host) {
    }

    public T createHostView() {
        T hostView = initComponentHostView(mInstance.getContext());
        onHostViewInitialized(hostView);
        return hostView;
    }

    public void fireEvent(String type, Map<String, Object> data) {
        mInstance.dispatchEvent(type, data);
    }

    public void destroy() {
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
