/*
 * Drives AliyunRtsPlayerComponent through its playback API on the PageTestBase host, then checks
 * the events it emits and the state of the AliPlayer it creates. Playing a URL builds a
 * replacement player, reported as player_replaced, and requests made before the component has a
 * usable instance key are held and replayed once. Other tests cover per-protocol buffer settings,
 * rejected and superseded URLs, stop and release, downgrade, clamping of audio and transform
 * values, layout on a size change, and stats. Most steps call host.idle() so that posted player
 * callbacks have run before the asserts.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.IPlayer;
import com.aliyun.player.nativeclass.PlayerConfig;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class PlaybackTest extends PageTestBase {

    @Test
    public void readyOnceForAPositiveKeyAndNeverForZero() throws Exception {
        // Key 0 mounts without a ready event; setting 4 twice shows that the event fires once per
        // key, not once per call.
        AliyunRtsPlayerComponent component = mount(0);
        assertTrue(events("playbackState", "component_ready").isEmpty());

        component.setInstanceKey(4);
        component.setInstanceKey(4);
        assertEquals(1, events("playbackState", "component_ready").size());
    }

    @Test
    public void setUrlAndStartReplaceThePlayerAtItsFirstFrame() throws Exception {
        AliyunRtsPlayerComponent component = mount(7);
        play(component, ARTC_URL);

        // playbackState events are named by their event field and all others by their type, so one
        // list shows the order across both kinds.
        List<String> sequence = host.events().stream()
                .map(e -> e.type.equals("playbackState") ? e.data.getString("event") : e.type)
                .collect(Collectors.toList());
        // A URL and a start give exactly this order: ready, the new player, started, then first
        // frame.
        assertEquals(List.of("component_ready", "player_replaced", "started", "first_frame"),
                sequence);
        JSONObject started = last("started", null);
        // The started event carries the video size the player reports, 1280 by 720 here.
        assertEquals(1280, started.getIntValue("videoWidth"));
        assertEquals(720, started.getIntValue("videoHeight"));
        assertEquals(ARTC_URL, player(component).getDataSource().getUri());
        assertEquals(IPlayer.started, player(component).getPlayerStatus());
    }

    @Test
    public void commandJsonPlaysTheSameWay() throws Exception {
        AliyunRtsPlayerComponent component = mount(7);
        // The JSON command form, keyed by action, must reach the same result as calling setUrl and
        // start.
        component.handleCmd("{\"action\":\"setUrl\",\"url\":\"" + ARTC_URL + "\"}");
        component.handleCmd("{\"action\":\"start\"}");
        host.idle();

        assertEquals(1, events("playbackState", "player_replaced").size());
        assertEquals(1, events("playbackState", "first_frame").size());
    }

    @Test
    public void requestsBeforeReadyAreReplayedOnceWhenReady() throws Exception {
        // A key of -1 is not ready, so setUrl and start are held and build no player yet.
        AliyunRtsPlayerComponent component = mount(-1);
        component.setUrl(ARTC_URL);
        component.start();
        host.idle();
        assertTrue(events("playbackState", "player_replaced").isEmpty());

        component.setInstanceKey(3);
        host.idle();
        // A repeated key must not replay the held requests a second time, and the single
        // replacement is marked as coming from the ready bootstrap.
        component.setInstanceKey(3);
        host.idle();

        List<JSONObject> replaced = events("playbackState", "player_replaced");
        assertEquals(1, replaced.size());
        assertEquals("bootstrap_component_ready", replaced.get(0).getString("source"));
        assertEquals(IPlayer.started, player(component).getPlayerStatus());
    }

    @Test
    public void startAfterReadyPlaysTheSrcProp() throws Exception {
        AliyunRtsPlayerComponent component = mount(7);
        // With no setUrl, start falls back to the src prop and the replacement is marked
        // bootstrap_start.
        component.setSrc(RTMP_URL);
        component.start();
        host.idle();

        assertEquals("bootstrap_start",
                last("playbackState", "player_replaced").getString("source"));
        assertEquals(RTMP_URL, player(component).getDataSource().getUri());
        assertEquals(IPlayer.started, player(component).getPlayerStatus());
    }

    @Test
    public void eachProtocolGetsItsBufferSettings() throws Exception {
        AliyunRtsPlayerComponent component = mount(7);
        // The uppercase .M3U8 address must still be recognised as HLS.
        String[] urls = {ARTC_URL, RTMP_URL, "https://cdn.example.com/live/three.M3U8",
                "https://cdn.example.com/live/four.flv"};
        // Each row holds the max delay, start buffer and high buffer for the URL at the same
        // index.
        int[][] expected = {{1500, 200, 500}, {2500, 400, 1000}, {6000, 1000, 3000},
                {3000, 500, 1500}};
        for (int i = 0; i < urls.length; i++) {
            play(component, urls[i]);
            PlayerConfig config = player(component).getConfig();
            // The URL is the assertion message, so a failure names its protocol.
            assertEquals(urls[i], expected[i][0], config.mMaxDelayTime);
            assertEquals(urls[i], expected[i][1], config.mStartBufferDuration);
            assertEquals(urls[i], expected[i][2], config.mHighBufferDuration);
        }
    }

    @Test
    public void emptyUrlIsRejected() throws Exception {
        AliyunRtsPlayerComponent component = mount(7);
        // An empty URL is refused as invalid_request before any player is built.
        component.setUrl("");

        assertEquals("invalid_request",
                last("playbackState", "set_url_rejected").getString("reason"));
        assertNull(player(component));
    }

    @Test
    public void secondUrlReplacesAndReleasesTheOldPlayer() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        AliPlayer first = player(component);
        // Each player's events carry its instance id, which ties the replacement to the player it
        // retired.
        long firstId = last("started", null).getLongValue("playerInstanceId");

        play(component, RTMP_URL);

        JSONObject replaced = last("playbackState", "player_replaced");
        assertEquals(firstId, replaced.getLongValue("previousPlayerInstanceId"));
        assertNotSame(first, player(component));
        // The retired player is released, and the host view keeps a single child, the current
        // display.
        assertTrue(first.isReleased());
        assertEquals(1, hostView(component).getChildCount());
        assertSame(display(component), hostView(component).getChildAt(0));
        // The old player's stop still reports, and the component drops it.
        assertEquals(IPlayer.stopped, first.getPlayerStatus());
        assertTrue(host.events().stream().noneMatch(e -> e.type.equals("stateChanged")
                && e.data.getLongValue("playerInstanceId") == firstId));
    }

    @Test
    public void newUrlSupersedesACandidateInFlight() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        component.setUrl(RTMP_URL);
        host.idle();
        // The third URL arrives while the RTMP candidate is still in flight, so that candidate is
        // dropped as replacement_superseded.
        component.setUrl("artc://live.example.com/app/three");

        assertEquals("replacement_superseded",
                last("playbackState", "replace_player_rejected").getString("reason"));
        // The candidate's prepare was never reported as the current player's.
        assertTrue(events("prepared", null).isEmpty());
    }

    @Test
    public void sameUrlWhilePlayingBuildsNoPlayer() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        AliPlayer current = player(component);
        // Events are counted first because a same-URL request while playing must emit nothing and
        // leave one display.
        int before = host.events().size();

        component.setUrl(ARTC_URL);
        host.idle();

        assertSame(current, player(component));
        assertEquals(before, host.events().size());
        assertEquals(1, hostView(component).getChildCount());
    }

    @Test
    public void stopStopsThePlayerAndDropsTheCandidate() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        AliPlayer current = player(component);
        long id = last("started", null).getLongValue("playerInstanceId");
        component.setUrl(RTMP_URL);
        // Stop comes right after setUrl, before idle, so the RTMP candidate is dropped and the
        // stop is reported with the current player's id.
        component.stop();
        host.idle();

        assertEquals(IPlayer.stopped, current.getPlayerStatus());
        assertEquals(IPlayer.stopped, last("stateChanged", null).getIntValue("state"));
        assertEquals(id, last("stopped", null).getLongValue("playerInstanceId"));
        component.start();
        host.idle();
        assertSame(current, player(component));
        // start resumes the stopped player, so the one player_replaced event is still the first
        // play's.
        assertEquals(1, events("playbackState", "player_replaced").size());
    }

    @Test
    public void releaseReleasesOnceAndLaterCallsDoNothing() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        AliPlayer current = player(component);

        component.release();
        host.idle();
        assertTrue(current.isReleased());
        assertNull(player(component));

        int before = host.events().size();
        // After release, further release, destroy and start calls add no events.
        component.release();
        component.destroy();
        component.start();
        host.idle();
        assertEquals(before, host.events().size());
    }

    @Test
    public void downgradeSourceReachesCurrentAndLaterPlayers() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        component.enableDowngrade(RTMP_URL);
        // The downgrade source is applied to the current player and carried over to the next
        // player built.
        assertEquals(RTMP_URL, player(component).getDowngradeSource().getUri());

        play(component, "artc://live.example.com/app/three");
        assertEquals(RTMP_URL, player(component).getDowngradeSource().getUri());
    }

    @Test
    public void muteAndVolumeReachThePlayer() throws Exception {
        AliyunRtsPlayerComponent component = mount(7);
        // Mute and volume set before any player exists apply to the one built later, and 1.5 is
        // clamped to 1.
        component.setMutedProp(true);
        component.setVolume(1.5f);
        play(component, ARTC_URL);
        assertTrue(player(component).isMute());
        assertEquals(1f, player(component).getVolume(), 0f);

        component.setMuted(false);
        // Both setters also reach a live player, and -0.2 is clamped to 0.
        component.setVolume(-0.2f);
        assertFalse(player(component).isMute());
        assertEquals(0f, player(component).getVolume(), 0f);
    }

    @Test
    public void videoTransformClampsTheScaleAndMovesTheDisplay() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        // A scale of 5 comes out as 3 and 0.5 as 1, while the translations pass through unchanged.
        component.setVideoTransform(5f, 12f, -4f);
        assertEquals(3f, display(component).getScaleX(), 0f);
        assertEquals(12f, display(component).getTranslationX(), 0f);
        assertEquals(-4f, display(component).getTranslationY(), 0f);

        component.setVideoTransform(0.5f, 0f, 0f);
        assertEquals(1f, display(component).getScaleY(), 0f);
    }

    @Test
    public void videoSizeChangeLaysTheDisplayOutAtHostHeightTimesAspect() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        // A 640 by 480 stream lays the display out centred, at the host's full height and a width
        // of 320, while the info event keeps the stream's own width.
        host.stream(640, 480);

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) display(component).getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(HOST_HEIGHT, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(640, last("info", "videoSizeChanged").getIntValue("videoWidth"));
    }

    @Test
    public void statsCarryPlayerStateAudioSizeAndBufferSettings() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, RTMP_URL);
        component.setMuted(true);
        component.setVolume(0.5f);
        // Stats follow RTMP playback with mute and volume changed, so they must reflect both,
        // along with the RTMP buffer row: 2500, 400 and 1000.
        component.requestStats();

        JSONObject stats = last("info", "stats");
        assertTrue(stats.getBooleanValue("available"));
        assertEquals(IPlayer.started, stats.getIntValue("playerState"));
        assertTrue(stats.getBooleanValue("muted"));
        assertEquals(0.5f, stats.getFloatValue("volume"), 0f);
        assertEquals(1280, stats.getIntValue("videoWidth"));
        assertEquals(720, stats.getIntValue("videoHeight"));
        assertEquals(2500, stats.getIntValue("maxDelayTime"));
        assertEquals(400, stats.getIntValue("startBufferDuration"));
        assertEquals(1000, stats.getIntValue("highBufferDuration"));
    }

    @Test
    public void statsWithoutAPlayerSayUnavailable() throws Exception {
        AliyunRtsPlayerComponent component = mount(7);
        component.requestStats();

        JSONObject stats = last("info", "stats");
        assertNotNull(stats);
        assertFalse(stats.getBooleanValue("available"));
        // Without a player, stats still arrive but say unavailable and leave the player fields
        // out.
        assertFalse(stats.containsKey("playerState"));
    }

    @Test
    public void currentPlayerEventsCarryItsId() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        long id = last("started", null).getLongValue("playerInstanceId");
        // A prepare on the current player is forwarded with that player's id on both the prepared
        // and the stateChanged events.
        component.prepare();
        host.idle();

        assertEquals(id, last("prepared", null).getLongValue("playerInstanceId"));
        assertEquals(IPlayer.prepared, last("stateChanged", null).getIntValue("state"));
        assertEquals(id, last("stateChanged", null).getLongValue("playerInstanceId"));
    }
}
