/*
 * Gives each component test a fresh PageHost whose stream reports 1280x720, and closes it after
 * the test so every mounted component is destroyed. Helpers mount player components with an
 * instance key and start playback. Other helpers filter the recorded events or read the
 * component's private player and display fields by reflection.
 */
package io.dcloud.uniplugin;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;

import io.dcloud.uniplugin.example.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A page with components mounted as the example host does; the stream is 1280x720.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestBase {
    static final String ARTC_URL = "artc://live.example.com/app/one";
    static final String RTMP_URL = "rtmp://live.example.com/app/two";
    /**
     * Scaled to fill this height, a 1280x720 stream is 1280*240/720, about 427px wide.
     */
    static final int HOST_HEIGHT = 240;

    PageHost host;

    @Before
    public void openPage() {
        host = new PageHost();
        // This is set before any mount, so the first size a component sees is 1280x720.
        host.stream(1280, 720);
    }

    @After
    public void closePage() {
        host.close();
    }

    AliyunRtsPlayerComponent mount(int instanceKey) throws Exception {
        AliyunRtsPlayerComponent component =
                (AliyunRtsPlayerComponent) host.mount("aliyun-rts-player", HOST_HEIGHT);
        // The key is set after mounting, and the looper is idled so the work it triggers runs
        // before the test continues.
        component.setInstanceKey(instanceKey);
        host.idle();
        return component;
    }

    AliyunRtsPlayerComponent playing(int instanceKey, String url) throws Exception {
        AliyunRtsPlayerComponent component = mount(instanceKey);
        play(component, url);
        return component;
    }

    /**
     * The URL is set first, then start, then an idle runs what they posted.
     */
    void play(AliyunRtsPlayerComponent component, String url) {
        component.setUrl(url);
        component.start();
        host.idle();
    }

    /**
     * Data of the fired events of this type, and with this "event" field unless it is null.
     */
    List<JSONObject> events(String type, String event) {
        // With a null event, only the type is compared. Otherwise the data's event field must
        // equal it, so events without that field never match.
        return host.events().stream()
                .filter(e -> e.type.equals(type)
                        && (event == null || event.equals(e.data.getString("event"))))
                .map(e -> e.data)
                .collect(Collectors.toList());
    }

    JSONObject last(String type, String event) {
        List<JSONObject> matching = events(type, event);
        // Null when nothing matched.
        return matching.isEmpty() ? null : matching.get(matching.size() - 1);
    }

    static AliPlayer player(AliyunRtsPlayerComponent component) {
        // These read private fields by name, so renaming mAliPlayer or mAliDisplayView in the
        // component breaks the helpers at run time, not at compile time.
        return ReflectionHelpers.getField(component, "mAliPlayer");
    }

    View display(AliyunRtsPlayerComponent component) {
        return ReflectionHelpers.getField(component, "mAliDisplayView");
    }

    ViewGroup hostView(AliyunRtsPlayerComponent component) {
        return (ViewGroup) host.hostView(component);
    }
}
