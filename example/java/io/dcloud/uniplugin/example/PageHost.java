/*
 * Builds a Robolectric activity whose content is one vertical LinearLayout page. It also builds a
 * UniSDKInstance whose listener appends every fired event, as a type plus JSON data, to a list in
 * firing order. mount looks a tag up in the plugin registration file, constructs that class
 * reflectively and adds its host view to the page. The component is remembered, so pause, resume,
 * destroy and close reach every mounted one in mount order. Other methods change what the shadowed
 * device reports, and most idle the main looper so that the work they post runs before the caller
 * reads events.
 */
package io.dcloud.uniplugin.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the uni-app runtime's part under Robolectric, which stands for the device: one page in an
 * activity, whose components are created from the app's plugin registration, and whose activity
 * lifecycle is forwarded to them. Every event they fire is recorded in order.
 */
public class PageHost {
    /**
     * Resolved against the working directory, and read again on every mount.
     */
    private static final String REGISTRATION = "src/main/assets/dcloud_uniplugins.json";

    public static final class Event {
        public final String type;
        public final JSONObject data;

        Event(String type, JSONObject data) {
            this.type = type;
            this.data = data;
        }

        @Override
        public String toString() {
            // The form is the type, a space, then the data as compact JSON; HostExample prints
            // this for each event.
            return type + " " + data.toJSONString();
        }
    }

    private final ActivityController<Activity> mController;
    private final Activity mActivity;
    private final UniSDKInstance mInstance;
    private final LinearLayout mPage;
    /**
     * The LinkedHashMap keeps mount order, which is the order in which lifecycle calls reach the
     * components.
     */
    private final Map<UniComponent<?>, View> mComponents = new LinkedHashMap<>();
    private final List<Event> mEvents = new ArrayList<>();

    public PageHost() {
        // The stream size is set on the player class rather than on an instance, so zeroing it
        // keeps a size left by an earlier host out of this one.
        AliPlayer.setStreamVideoSize(0, 0);
        // setup() takes the activity to resumed, so the first pause() acts on a running activity.
        mController = Robolectric.buildActivity(Activity.class).setup();
        mActivity = mController.get();
        mPage = new LinearLayout(mActivity);
        mPage.setOrientation(LinearLayout.VERTICAL);
        mActivity.setContentView(mPage);
        mInstance = new UniSDKInstance(mActivity);
        mInstance.setEventListener((type, data) -> mEvents.add(new Event(type, new JSONObject(data))));
        // Runs the work posted during construction before the host is used.
        idle();
    }

    public Activity activity() {
        return mActivity;
    }

    /**
     * The live list is returned, so a caller holding it also sees later events.
     */
    public List<Event> events() {
        return mEvents;
    }

    /**
     * Creates the component registered for the tag as the runtime does, and adds its host view to
     * the page, full width and heightPx tall.
     */
    public UniComponent<?> mount(String tag, int heightPx) throws Exception {
        String className = registeredComponentClass(tag);
        if (className == null) {
            throw new IllegalArgumentException("no component registered for " + tag);
        }
        // The class needs a public constructor that takes the instance, a parent container and
        // component data; the last two are passed as null here.
        UniComponent<?> component = (UniComponent<?>) Class.forName(className)
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(mInstance, null, null);
        View hostView = component.createHostView();
        mPage.addView(hostView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightPx));
        mComponents.put(component, hostView);
        // Idling lets the work the component posted on creation run before the caller sets
        // properties.
        idle();
        return component;
    }

    public View hostView(UniComponent<?> component) {
        // Null for a component that this host did not mount.
        return mComponents.get(component);
    }

    /**
     * Walks nativePlugins[i].plugins[j] and returns the class of the first entry whose type is
     * component and whose name equals the tag. Missing arrays are skipped. A match without a class
     * yields null just as no match does, so mount reports both as unregistered.
     */
    private static String registeredComponentClass(String tag) throws IOException {
        JSONObject registration = JSONObject.parseObject(new String(
                Files.readAllBytes(Paths.get(REGISTRATION)), StandardCharsets.UTF_8));
        JSONArray nativePlugins = registration.getJSONArray("nativePlugins");
        for (int i = 0; nativePlugins != null && i < nativePlugins.size(); i++) {
            JSONArray plugins = nativePlugins.getJSONObject(i).getJSONArray("plugins");
            for (int j = 0; plugins != null && j < plugins.size(); j++) {
                JSONObject plugin = plugins.getJSONObject(j);
                if ("component".equals(plugin.getString("type"))
                        && tag.equals(plugin.getString("name"))) {
                    return plugin.getString("class");
                }
            }
        }
        return null;
    }

    public void idle() {
        // Runs every main-looper task that is due now without moving the clock; delayed tasks wait
        // for waitMs.
        shadowOf(getMainLooper()).idle();
    }

    public void waitMs(long ms) {
        // Moves the clock forward by ms and runs tasks as they come due, so timers within that
        // span fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public void pause() {
        // The activity is paused first, so components already see it paused when their callback
        // runs.
        mController.pause();
        for (UniComponent<?> component : mComponents.keySet()) {
            component.onActivityPause();
        }
        idle();
    }

    public void resume() {
        mController.resume();
        for (UniComponent<?> component : mComponents.keySet()) {
            component.onActivityResume();
        }
        idle();
    }

    public void destroy() {
        // The controller takes the activity through pause and stop before destroy. The components
        // stay in the map, so close() still calls destroy on them afterwards.
        mController.pause().stop().destroy();
        for (UniComponent<?> component : mComponents.keySet()) {
            component.onActivityDestroy();
        }
        idle();
    }

    /**
     * The device shows the activity in picture-in-picture, or leaves it.
     */
    public void pictureInPicture(boolean on) {
        // Only the shadow's answer to isInPictureInPictureMode changes, by writing its private
        // field by name; no mode-change callback is delivered to the activity.
        ReflectionHelpers.setField(shadowOf(mActivity), "isInPictureInPictureMode", on);
        idle();
    }

    public void pictureInPictureFeature(boolean on) {
        // There is no idle here; the new answer is seen the next time the feature is queried.
        shadowOf(mActivity.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, on);
    }

    public void pictureInPicturePermission(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
        // Denied is written as MODE_ERRORED for this app's uid and package, so a check of the
        // picture-in-picture app op does not return allowed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(),
                mActivity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Taps the positive or negative button of the dialog on screen, and returns the intents the
     * activity started.
     */
    public List<Intent> tap(boolean positive) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Throws when no dialog was shown or the latest one has been dismissed.
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no dialog on screen");
        }
        dialog.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        // Idling runs what the click posted, such as starting an activity, before the started
        // intents are collected.
        idle();
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Each call takes one intent off the shadow's queue, so the loop drains it and a later tap
        // returns only newer intents.
        while ((intent = shadowOf(mActivity).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        return started;
    }

    /**
     * The video size of the stream that the player reports from now on.
     */
    public void stream(int width, int height) {
        AliPlayer.setStreamVideoSize(width, height);
        idle();
    }

    /**
     * Destroys every component, as the runtime does when the page goes.
     */
    public void close() {
        // Components are destroyed but stay in the map, and the activity itself is left as it is.
        for (UniComponent<?> component : mComponents.keySet()) {
            component.destroy();
        }
        idle();
    }
}
