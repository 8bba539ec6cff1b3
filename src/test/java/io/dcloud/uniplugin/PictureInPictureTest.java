/*
 * Exercises the picture-in-picture path of AliyunRtsPlayerComponent on the simulated host from
 * PageTestBase, reading outcomes from the component's pictureInPictureChanged and playbackState
 * events. Enabling is refused without device support, without permission, or while another
 * component holds the feature. The later tests pause the page and follow the display, the player
 * and the resume answer through confirmed entry, unconfirmed entry, destroy while active, and a
 * background pause with the feature off.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.IPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class PictureInPictureTest extends PageTestBase {

    /**
     * Support is switched on before enabling, since enabling without it is refused as not
     * supported; idle then runs posted work so the enable result is in place before the caller
     * asserts.
     */
    private AliyunRtsPlayerComponent enabledPlaying(int instanceKey) throws Exception {
        AliyunRtsPlayerComponent component = playing(instanceKey, ARTC_URL);
        host.pictureInPictureFeature(true);
        component.setPictureInPictureRouteActive(true);
        component.setPictureInPictureEnabled(true);
        host.idle();
        return component;
    }

    private JSONObject lastPictureInPicture() {
        return last("pictureInPictureChanged", null);
    }

    @Test
    public void unsupportedDeviceKeepsItDisabled() throws Exception {
        // There is no pictureInPictureFeature call here, so the device counts as unsupported.
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        component.setPictureInPictureRouteActive(true);
        component.setPictureInPictureEnabled(true);

        assertEquals("picture_in_picture_not_supported", lastPictureInPicture().getString("msg"));
        assertFalse(lastPictureInPicture().getBooleanValue("enabled"));
    }

    @Test
    public void deniedPermissionPromptsOncePerDenial() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        host.pictureInPictureFeature(true);
        host.pictureInPicturePermission(false);
        component.setPictureInPictureEnabled(true);
        host.idle();

        assertEquals("picture_in_picture_permission_denied",
                lastPictureInPicture().getString("msg"));
        // The denial raises a dialog whose positive button must open the system picture-in-picture
        // settings for this app's package.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        List<Intent> started = host.tap(true);
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", started.get(0).getAction());
        assertEquals("package:" + host.activity().getPackageName(),
                started.get(0).getData().toString());

        // A repeat request during the same denial must not raise a new dialog, so the latest
        // dialog is still the first one.
        component.setPictureInPictureEnabled(true);
        host.idle();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // A granted check ends the denial, so the next one prompts again.
        host.pictureInPicturePermission(true);
        component.setPictureInPictureEnabled(true);
        host.pictureInPicturePermission(false);
        component.setPictureInPictureEnabled(true);
        host.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        host.tap(false);
    }

    @Test
    public void onlyOneComponentOwnsIt() throws Exception {
        AliyunRtsPlayerComponent first = enabledPlaying(7);
        JSONObject enabled = lastPictureInPicture();
        assertTrue(enabled.getBooleanValue("enabled"));
        // Enabled is not the same as active: active needs a pause and the host's confirmation, and
        // a plain success carries no msg.
        assertFalse(enabled.getBooleanValue("active"));
        assertNull(enabled.getString("msg"));

        AliyunRtsPlayerComponent second = enabledPlaying(8);
        assertEquals("owner_unavailable", lastPictureInPicture().getString("msg"));
        assertFalse(lastPictureInPicture().getBooleanValue("enabled"));

        // Releasing the owning component frees the feature, so the same request from the second
        // component now succeeds.
        first.release();
        second.setPictureInPictureEnabled(true);
        assertTrue(lastPictureInPicture().getBooleanValue("enabled"));
    }

    @Test
    public void pauseMovesTheDisplayIntoPictureInPictureAndBack() throws Exception {
        AliyunRtsPlayerComponent component = enabledPlaying(7);
        View display = display(component);
        ViewGroup content = host.activity().findViewById(android.R.id.content);

        // Pause moves the display into a container under android.R.id.content and hides the page's
        // own view, child 0 of content, with INVISIBLE rather than removing it.
        host.pause();
        ViewGroup container = (ViewGroup) display.getParent();
        assertSame(content, container.getParent());
        assertEquals(View.INVISIBLE, content.getChildAt(0).getVisibility());
        host.pictureInPicture(true);
        // The wait lets the confirmation be reported before active is read.
        host.waitMs(200);
        assertTrue(lastPictureInPicture().getBooleanValue("active"));

        host.pictureInPicture(false);
        host.resume();
        host.waitMs(200);
        assertFalse(lastPictureInPicture().getBooleanValue("active"));
        // Leaving picture-in-picture and resuming put the display back in its host view and show
        // the page again.
        assertSame(hostView(component), display.getParent());
        assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
        // The caller's generation, 2 here, is echoed back so a resume answer can be matched to its
        // request.
        component.resumeAfterPictureInPicture(2, "page");
        JSONObject resumed = last("playbackState", "resume_reused_playing");
        assertEquals(2, resumed.getIntValue("resumeGeneration"));
    }

    @Test
    public void unconfirmedEntryRollsBackAndCannotResume() throws Exception {
        AliyunRtsPlayerComponent component = enabledPlaying(7);
        host.pause();
        // Entry is never confirmed; after 2500 ms the display is back in its host view and the
        // player has been stopped.
        host.waitMs(2500);

        assertTrue(events("pictureInPictureChanged", null).stream()
                .anyMatch(e -> "auto_enter_not_confirmed".equals(e.getString("msg"))));
        assertSame(hostView(component), display(component).getParent());
        assertEquals(IPlayer.stopped, player(component).getPlayerStatus());

        host.resume();
        // With the player stopped there is nothing to reuse, so the resume is refused.
        component.resumeAfterPictureInPicture(1, "page");
        assertEquals("player_not_playing_or_no_first_frame",
                last("playbackState", "resume_unrecoverable").getString("reason"));
    }

    @Test
    public void destroyDuringPictureInPictureWaitsForItsEnd() throws Exception {
        AliyunRtsPlayerComponent component = enabledPlaying(7);
        AliPlayer current = player(component);
        host.pause();
        host.pictureInPicture(true);
        host.waitMs(200);

        component.destroy();
        host.waitMs(200);
        // Release is held back while picture-in-picture is active and happens once the host
        // reports that it has ended.
        assertFalse(current.isReleased());

        host.pictureInPicture(false);
        host.waitMs(200);
        assertTrue(current.isReleased());
    }

    @Test
    public void backgroundWithoutPictureInPictureStopsAndAsksForResumeOnce() throws Exception {
        AliyunRtsPlayerComponent component = playing(7, ARTC_URL);
        // The route is active but the feature is never enabled, so pause stops playback instead of
        // entering picture-in-picture.
        component.setPictureInPictureRouteActive(true);

        host.pause();
        assertEquals(IPlayer.stopped, player(component).getPlayerStatus());
        assertNotNull(last("stopped", null));

        host.resume();
        // Exactly one resume request reaches the page.
        assertEquals(1, events("playbackState", "background_resume_required").size());
    }
}
