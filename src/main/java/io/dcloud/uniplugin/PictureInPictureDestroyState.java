/*
 * Decision helpers for a video component's picture-in-picture lifecycle, plus three small
 * synchronized state holders. The static methods hold no state: each combines flags and identity
 * numbers the caller supplies into a yes/no answer or a reason string, checking in a fixed order.
 * BackgroundPlaybackDisposition tracks one component/player identity and a generation counter
 * across pause, picture-in-picture entry, ordinary stop, resume and route exit, so that a stop and
 * a resume are each claimed at most once. BootstrapPlaybackIntent buffers a URL with prepare and
 * start requests until consumeIfReady hands them out as a Snapshot, and ComponentStartupHandshake
 * reports readiness once per component key. Keys, instance ids and generations of zero or below
 * are treated as absent in most of these checks.
 */
package io.dcloud.uniplugin;

final class PictureInPictureDestroyState {
    /**
     * The private constructor stops instances of the outer holder; the nested classes are created
     * separately by their users.
     */
    private PictureInPictureDestroyState() {
    }

    /**
     * Checks run from player existence to playback state, and the first failure is reported.
     * "unknown" means every listed condition looked fine, so the caller cannot name a cause.
     */
    static String resolvePictureInPictureResumeUnrecoverableReason(boolean hasPlayer,
                                                                   boolean destroyRequested,
                                                                   boolean resourcesReleased,
                                                                   boolean hasPlayableUrl,
                                                                   boolean firstFrameRendered,
                                                                   boolean playing) {
        // Order decides the reported cause: with hasPlayer false and destroyRequested true the
        // result is "player_absent", not "destroyed".
        if (!hasPlayer) {
            return "player_absent";
        }
        if (destroyRequested) {
            return "destroyed";
        }
        if (resourcesReleased) {
            return "released";
        }
        if (!hasPlayableUrl) {
            return "no_url";
        }
        // Only a rendered first frame together with playing yields "unknown"; a playing player
        // with no first frame, or a paused one with a frame, falls through to the last reason.
        if (firstFrameRendered && playing) {
            return "unknown";
        }
        return "player_not_playing_or_no_first_frame";
    }

    /**
     * Checks a display rectangle, given by its edges, against a parent of the given size. Without
     * centered playback the rectangle must lie inside the parent; with it, the rectangle must fill
     * the parent's height and be centered horizontally.
     */
    static boolean isDisplayPositionValidForParentRole(boolean centeredFullPlayback,
                                                       int parentWidth,
                                                       int parentHeight,
                                                       int left,
                                                       int top,
                                                       int right,
                                                       int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Any empty or inverted rectangle, or a parent with no size yet, is rejected before the
        // placement rules apply.
        if (parentWidth <= 0 || parentHeight <= 0 || width <= 0 || height <= 0) {
            return false;
        }
        // Edges are inclusive: in a 1080x1920 parent, (0, 0, 1080, 608) passes the non-centered
        // test. In centered mode left plus right is summed as long so the sum cannot overflow int;
        // for a 1080-wide parent, left 135 and right 945 sum to 1080 and pass, while 136 and 946
        // sum to 1082 and fail.
        if (!centeredFullPlayback) {
            return left >= 0
                    && top >= 0
                    && right <= parentWidth
                    && bottom <= parentHeight;
        }
        // 上下贴满父容器，水平居中（允许 1px 误差）
        return top == 0
                && bottom == parentHeight
                && height == parentHeight
                && Math.abs((long) left + right - parentWidth) <= 1L;
    }

    /**
     * Scans two parallel flag arrays and returns the first index where both are true, or -1. A
     * null array gives -1, and with unequal lengths only the shorter length is scanned; for
     * {false, true, true} and {true, false, true} the result is 2.
     */
    static int selectAttachedTextureViewIndex(boolean[] textureView, boolean[] attached) {
        if (textureView == null || attached == null) {
            return -1;
        }
        int count = Math.min(textureView.length, attached.length);
        for (int i = 0; i < count; i++) {
            if (textureView[i] && attached[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 返回拒绝刷新画中画宿主的原因；可刷新时返回空串。
     */
    static String resolvePictureInPictureOwnerRefreshRejectReason(boolean componentDestroyed,
                                                                  boolean componentReleased,
                                                                  boolean enabled,
                                                                  boolean routeActive,
                                                                  boolean activityForeground,
                                                                  boolean systemPictureInPictureActive,
                                                                  boolean pictureInPictureActive,
                                                                  boolean entryPending,
                                                                  boolean componentIdentityReady,
                                                                  int componentKey,
                                                                  long componentInstance,
                                                                  boolean playerPresent,
                                                                  long playerInstanceId,
                                                                  boolean playerPlaying,
                                                                  boolean firstFrameRendered,
                                                                  boolean hostVisible,
                                                                  boolean displayInHost,
                                                                  boolean displayLayoutCommitted,
                                                                  boolean surfaceReady) {
        // Checks run in a fixed order (lifecycle, enablement, route and foreground,
        // picture-in-picture state, pending entry, identity, player, then host, display, layout
        // and surface), and the first failure names the reason.
        if (componentDestroyed || componentReleased) {
            return "component_unavailable";
        }
        if (!enabled) {
            return "disabled";
        }
        if (!routeActive) {
            return "route_inactive";
        }
        if (!activityForeground) {
            return "activity_background";
        }
        // Either the system or the local picture-in-picture flag blocks a refresh on its own.
        if (systemPictureInPictureActive || pictureInPictureActive) {
            return "pip_still_active";
        }
        if (entryPending) {
            return "entry_pending";
        }
        // The ready flag alone is not enough: a componentKey of 0 or an instance of 0 reports an
        // invalid identity even when componentIdentityReady is true.
        if (!componentIdentityReady || componentKey <= 0 || componentInstance <= 0L) {
            return "component_identity_invalid";
        }
        // A present player whose instance id is 0 or below still counts as unavailable.
        if (!playerPresent || playerInstanceId <= 0L) {
            return "player_unavailable";
        }
        // A paused player that has already rendered a frame is reported as not playing, as is a
        // playing one still waiting for its first frame.
        if (!playerPlaying || !firstFrameRendered) {
            return "player_not_playing";
        }
        if (!hostVisible) {
            return "host_not_visible";
        }
        if (!displayInHost) {
            return "display_not_in_host";
        }
        if (!displayLayoutCommitted) {
            return "display_layout_pending";
        }
        if (!surfaceReady) {
            return "surface_not_ready";
        }
        // Reached only when every check above has passed.
        return "";
    }

    /**
     * A surface is registered only when the layout is committed, every piece is present and
     * attached, and the live surface is not the one destroyed before.
     */
    static boolean canRegisterPictureInPictureHostSurface(boolean layoutCommitted,
                                                          boolean displayPresent,
                                                          boolean displayInHost,
                                                          boolean textureTracked,
                                                          boolean textureAttached,
                                                          boolean surfaceAvailable,
                                                          boolean surfaceDestroyed) {
        return layoutCommitted
                && displayPresent
                && displayInHost
                && textureTracked
                && textureAttached
                && surfaceAvailable
                && !surfaceDestroyed;
    }

    /**
     * System or local picture-in-picture blocks a resume, and the host must hold the display with a
     * ready surface.
     */
    static boolean canResumePlaybackAfterPictureInPicture(boolean hasPlayer,
                                                          boolean destroyRequested,
                                                          boolean resourcesReleased,
                                                          boolean systemPictureInPictureActive,
                                                          boolean pictureInPictureActive,
                                                          boolean hasPlayableUrl,
                                                          boolean hostVisible,
                                                          boolean displayInHost,
                                                          boolean hostSurfaceReady) {
        // Unlike resolvePictureInPictureResumeUnrecoverableReason, this does not ask for playing
        // or a rendered first frame, but it does ask for a visible host holding the display with a
        // ready surface.
        return hasPlayer
                && !destroyRequested
                && !resourcesReleased
                && !systemPictureInPictureActive
                && !pictureInPictureActive
                && hasPlayableUrl
                && hostVisible
                && displayInHost
                && hostSurfaceReady;
    }

    /**
     * Revoke only when picture-in-picture is enabled but neither active nor requested, and the host
     * can no longer own it.
     */
    static boolean shouldRevokePictureInPictureForInvalidHost(boolean pictureInPictureActive,
                                                              boolean enabled,
                                                              boolean entryRequested,
                                                              boolean canOwnHost) {
        // For example active false, enabled true, entryRequested false and canOwnHost false gives
        // true; setting any one of active, entryRequested or canOwnHost to true gives false.
        return !pictureInPictureActive
                && enabled
                && !entryRequested
                && !canOwnHost;
    }

    /**
     * Keeps the enabled flag alive while an entry, local or system picture-in-picture still
     * depends on it; an inactive route never preserves it.
     */
    static boolean shouldPreservePictureInPictureEnableDuringTransition(boolean routeActive,
                                                                        boolean entryRequested,
                                                                        boolean pictureInPictureActive,
                                                                        boolean systemPictureInPictureActive) {
        return routeActive
                && (entryRequested || pictureInPictureActive || systemPictureInPictureActive);
    }

    /**
     * Rejects callbacks belonging to a replaced candidate. A zero pending token never matches, even
     * when the callback token is also zero.
     */
    static boolean isPendingCandidateCallbackValid(boolean destroyRequested,
                                                   boolean resourcesReleased,
                                                   boolean replacementInFlight,
                                                   long pendingToken,
                                                   long callbackToken,
                                                   boolean displayValid,
                                                   boolean playerValid) {
        // A replacement must also be in flight: with pending token 7, a callback carrying 7 passes
        // when the other flags hold, while one carrying 6 belongs to an older candidate and fails.
        return !destroyRequested
                && !resourcesReleased
                && replacementInFlight
                && pendingToken > 0L
                && pendingToken == callbackToken
                && displayValid
                && playerValid;
    }

    /**
     * Ids of zero or below are never current, so two unset ids of 0 do not match each other.
     */
    static boolean isCurrentPlayerInstance(long playerInstanceId,
                                           long expectedPlayerInstanceId) {
        return playerInstanceId > 0L
                && playerInstanceId == expectedPlayerInstanceId;
    }

    /**
     * Accepts a layout commit at most once per transition, since alreadyCommitted must be false,
     * and only for the generation the caller expects, which must be positive. Every size must be
     * positive. Containment of the texture in the display is not computed here; it comes from the
     * caller's textureInsideDisplay flag.
     */
    static boolean isDisplayLayoutCommitValid(boolean destroyRequested,
                                              boolean resourcesReleased,
                                              boolean transitionActive,
                                              boolean alreadyCommitted,
                                              long transitionGeneration,
                                              long expectedGeneration,
                                              boolean displayCurrent,
                                              boolean displayAttached,
                                              boolean playerCurrent,
                                              boolean parentCurrent,
                                              int parentWidth,
                                              int parentHeight,
                                              int displayWidth,
                                              int displayHeight,
                                              boolean positionValid,
                                              boolean textureAttached,
                                              int textureWidth,
                                              int textureHeight,
                                              boolean textureInsideDisplay) {
        return !destroyRequested
                && !resourcesReleased
                && transitionActive
                && !alreadyCommitted
                && transitionGeneration > 0L
                && transitionGeneration == expectedGeneration
                && displayCurrent
                && displayAttached
                && playerCurrent
                && parentCurrent
                && parentWidth > 0
                && parentHeight > 0
                && displayWidth > 0
                && displayHeight > 0
                && positionValid
                && textureAttached
                && textureWidth > 0
                && textureHeight > 0
                && textureInsideDisplay;
    }

    /**
     * With no host layout required this counts as committed. Otherwise it counts only when the
     * required generation is assigned and committed.
     */
    static boolean isPictureInPictureHostLayoutCommitted(boolean layoutRequired,
                                                         long layoutGeneration,
                                                         long committedGeneration) {
        // With a layout required, generation 3 and committed 3 gives true; committed 2 gives
        // false, and generation 0 always gives false.
        return !layoutRequired
                || (layoutGeneration > 0L
                && layoutGeneration == committedGeneration);
    }

    /**
     * Differs from canRegisterPictureInPictureHostSurface: it asks that the surface is already
     * registered and does not check display presence or an earlier destroyed surface.
     */
    static boolean isPictureInPictureHostSurfaceCurrent(boolean layoutCommitted,
                                                        boolean textureTracked,
                                                        boolean textureAttached,
                                                        boolean surfaceAvailable,
                                                        boolean surfaceRegistered) {
        return layoutCommitted
                && textureTracked
                && textureAttached
                && surfaceAvailable
                && surfaceRegistered;
    }

    /**
     * The alreadyConfigured guard makes this true at most once per candidate as long as the caller
     * records that configuration happened.
     */
    static boolean shouldConfigurePendingCandidateAfterPlayerBound(boolean candidateValid,
                                                                   boolean playerPresent,
                                                                   boolean alreadyConfigured) {
        return candidateValid && playerPresent && !alreadyConfigured;
    }

    /**
     * Any one of the four conditions keeps the watcher running; it stops only when all four are
     * false.
     */
    static boolean shouldContinueWatcher(boolean pictureInPictureEnabled,
                                         boolean pictureInPictureActive,
                                         boolean deferredReleasePending,
                                         boolean systemPictureInPictureActive) {
        return pictureInPictureEnabled || pictureInPictureActive
                || deferredReleasePending || systemPictureInPictureActive;
    }

    static boolean shouldFinishDeferredRelease(boolean systemPictureInPictureActive,
                                               boolean pending) {
        // A deferred release waits until system picture-in-picture has ended.
        return pending && !systemPictureInPictureActive;
    }

    /**
     * True only when a live component has a required, committed layout generation with the display
     * in the host and a registered, attached surface. Unlike
     * isPictureInPictureHostLayoutCommitted, a layout that is not required never counts here.
     */
    static boolean shouldInvalidatePictureInPictureHostSurface(boolean destroyRequested,
                                                               boolean resourcesReleased,
                                                               boolean layoutRequired,
                                                               long layoutGeneration,
                                                               long committedGeneration,
                                                               boolean displayCurrent,
                                                               boolean displayInHost,
                                                               boolean textureTracked,
                                                               boolean textureAttached,
                                                               boolean surfaceRegistered) {
        return !destroyRequested
                && !resourcesReleased
                && layoutRequired
                && layoutGeneration > 0L
                && layoutGeneration == committedGeneration
                && displayCurrent
                && displayInHost
                && textureTracked
                && textureAttached
                && surfaceRegistered;
    }

    /**
     * Prepare is invoked only after the data source is applied and only once, as prepareInvoked
     * blocks a second call.
     */
    static boolean shouldInvokePendingCandidatePrepare(boolean candidateValid,
                                                       boolean dataSourceApplied,
                                                       boolean prepareRequested,
                                                       boolean prepareInvoked) {
        return candidateValid && dataSourceApplied && prepareRequested && !prepareInvoked;
    }

    /**
     * Start waits for prepared, so with shouldInvokePendingCandidatePrepare it gives the order
     * data source, prepare, start; startInvoked blocks a repeat.
     */
    static boolean shouldInvokePendingCandidateStart(boolean candidateValid,
                                                     boolean startRequested,
                                                     boolean prepared,
                                                     boolean startInvoked) {
        return candidateValid && startRequested && prepared && !startInvoked;
    }

    /**
     * Rebuild whenever there is no player, or destroy or release has begun.
     */
    static boolean shouldRebuildPlaybackAfterPictureInPicture(boolean hasPlayer,
                                                              boolean destroyRequested,
                                                              boolean resourcesReleased) {
        return !hasPlayer
                || destroyRequested
                || resourcesReleased;
    }

    /**
     * Matches the playing-with-first-frame test that makes
     * resolvePictureInPictureResumeUnrecoverableReason return "unknown", but without the destroy,
     * release and URL checks.
     */
    static boolean shouldReusePlayingPlayerAfterPictureInPicture(boolean hasPlayer,
                                                                 boolean firstFrameRendered,
                                                                 boolean playing) {
        return hasPlayer
                && firstFrameRendered
                && playing;
    }

    /**
     * Tracks what happened to playback while its host was paused, for one component key, component
     * instance and player instance at a time. Each pause that starts a new episode raises the
     * generation, and callers keep the returned value as a token, so callbacks carrying an older
     * token fail isCurrent. Every method that touches state is synchronized on the instance.
     */
    static final class BackgroundPlaybackDisposition {
        static final String FOREGROUND = "foreground";
        static final String ENTRY_PENDING = "entry_pending";
        static final String ENTERED_PIP = "entered_pip";
        static final String ORDINARY_BACKGROUND_STOPPED = "ordinary_background_stopped";
        static final String ROUTE_LEFT = "route_left";
        static final String BACKGROUND_PENDING = "background_pending";

        /**
         * Starts as FOREGROUND, which beginPause never treats as an ongoing episode, so the first
         * pause always opens a new generation.
         */
        private String disposition = FOREGROUND;
        /**
         * -1 and the zero instance ids below can never pass matches, which needs positive values,
         * until beginPause stores a real identity.
         */
        private int componentKey = -1;
        private long componentInstance;
        private long playerInstanceId;
        /**
         * Once-flags for the ordinary stop and the foreground resume of the current episode;
         * beginPause with a new generation, markPlaybackRecovered and markRouteLeft reset them.
         */
        private boolean stopDispatched;
        private boolean resumeDispatched;
        /**
         * Starts at 0 and isCurrent needs a positive token, so no token is valid before the first
         * beginPause.
         */
        private long generation;
        /**
         * Only recorded, read and cleared here; markRouteLeft clears it along with the identity.
         */
        private boolean foregroundEligibilityGranted;

        synchronized void recordForegroundEligibility(boolean eligible) {
            foregroundEligibilityGranted = eligible;
        }

        synchronized boolean hasForegroundEligibility() {
            return foregroundEligibilityGranted;
        }

        synchronized void invalidateForegroundEligibility() {
            foregroundEligibilityGranted = false;
        }

        /**
         * With the same identity and an episode already under way, the current generation is kept
         * and the state can only move toward picture-in-picture: active picture-in-picture sets
         * ENTERED_PIP, and entering sets ENTRY_PENDING unless already entered. The once-flags are
         * not reset on this path, so a stop already dispatched stays dispatched.
         */
        synchronized long beginPause(int key,
                                     long instance,
                                     long playerInstance,
                                     boolean enteringPictureInPicture,
                                     boolean activePictureInPicture) {
            if (matches(key, instance, playerInstance)
                    && (ENTRY_PENDING.equals(disposition)
                    || BACKGROUND_PENDING.equals(disposition)
                    || ENTERED_PIP.equals(disposition)
                    || ORDINARY_BACKGROUND_STOPPED.equals(disposition))) {
                if (activePictureInPicture) {
                    disposition = ENTERED_PIP;
                } else if (enteringPictureInPicture && !ENTERED_PIP.equals(disposition)) {
                    disposition = ENTRY_PENDING;
                }
                return generation;
            }
            // A new episode, for example from FOREGROUND at generation 4, becomes generation 5
            // with fresh identity and flags, and BACKGROUND_PENDING when neither
            // picture-in-picture flag is set.
            generation++;
            componentKey = key;
            componentInstance = instance;
            playerInstanceId = playerInstance;
            stopDispatched = false;
            resumeDispatched = false;
            disposition = activePictureInPicture
                    ? ENTERED_PIP
                    : (enteringPictureInPicture ? ENTRY_PENDING : BACKGROUND_PENDING);
            return generation;
        }

        synchronized boolean markEnteredPictureInPicture(long expectedGeneration,
                                                          int key,
                                                          long instance,
                                                          long playerInstance) {
            // Needs the token of the current episode; after markRouteLeft the generation has moved
            // on and the identity is cleared, so older tokens fail.
            if (!isCurrent(expectedGeneration, key, instance, playerInstance)
                    || ROUTE_LEFT.equals(disposition)) {
                return false;
            }
            disposition = ENTERED_PIP;
            return true;
        }

        synchronized boolean claimOrdinaryBackgroundStop(long expectedGeneration,
                                                         int key,
                                                         long instance,
                                                         long playerInstance,
                                                         boolean hostForeground,
                                                         boolean systemPictureInPictureActive,
                                                         boolean pictureInPictureActive,
                                                         boolean routeActive) {
            // Stop is claimed at most once per generation, only from a pending state, and only
            // while the host is in the background, outside picture-in-picture, on an active route.
            if (!isCurrent(expectedGeneration, key, instance, playerInstance)
                    || hostForeground
                    || systemPictureInPictureActive
                    || pictureInPictureActive
                    || !routeActive
                    || ENTERED_PIP.equals(disposition)
                    || ROUTE_LEFT.equals(disposition)
                    || (!ENTRY_PENDING.equals(disposition)
                    && !BACKGROUND_PENDING.equals(disposition))
                    || stopDispatched) {
                return false;
            }
            // Setting stopDispatched makes a second claim for the same generation fail; only a new
            // episode from beginPause or markRouteLeft clears it.
            stopDispatched = true;
            disposition = ORDINARY_BACKGROUND_STOPPED;
            return true;
        }

        synchronized boolean claimForegroundResume(int key,
                                                    long instance,
                                                    long playerInstance,
                                                    boolean hostForeground,
                                                    boolean systemPictureInPictureActive,
                                                    boolean pictureInPictureActive,
                                                    boolean routeActive) {
            // Resume ignores the generation and matches identity only. It requires a prior
            // ordinary stop, the host in the foreground on an active route, and is claimed once.
            if (!matches(key, instance, playerInstance)
                    || !ORDINARY_BACKGROUND_STOPPED.equals(disposition)
                    || !hostForeground
                    || systemPictureInPictureActive
                    || pictureInPictureActive
                    || !routeActive
                    || resumeDispatched) {
                return false;
            }
            // resumeDispatched stays set until markPlaybackRecovered, a new episode or
            // markRouteLeft clears it, so repeated foreground events resume once.
            resumeDispatched = true;
            return true;
        }

        /**
         * Returns to FOREGROUND only when a picture-in-picture entry was pending and no stop was
         * dispatched. The generation is not raised, but the next beginPause from FOREGROUND opens
         * a new one anyway.
         */
        synchronized boolean markForegroundWithoutStop(int key,
                                                        long instance,
                                                        long playerInstance) {
            if (!matches(key, instance, playerInstance)
                    || !ENTRY_PENDING.equals(disposition)
                    || stopDispatched) {
                return false;
            }
            disposition = FOREGROUND;
            return true;
        }

        /**
         * Acts only after a resume was claimed; it ends the episode by going back to FOREGROUND
         * and clearing both once-flags, keeping identity and generation.
         */
        synchronized void markPlaybackRecovered() {
            if (!resumeDispatched || ROUTE_LEFT.equals(disposition)) {
                return;
            }
            disposition = FOREGROUND;
            stopDispatched = false;
            resumeDispatched = false;
        }

        /**
         * Raising the generation and clearing the identity makes every outstanding token and
         * identity match fail until the next beginPause. The nested call runs under the same lock,
         * as Java monitors are reentrant.
         */
        synchronized void markRouteLeft() {
            generation++;
            disposition = ROUTE_LEFT;
            componentKey = -1;
            componentInstance = 0L;
            playerInstanceId = 0L;
            stopDispatched = false;
            resumeDispatched = false;
            invalidateForegroundEligibility();
        }

        synchronized long generation() {
            return generation;
        }

        /**
         * A token must be positive, equal to the current generation, and come with the stored
         * identity.
         */
        synchronized boolean isCurrent(long expectedGeneration,
                                        int key,
                                        long instance,
                                        long playerInstance) {
            return expectedGeneration > 0L
                    && expectedGeneration == generation
                    && matches(key, instance, playerInstance);
        }

        /**
         * All three ids must be positive and equal to the stored ones, so a caller passing 0 for
         * any id never matches. It is private and reached only from synchronized methods, which
         * already hold the lock.
         */
        private boolean matches(int key, long instance, long playerInstance) {
            return key > 0
                    && key == componentKey
                    && instance > 0L
                    && instance == componentInstance
                    && playerInstance > 0L
                    && playerInstance == playerInstanceId;
        }
    }

    /**
     * Holds a playback request (URL, prepare, start) that arrives before the component can act on
     * it, tied to a component key when one is known. consumeIfReady hands it out once as a
     * Snapshot and clears it.
     */
    static final class BootstrapPlaybackIntent {
        private boolean active;
        private int componentKey = -1;
        private String url = "";
        private boolean prepareRequested;
        private boolean startRequested;

        /**
         * A null or empty URL is ignored. A fresh intent, returning true and dropping earlier
         * prepare and start requests, is opened when none is active, when the stored URL differs,
         * or when both keys are positive and differ. Otherwise missing parts are filled in and
         * false is returned; for example, with URL "a" stored, setting "a" again keeps the flags,
         * while setting "b" clears them.
         */
        synchronized boolean recordSetUrl(int currentComponentKey, String candidateUrl) {
            if (candidateUrl == null || candidateUrl.isEmpty()) {
                return false;
            }
            if (!active
                    || (!url.isEmpty() && !url.equals(candidateUrl))
                    || (componentKey > 0 && currentComponentKey > 0
                    && componentKey != currentComponentKey)) {
                active = true;
                componentKey = currentComponentKey;
                url = candidateUrl;
                prepareRequested = false;
                startRequested = false;
                return true;
            }
            if (componentKey <= 0 && currentComponentKey > 0) {
                componentKey = currentComponentKey;
            }
            if (url.isEmpty()) {
                url = candidateUrl;
            }
            return false;
        }

        /**
         * If inactive, this opens an intent for candidateUrl; if active, candidateUrl is not
         * compared, so prepare applies to the stored URL. It fails only when inactive with a null
         * or empty URL.
         */
        synchronized boolean recordPrepare(int currentComponentKey, String candidateUrl) {
            if (!ensureActive(currentComponentKey, candidateUrl)) {
                return false;
            }
            prepareRequested = true;
            return true;
        }

        /**
         * A start request also marks prepare as requested, so a consumer gets both flags.
         */
        synchronized boolean recordStart(int currentComponentKey, String candidateUrl) {
            if (!ensureActive(currentComponentKey, candidateUrl)) {
                return false;
            }
            prepareRequested = true;
            startRequested = true;
            return true;
        }

        /**
         * The intent survives only when the new key is positive and either no key was stored or it
         * is the same, in which case a missing key is adopted. A key of 0, or 7 after a stored 5,
         * clears it and returns true.
         */
        synchronized boolean onComponentKeyChanged(int currentComponentKey) {
            if (!active) {
                return false;
            }
            if (currentComponentKey > 0
                    && (componentKey <= 0 || componentKey == currentComponentKey)) {
                if (componentKey <= 0) {
                    componentKey = currentComponentKey;
                }
                return false;
            }
            clear();
            return true;
        }

        /**
         * Returns null and leaves the intent in place until host and identity are ready with a
         * positive key. A stored key that differs from the current one discards the intent
         * instead. The snapshot carries the current key, and clearing right after makes each
         * intent consumed at most once.
         */
        synchronized Snapshot consumeIfReady(int currentComponentKey,
                                             boolean hostReady,
                                             boolean identityReady) {
            if (!active || !hostReady || !identityReady || currentComponentKey <= 0
                    || url.isEmpty()) {
                return null;
            }
            if (componentKey > 0 && componentKey != currentComponentKey) {
                clear();
                return null;
            }
            Snapshot snapshot = new Snapshot(currentComponentKey, url, prepareRequested,
                    startRequested);
            clear();
            return snapshot;
        }

        synchronized boolean isActive() {
            return active;
        }

        synchronized void clear() {
            active = false;
            componentKey = -1;
            url = "";
            prepareRequested = false;
            startRequested = false;
        }

        /**
         * Called only from synchronized methods. When it opens an intent, the key may be 0 or
         * below and is filled in by a later call that passes a positive key.
         */
        private boolean ensureActive(int currentComponentKey, String candidateUrl) {
            if (!active) {
                if (candidateUrl == null || candidateUrl.isEmpty()) {
                    return false;
                }
                active = true;
                componentKey = currentComponentKey;
                url = candidateUrl;
                return true;
            }
            if (componentKey <= 0 && currentComponentKey > 0) {
                componentKey = currentComponentKey;
            }
            return true;
        }

        /**
         * Fixed copy of the intent taken under the lock, so the caller can use it after the intent
         * has been cleared.
         */
        static final class Snapshot {
            final int componentKey;
            final String url;
            final boolean prepareRequested;
            final boolean startRequested;

            Snapshot(int componentKey, String url, boolean prepareRequested,
                     boolean startRequested) {
                this.componentKey = componentKey;
                this.url = url;
                this.prepareRequested = prepareRequested;
                this.startRequested = startRequested;
            }
        }
    }

    /**
     * Reports true once per component key, on the call that first sees both host ready and a
     * positive key. hostReady is never reset, so only key changes re-arm the signal.
     */
    static final class ComponentStartupHandshake {
        private int componentKey = -1;
        private boolean hostReady;
        private boolean identityReady;
        private boolean readyEmitted;

        synchronized boolean onHostReady() {
            hostReady = true;
            return consumeReadyIfPossible();
        }

        /**
         * A changed key re-arms the signal; repeating the same key does not. Sequence: onHostReady
         * gives false with no key yet, onComponentKey(3) gives true, onComponentKey(3) again gives
         * false, onComponentKey(4) gives true. A key of 0 also resets readyEmitted but leaves
         * identityReady false.
         */
        synchronized boolean onComponentKey(int candidateComponentKey) {
            if (componentKey != candidateComponentKey) {
                componentKey = candidateComponentKey;
                readyEmitted = false;
            }
            identityReady = candidateComponentKey > 0;
            return consumeReadyIfPossible();
        }

        /**
         * Called only from the synchronized methods above, which hold the lock while readyEmitted
         * is checked and set.
         */
        private boolean consumeReadyIfPossible() {
            if (readyEmitted || !hostReady || !identityReady) {
                return false;
            }
            readyEmitted = true;
            return true;
        }
    }
}
