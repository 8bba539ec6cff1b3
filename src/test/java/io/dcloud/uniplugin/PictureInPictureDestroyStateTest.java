/*
 * Unit tests of the plain state logic in PictureInPictureDestroyState, with no Robolectric host.
 * BackgroundPlaybackDisposition is driven through generations, with one-shot stop and resume
 * claims. BootstrapPlaybackIntent records URL, prepare and start requests and releases them at
 * most once for a matching key. ComponentStartupHandshake reports readiness once per key. The
 * remaining tests call the static display-position check and the two reason resolvers, flipping
 * one input at a time to show the order in which checks win.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dcloud.uniplugin.PictureInPictureDestroyState.BackgroundPlaybackDisposition;
import io.dcloud.uniplugin.PictureInPictureDestroyState.BootstrapPlaybackIntent;
import io.dcloud.uniplugin.PictureInPictureDestroyState.ComponentStartupHandshake;

import org.junit.Test;

public class PictureInPictureDestroyStateTest {

    /**
     * Claims the stop for a generation with the fixed identity 1, 2, 3 and a fixed flag set that
     * the tests treat as allowed. Only the generation varies between calls.
     */
    private static boolean claimStop(BackgroundPlaybackDisposition disposition, long generation) {
        return disposition.claimOrdinaryBackgroundStop(generation, 1, 2L, 3L,
                false, false, false, true);
    }

    /**
     * Claims the resume with the same fixed identity and flags.
     */
    private static boolean claimResume(BackgroundPlaybackDisposition disposition) {
        return disposition.claimForegroundResume(1, 2L, 3L, true, false, false, true);
    }

    @Test
    public void dispositionGivesOneStopAndOneResumePerGeneration() {
        BackgroundPlaybackDisposition disposition = new BackgroundPlaybackDisposition();
        long first = disposition.beginPause(1, 2L, 3L, false, false);
        // A second beginPause with the same identity returns the same generation instead of a new
        // one.
        assertEquals(first, disposition.beginPause(1, 2L, 3L, false, false));
        // An older generation is refused. The current one is granted once, and so is the resume
        // that follows.
        assertFalse(claimStop(disposition, first - 1));
        assertTrue(claimStop(disposition, first));
        assertFalse(claimStop(disposition, first));
        assertTrue(claimResume(disposition));
        assertFalse(claimResume(disposition));

        // Another identity starts a new generation, and the old one goes stale.
        long second = disposition.beginPause(1, 2L, 4L, false, false);
        assertTrue(second > first);
        assertFalse(disposition.isCurrent(first, 1, 2L, 4L));
        assertTrue(disposition.isCurrent(second, 1, 2L, 4L));
    }

    @Test
    public void dispositionStopNeedsAPendingIdentityOnAnActiveRoute() {
        BackgroundPlaybackDisposition disposition = new BackgroundPlaybackDisposition();
        assertFalse(claimResume(disposition));
        // With its last argument true, beginPause yields a generation whose stop claim is refused.
        long generation = disposition.beginPause(1, 2L, 3L, false, true);
        assertFalse(claimStop(disposition, generation));

        generation = disposition.beginPause(1, 2L, 5L, true, false);
        // With the last claim flag false, the stop is refused even for the current generation.
        assertFalse(disposition.claimOrdinaryBackgroundStop(generation, 1, 2L, 5L,
                false, false, false, false));
        // markForegroundWithoutStop succeeds once for the pending identity, then answers false.
        assertTrue(disposition.markForegroundWithoutStop(1, 2L, 5L));
        assertFalse(disposition.markForegroundWithoutStop(1, 2L, 5L));
    }

    @Test
    public void routeLeftWinsOverLateConfirmations() {
        BackgroundPlaybackDisposition disposition = new BackgroundPlaybackDisposition();
        long generation = disposition.beginPause(1, 2L, 3L, true, false);
        disposition.recordForegroundEligibility(true);
        disposition.markRouteLeft();

        assertFalse(disposition.markEnteredPictureInPicture(generation, 1, 2L, 3L));
        assertFalse(claimStop(disposition, generation));
        assertFalse(disposition.hasForegroundEligibility());
        assertTrue(disposition.generation() > generation);
    }

    @Test
    public void recoveryAfterAResumeAllowsTheNextStop() {
        BackgroundPlaybackDisposition disposition = new BackgroundPlaybackDisposition();
        long generation = disposition.beginPause(1, 2L, 3L, false, false);
        claimStop(disposition, generation);
        claimResume(disposition);
        disposition.markPlaybackRecovered();

        // After markPlaybackRecovered, the same identity gets a newer generation whose stop can be
        // claimed again.
        long next = disposition.beginPause(1, 2L, 3L, false, false);
        assertTrue(next > generation);
        assertTrue(claimStop(disposition, next));
    }

    @Test
    public void intentStartsFreshOnANewUrlOrKey() {
        BootstrapPlaybackIntent intent = new BootstrapPlaybackIntent();
        assertFalse(intent.recordSetUrl(-1, ""));
        assertTrue(intent.recordSetUrl(-1, "a"));
        assertTrue(intent.recordStart(-1, "ignored"));
        assertFalse(intent.recordSetUrl(5, "a"));
        assertTrue(intent.recordSetUrl(5, "b"));
        assertTrue(intent.recordSetUrl(6, "b"));

        BootstrapPlaybackIntent.Snapshot snapshot = intent.consumeIfReady(6, true, true);
        assertEquals("b", snapshot.url);
        assertFalse(snapshot.prepareRequested);
        assertFalse(snapshot.startRequested);
    }

    @Test
    public void intentStartImpliesPrepareAndIsConsumedOnce() {
        // A start with a null URL is refused. A start with a URL is consumed only when both flags
        // are true and the key is not 0. It implies prepare, and a second consume returns null.
        BootstrapPlaybackIntent intent = new BootstrapPlaybackIntent();
        assertFalse(intent.recordStart(-1, null));
        assertTrue(intent.recordStart(-1, "a"));
        assertNull(intent.consumeIfReady(3, false, true));
        assertNull(intent.consumeIfReady(0, true, true));

        BootstrapPlaybackIntent.Snapshot snapshot = intent.consumeIfReady(3, true, true);
        assertEquals(3, snapshot.componentKey);
        assertTrue(snapshot.prepareRequested);
        assertTrue(snapshot.startRequested);
        assertNull(intent.consumeIfReady(3, true, true));
    }

    @Test
    public void intentForAnotherKeyIsDropped() {
        BootstrapPlaybackIntent intent = new BootstrapPlaybackIntent();
        intent.recordPrepare(4, "a");
        assertNull(intent.consumeIfReady(5, true, true));
        assertFalse(intent.isActive());

        intent.recordSetUrl(-1, "a");
        assertFalse(intent.onComponentKeyChanged(4));
        assertTrue(intent.onComponentKeyChanged(5));
        assertFalse(intent.isActive());
    }

    @Test
    public void handshakeIsReadyOncePerKey() {
        ComponentStartupHandshake handshake = new ComponentStartupHandshake();
        assertFalse(handshake.onComponentKey(4));
        assertTrue(handshake.onHostReady());
        assertFalse(handshake.onHostReady());
        assertFalse(handshake.onComponentKey(4));
        assertFalse(handshake.onComponentKey(0));
        assertTrue(handshake.onComponentKey(5));
    }

    /**
     * The four coordinates read as left, top, right and bottom: -53 and 374 span 427px. The first
     * argument true asks for a display that fills the height and is centred, and false asks for
     * one that stays inside the parent.
     */
    @Test
    public void hostRoleDisplayFillsTheHeightAndIsCentred() {
        // A 427px wide display centred in a 320x240 host overflows by 53.5px each side.
        assertTrue(PictureInPictureDestroyState.isDisplayPositionValidForParentRole(
                true, 320, 240, -53, 0, 374, 240));
        // The same 427px width starting at 0 is not centred, so it is rejected.
        assertFalse(PictureInPictureDestroyState.isDisplayPositionValidForParentRole(
                true, 320, 240, 0, 0, 427, 240));
        // A top of 10 leaves 230 of the 240px height unfilled.
        assertFalse(PictureInPictureDestroyState.isDisplayPositionValidForParentRole(
                true, 320, 240, 0, 10, 320, 240));
        // Without the first flag, a display inset by 4px on every side fits inside the 320x240
        // parent.
        assertTrue(PictureInPictureDestroyState.isDisplayPositionValidForParentRole(
                false, 320, 240, 4, 4, 316, 236));
        // Without the first flag, the overflowing centred display is rejected.
        assertFalse(PictureInPictureDestroyState.isDisplayPositionValidForParentRole(
                false, 320, 240, -53, 0, 374, 240));
        // A parent of zero width is rejected even though the display matches it.
        assertFalse(PictureInPictureDestroyState.isDisplayPositionValidForParentRole(
                false, 0, 240, 0, 0, 0, 240));
    }

    /**
     * The 16 flags are passed in the order listed in the test below, with the component key after
     * the ninth, the instance after that, and the player id after the tenth.
     */
    private static String refreshReason(boolean[] flags, int key, long instance, long player) {
        return PictureInPictureDestroyState.resolvePictureInPictureOwnerRefreshRejectReason(
                flags[0], flags[1], flags[2], flags[3], flags[4], flags[5], flags[6], flags[7],
                flags[8], key, instance, flags[9], player, flags[10], flags[11], flags[12],
                flags[13], flags[14], flags[15]);
    }

    @Test
    public void ownerRefreshNamesTheFirstFailingCheck() {
        // destroyed, released, enabled, route, foreground, system pip, local pip, entry, identity,
        // player, playing, first frame, visible, in host, layout committed, surface ready
        boolean[] ready = {false, false, true, true, true, false, false, false, true, true,
                true, true, true, true, true, true};
        assertEquals("", refreshReason(ready, 1, 1L, 1L));
        String[] reasons = {"component_unavailable", "component_unavailable", "disabled",
                "route_inactive", "activity_background", "pip_still_active", "pip_still_active",
                "entry_pending", "component_identity_invalid", "player_unavailable",
                "player_not_playing", "player_not_playing", "host_not_visible",
                "display_not_in_host", "display_layout_pending", "surface_not_ready"};
        // Flipping one flag at a time must produce that flag's reason. Pairs share a reason:
        // destroyed and released, system and local picture-in-picture, and playing and first
        // frame.
        for (int i = 0; i < ready.length; i++) {
            boolean[] flags = ready.clone();
            flags[i] = !flags[i];
            assertEquals("flag " + i, reasons[i], refreshReason(flags, 1, 1L, 1L));
        }
        // A component key of 0 or a player id of 0 fails in the same way as the matching flag.
        assertEquals("component_identity_invalid", refreshReason(ready, 0, 1L, 1L));
        assertEquals("player_unavailable", refreshReason(ready, 1, 1L, 0L));
        // With both enabled and visible false, disabled is reported, because the enabled check
        // comes earlier.
        boolean[] both = ready.clone();
        both[2] = false;
        both[12] = false;
        assertEquals("disabled", refreshReason(both, 1, 1L, 1L));
    }

    @Test
    public void resumeUnrecoverableReasonsRunFromPlayerToPlayback() {
        // With the first argument false, player_absent wins even though later inputs would also
        // fail.
        assertEquals("player_absent", PictureInPictureDestroyState
                .resolvePictureInPictureResumeUnrecoverableReason(false, true, true, false,
                        false, false));
        // Destroyed and released are both true here, and destroyed is reported because it is
        // checked first.
        assertEquals("destroyed", PictureInPictureDestroyState
                .resolvePictureInPictureResumeUnrecoverableReason(true, true, true, false,
                        false, false));
        assertEquals("released", PictureInPictureDestroyState
                .resolvePictureInPictureResumeUnrecoverableReason(true, false, true, false,
                        false, false));
        // Once player, destroyed and released pass, a false fourth argument gives no_url.
        assertEquals("no_url", PictureInPictureDestroyState
                .resolvePictureInPictureResumeUnrecoverableReason(true, false, false, false,
                        true, true));
        // With a URL present, a false last argument gives the not-playing-or-no-first-frame
        // reason.
        assertEquals("player_not_playing_or_no_first_frame", PictureInPictureDestroyState
                .resolvePictureInPictureResumeUnrecoverableReason(true, false, false, true,
                        true, false));
        // When every check passes, unknown is reported.
        assertEquals("unknown", PictureInPictureDestroyState
                .resolvePictureInPictureResumeUnrecoverableReason(true, false, false, true,
                        true, true));
    }
}
