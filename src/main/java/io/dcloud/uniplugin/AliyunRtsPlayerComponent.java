/*
 * Renders a live stream from an Aliyun player inside a uni-app component, and moves the video into
 * a system picture-in-picture window when the host activity leaves the foreground. Playback calls
 * made before the host view and a positive instance key both exist are recorded as a bootstrap
 * intent and replayed once both are present. Each new URL gets a candidate player and display
 * view, attached beside the current pair and promoted only when it is both prepared and rendering,
 * so the old stream keeps showing until then. PiP is claimed through one static owner slot shared
 * by all instances, and moves of the display between the host and a full-screen PiP container are
 * tracked as layout transitions whose generation and token counters discard stale posted work.
 * Activity callbacks, a window focus listener, a 100 ms watcher and JS commands all update the
 * same fields, and native resources are released once, waiting for PiP to close if it is showing.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.aliyun.player.videoview.AliDisplayView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniComponentType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers this class as the native implementation of the aliyun-rts-player element; the
 * framework drives it through the prop setters, the UniJSMethod methods and the activity lifecycle
 * overrides below.
 */
@UniComponentType("aliyun-rts-player")
public class AliyunRtsPlayerComponent extends UniComponent<FrameLayout> {
    private static final String TAG = "AliyunRtsPlayer";
    /**
     * Constant revision tag copied into each payload built by appendComponentState and
     * emitPictureInPictureState and into cleanup log lines, so JS and logs can match an event to
     * this PiP implementation.
     */
    private static final String PIP_IMPLEMENTATION_REVISION =
            "pip-owner-r3.7.5-20260818";

    static {
        // A failure to load the RTS native library is logged rather than thrown, so loading this
        // class still succeeds.
        try {
            System.loadLibrary("RtsSDK");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "RtsSDK native library load failed", e);
        }
    }

    /**
     * Display view bound to mAliPlayer; it sits in mHostView or in the PiP container and is
     * replaced by the candidate's view when a replacement commits. View callbacks compare their
     * own view with this field to ignore superseded views.
     */
    private AliDisplayView mAliDisplayView;
    private FrameLayout mHostView;
    /**
     * Current player; it is assigned only in commitPendingReplacementOnFirstFrame and cleared in
     * releaseNativeResources, so playback starts only through a candidate replacement.
     */
    private AliPlayer mAliPlayer;
    /**
     * Last URL given through src, setUrl or a bootstrap request; it is kept even when setUrl
     * rejects the call, and resume after PiP treats an empty value as unrecoverable.
     */
    private String mPlayUrl;
    private String mDowngradeUrl;
    /**
     * URL of the committed player; a request for this same URL while it is actually playing
     * returns success without building a candidate.
     */
    private String mCurrentPlayerUrl;
    /**
     * Id from NEXT_PLAYER_INSTANCE for mAliPlayer, 0 when there is none; listener callbacks carry
     * the id captured at setup and are dropped unless it still matches.
     */
    private long mPlayerInstanceId = 0L;
    /**
     * Candidate display, player and player id being built for a replacement; all three are cleared
     * together by clearPendingReplacement.
     */
    private AliDisplayView mPendingReplacementDisplay;
    private AliPlayer mPendingReplacementPlayer;
    private long mPendingReplacementPlayerInstanceId = 0L;
    /**
     * Counter bumped for each replacement request that reaches the candidate stage; its new value
     * becomes both the candidate's sequence and its token, so callbacks from an older candidate
     * carry a stale token.
     */
    private long mReplacementSequence = 0L;
    /**
     * True only while mComponentKey is positive; with a key of 0 or less no bootstrap playback
     * runs and component_ready is not emitted.
     */
    private boolean mComponentIdentityReady = false;
    private int mComponentKey = -1;
    /**
     * Process-unique id starting at 1, used with the key and the player id to tell whether
     * background and PiP bookkeeping still refers to this same component and player.
     */
    private final long mComponentInstance = NEXT_COMPONENT_INSTANCE.getAndIncrement();
    /**
     * Decides when component_ready is emitted: its onHostReady and onComponentKey results are
     * checked as the host view and the key arrive, in whichever order they come.
     */
    private final PictureInPictureDestroyState.ComponentStartupHandshake
            mStartupHandshake = new PictureInPictureDestroyState.ComponentStartupHandshake();
    /**
     * Holds setUrl, prepare and start requests made before the component is ready;
     * drainBootstrapPlaybackIntent takes a snapshot of them and turns it into one replacement
     * request.
     */
    private final PictureInPictureDestroyState.BootstrapPlaybackIntent
            mBootstrapPlaybackIntent = new PictureInPictureDestroyState.BootstrapPlaybackIntent();
    /**
     * State of the single in-flight candidate: the Requested flags record what callers asked for,
     * the Invoked flags that prepare or start was already called, and Prepared, RenderingStarted
     * and FirstFrame come from the candidate's listeners; clearPendingReplacement resets them all.
     */
    private boolean mReplacementInFlight = false;
    private String mPendingReplacementUrl;
    private String mPendingReplacementSource = "";
    private long mPendingReplacementSequence = 0L;
    private long mPendingReplacementToken = 0L;
    private boolean mPendingReplacementPrepared = false;
    private boolean mPendingReplacementPrepareRequested = false;
    private boolean mPendingReplacementPrepareInvoked = false;
    private boolean mPendingReplacementStartRequested = false;
    private boolean mPendingReplacementStartInvoked = false;
    private boolean mPendingReplacementFirstFrame = false;
    private boolean mPendingReplacementRenderingStarted = false;
    private boolean mPendingReplacementDataSourceApplied = false;
    /**
     * Read only by the current player's onPrepared listener to call start; candidates start
     * according to mPendingReplacementStartRequested instead.
     */
    private boolean mAutoplay = false;
    /**
     * Mute flag and volume in 0..1, kept so each new candidate player receives them when it is
     * created.
     */
    private boolean mMuted = false;
    private float mVolume = 1f;
    /**
     * Generation from a resumeAfterPictureInPicture request still awaiting its outcome, 0 when
     * none; resumePlaybackAfterPictureInPictureIfReady emits one result for it and clears it, and
     * playback start also clears it.
     */
    private int mPendingPlaybackResumeGeneration = 0;

    /**
     * PiP flags: Enabled means JS turned PiP on and the checks passed, RouteActive is set from JS
     * for the hosting page, Active mirrors a confirmed PiP window, EntryRequested covers the gap
     * between asking for PiP and confirmation, and OwnershipRefreshPending keeps auto-enter off
     * until ownership is reclaimed after the host is restored.
     */
    private boolean mPictureInPictureEnabled = false;
    private boolean mPictureInPictureRouteActive = false;
    private boolean mPictureInPictureActive = false;
    private boolean mPictureInPictureEntryRequested = false;
    private boolean mPictureInPictureOwnershipRefreshPending = false;
    // 仅在 PiP 退出移交期间要求宿主重新提交布局。
    private boolean mPictureInPictureHostLayoutRequired = false;

    /**
     * Display layout generation bound to the pip_to_host transition that must hand the host back;
     * the handoff counts as committed when the committed generation below equals it.
     */
    private long mPictureInPictureHostLayoutGeneration = 0L;

    /**
     * Generation whose host layout actually committed during the handoff; 0 means not committed.
     */
    private long mPictureInPictureHostLayoutCommittedGeneration = 0L;

    /**
     * Texture view and SurfaceTexture registered at the committed host layout; the surface is
     * current only while the same texture view still shows the same SurfaceTexture.
     */
    private TextureView mPictureInPictureHostLayoutTextureView;
    private SurfaceTexture mPictureInPictureHostLayoutSurfaceTexture;
    /**
     * SurfaceTexture seen destroyed during the handoff, passed to the registration check so that
     * same object can be recognised if it shows up again.
     */
    private SurfaceTexture mPictureInPictureHostLayoutDestroyedSurfaceTexture;
    /**
     * Set when a PiP window closes so the next activity resume is handled as the end of that exit
     * rather than as a return from ordinary background.
     */
    private boolean mSkipNextActivityResumePlaybackReset = false;
    /**
     * Set when release, destroy or activity destroy begins; afterwards PiP cannot be claimed and
     * no new candidate is accepted.
     */
    private boolean mDestroyRequested = false;
    /**
     * True while destroy waits for PiP to close before releasing the player; the watcher and the
     * inactive path call finishDeferredPictureInPictureDestroyReleaseIfNeeded to complete it.
     */
    private boolean mDeferredPictureInPictureDestroyRelease = false;
    /**
     * Set once native resources are released; guards most entry points and makes
     * releaseNativeResources and cleanupForComponentDestroy do nothing on later calls.
     */
    private boolean mNativeResourcesReleased = false;
    /**
     * Playing and first-frame flags for the current player, set by markPlayerRendering or a
     * replacement commit; mIsPlaying is cleared on stop, error, release or ordinary background,
     * mHasRenderedFirstFrame only on ordinary background. PiP eligibility needs both.
     */
    private boolean mIsPlaying = false;
    private boolean mHasRenderedFirstFrame = false;
    /**
     * Whether the host display's TextureView has a usable surface; during a PiP-exit handoff the
     * surface must also be the registered one.
     */
    private boolean mDisplaySurfaceReady = false;
    /**
     * Last positive video size reported by the current player; 0 until then, which keeps
     * applyVideoContentLayout from resizing the display.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Network stats from the current player's stats listener, -1 until the first report, copied
     * into requestStats output.
     */
    private double mVideoDownloadSpeedKbps = -1d;
    private double mAudioDownloadSpeedKbps = -1d;
    private int mNetworkRttMs = -1;
    private int mPacketLossRatePercentage = -1;
    /**
     * One-second window used by recordRenderedFrame to measure render fps; -1 means no full window
     * has passed since the last data source change.
     */
    private long mRenderFpsWindowStartedAtMs = 0L;
    private int mRenderFpsFrameCount = 0;
    private float mMeasuredRenderFps = -1f;
    /**
     * Zoom and pan requested by JS, kept so layout passes can re-apply them; the scale stays in
     * 1..3.
     */
    private float mVideoScale = 1f;
    private float mVideoTranslateX = 0f;
    private float mVideoTranslateY = 0f;
    /**
     * Last layout params given to the display view; resetting them to -1 and 0 forces the next
     * updateDisplayLayout to apply params again.
     */
    private int mLastDisplayWidth = -1;
    private int mLastDisplayHeight = -1;
    private int mLastDisplayGravity = 0;
    /**
     * Bumped whenever a layout transition is invalidated or fails; beginDisplayLayoutTransition
     * takes its next value for the new transition.
     */
    private long mDisplayLayoutGeneration = 0L;
    /**
     * Token of the latest posted commit; each clear bumps it so a commit already posted finds a
     * mismatch and does nothing.
     */
    private long mDisplayLayoutPostToken = 0L;
    private boolean mDisplayLayoutScheduled = false;
    /**
     * Snapshot of the transition in progress: expected parent and its role, the display and player
     * it was started for, and its generation; a commit proceeds only if all of them still match
     * the live fields.
     */
    private boolean mDisplayLayoutTransitionActive = false;
    private String mDisplayLayoutExpectedParentRole = "";
    private ViewGroup mDisplayLayoutExpectedParent;
    private AliDisplayView mDisplayLayoutTransitionDisplay;
    private AliPlayer mDisplayLayoutTransitionPlayer;
    private long mDisplayLayoutTransitionPlayerInstanceId = 0L;
    private long mDisplayLayoutTransitionGeneration = 0L;
    /**
     * Set just before a transition's layout calls so later schedule calls in the same generation
     * do not post again.
     */
    private boolean mDisplayLayoutCommitted = false;
    /**
     * Bookkeeping of what happened when the host went to background (PiP, ordinary stop, or
     * foreground without stop), keyed by component key, instance and player id; it decides whether
     * to stop on background and whether JS must be asked to resume.
     */
    private final PictureInPictureDestroyState.BackgroundPlaybackDisposition
            mBackgroundPlaybackDisposition =
            new PictureInPictureDestroyState.BackgroundPlaybackDisposition();
    /**
     * Foreground flag of the host activity, cleared on pre-pause or pause and set on resume.
     */
    private boolean mHostActivityForeground = true;
    /**
     * Activity resolved from the host context or the SDK instance context; null before host
     * creation and after release, which turns the PiP calls into no-ops.
     */
    private Activity mActivity;
    private Application mApplication;
    /**
     * Application lifecycle callbacks and decor-view focus listener, registered in
     * onHostViewInitialized and removed in releaseNativeResources.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private View mActivityDecorView;
    private ViewTreeObserver.OnWindowFocusChangeListener mWindowFocusChangeListener;
    /**
     * Full-screen container added over the activity content while PiP is active or requested, the
     * content root it was added to, and the earlier visibility of each root child hidden for PiP.
     */
    private FrameLayout mPictureInPictureContainer;
    private FrameLayout mPictureInPictureRoot;
    private final Map<View, Integer> mPictureInPictureHiddenSiblings = new HashMap<>();

    /**
     * Delayed work (watcher, entry confirmation, post-pause sync) goes through this main-looper
     * handler so it can be removed again.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mPictureInPictureWatcherRunning = false;
    private Runnable mPendingPictureInPictureEntryConfirmation;
    /**
     * How long to wait after an auto-enter request on Android 12+ before checking whether the
     * activity is really in PiP and rolling back if not.
     */
    private static final long PIP_AUTO_ENTER_CONFIRM_TIMEOUT_MS = 2500L;
    private static final String ACTION_PICTURE_IN_PICTURE_SETTINGS =
            "android.settings.PICTURE_IN_PICTURE_SETTINGS";
    /**
     * Buffer settings in milliseconds chosen per stream type by applyPlaybackBufferConfig: maximum
     * delay, buffer before start and high buffer level; the FLV values are the default for URLs
     * that match no other type.
     */
    private static final int ARTC_MAX_DELAY_MS = 1500;
    private static final int ARTC_START_BUFFER_MS = 200;
    private static final int ARTC_HIGH_BUFFER_MS = 500;
    private static final int FLV_MAX_DELAY_MS = 3000;
    private static final int FLV_START_BUFFER_MS = 500;
    private static final int FLV_HIGH_BUFFER_MS = 1500;
    private static final int RTMP_MAX_DELAY_MS = 2500;
    private static final int RTMP_START_BUFFER_MS = 400;
    private static final int RTMP_HIGH_BUFFER_MS = 1000;
    private static final int HLS_MAX_DELAY_MS = 6000;
    private static final int HLS_START_BUFFER_MS = 1000;
    private static final int HLS_HIGH_BUFFER_MS = 3000;
    /**
     * Process-wide prompt state guarded by the class lock: Showing blocks a second dialog while
     * one is up, PromptedForCurrentDenial blocks re-prompting until PiP permission is seen as
     * allowed again.
     */
    private static boolean sPictureInPicturePermissionPromptShowing = false;
    private static boolean sPictureInPicturePermissionPromptedForCurrentDenial = false;

    private static final AtomicLong NEXT_COMPONENT_INSTANCE =
            new AtomicLong(1L);

    private static final AtomicLong NEXT_PLAYER_INSTANCE =
            new AtomicLong(1L);

    /**
     * The one component in the process allowed to auto-enter PiP; held weakly so a discarded
     * component does not keep the slot, and read and written under the class lock.
     */
    private static WeakReference<AliyunRtsPlayerComponent> sPictureInPictureOwner =
            new WeakReference<>(null);

    /**
     * Polls every 100 ms while running to copy the activity's real PiP mode into local state and
     * to finish a release deferred by PiP.
     */
    private final Runnable mPictureInPictureStateWatcher = new Runnable() {
        @Override
        public void run() {
            // A stop clears the flag, so a run that was already queued returns without
            // rescheduling.
            if (!mPictureInPictureWatcherRunning) {
                return;
            }
            syncSystemPictureInPictureState("watcher");
            // 是否继续轮询由 PiP 启用、本地活动、延迟释放和系统 PiP 状态共同决定。
            if (PictureInPictureDestroyState.shouldContinueWatcher(
                    mPictureInPictureEnabled,
                    mPictureInPictureActive,
                    mDeferredPictureInPictureDestroyRelease,
                    isSystemPictureInPictureActive())) {
                mMainHandler.postDelayed(this, 100L);
            } else {
                // Clearing the flag lets startPictureInPictureStateWatcher post it again later.
                mPictureInPictureWatcherRunning = false;
            }
        }
    };

    private final UniSDKInstance mUniSDKInstance;

    public AliyunRtsPlayerComponent(UniSDKInstance instance,
                                    AbsVContainer parent,
                                    AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        // Kept so resolveActivity can fall back to its context when the host view context does not
        // lead to an activity.
        mUniSDKInstance = instance;
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setClipChildren(true);
        frameLayout.setClipToPadding(true);
        // Resolved again in onHostViewInitialized, where the listener registration depends on it.
        mActivity = resolveActivity(context);

        // The first display gets token 0, which no candidate token equals because sequences start
        // at 1, so its callbacks are handled only as the current display's.
        mAliDisplayView = createTextureDisplayView(context, "page", 0L);
        mAliDisplayView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.addView(mAliDisplayView);
        // Sets a process-wide player option each time a host view is created, before any player is
        // made.
        AliPlayerGlobalSettings.setOption(6, 1);
        return frameLayout;
    }

    /**
     * Creates a black TextureView-backed display whose callbacks check identity first: events from
     * the in-flight candidate go to the replacement logic, events from the current display drive
     * layout, surface readiness, resume and ownership refresh, and events from a superseded view
     * are ignored.
     */
    private AliDisplayView createTextureDisplayView(Context context, String displayRole, long replacementToken) {
        AliDisplayView displayView = new AliDisplayView(context);
        // 使用 TextureView 显示并复用 Surface。
        displayView.setPreferDisplayView(AliDisplayView.DisplayViewType.TextureView);
        // Surface reuse is enabled on each display, candidates included.
        displayView.setSurfaceReuse(true);
        displayView.setOnViewStatusListener(new AliDisplayView.OnViewStatusListener() {
            @Override
            public void onViewCreated(AliDisplayView.DisplayViewType type) {
                // A valid candidate's view creation needs no layout work; a stale candidate falls
                // to the next check, which also ignores it because it is not the current display.
                if (displayView == mPendingReplacementDisplay
                        && isPendingReplacementDisplayCallbackValid(
                                displayView, replacementToken)) {
                    return;
                }
                if (displayView != mAliDisplayView) {
                    return;
                }
                scheduleDisplayLayout();
            }

            @Override
            public void onSurfaceCreated() {
                // Candidate surface creation is ignored; a candidate is committed from its player
                // callbacks, not from its surface.
                if (displayView == mPendingReplacementDisplay) {
                    return;
                }
                if (displayView != mAliDisplayView) {
                    return;
                }
                // Surface readiness is refreshed first so the resume and ownership checks that
                // follow see the new surface.
                refreshPictureInPictureHostSurfaceReady();
                scheduleDisplayLayout();
                resumePlaybackAfterPictureInPictureIfReady("surface_created");
                refreshPictureInPictureOwnershipAfterHostRestore("surface_created");
            }

            @Override
            public void onSurfaceSizeChanged() {
                if (displayView != mAliDisplayView) {
                    return;
                }
                refreshPictureInPictureHostSurfaceReady();
                scheduleDisplayLayout();
                refreshPictureInPictureOwnershipAfterHostRestore("surface_size_changed");
            }

            @Override
            public void onSurfaceDestroy() {
                // Losing the candidate's surface cancels the replacement before it can commit.
                if (displayView == mPendingReplacementDisplay) {
                    onPendingReplacementSurfaceDestroyed(displayView, replacementToken);
                    return;
                }
                if (displayView != mAliDisplayView) {
                    return;
                }
                // The registered handoff surface is moved to the destroyed slot before readiness
                // is cleared, so a later surface on this view must be registered anew.
                invalidatePictureInPictureHostSurfaceOnDestroy(displayView);
                mDisplaySurfaceReady = false;
                scheduleDisplayLayout();
            }
        });
        // A size or position change of the current display may complete a pending layout
        // transition.
        displayView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> {
            if (displayView != mAliDisplayView) {
                return;
            }
            scheduleDisplayLayout();
        });
        displayView.setBackgroundColor(Color.BLACK);
        return displayView;
    }

    @Override
    protected void onHostViewInitialized(FrameLayout host) {
        super.onHostViewInitialized(host);
        mHostView = host;
        // Each host layout pass re-fits the video, retries a pending transition, drops PiP if the
        // host no longer qualifies, and retries a pending ownership refresh.
        mHostView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            applyVideoContentLayout();
            scheduleDisplayLayout();
            revokePictureInPictureIfHostInvalid("host-layout");
            refreshPictureInPictureOwnershipAfterHostRestore("host_layout");
        });
        mHostView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Re-attachment is another point where a pending resume or ownership refresh can
                // pass.
                resumePlaybackAfterPictureInPictureIfReady("host_attached");
                refreshPictureInPictureOwnershipAfterHostRestore("host_attached");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detaching fails the host visibility part of canOwnFuturePictureInPicture, so
                // revokePictureInPictureIfHostInvalid may disable PiP here.
                revokePictureInPictureIfHostInvalid("host-detached");
            }
        });
        mActivity = resolveActivity(host == null ? null : host.getContext());
        registerActivityLifecycleCallbacks();
        registerWindowFocusChangeListener();
        // Either onHostReady or onComponentKey can report the handshake complete;
        // emitComponentReady itself checks that both host and a positive key are present.
        if (mStartupHandshake.onHostReady()) {
            emitComponentReady();
        }
        // Drained even when the handshake did not complete here, because consumeIfReady checks
        // readiness itself.
        drainBootstrapPlaybackIntent("host_ready");
    }

    @UniComponentProp(name = "src")
    public void setSrc(String url) {
        mPlayUrl = url;
    }

    @UniComponentProp(name = "instanceKey")
    public void setInstanceKey(int instanceKey) {
        int previousInstanceKey = mComponentKey;
        mComponentKey = instanceKey;
        mComponentIdentityReady = instanceKey > 0;
        if (previousInstanceKey != instanceKey) {
            // The first assignment from -1 skips this block because there was no earlier valid key
            // to leave.
            if (previousInstanceKey > 0) {
                // key 切换时使旧状态失效。
                mBackgroundPlaybackDisposition.markRouteLeft();
                invalidateDisplayLayout();
                disablePictureInPicture("component_key_changed");
            }
            // Runs on the first assignment too, so a candidate started before the key arrived is
            // dropped.
            clearPendingReplacement(true);
            mBootstrapPlaybackIntent.onComponentKeyChanged(instanceKey);
        }
        if (mStartupHandshake.onComponentKey(instanceKey)) {
            emitComponentReady();
        }
        drainBootstrapPlaybackIntent("component_key");
    }

    private void emitComponentReady() {
        // Guards against the handshake reporting readiness while the key is not positive or the
        // host is missing.
        if (!mComponentIdentityReady || mHostView == null) {
            return;
        }
        emitPlaybackState("component_ready", 0, "identity_and_host_ready");
        // Requests recorded before readiness are replayed right after component_ready is emitted.
        drainBootstrapPlaybackIntent("component_ready");
    }

    private boolean isBootstrapPlaybackReady() {
        // Bootstrap readiness: not destroyed or released, host present, and a positive key.
        return !mDestroyRequested && !mNativeResourcesReleased
                && mHostView != null
                && mComponentIdentityReady
                && mComponentKey > 0;
    }

    private void drainBootstrapPlaybackIntent(String source) {
        // A null snapshot means nothing is replayed now; a snapshot carries the URL and whether
        // prepare and start were asked for.
        PictureInPictureDestroyState.BootstrapPlaybackIntent.Snapshot snapshot =
                mBootstrapPlaybackIntent.consumeIfReady(
                        mComponentKey,
                        mHostView != null,
                        mComponentIdentityReady);
        if (snapshot == null) {
            return;
        }
        // The recorded URL goes through the normal candidate path with its prepare and start
        // flags.
        if (!requestPlayerReplacement(
                snapshot.url,
                snapshot.prepareRequested,
                snapshot.startRequested,
                "bootstrap_" + source)) {
            emitPlaybackState("bootstrap_rejected", 0, "candidate_rejected");
        }
    }

    private void clearBootstrapPlaybackIntent(String source) {
        // The source argument is not used; clearing happens only when an intent is active.
        if (!mBootstrapPlaybackIntent.isActive()) {
            return;
        }
        mBootstrapPlaybackIntent.clear();
    }

    @UniComponentProp(name = "autoplay")
    public void setAutoplay(boolean autoplay) {
        mAutoplay = autoplay;
    }

    @UniComponentProp(name = "muted")
    public void setMutedProp(boolean muted) {
        mMuted = muted;
        if (mAliPlayer != null) {
            mAliPlayer.setMute(muted);
        }
    }

    @UniComponentProp(name = "cmd")
    public void handleCmd(String cmdJson) {
        if (cmdJson == null || cmdJson.isEmpty()) {
            return;
        }
        try {
            JSONObject command = JSONObject.parseObject(cmdJson);
            String action = command.getString("action");
            if (action == null) {
                return;
            }
            switch (action) {
                case "setUrl":
                    String url = command.getString("url");
                    if (url != null) {
                        setUrl(url);
                    }
                    break;
                case "enableDowngrade":
                    String downgradeUrl = command.getString("url");
                    if (downgradeUrl != null) {
                        enableDowngrade(downgradeUrl);
                    }
                    break;
                case "prepare":
                    prepare();
                    break;
                case "start":
                    start();
                    break;
                case "stop":
                    stop();
                    break;
                case "release":
                    release();
                    break;
                case "setPictureInPictureEnabled":
                    // A missing enabled key reads as false and disables PiP.
                    setPictureInPictureEnabled(command.getBooleanValue("enabled"));
                    break;
                case "resumeAfterPictureInPicture":
                    // A missing generation reads as 0, which resumeAfterPictureInPicture treats as
                    // nothing to resume.
                    resumeAfterPictureInPicture(command.getIntValue("generation"),
                            command.getString("source"));
                    break;
                case "setMuted":
                    setMuted(command.getBooleanValue("muted"));
                    break;
                case "setVolume":
                    // A missing volume reads as 0, which setVolume keeps as silent.
                    setVolume(command.getFloatValue("volume"));
                    break;
                case "setVideoTransform":
                    // A missing scale reads as 0 and is raised to 1 by the clamp; missing
                    // translations read as 0.
                    setVideoTransform(
                            command.getFloatValue("scale"),
                            command.getFloatValue("translateX"),
                            command.getFloatValue("translateY"));
                    break;
                case "requestStats":
                    requestStats();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "handle cmd failed", e);
        }
    }

    @UniJSMethod
    public void enableDowngrade(String downgradeUrl) {
        mDowngradeUrl = downgradeUrl;
        applyDowngradeSource(mAliPlayer, downgradeUrl);
    }

    private void applyDowngradeSource(AliPlayer aliPlayer, String downgradeUrl) {
        // A null or empty fallback leaves the player unchanged.
        if (aliPlayer == null || downgradeUrl == null || downgradeUrl.isEmpty()) {
            return;
        }
        PlayerConfig config = aliPlayer.getConfig();
        UrlSource source = new UrlSource();
        source.setUri(downgradeUrl);
        aliPlayer.enableDowngrade(source, config);
    }

    @UniJSMethod
    public void setUrl(String url) {
        // Stored before validation, so a later prepare or start can use it even when this call is
        // rejected.
        mPlayUrl = url;
        if (mDestroyRequested || mNativeResourcesReleased
                || url == null || url.isEmpty()) {
            emitReplacementState("set_url_rejected", 0L, 0L, 0L,
                    "invalid_request");
            return;
        }
        if (!isBootstrapPlaybackReady()) {
            mBootstrapPlaybackIntent.recordSetUrl(mComponentKey, url);
            return;
        }
        // With a recorded intent still pending, the URL joins it so it is replayed together with
        // earlier prepare or start requests.
        if (mBootstrapPlaybackIntent.isActive()) {
            mBootstrapPlaybackIntent.recordSetUrl(mComponentKey, url);
            drainBootstrapPlaybackIntent("set_url");
            return;
        }
        // The false flags only matter for bootstrap recording; an accepted candidate is prepared
        // anyway and starts only if start is requested later.
        requestPlayerReplacement(url, false, false, "set_url");
    }

    /**
     * While a candidate is in flight, the request is routed to it. When ready with a player and
     * no recorded intent, the current player is prepared directly. Otherwise it is recorded as
     * bootstrap intent, which needs a URL.
     */
    @UniJSMethod
    public void prepare() {
        // With a candidate in flight the request attaches to it, and prepare runs once its data
        // source is applied.
        if (mReplacementInFlight) {
            mPendingReplacementPrepareRequested = true;
            maybePreparePendingReplacement();
            return;
        }
        // Ready with a live player and nothing recorded: the current player is prepared directly.
        if (isBootstrapPlaybackReady()
                && !mBootstrapPlaybackIntent.isActive()
                && mAliPlayer != null) {
            if (mAliPlayer == null || mDestroyRequested || mNativeResourcesReleased) {
                emitPlaybackState("prepare_rejected", 0, "command");
                return;
            }
            mAliPlayer.prepare();
            return;
        }
        if (mBootstrapPlaybackIntent.recordPrepare(
                mComponentKey, mPlayUrl)) {
            drainBootstrapPlaybackIntent("prepare");
            return;
        }
        emitPlaybackState("prepare_rejected", 0, "missing_bootstrap_url");
    }

    @UniJSMethod
    public void start() {
        if (mReplacementInFlight) {
            mPendingReplacementPrepareRequested = true;
            mPendingReplacementStartRequested = true;
            maybePreparePendingReplacement();
            maybeStartPendingReplacement();
            return;
        }
        if (isBootstrapPlaybackReady()
                && !mBootstrapPlaybackIntent.isActive()
                && mAliPlayer != null) {
            if (mAliPlayer == null || mDestroyRequested || mNativeResourcesReleased) {
                emitPlaybackState("start_rejected", 0, "command");
                return;
            }
            mAliPlayer.start();
            return;
        }
        if (mBootstrapPlaybackIntent.recordStart(
                mComponentKey, mPlayUrl)) {
            drainBootstrapPlaybackIntent("start");
            return;
        }
        emitPlaybackState("start_rejected", 0, "missing_bootstrap_url");
    }

    @UniJSMethod
    public void replacePlayerForUrl(String url, boolean autoplay) {
        if (mDestroyRequested || mNativeResourcesReleased
                || url == null || url.isEmpty()) {
            emitReplacementState("replace_player_rejected", 0L, 0L, 0L,
                    "invalid_request");
            return;
        }
        requestPlayerReplacement(url, autoplay, autoplay, "command");
    }

    @UniJSMethod
    public void resumeAfterPictureInPicture(int generation, String source) {
        // Negative generations clamp to 0, and a 0 generation is never stored as pending, so such
        // a request does nothing.
        int sourceGeneration = Math.max(0, generation);
        // The retry may settle the earlier generation; the newer generation gets no event of its
        // own.
        if (mPendingPlaybackResumeGeneration > 0) {
            // 已有待恢复的 generation 时合并请求，不覆盖原值。
            resumePlaybackAfterPictureInPictureIfReady("merged_request");
            return;
        }
        mPendingPlaybackResumeGeneration = sourceGeneration;
        resumePlaybackAfterPictureInPictureIfReady("request");
    }

    @UniJSMethod
    public void stop() {
        invalidateDisplayLayout();
        mBackgroundPlaybackDisposition.markRouteLeft();
        disablePictureInPicture("stop");
        clearBootstrapPlaybackIntent("stop");
        clearPendingReplacement(true);
        if (mAliPlayer != null) {
            mAliPlayer.stop();
        }
    }

    @UniJSMethod
    public void release() {
        cleanupForComponentDestroy("release");
    }

    @Override
    public void destroy() {
        try {
            cleanupForComponentDestroy("destroy");
        } finally {
            super.destroy();
        }
    }

    @UniJSMethod
    public void setMuted(boolean muted) {
        mMuted = muted;
        if (mAliPlayer != null) {
            mAliPlayer.setMute(muted);
        }
    }

    @UniJSMethod
    public void setVolume(float volume) {
        mVolume = Math.max(0f, Math.min(1f, volume));
        if (mAliPlayer != null) {
            mAliPlayer.setVolume(mVolume);
        }
    }

    @UniJSMethod
    public void requestStats() {
        JSONObject stats = buildPlayerStatsPayload();
        stats.put("event", "stats");
        emitEvent("info", stats);
    }

    @UniJSMethod
    public void setVideoTransform(float scale, float translateX, float translateY) {
        applyVideoTransform(scale, translateX, translateY);
    }

    private void applyVideoTransform(float scale, float translateX, float translateY) {
        // Scale is clamped to 1..3 (0.5 becomes 1, 5 becomes 3) while translations are unbounded;
        // values are stored before the null check so a later layout can re-apply them.
        float limitedScale = Math.max(1f, Math.min(3f, scale));
        mVideoScale = limitedScale;
        mVideoTranslateX = translateX;
        mVideoTranslateY = translateY;
        if (mAliDisplayView == null) {
            return;
        }
        // Pivot at the view centre, so zoom stays centred on the current view size.
        mAliDisplayView.setPivotX(mAliDisplayView.getWidth() / 2f);
        mAliDisplayView.setPivotY(mAliDisplayView.getHeight() / 2f);
        mAliDisplayView.setScaleX(limitedScale);
        mAliDisplayView.setScaleY(limitedScale);
        mAliDisplayView.setTranslationX(translateX);
        mAliDisplayView.setTranslationY(translateY);
    }

    private void applyVideoContentLayout() {
        // While PiP shows or is being entered, the display fills the container instead of using
        // the video aspect.
        if (mPictureInPictureActive || mPictureInPictureEntryRequested) {
            applyPictureInPictureVideoLayout();
            return;
        }
        if (mHostView == null || mAliDisplayView == null
                || mVideoWidth <= 0 || mVideoHeight <= 0) {
            return;
        }
        // Width comes from host height times video aspect, centred; a 1920x1080 video in a 600 px
        // tall host gets round(600 x 1.778) = 1067 px, and whatever exceeds the host width is
        // clipped by the host frame.
        int hostHeight = mHostView.getHeight();
        if (hostHeight <= 0) {
            return;
        }
        float videoAspect = mVideoWidth / (float) mVideoHeight;
        int contentWidth = Math.max(1, Math.round(hostHeight * videoAspect));
        updateDisplayLayout(contentWidth, hostHeight, Gravity.CENTER);
        // Re-applied because a new size moves the pivot used for zoom.
        applyVideoTransform(mVideoScale, mVideoTranslateX, mVideoTranslateY);
    }

    private void applyPictureInPictureVideoLayout() {
        // Does nothing outside PiP, so host layout paths cannot force the fill layout.
        if ((!mPictureInPictureActive && !mPictureInPictureEntryRequested) || mAliDisplayView == null) {
            return;
        }
        // PiP 中不使用宿主宽高比，显示视图填满容器并重置变换。
        updateDisplayLayout(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // The stored transform is reset too, so zoom set before PiP is gone when the host layout
        // comes back.
        mVideoScale = 1f;
        mVideoTranslateX = 0f;
        mVideoTranslateY = 0f;
        applyVideoTransform(1f, 0f, 0f);
    }

    private void updateDisplayLayout(int width, int height, int gravity) {
        // Applies only changed params; without the cache the host layout listener, which runs this
        // path on each pass, would set params and ask for another layout each time.
        if (mAliDisplayView == null) {
            return;
        }
        if (mLastDisplayWidth == width
                && mLastDisplayHeight == height
                && mLastDisplayGravity == gravity) {
            return;
        }
        mLastDisplayWidth = width;
        mLastDisplayHeight = height;
        mLastDisplayGravity = gravity;
        mAliDisplayView.setLayoutParams(new FrameLayout.LayoutParams(width, height, gravity));
    }

    private String resolveDisplayLayoutParentRole(AliDisplayView display) {
        // Maps the display's parent to host, pip or empty so a commit can verify the display sits
        // where its transition expects.
        if (display == null) {
            return "";
        }
        ViewParent parent = display.getParent();
        if (parent == mHostView) {
            return "host";
        }
        if (parent == mPictureInPictureContainer) {
            return "pip";
        }
        return "";
    }

    private void beginDisplayLayoutTransition(String source, String role, ViewGroup expectedParent) {
        // Starts a tracked move of the display into expectedParent; it runs only while the PiP
        // route is active with a live player and the display already inside expectedParent,
        // otherwise layout is left to the plain host listeners.
        if (mDestroyRequested || mNativeResourcesReleased
                || !mPictureInPictureRouteActive
                || mAliDisplayView == null
                || mAliPlayer == null
                || mPlayerInstanceId <= 0L
                || expectedParent == null) {
            return;
        }
        if (mAliDisplayView.getParent() != expectedParent) {
            return;
        }
        // A transition still open is invalidated so its queued commit is discarded.
        if (mDisplayLayoutTransitionActive) {
            invalidateDisplayLayout();
        }
        // The snapshot below ties the transition to this display, player and id; a replacement or
        // release before commit invalidates it.
        long generation = ++mDisplayLayoutGeneration;
        mDisplayLayoutTransitionActive = true;
        mDisplayLayoutExpectedParentRole = role == null ? "" : role;
        mDisplayLayoutExpectedParent = expectedParent;
        mDisplayLayoutTransitionDisplay = mAliDisplayView;
        mDisplayLayoutTransitionPlayer = mAliPlayer;
        mDisplayLayoutTransitionPlayerInstanceId = mPlayerInstanceId;
        mDisplayLayoutTransitionGeneration = generation;
        mDisplayLayoutCommitted = false;
        // 从 PiP 返回宿主时，要求本代布局重新登记宿主 Surface。
        if (mPictureInPictureHostLayoutRequired
                && "pip_to_host".equals(source)
                && "host".equals(mDisplayLayoutExpectedParentRole)) {
            // Binds the handoff to this generation and clears any earlier registration, so only
            // this transition's commit can complete it.
            mPictureInPictureHostLayoutGeneration = generation;
            mPictureInPictureHostLayoutCommittedGeneration = 0L;
            mPictureInPictureHostLayoutTextureView = null;
            mPictureInPictureHostLayoutSurfaceTexture = null;
            mDisplaySurfaceReady = false;
        }
        scheduleDisplayLayout();
    }

    private void scheduleDisplayLayout() {
        // Without an active transition, layout events need no commit.
        if (!mDisplayLayoutTransitionActive) {
            return;
        }
        AliDisplayView display = mDisplayLayoutTransitionDisplay;
        AliPlayer player = mDisplayLayoutTransitionPlayer;
        String parentRole = resolveDisplayLayoutParentRole(display);
        // Any drift from the snapshot (release, replacement, reparenting, role change) ends the
        // transition instead of committing stale layout.
        if (mDestroyRequested
                || mNativeResourcesReleased
                || display == null
                || display != mAliDisplayView
                || player == null
                || player != mAliPlayer
                || mDisplayLayoutTransitionPlayerInstanceId != mPlayerInstanceId
                || display.getParent() != mDisplayLayoutExpectedParent
                || !mDisplayLayoutExpectedParentRole.equals(parentRole)) {
            invalidateDisplayLayout();
            return;
        }
        // Waits until display and parent have non-zero size; the layout listeners call back here
        // when they do.
        if (mDisplayLayoutCommitted
                || display.getWidth() <= 0 || display.getHeight() <= 0
                || mDisplayLayoutExpectedParent.getWidth() <= 0
                || mDisplayLayoutExpectedParent.getHeight() <= 0) {
            return;
        }
        if (mDisplayLayoutScheduled) {
            // 已有待执行的提交回调时不重复投递。
            return;
        }
        // One commit at a time per transition, posted for the next animation frame so it runs
        // after the current layout pass.
        mDisplayLayoutScheduled = true;
        long token = ++mDisplayLayoutPostToken;
        long generation = mDisplayLayoutTransitionGeneration;
        try {
            // Token and generation are captured so the commit can tell whether it is still the
            // latest request.
            display.postOnAnimation(() -> commitDisplayLayout(token, generation));
        } catch (RuntimeException e) {
            // If a clear already bumped the token, the failure belongs to an abandoned request and
            // is ignored.
            if (token != mDisplayLayoutPostToken) {
                return;
            }
            failDisplayLayoutTransition(generation, "schedule_failed");
        }
    }

    private void commitDisplayLayout(long token, long generation) {
        // Commits posted before a clear or replaced by a newer schedule return here.
        if (!mDisplayLayoutScheduled || token != mDisplayLayoutPostToken) {
            return;
        }
        // Cleared first, so after any early return below a later layout event can schedule a fresh
        // attempt.
        mDisplayLayoutScheduled = false;

        AliDisplayView display = mDisplayLayoutTransitionDisplay;
        AliPlayer player = mDisplayLayoutTransitionPlayer;
        ViewGroup expectedParent = mDisplayLayoutExpectedParent;
        View attachedTexture = resolveAttachedDisplayTextureView(display);
        String parentRole = resolveDisplayLayoutParentRole(display);

        // Gathers the conditions for the helper: not destroyed, same active uncommitted
        // generation, same attached display and player, correct parent and a role matching the
        // current PiP mode, non-zero sizes, display placed within the parent, and an attached
        // texture child that fits inside the display.
        boolean layoutCommitValid =
                PictureInPictureDestroyState.isDisplayLayoutCommitValid(
                        mDestroyRequested,
                        mNativeResourcesReleased,
                        mDisplayLayoutTransitionActive,
                        mDisplayLayoutCommitted,
                        mDisplayLayoutTransitionGeneration,
                        generation,
                        display != null && display == mAliDisplayView,
                        display != null && display.isAttachedToWindow(),
                        player != null && player == mAliPlayer
                                && mDisplayLayoutTransitionPlayerInstanceId
                                        == mPlayerInstanceId,
                        display != null && display.getParent()
                                == mDisplayLayoutExpectedParent
                                && mDisplayLayoutExpectedParentRole.equals(parentRole)
                                && isDisplayParentRoleCurrent(parentRole),
                        expectedParent == null
                                ? 0 : expectedParent.getWidth(),
                        expectedParent == null
                                ? 0 : expectedParent.getHeight(),
                        display == null ? 0 : display.getWidth(),
                        display == null ? 0 : display.getHeight(),
                        display != null
                                && expectedParent != null
                                && PictureInPictureDestroyState.isDisplayPositionValidForParentRole(
                                        "host".equals(mDisplayLayoutExpectedParentRole),
                                        expectedParent.getWidth(),
                                        expectedParent.getHeight(),
                                        display.getLeft(),
                                        display.getTop(),
                                        display.getRight(),
                                        display.getBottom()),
                        attachedTexture != null
                                && attachedTexture.isAttachedToWindow()
                                && attachedTexture.getParent() == display,
                        attachedTexture == null
                                ? 0 : attachedTexture.getWidth(),
                        attachedTexture == null
                                ? 0 : attachedTexture.getHeight(),
                        attachedTexture != null
                                && display != null
                                && attachedTexture.getLeft() >= 0
                                && attachedTexture.getTop() >= 0
                                && attachedTexture.getRight()
                                        <= display.getWidth()
                                && attachedTexture.getBottom()
                                        <= display.getHeight());
        if (!layoutCommitValid) {
            return;
        }
        // Valid layout but no first frame or video size yet: the transition stays open, and
        // markPlayerRendering schedules it again later.
        if (!mHasRenderedFirstFrame || mVideoWidth <= 0 || mVideoHeight <= 0) {
            return;
        }
        // Marked before the layout requests below, because they fire layout listeners that call
        // scheduleDisplayLayout within this same transition.
        mDisplayLayoutCommitted = true;
        try {
            if ("pip".equals(mDisplayLayoutExpectedParentRole)) {
                applyPictureInPictureVideoLayout();
            } else {
                applyVideoContentLayout();
            }
            // Parent, display and texture are all asked to lay out and redraw so the texture picks
            // up the new size.
            expectedParent.requestLayout();
            expectedParent.invalidate();
            display.requestLayout();
            display.invalidate();
            attachedTexture.requestLayout();
            attachedTexture.invalidate();
            // Only a host commit can complete a PiP-exit handoff, resume playback or reclaim
            // ownership.
            if ("host".equals(mDisplayLayoutExpectedParentRole)) {
                commitPictureInPictureHostLayout(generation, attachedTexture);
            }
            if ("host".equals(mDisplayLayoutExpectedParentRole)) {
                // 宿主布局提交后再尝试恢复播放与所有权。
                resumePlaybackAfterPictureInPictureIfReady("display_layout_committed");
                refreshPictureInPictureOwnershipAfterHostRestore("display_layout_committed");
            }
            // The transition ends once committed; later layout events need a new transition.
            clearDisplayLayoutTransition();
        } catch (RuntimeException e) {
            // An exception here ends the transition, and a handoff in progress loses its commit.
            failDisplayLayoutTransition(generation, "layout_commit_failed");
        }
    }

    private boolean isDisplayParentRoleCurrent(String parentRole) {
        // The expected role follows local and system PiP state, so a commit cannot land in the
        // host while PiP still shows, or the reverse.
        String currentRole = mPictureInPictureActive
                || mPictureInPictureEntryRequested
                || isSystemPictureInPictureActive() ? "pip" : "host";
        return currentRole.equals(parentRole);
    }

    private View resolveAttachedDisplayTextureView(AliDisplayView display) {
        // Collects each child's type and attachment and lets the helper pick the TextureView to
        // use; a negative index means none.
        if (display == null || display.getChildCount() <= 0) {
            return null;
        }
        View[] children = new View[display.getChildCount()];
        boolean[] textureViews = new boolean[children.length];
        boolean[] attachedChildren = new boolean[children.length];
        for (int index = 0; index < children.length; index++) {
            View child = display.getChildAt(index);
            children[index] = child;
            textureViews[index] = child instanceof TextureView;
            attachedChildren[index] = child != null
                    && child.isAttachedToWindow()
                    && child.getParent() == display;
        }
        int selectedIndex =
                PictureInPictureDestroyState.selectAttachedTextureViewIndex(
                        textureViews,
                        attachedChildren);
        return selectedIndex < 0 ? null : children[selectedIndex];
    }

    private boolean isAttachedTextureSurfaceReady(View child) {
        // Ready only for a TextureView attached under the current display whose surface is
        // available; exceptions read as not ready.
        if (!(child instanceof TextureView)
                || !child.isAttachedToWindow()
                || child.getParent() != mAliDisplayView) {
            return false;
        }
        TextureView textureView = (TextureView) child;
        try {
            return textureView.isAvailable() && textureView.getSurfaceTexture() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private SurfaceTexture resolveAttachedTextureSurface(TextureView textureView) {
        // Returns the live SurfaceTexture of a texture attached under the current display, or null
        // when it is detached, moved, unavailable or failing.
        if (textureView == null
                || !textureView.isAttachedToWindow()
                || textureView.getParent() != mAliDisplayView) {
            return null;
        }
        try {
            return textureView.isAvailable()
                    ? textureView.getSurfaceTexture()
                    : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void requirePictureInPictureHostLayout() {
        // Opens a PiP-exit handoff: nothing is registered yet and the surface counts as not ready
        // until a host layout commits and registers its texture.
        mPictureInPictureHostLayoutRequired = true;
        mPictureInPictureHostLayoutGeneration = 0L;
        mPictureInPictureHostLayoutCommittedGeneration = 0L;
        mPictureInPictureHostLayoutTextureView = null;
        mPictureInPictureHostLayoutSurfaceTexture = null;
        mPictureInPictureHostLayoutDestroyedSurfaceTexture = null;
        mDisplaySurfaceReady = false;
    }

    private void clearPictureInPictureHostLayoutHandoff() {
        // Ends a handoff; unlike requirePictureInPictureHostLayout it leaves mDisplaySurfaceReady
        // untouched.
        mPictureInPictureHostLayoutRequired = false;
        mPictureInPictureHostLayoutGeneration = 0L;
        mPictureInPictureHostLayoutCommittedGeneration = 0L;
        mPictureInPictureHostLayoutTextureView = null;
        mPictureInPictureHostLayoutSurfaceTexture = null;
        mPictureInPictureHostLayoutDestroyedSurfaceTexture = null;
    }

    private void invalidatePictureInPictureHostLayoutCommit() {
        // 仅在需要宿主布局移交时撤销已提交的状态。
        if (!mPictureInPictureHostLayoutRequired) {
            // Outside a handoff there is no committed state to undo.
            return;
        }
        // Only the committed part is undone; the required flag stays set, so readiness keeps
        // failing until a commit for the bound generation registers again.
        mPictureInPictureHostLayoutCommittedGeneration = 0L;
        mPictureInPictureHostLayoutTextureView = null;
        mPictureInPictureHostLayoutSurfaceTexture = null;
        mPictureInPictureHostLayoutDestroyedSurfaceTexture = null;
        mDisplaySurfaceReady = false;
    }

    private boolean isPictureInPictureHostLayoutCommitted() {
        // Delegates the comparison of the required flag with the bound and committed generations.
        return PictureInPictureDestroyState.isPictureInPictureHostLayoutCommitted(
                mPictureInPictureHostLayoutRequired,
                mPictureInPictureHostLayoutGeneration,
                mPictureInPictureHostLayoutCommittedGeneration);
    }

    private void commitPictureInPictureHostLayout(
            long generation,
            View attachedTexture) {
        // Outside a handoff a host commit only refreshes surface readiness.
        if (!mPictureInPictureHostLayoutRequired) {
            mDisplaySurfaceReady = isAttachedTextureSurfaceReady(attachedTexture);
            return;
        }
        // A commit from another generation, or without a TextureView, cannot complete the handoff.
        if (generation <= 0L
                || generation != mPictureInPictureHostLayoutGeneration
                || !(attachedTexture instanceof TextureView)) {
            mDisplaySurfaceReady = false;
            return;
        }

        TextureView textureView = (TextureView) attachedTexture;
        // Records the committed generation, the texture and its current surface; a null surface is
        // allowed here and may be filled in later by refreshPictureInPictureHostSurfaceReady.
        mPictureInPictureHostLayoutCommittedGeneration = generation;
        mPictureInPictureHostLayoutTextureView = textureView;
        mPictureInPictureHostLayoutSurfaceTexture =
                resolveAttachedTextureSurface(textureView);
        mPictureInPictureHostLayoutDestroyedSurfaceTexture = null;
        refreshPictureInPictureHostSurfaceReady();
    }

    private boolean invalidatePictureInPictureHostSurfaceOnDestroy(
            AliDisplayView sourceDisplay) {
        View attachedTexture = resolveAttachedDisplayTextureView(sourceDisplay);
        boolean shouldInvalidate =
                PictureInPictureDestroyState.shouldInvalidatePictureInPictureHostSurface(
                        mDestroyRequested,
                        mNativeResourcesReleased,
                        mPictureInPictureHostLayoutRequired,
                        mPictureInPictureHostLayoutGeneration,
                        mPictureInPictureHostLayoutCommittedGeneration,
                        sourceDisplay != null && sourceDisplay == mAliDisplayView,
                        sourceDisplay != null
                                && sourceDisplay.getParent() == mHostView,
                        attachedTexture != null
                                && attachedTexture == mPictureInPictureHostLayoutTextureView,
                        attachedTexture != null
                                && attachedTexture.isAttachedToWindow()
                                && attachedTexture.getParent() == sourceDisplay,
                        mPictureInPictureHostLayoutSurfaceTexture != null);
        if (!shouldInvalidate) {
            return false;
        }
        // 记录已销毁的 SurfaceTexture，避免再次登记同一对象。
        mPictureInPictureHostLayoutDestroyedSurfaceTexture =
                mPictureInPictureHostLayoutSurfaceTexture;
        mPictureInPictureHostLayoutSurfaceTexture = null;
        mDisplaySurfaceReady = false;
        return true;
    }

    private boolean refreshPictureInPictureHostSurfaceReady() {
        // Recomputes mDisplaySurfaceReady and returns it: outside a handoff any live surface
        // counts, during one the surface must belong to the committed, still-attached tracked
        // texture.
        View attachedTexture = resolveAttachedDisplayTextureView(
                mAliDisplayView);
        if (!(attachedTexture instanceof TextureView)) {
            mDisplaySurfaceReady = false;
            return false;
        }

        TextureView textureView = (TextureView) attachedTexture;
        SurfaceTexture liveSurface = resolveAttachedTextureSurface(textureView);
        // No handoff: ready simply means a live surface exists.
        if (!mPictureInPictureHostLayoutRequired) {
            mDisplaySurfaceReady = liveSurface != null;
            return mDisplaySurfaceReady;
        }

        boolean committed = isPictureInPictureHostLayoutCommitted();
        boolean trackedTexture = textureView
                == mPictureInPictureHostLayoutTextureView;
        // A live surface may be registered late, when the layout committed before the surface was
        // available.
        if (PictureInPictureDestroyState.canRegisterPictureInPictureHostSurface(
                        committed,
                        mAliDisplayView != null,
                        mAliDisplayView != null
                                && mAliDisplayView.getParent() == mHostView,
                        trackedTexture,
                        textureView.isAttachedToWindow()
                                && textureView.getParent()
                                        == mAliDisplayView,
                        liveSurface != null,
                        liveSurface != null
                                && liveSurface
                                        == mPictureInPictureHostLayoutDestroyedSurfaceTexture)
                && mPictureInPictureHostLayoutSurfaceTexture == null) {
            // 尚未登记时补登当前可用的 SurfaceTexture。
            mPictureInPictureHostLayoutSurfaceTexture = liveSurface;
        }
        // During a handoff the live surface must be the registered one; a different SurfaceTexture
        // on the same view reads as not ready.
        boolean surfaceStillTracked =
                PictureInPictureDestroyState.isPictureInPictureHostSurfaceCurrent(
                        committed,
                        trackedTexture,
                        textureView.isAttachedToWindow()
                                && textureView.getParent()
                                        == mAliDisplayView,
                        liveSurface != null,
                        liveSurface != null
                                && liveSurface
                                        == mPictureInPictureHostLayoutSurfaceTexture);
        mDisplaySurfaceReady = surfaceStillTracked;
        return surfaceStillTracked;
    }

    private void invalidateDisplayLayout() {
        // Drops a handoff commit, retires the current generation and clears the transition, so
        // queued commits find nothing to do.
        invalidatePictureInPictureHostLayoutCommit();
        mDisplayLayoutGeneration++;
        clearDisplayLayoutTransition();
    }

    private void failDisplayLayoutTransition(long generation, String reason) {
        // A failure report for an older or finished transition is ignored.
        if (!mDisplayLayoutTransitionActive || generation != mDisplayLayoutTransitionGeneration) {
            return;
        }
        invalidatePictureInPictureHostLayoutCommit();
        Log.w(TAG, "PiP layout failed, reason=" + reason
                + ", generation=" + generation);
        mDisplayLayoutGeneration++;
        clearDisplayLayoutTransition();
    }

    private void clearDisplayLayoutTransition() {
        // Bumping the token makes an already posted commit return without acting.
        mDisplayLayoutPostToken++;
        mDisplayLayoutScheduled = false;
        mDisplayLayoutTransitionActive = false;
        mDisplayLayoutExpectedParentRole = "";
        mDisplayLayoutExpectedParent = null;
        mDisplayLayoutTransitionDisplay = null;
        mDisplayLayoutTransitionPlayer = null;
        mDisplayLayoutTransitionPlayerInstanceId = 0L;
        mDisplayLayoutTransitionGeneration = 0L;
        mDisplayLayoutCommitted = false;
    }

    private boolean attachPictureInPictureContainer() {
        // Moves the display out of the page into a full-screen container over the activity content
        // and hides the page, so the PiP window shows only the video; returns false without an
        // activity, display or content root.
        if (mActivity == null || mAliDisplayView == null) {
            return false;
        }
        // Already in the container: nothing to move, only retry the layout commit.
        if (mPictureInPictureContainer != null
                && mAliDisplayView.getParent() == mPictureInPictureContainer) {
            scheduleDisplayLayout();
            return true;
        }
        FrameLayout root = mActivity.findViewById(android.R.id.content);
        if (root == null) {
            return false;
        }
        ViewParent playerParent = mAliDisplayView.getParent();
        // Detached from its current parent before being added to the new container.
        if (playerParent instanceof ViewGroup) {
            ((ViewGroup) playerParent).removeView(mAliDisplayView);
        }
        FrameLayout container = new FrameLayout(mActivity);
        container.setClipChildren(true);
        container.setClipToPadding(true);
        // The coloured background shows through the padding as a border of at least 2 px: round(2
        // x density) gives 6 px at density 3.0 and 2 px at density 0.75 (round(1.5) = 2).
        container.setBackgroundColor(Color.rgb(255, 224, 121));
        int borderWidth = Math.max(2, Math.round(
                2f * mActivity.getResources().getDisplayMetrics().density));
        container.setPadding(
                borderWidth, borderWidth, borderWidth, borderWidth);
        // Container resizes, such as the PiP window changing size, retry the layout commit.
        container.addOnLayoutChangeListener((view, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> {
            scheduleDisplayLayout();
        });
        mAliDisplayView.setBackgroundColor(Color.BLACK);
        mAliDisplayView.setVisibility(View.VISIBLE);
        container.addView(mAliDisplayView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // 隐藏根视图现有子视图，退出时按记录恢复可见性。
        mPictureInPictureHiddenSiblings.clear();
        // Each current root child is hidden and its earlier visibility recorded, so GONE children
        // stay GONE after restore.
        for (int index = 0; index < root.getChildCount(); index++) {
            View sibling = root.getChildAt(index);
            mPictureInPictureHiddenSiblings.put(sibling, sibling.getVisibility());
            sibling.setVisibility(View.INVISIBLE);
        }
        // 专用容器作为根视图最后一个子视图加入并置顶。
        root.addView(container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Added last and brought to front so it draws above the hidden siblings.
        container.bringToFront();
        mPictureInPictureRoot = root;
        mPictureInPictureContainer = container;
        // Cache reset forces the fill params to be applied even if the values match the earlier
        // host layout.
        mLastDisplayWidth = -1;
        mLastDisplayHeight = -1;
        mLastDisplayGravity = 0;
        applyPictureInPictureVideoLayout();
        beginDisplayLayoutTransition(
                "host_to_pip", "pip", mPictureInPictureContainer);
        return true;
    }

    private void restorePictureInPictureContainer() {
        // Moves the display back from the PiP container into the host, restores hidden siblings,
        // re-fits the video and starts a host transition; with no container it only retries a
        // pending layout.
        if (mPictureInPictureContainer == null) {
            scheduleDisplayLayout();
            return;
        }
        // The current transition targets the container, which is about to go away, so it is
        // retired first.
        invalidateDisplayLayout();
        mDisplaySurfaceReady = false;
        if (mAliDisplayView != null) {
            ViewParent parent = mAliDisplayView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mAliDisplayView);
            }
        }
        if (mPictureInPictureRoot != null && mPictureInPictureContainer != null) {
            mPictureInPictureRoot.removeView(mPictureInPictureContainer);
        }
        // Each hidden sibling gets back the visibility recorded at attach time.
        for (Map.Entry<View, Integer> entry : mPictureInPictureHiddenSiblings.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        mPictureInPictureHiddenSiblings.clear();
        mPictureInPictureContainer = null;
        mPictureInPictureRoot = null;
        // 组件已请求销毁时不再把显示视图挂回宿主。
        if (!mDestroyRequested && mHostView != null
                && mAliDisplayView != null && mAliDisplayView.getParent() == null) {
            // Re-added only when destroy has not been requested and the display has no parent.
            mHostView.addView(mAliDisplayView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
        }
        // Cache reset so the aspect-fit params are applied to the re-added view.
        mLastDisplayWidth = -1;
        mLastDisplayHeight = -1;
        mLastDisplayGravity = 0;
        applyVideoContentLayout();
        // The host transition is what later commits a handoff; it starts only while the route is
        // active and a player exists.
        beginDisplayLayoutTransition("pip_to_host", "host", mHostView);
        resumePlaybackAfterPictureInPictureIfReady("display_restored");
    }

    private void resumePlaybackAfterPictureInPictureIfReady(String source) {
        // 每个待恢复的 generation 在此得到一次结果，随后清空。
        int resumeGeneration = mPendingPlaybackResumeGeneration;
        // Settles a pending resume: unrecoverable when the player is gone, keep waiting while PiP
        // shows or the host is not ready, reuse the player if it is still truly playing, otherwise
        // unrecoverable.
        if (resumeGeneration <= 0) {
            return;
        }
        if (PictureInPictureDestroyState.shouldRebuildPlaybackAfterPictureInPicture(
                mAliPlayer != null, mDestroyRequested, mNativeResourcesReleased)) {
            emitResumeUnrecoverable(resumeGeneration, source);
            clearPendingPlaybackResume();
            return;
        }
        // Waiting leaves the generation pending; surface, attach, layout and activity callbacks
        // call back here.
        if (isSystemPictureInPictureActive() || mPictureInPictureActive
                || !isHostReadyForPlaybackResume()) {
            return;
        }
        if (mPlayUrl == null || mPlayUrl.isEmpty()) {
            emitResumeUnrecoverable(resumeGeneration, source);
            clearPendingPlaybackResume();
            return;
        }
        // The first argument is fixed true because the URL check above already passed.
        if (PictureInPictureDestroyState.shouldReusePlayingPlayerAfterPictureInPicture(
                true, mHasRenderedFirstFrame, isCurrentPlayerActuallyPlaying())) {
            emitPlaybackState("resume_reused_playing", resumeGeneration, source);
            clearPendingPlaybackResume();
            return;
        }
        // No player rebuild happens here; JS is told the resume failed and must start playback
        // itself.
        emitResumeUnrecoverable(resumeGeneration, source);
        clearPendingPlaybackResume();
    }

    private void emitResumeUnrecoverable(int resumeGeneration, String source) {
        // The reason comes from the helper, fed with the same player, URL and playback facts used
        // above.
        JSONObject payload = new JSONObject();
        payload.put("event", "resume_unrecoverable");
        payload.put("resumeGeneration", resumeGeneration);
        payload.put("source", source);
        payload.put("reason",
                PictureInPictureDestroyState.resolvePictureInPictureResumeUnrecoverableReason(
                        mAliPlayer != null,
                        mDestroyRequested,
                        mNativeResourcesReleased,
                        mPlayUrl != null && !mPlayUrl.isEmpty(),
                        mHasRenderedFirstFrame,
                        isCurrentPlayerActuallyPlaying()));
        emitEvent("playbackState", payload);
    }

    private boolean isHostReadyForPlaybackResume() {
        // Passes the helper the player, destroy, PiP, host attachment and visibility, display
        // parent, committed-surface and URL facts; the surface refresh here also updates
        // mDisplaySurfaceReady.
        boolean layoutCommitted =
                isPictureInPictureHostLayoutCommitted();
        boolean surfaceReady = refreshPictureInPictureHostSurfaceReady();
        return PictureInPictureDestroyState.canResumePlaybackAfterPictureInPicture(
                mAliPlayer != null,
                mDestroyRequested,
                mNativeResourcesReleased,
                isSystemPictureInPictureActive(),
                mPictureInPictureActive,
                mHostView != null
                        && mHostView.isAttachedToWindow()
                        && mHostView.getVisibility() == View.VISIBLE,
                mAliDisplayView != null && mAliDisplayView.getParent() == mHostView,
                layoutCommitted && surfaceReady,
                mPlayUrl != null && !mPlayUrl.isEmpty());
    }

    private boolean isCurrentPlayerActuallyPlaying() {
        // True only after a first frame, and then when either the local flag or the player status
        // says started; a status read that throws counts as not playing.
        if (mAliPlayer == null || !mHasRenderedFirstFrame) {
            return false;
        }
        try {
            return mIsPlaying || mAliPlayer.getPlayerStatus() == IPlayer.started;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void clearPendingPlaybackResume() {
        mPendingPlaybackResumeGeneration = 0;
    }

    private void updatePictureInPictureActive(boolean active) {
        // Entering: cancels the pending confirmation, ends entry and handoff state, records the
        // PiP pause in the disposition, then moves the display into the PiP container; if that
        // move fails the active flag is rolled back.
        if (active) {
            clearPendingPictureInPictureEntryConfirmation();
            mPictureInPictureEntryRequested = false;
            mPictureInPictureOwnershipRefreshPending = false;
            clearPictureInPictureHostLayoutHandoff();
            mPictureInPictureActive = true;
            // The returned generation ties this pause to the PiP-entry record made next.
            long generation = mBackgroundPlaybackDisposition.beginPause(
                    mComponentKey,
                    mComponentInstance,
                    mPlayerInstanceId,
                    false,
                    true);
            mBackgroundPlaybackDisposition.markEnteredPictureInPicture(
                    generation,
                    mComponentKey,
                    mComponentInstance,
                    mPlayerInstanceId);
            if (!attachPictureInPictureContainer()) {
                mPictureInPictureActive = false;
                Log.w(TAG, "PiP dedicated container attach failed");
            }
        } else {
            // Leaving: the old flags are read first because they decide handoff, resume skip and
            // background handling below.
            boolean wasPictureInPictureActive = mPictureInPictureActive;
            boolean wasEntryRequested =
                    mPictureInPictureEntryRequested;
            clearPendingPictureInPictureEntryConfirmation();
            mPictureInPictureEntryRequested = false;
            // The handoff starts before the display is restored, so the pip_to_host transition
            // created by restorePictureInPictureContainer binds to it.
            if ((wasPictureInPictureActive || wasEntryRequested)
                    && mPictureInPictureEnabled) {
                // 退出 PiP 后重新走所有权移交，并要求宿主重新提交布局。
                beginPictureInPictureOwnershipHandoff("pip_exit", true);
            }
            mPictureInPictureActive = false;
            // Only a PiP window that actually showed sets the skip flag; a cancelled entry does
            // not.
            if (wasPictureInPictureActive) {
                // 下一次 Activity 恢复属于 PiP 退出过程。
                mSkipNextActivityResumePlaybackReset = true;
            }
            // Active is already false here, so the layout and role checks run during restore treat
            // the host as the target.
            restorePictureInPictureContainer();
            applyVideoContentLayout();
            resumePlaybackAfterPictureInPictureIfReady("pip_state_inactive");
            refreshPictureInPictureOwnershipAfterHostRestore("pip_state_inactive");
            // An entry that never showed: in foreground the page simply stayed visible, in
            // background it falls back to the ordinary background stop.
            if (wasEntryRequested && !wasPictureInPictureActive) {
                if (mHostActivityForeground) {
                    mBackgroundPlaybackDisposition.markForegroundWithoutStop(
                            mComponentKey,
                            mComponentInstance,
                            mPlayerInstanceId);
                } else {
                    stopForOrdinaryBackgroundIfNeeded(
                            mBackgroundPlaybackDisposition.generation());
                }
            }
            // If destroy was deferred for PiP, leaving PiP completes the release.
            finishDeferredPictureInPictureDestroyReleaseIfNeeded("state_inactive");
        }
    }

    private void startPictureInPictureStateWatcher() {
        // Prevents posting the watcher twice, which would double its polling.
        if (mPictureInPictureWatcherRunning) {
            return;
        }
        mPictureInPictureWatcherRunning = true;
        mMainHandler.post(mPictureInPictureStateWatcher);
    }

    private void stopPictureInPictureStateWatcher() {
        // The flag is cleared even if callback removal throws, so a queued run exits early.
        mPictureInPictureWatcherRunning = false;
        try {
            mMainHandler.removeCallbacks(mPictureInPictureStateWatcher);
        } catch (RuntimeException e) {
            logCleanupFailure("watcher", "remove_callbacks");
        }
    }

    private void clearPendingPictureInPictureEntryConfirmation() {
        // The field is cleared before removal, so a confirmation that is running does not still
        // see itself as pending.
        Runnable pending = mPendingPictureInPictureEntryConfirmation;
        mPendingPictureInPictureEntryConfirmation = null;
        if (pending == null) {
            return;
        }
        try {
            mMainHandler.removeCallbacks(pending);
        } catch (RuntimeException e) {
            logCleanupFailure("pending_entry", "remove_callbacks");
        }
    }

    private void schedulePictureInPictureEntryConfirmation() {
        // Snapshots disposition generation, key, instance and player id; if any changed by the
        // time the timer fires, the check is dropped.
        clearPendingPictureInPictureEntryConfirmation();
        final long generation = mBackgroundPlaybackDisposition.generation();
        final int componentKey = mComponentKey;
        final long componentInstance = mComponentInstance;
        final long playerInstanceId = mPlayerInstanceId;
        Runnable confirmation = () -> {
            mPendingPictureInPictureEntryConfirmation = null;
            // Also dropped if the entry was already resolved or the activity is gone.
            if (!mBackgroundPlaybackDisposition.isCurrent(
                    generation, componentKey, componentInstance, playerInstanceId)
                    || !mPictureInPictureEntryRequested
                    || mActivity == null) {
                return;
            }
            // Confirmed: the activity is in PiP, so local state becomes active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && mActivity.isInPictureInPictureMode()) {
                updatePictureInPictureActive(true);
                emitPictureInPictureState(true, null);
                return;
            }
            Log.w(TAG, "PiP auto-enter was not confirmed, rolling back dedicated container");
            // Not confirmed within 2500 ms: the container is removed, the page restored, and JS
            // gets auto_enter_not_confirmed.
            updatePictureInPictureActive(false);
            emitPictureInPictureState(false, "auto_enter_not_confirmed");
        };
        mPendingPictureInPictureEntryConfirmation = confirmation;
        mMainHandler.postDelayed(confirmation, PIP_AUTO_ENTER_CONFIRM_TIMEOUT_MS);
    }

    private void syncSystemPictureInPictureState(String source) {
        // Reads the real PiP mode, completes a deferred release once PiP has ended, and otherwise
        // copies a changed mode into local state.
        if (mActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        boolean active = mActivity.isInPictureInPictureMode();
        if (PictureInPictureDestroyState.shouldFinishDeferredRelease(
                active, mDeferredPictureInPictureDestroyRelease)) {
            finishDeferredPictureInPictureDestroyReleaseIfNeeded(source);
            return;
        }
        if (active == mPictureInPictureActive) {
            return;
        }
        // A system PiP entry is adopted only by the owner or when already active locally.
        if (active && !isPictureInPictureOwner() && !mPictureInPictureActive) {
            // 不接管非本组件拥有的系统 PiP 进入。
            return;
        }
        updatePictureInPictureActive(active);
        emitPictureInPictureState(active, null);
    }

    private void syncPictureInPictureStateAfterPause() {
        // Runs 350 ms after a pause that did not enter PiP, in case the activity entered PiP
        // later; only an eligible owner adopts it.
        if (mActivity == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !canEnterPictureInPicture()) {
            return;
        }
        if (mActivity.isInPictureInPictureMode()) {
            // 暂停后再读一次系统 PiP 状态。
            updatePictureInPictureActive(true);
            emitPictureInPictureState(true, null);
        }
    }

    private void registerActivityLifecycleCallbacks() {
        // Registers once per component on the host activity's application; the callbacks filter on
        // mActivity.
        if (mActivity == null || mActivityLifecycleCallbacks != null) {
            return;
        }
        mApplication = mActivity.getApplication();
        if (mApplication == null) {
            return;
        }
        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPrePaused(Activity activity) {
                // Android 12+ only: marks background and attempts entry before pause; on these
                // versions entry relies on auto-enter plus a timed confirmation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || activity != mActivity) {
                    return;
                }
                mHostActivityForeground = false;
                // Android 12+ 在暂停前尝试进入 PiP。
                enterPictureInPictureIfPossible();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == mActivity) {
                    // handleHostActivityPaused is also reached from onActivityPause, so one pause
                    // can run it twice.
                    if (handleHostActivityPaused("application_activity_paused")) {
                        return;
                    }
                    // 未进入 PiP 时稍后再同步一次系统状态。
                    mMainHandler.postDelayed(() -> syncPictureInPictureStateAfterPause(), 350L);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the host activity's resume matters; other activities of the app are
                // ignored.
                if (activity != mActivity) {
                    return;
                }
                handleHostActivityResumed("application_activity_resumed");
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    private void unregisterActivityLifecycleCallbacks() {
        // Fields are cleared before unregistering so a failure still leaves no reference behind.
        Application application = mApplication;
        Application.ActivityLifecycleCallbacks callbacks = mActivityLifecycleCallbacks;
        mActivityLifecycleCallbacks = null;
        mApplication = null;
        if (application != null && callbacks != null) {
            try {
                application.unregisterActivityLifecycleCallbacks(callbacks);
            } catch (RuntimeException e) {
                logCleanupFailure("activity_callbacks", "unregister");
            }
        }
    }

    private void registerWindowFocusChangeListener() {
        // Registers once, on the decor view's tree observer, when that observer is alive.
        if (mActivity == null || mActivityDecorView != null) {
            return;
        }
        mActivityDecorView = mActivity.getWindow() == null ? null : mActivity.getWindow().getDecorView();
        if (mActivityDecorView == null) {
            return;
        }
        mWindowFocusChangeListener = hasFocus -> {
            if (hasFocus) {
                // Regaining focus while an entry is requested but the activity is not in PiP means
                // the entry did not happen, so it is rolled back at once rather than at the timer.
                if (mPictureInPictureEntryRequested
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || !mActivity.isInPictureInPictureMode())) {
                    updatePictureInPictureActive(false);
                    emitPictureInPictureState(false, null);
                }
                return;
            }
            // On Android 12+ losing focus is another trigger to attempt PiP entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !mPictureInPictureActive
                    && !mPictureInPictureEntryRequested) {
                enterPictureInPictureIfPossible();
            }
        };
        ViewTreeObserver observer = mActivityDecorView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnWindowFocusChangeListener(mWindowFocusChangeListener);
        }
    }

    private void unregisterWindowFocusChangeListener() {
        // Same pattern: references dropped first, removal attempted only on a live observer.
        View decorView = mActivityDecorView;
        ViewTreeObserver.OnWindowFocusChangeListener listener = mWindowFocusChangeListener;
        mWindowFocusChangeListener = null;
        mActivityDecorView = null;
        if (decorView != null && listener != null) {
            try {
                ViewTreeObserver observer = decorView.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnWindowFocusChangeListener(listener);
                }
            } catch (RuntimeException e) {
                logCleanupFailure("focus_listener", "unregister");
            }
        }
    }

    private void updateVideoSize(int width, int height) {
        // Non-positive sizes are ignored, keeping the last good size.
        if (width > 0 && height > 0) {
            mVideoWidth = width;
            mVideoHeight = height;
            applyVideoContentLayout();
        }
    }

    private JSONObject buildVideoSizePayload() {
        JSONObject payload = new JSONObject();
        payload.put("videoWidth", mVideoWidth);
        payload.put("videoHeight", mVideoHeight);
        return payload;
    }

    private void emitPlaybackState(String event, int generation, String source) {
        // The generation is included only when positive, the source only when non-empty.
        JSONObject payload = new JSONObject();
        payload.put("event", event);
        if (generation > 0) {
            payload.put("resumeGeneration", generation);
        }
        payload.put("playerInstanceId", mPlayerInstanceId);
        if (source != null && !source.isEmpty()) {
            payload.put("source", source);
        }
        emitEvent("playbackState", payload);
    }

    private void emitReplacementState(String event,
                                      long replacementSequence,
                                      long previousPlayerInstanceId,
                                      long newPlayerInstanceId,
                                      String detail) {
        // Events ending in rejected carry the detail as reason, others as source; playerInstanceId
        // is the new player when one is given, otherwise the current one.
        JSONObject payload = new JSONObject();
        payload.put("event", event);
        payload.put("replacementSequence", replacementSequence);
        payload.put("previousPlayerInstanceId", previousPlayerInstanceId);
        payload.put("newPlayerInstanceId", newPlayerInstanceId);
        payload.put("playerInstanceId",
                newPlayerInstanceId > 0L ? newPlayerInstanceId : mPlayerInstanceId);
        if (event.endsWith("rejected")) {
            payload.put("reason", detail);
        } else {
            payload.put("source", detail);
        }
        emitEvent("playbackState", payload);
    }

    private void appendComponentState(JSONObject payload) {
        // Adds identity and live state to each emitted event; an existing playerInstanceId, as set
        // by player callbacks, is kept instead of the current id.
        payload.put("implementationRevision", PIP_IMPLEMENTATION_REVISION);
        payload.put("componentKey", mComponentKey);
        payload.put("componentInstance", mComponentInstance);
        if (!payload.containsKey("playerInstanceId")) {
            payload.put("playerInstanceId", mPlayerInstanceId);
        }
        payload.put("replacementSequence", mReplacementSequence);
        payload.put("playerAvailable", mAliPlayer != null);
        payload.put("destroyed", mDestroyRequested);
        payload.put("released", mNativeResourcesReleased);
        payload.put("localPip", mPictureInPictureActive);
        payload.put("systemPip", isSystemPictureInPictureActive());
        payload.put("hostAttached", mHostView != null && mHostView.isAttachedToWindow());
        payload.put("displayInHost",
                mAliDisplayView != null && mAliDisplayView.getParent() == mHostView);
        payload.put("surfaceReady", mDisplaySurfaceReady);
        payload.put("firstFrame", mHasRenderedFirstFrame);
    }

    private boolean isCurrentPlayer(AliPlayer player, long playerInstanceId) {
        // A callback counts as current only if both the player object and its captured id match
        // the live ones.
        return player != null
                && player == mAliPlayer
                && PictureInPictureDestroyState.isCurrentPlayerInstance(
                        mPlayerInstanceId,
                        playerInstanceId);
    }

    private void emitPlayerEvent(AliPlayer player,
                                 long playerInstanceId,
                                 String event,
                                 JSONObject payload) {
        // Events from candidates or superseded players are dropped, so JS sees only the committed
        // player.
        if (!isCurrentPlayer(player, playerInstanceId)) {
            return;
        }
        JSONObject eventPayload = payload == null ? new JSONObject() : payload;
        eventPayload.put("playerInstanceId", playerInstanceId);
        emitEvent(event, eventPayload);
    }

    private JSONObject buildPlayerStatsPayload() {
        // Size and availability are reported even without a player; player fields are added only
        // when one exists.
        JSONObject payload = new JSONObject();
        payload.put("platform", "android");
        payload.put("available", mAliPlayer != null);
        payload.put("videoWidth", mVideoWidth);
        payload.put("videoHeight", mVideoHeight);
        if (mAliPlayer == null) {
            return payload;
        }
        try {
            int status = mAliPlayer.getPlayerStatus();
            payload.put("playerState", status);
            payload.put("isPlaying", mIsPlaying || status == IPlayer.started);
            payload.put("currentPosition", mAliPlayer.getCurrentPosition());
            payload.put("bufferedPosition", mAliPlayer.getBufferedPosition());
            // Render fps falls back to the locally measured value when the player option is empty.
            payload.put("renderFps", readPlayerOption(IPlayer.Option.RenderFPS, mMeasuredRenderFps));
            payload.put("downloadBitrate", readPlayerOption(IPlayer.Option.DownloadBitrate));
            payload.put("videoBitrate", readPlayerOption(IPlayer.Option.VideoBitrate));
            payload.put("audioBitrate", readPlayerOption(IPlayer.Option.AudioBitrate));
            payload.put("abrSwitching", readPlayerOption(IPlayer.Option.IsAbrSwitching));
            payload.put("muted", mAliPlayer.isMute());
            payload.put("volume", mAliPlayer.getVolume());
            payload.put("videoDownloadKbps", mVideoDownloadSpeedKbps);
            payload.put("audioDownloadKbps", mAudioDownloadSpeedKbps);
            payload.put("rttMs", mNetworkRttMs);
            payload.put("packetLossRatePercentage", mPacketLossRatePercentage);
            PlayerConfig playerConfig = mAliPlayer.getConfig();
            if (playerConfig != null) {
                payload.put("maxDelayTime", playerConfig.mMaxDelayTime);
                payload.put("startBufferDuration", playerConfig.mStartBufferDuration);
                payload.put("highBufferDuration", playerConfig.mHighBufferDuration);
            }
            TrackInfo videoTrack = mAliPlayer.currentTrack(TrackInfo.Type.TYPE_VIDEO);
            if (videoTrack != null) {
                payload.put("codec", videoTrack.getCodecName());
                payload.put("trackBitrate", videoTrack.getVideoBitrate());
            }
        } catch (Exception e) {
            payload.put("statsError", e.getMessage() == null ? "read stats failed" : e.getMessage());
        }
        return payload;
    }

    private Object readPlayerOption(IPlayer.Option option) {
        return readPlayerOption(option, -1f);
    }

    private Object readPlayerOption(IPlayer.Option option, float fallback) {
        // Returns the option value, or when it is null, empty or throws, the fallback as a Float
        // if it is 0 or more and an empty string otherwise; a measured 29.5 fps comes back as
        // 29.5, while -1 gives an empty string.
        try {
            Object value = mAliPlayer == null ? null : mAliPlayer.getOption(option);
            if (value == null || String.valueOf(value).isEmpty()) {
                return fallback >= 0 ? Float.valueOf(fallback) : "";
            }
            return value;
        } catch (Exception e) {
            return fallback >= 0 ? Float.valueOf(fallback) : "";
        }
    }

    @UniJSMethod
    public void setPictureInPictureRouteActive(boolean active) {
        mPictureInPictureRouteActive = active;
        if (!active) {
            // 离开路由时使布局过渡失效并撤销 PiP。
            invalidateDisplayLayout();
            // Leaving the page counts as leaving the route for background bookkeeping.
            mBackgroundPlaybackDisposition.markRouteLeft();
            disablePictureInPicture("route_inactive");
        } else if (mPictureInPictureEnabled) {
            ensurePictureInPictureOwnershipCurrent("route_active");
        }
    }

    @UniJSMethod
    public void setPictureInPictureEnabled(boolean enabled) {
        if (enabled) {
            if (!isPictureInPictureSupported()) {
                mPictureInPictureEnabled = false;
                updatePictureInPictureParams(false);
                emitPictureInPictureState(false, "picture_in_picture_not_supported");
                return;
            }
            if (!isPictureInPicturePermissionAllowed()) {
                // A denied permission also shows the settings prompt, at most once per denial.
                mPictureInPictureEnabled = false;
                updatePictureInPictureParams(false);
                emitPictureInPictureState(false, "picture_in_picture_permission_denied");
                showPictureInPicturePermissionPromptIfNeeded();
                return;
            }
            // Permission is now allowed, so a later denial may prompt again.
            synchronized (AliyunRtsPlayerComponent.class) {
                sPictureInPicturePermissionPromptedForCurrentDenial = false;
            }
            if (PictureInPictureDestroyState.shouldPreservePictureInPictureEnableDuringTransition(
                    mPictureInPictureRouteActive,
                    mPictureInPictureEntryRequested,
                    mPictureInPictureActive,
                    isSystemPictureInPictureActive())) {
                // PiP 过渡期间只保留启用状态，不重新认领所有权。
                mPictureInPictureEnabled = true;
                // During a transition the watcher is started so the transition's outcome is
                // noticed.
                startPictureInPictureStateWatcher();
                emitPictureInPictureState(mPictureInPictureActive, null);
                return;
            }
            if (!canOwnFuturePictureInPicture()) {
                // 路由、宿主、播放器和 Surface 都就绪时才允许启用。
                disablePictureInPicture("invalid_route_or_host");
                return;
            }
            // Another component owns PiP; this one is disabled rather than taking over.
            if (!claimPictureInPictureOwnership()) {
                disablePictureInPicture("owner_unavailable");
                return;
            }
            mPictureInPictureEnabled = true;
            mPictureInPictureOwnershipRefreshPending = false;
            // Records foreground eligibility while the host is still visible, for use when the
            // activity pauses.
            recordForegroundPictureInPictureEligibility();
            startPictureInPictureStateWatcher();
            // Returns false only when setting the activity params throws.
            boolean autoEnterReady = updatePictureInPictureParams(true, "enabled");
            if (!autoEnterReady) {
                disablePictureInPicture("auto_enter_enable_failed");
                return;
            }
            emitPictureInPictureState(mPictureInPictureActive, null);
        } else {
            disablePictureInPicture("js_disabled");
        }
    }

    private void disablePictureInPicture(String reason) {
        // Read before any changes because the branches below depend on whether system PiP was
        // already showing.
        boolean hadSystemPictureInPicture = isSystemPictureInPictureActive();
        mPictureInPictureEnabled = false;
        runCleanupStep(reason, "clear_pending_entry",
                this::clearPendingPictureInPictureEntryConfirmation);
        revokePictureInPictureOwnership(reason);
        // Nothing showing: restore the page now and stop polling, unless a deferred release still
        // needs the watcher.
        if (!hadSystemPictureInPicture && !mPictureInPictureActive) {
            runCleanupStep(reason, "mark_inactive",
                    () -> updatePictureInPictureActive(false));
            if (!mDeferredPictureInPictureDestroyRelease) {
                runCleanupStep(reason, "stop_watcher",
                        this::stopPictureInPictureStateWatcher);
            }
        } else {
            // Something still showing: the watcher keeps running so leaving PiP is noticed, and a
            // showing system window is kept marked active.
            if (hadSystemPictureInPicture) {
                // 系统 PiP 已激活时保留活动状态，不中断正在显示的画面。
                runCleanupStep(reason, "preserve_active_pip",
                        () -> updatePictureInPictureActive(true));
            }
            runCleanupStep(reason, "start_watcher",
                    this::startPictureInPictureStateWatcher);
        }
        runCleanupStep(reason, "emit_state", () -> emitPictureInPictureState(
                mPictureInPictureActive, reason));
    }

    private void cleanupForComponentDestroy(String reason) {
        // Later calls after release return at once.
        if (mNativeResourcesReleased) {
            return;
        }
        // 先拒绝后续 PiP 进入；系统 PiP 仍活动时延迟释放原生资源。
        mDestroyRequested = true;
        invalidateDisplayLayout();
        mBackgroundPlaybackDisposition.markRouteLeft();
        clearBootstrapPlaybackIntent(reason);
        clearPendingReplacement(true);
        clearPendingPlaybackResume();
        // Route cleared so transitions and eligibility checks fail from here on.
        mPictureInPictureRouteActive = false;
        runCleanupStep(reason, "revoke_future_pip",
                () -> disablePictureInPicture(reason + "_revoke_future"));
        // Local PiP also defers; the watcher or the inactive path finishes the release once the
        // activity has left PiP.
        if (isSystemPictureInPictureActive() || mPictureInPictureActive) {
            mDeferredPictureInPictureDestroyRelease = true;
            runCleanupStep(reason, "watch_deferred_pip_exit",
                    this::startPictureInPictureStateWatcher);
        } else {
            runCleanupStep(reason, "release_native_resources",
                    () -> releaseNativeResources(reason));
        }
    }

    private boolean isSystemPictureInPictureActive() {
        // Below Android 8 or without an activity PiP cannot be active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || mActivity == null) {
            return false;
        }
        try {
            return mActivity.isInPictureInPictureMode();
        } catch (RuntimeException e) {
            logCleanupFailure("system_state", "read_system_pip");
            // If reading fails, the local flag is used instead.
            return mPictureInPictureActive;
        }
    }

    private void releaseNativeResources(String reason) {
        // Flag set first so nested cleanup calls that could reach this method again return
        // immediately.
        if (mNativeResourcesReleased) {
            return;
        }
        mNativeResourcesReleased = true;
        invalidateDisplayLayout();
        mBackgroundPlaybackDisposition.markRouteLeft();
        clearBootstrapPlaybackIntent(reason);
        clearPendingReplacement(true);
        mDeferredPictureInPictureDestroyRelease = false;
        mPictureInPictureRouteActive = false;
        mPictureInPictureEnabled = false;
        mIsPlaying = false;
        mPictureInPictureEntryRequested = false;
        // Each step is isolated so one failure does not skip the rest; PiP params and the owner
        // slot are cleared while mActivity is still set, since it is nulled at the end.
        runCleanupStep(reason, "clear_pending_entry",
                this::clearPendingPictureInPictureEntryConfirmation);
        runCleanupStep(reason, "disable_auto_enter",
                () -> updatePictureInPictureParams(false, reason));
        runCleanupStep(reason, "clear_owner",
                this::clearPictureInPictureOwner);
        runCleanupStep(reason, "stop_watcher",
                this::stopPictureInPictureStateWatcher);
        runCleanupStep(reason, "unregister_focus_listener",
                this::unregisterWindowFocusChangeListener);
        runCleanupStep(reason, "unregister_activity_callbacks",
                this::unregisterActivityLifecycleCallbacks);
        runCleanupStep(reason, "mark_inactive",
                () -> updatePictureInPictureActive(false));
        // mark_inactive already restores the page from the container; this step still runs if that
        // one threw before restoring.
        runCleanupStep(reason, "restore_pip_container",
                this::restorePictureInPictureContainer);
        runCleanupStep(reason, "reset_video_transform",
                () -> applyVideoTransform(1f, 0f, 0f));

        // The player field and id are cleared before releaseAsync, so callbacks arriving during
        // release fail isCurrentPlayer.
        IPlayer player = mAliPlayer;
        mAliPlayer = null;
        mPlayerInstanceId = 0L;
        mCurrentPlayerUrl = null;
        if (player != null) {
            runCleanupStep(reason, "release_player", player::releaseAsync);
        }

        // Views and activity are dropped last; afterwards PiP and layout helpers that check them
        // return early.
        mAliDisplayView = null;
        mHostView = null;
        mActivity = null;
    }

    private void runCleanupStep(String reason, String step, Runnable cleanup) {
        // Only RuntimeException is caught; it is logged by reason and step name.
        try {
            cleanup.run();
        } catch (RuntimeException e) {
            logCleanupFailure(reason, step);
        }
    }

    private void logCleanupFailure(String reason, String step) {
        // 只记录来源和步骤名。
        Log.w(TAG, "PiP[" + PIP_IMPLEMENTATION_REVISION
                + "] cleanup failed, source=" + reason + ", step=" + step);
    }

    private void finishDeferredPictureInPictureDestroyReleaseIfNeeded(String reason) {
        // Completes a destroy deferred for PiP, only once system PiP has ended.
        if (mDeferredPictureInPictureDestroyRelease && !isSystemPictureInPictureActive()) {
            releaseNativeResources("pip_exit_" + reason);
        }
    }

    private boolean isHostVisibleForPictureInPicture() {
        // Visible means attached, view and window visible, and some part on screen; a host with an
        // empty global visible rect fails.
        if (mHostView == null || !mHostView.isAttachedToWindow()
                || mHostView.getVisibility() != View.VISIBLE
                || mHostView.getWindowVisibility() != View.VISIBLE) {
            return false;
        }
        Rect visibleRect = new Rect();
        return mHostView.getGlobalVisibleRect(visibleRect) && !visibleRect.isEmpty();
    }

    private boolean canOwnFuturePictureInPicture() {
        // Eligibility to hold ownership: alive, route active, valid identity, a live player that
        // is playing with a first frame, a visible host holding the display, and a committed host
        // layout with a ready surface.
        if (mDestroyRequested || mNativeResourcesReleased
                || !mPictureInPictureRouteActive
                || !mComponentIdentityReady
                || mComponentKey <= 0
                || mComponentInstance <= 0L
                || mAliPlayer == null
                || mPlayerInstanceId <= 0L
                || !mIsPlaying
                || !mHasRenderedFirstFrame
                || !isHostVisibleForPictureInPicture()
                || mAliDisplayView == null
                || mAliDisplayView.getParent() != mHostView
                || !isPictureInPictureHostLayoutCommitted()
                || !refreshPictureInPictureHostSurfaceReady()) {
            return false;
        }
        return true;
    }

    private boolean canEnterPictureInPicture() {
        // Entering also needs PiP enabled, no pending ownership refresh, and this component in the
        // owner slot.
        return mPictureInPictureEnabled
                && canOwnFuturePictureInPicture()
                && !mPictureInPictureOwnershipRefreshPending
                && isPictureInPictureOwner();
    }

    private void revokePictureInPictureIfHostInvalid(String reason) {
        // Not applied while local PiP shows or while PiP is off.
        if (mPictureInPictureActive || !mPictureInPictureEnabled) {
            return;
        }
        // Not applied during an ownership handoff, which waits for the host to come back.
        if (PictureInPictureDestroyState.shouldRevokePictureInPictureForInvalidHost(
                mPictureInPictureActive,
                mPictureInPictureEnabled,
                mPictureInPictureEntryRequested,
                canOwnFuturePictureInPicture())
                && !mPictureInPictureOwnershipRefreshPending) {
            disablePictureInPicture(reason);
        }
    }

    private boolean isPictureInPictureSupported() {
        // Needs Android 8, an activity and the device PiP feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mActivity != null
                && mActivity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private boolean isPictureInPicturePermissionAllowed() {
        if (!isPictureInPictureSupported()) {
            return false;
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) {
                // With no AppOps service the check cannot run and permission is assumed.
                return true;
            }
            int mode = appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(),
                    mActivity.getPackageName());
            // MODE_DEFAULT counts as allowed alongside MODE_ALLOWED.
            return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT;
        } catch (Exception e) {
            Log.w(TAG, "check picture-in-picture permission failed", e);
            // A failing check is treated as allowed.
            return true;
        }
    }

    private void showPictureInPicturePermissionPromptIfNeeded() {
        // Shows one settings prompt per denial across all components; the flags are taken under
        // the class lock before the dialog is posted.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        synchronized (AliyunRtsPlayerComponent.class) {
            if (sPictureInPicturePermissionPromptShowing || sPictureInPicturePermissionPromptedForCurrentDenial) {
                return;
            }
            sPictureInPicturePermissionPromptShowing = true;
            sPictureInPicturePermissionPromptedForCurrentDenial = true;
        }
        // Posted to the UI thread; the showing flag is released if the activity is gone, on
        // dismiss, or if showing fails.
        mActivity.runOnUiThread(() -> {
            if (mActivity == null || mActivity.isFinishing()) {
                synchronized (AliyunRtsPlayerComponent.class) {
                    sPictureInPicturePermissionPromptShowing = false;
                }
                return;
            }
            try {
                AlertDialog dialog = new AlertDialog.Builder(mActivity)
                        .setTitle("开启画中画")
                        .setMessage("开启画中画权限后，切换到其他应用时可继续观看直播。")
                        .setNegativeButton("暂不开启", null)
                        .setPositiveButton("去开启", (d, which) -> openPictureInPictureSettings())
                        .create();
                dialog.setOnDismissListener(d -> {
                    synchronized (AliyunRtsPlayerComponent.class) {
                        sPictureInPicturePermissionPromptShowing = false;
                    }
                });
                dialog.show();
            } catch (Exception e) {
                synchronized (AliyunRtsPlayerComponent.class) {
                    sPictureInPicturePermissionPromptShowing = false;
                }
                Log.w(TAG, "show picture-in-picture permission prompt failed", e);
            }
        });
    }

    private void openPictureInPictureSettings() {
        if (mActivity == null) {
            return;
        }
        // Tries the PiP settings page for this package first, then the app details page.
        Uri packageUri = Uri.parse("package:" + mActivity.getPackageName());
        try {
            Intent appSettings = new Intent(ACTION_PICTURE_IN_PICTURE_SETTINGS, packageUri);
            mActivity.startActivity(appSettings);
        } catch (Exception e) {
            Log.w(TAG, "open picture-in-picture settings failed, falling back", e);
            try {
                Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                mActivity.startActivity(details);
            } catch (Exception inner) {
                Log.e(TAG, "open application settings failed", inner);
            }
        }
    }

    private boolean updatePictureInPictureParams(boolean autoEnter) {
        // Convenience form tagged runtime for logs.
        return updatePictureInPictureParams(autoEnter, "runtime");
    }

    private boolean updatePictureInPictureParams(boolean autoEnter, String source) {
        // Below Android 8 or without an activity there is nothing to set, and success is reported.
        if (mActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // 旧系统没有 setPictureInPictureParams。
            return true;
        }
        try {
            PictureInPictureParams.Builder builder = createPictureInPictureParamsBuilder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Auto-enter is turned on only when asked and this component may enter PiP right
                // now; otherwise the params switch it off.
                builder.setAutoEnterEnabled(autoEnter && canEnterPictureInPicture());
                builder.setSeamlessResizeEnabled(true);
            }
            mActivity.setPictureInPictureParams(builder.build());
            return true;
        } catch (RuntimeException e) {
            logCleanupFailure(source, "set_picture_in_picture_params");
            // False is reported only for an exception, which callers treat as an auto-enter
            // failure.
            return false;
        }
    }

    private Activity resolveActivity(Context context) {
        // Falls back to the SDK instance context when the given context does not lead to an
        // activity.
        Activity activity = findActivity(context);
        if (activity == null && mUniSDKInstance != null) {
            activity = findActivity(mUniSDKInstance.getContext());
        }
        return activity;
    }

    private Activity findActivity(Context context) {
        // Walks the ContextWrapper chain until an Activity is found or a non-wrapper context ends
        // it.
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    private void recordForegroundPictureInPictureEligibility() {
        // Recorded only in foreground, as whether the full check including playing and host
        // visibility passes.
        if (!mHostActivityForeground || mDestroyRequested || mNativeResourcesReleased) {
            return;
        }
        mBackgroundPlaybackDisposition.recordForegroundEligibility(
                resolvePictureInPictureEligibilityRejectReason(false).isEmpty());
    }

    private void ensurePictureInPictureOwnershipCurrent(String reason) {
        // Keeps ownership and auto-enter in step after first frame, replacement or route return: a
        // lost owner slot opens a handoff, a pending handoff tries to refresh, otherwise
        // eligibility is recorded and auto-enter re-enabled.
        if (!mPictureInPictureEnabled) {
            return;
        }
        if (!isPictureInPictureOwner() && !mPictureInPictureOwnershipRefreshPending) {
            // 不再是所有者时先关闭自动进入，等待重新认领。
            beginPictureInPictureOwnershipHandoff(reason + "_owner_missing");
        }
        if (mPictureInPictureOwnershipRefreshPending) {
            refreshPictureInPictureOwnershipAfterHostRestore(reason);
            return;
        }
        recordForegroundPictureInPictureEligibility();
        if (!updatePictureInPictureParams(true, reason)) {
            // 参数设置失败时转入所有权移交。
            beginPictureInPictureOwnershipHandoff(reason + "_auto_enter_failed");
        }
    }

    private void beginPictureInPictureOwnershipHandoff(String reason) {
        beginPictureInPictureOwnershipHandoff(reason, false);
    }

    private void beginPictureInPictureOwnershipHandoff(String reason,
                                                       boolean hostLayoutRequired) {
        // Auto-enter stays off from here until refreshPictureInPictureOwnershipAfterHostRestore
        // succeeds.
        mPictureInPictureOwnershipRefreshPending = true;
        if (hostLayoutRequired) {
            // 需要时要求宿主重新提交布局和 Surface。
            requirePictureInPictureHostLayout();
        }
        // 撤销前台资格并关闭自动进入，直到所有权重新认领。
        mBackgroundPlaybackDisposition.invalidateForegroundEligibility();
        // The params are updated with auto-enter off regardless of whether the call succeeds.
        updatePictureInPictureParams(false, reason);
    }

    private void revokePictureInPictureOwnership(String reason) {
        // Full revoke: the handoff ends, eligibility is dropped, auto-enter is turned off and the
        // owner slot released.
        mPictureInPictureOwnershipRefreshPending = false;
        clearPictureInPictureHostLayoutHandoff();
        // 撤销前台资格、关闭自动进入并释放所有权。
        mBackgroundPlaybackDisposition.invalidateForegroundEligibility();
        runCleanupStep(reason, "disable_auto_enter",
                () -> updatePictureInPictureParams(false, reason));
        runCleanupStep(reason, "clear_owner", this::clearPictureInPictureOwner);
    }

    private void refreshPictureInPictureOwnershipAfterHostRestore(String reason) {
        // Reclaims ownership once the host is fully back: all preconditions must pass, the owner
        // slot must be free or ours, and auto-enter must be set; a failure in the last step puts
        // the handoff back to pending.
        if (!mPictureInPictureOwnershipRefreshPending) {
            return;
        }
        boolean layoutCommitted = isPictureInPictureHostLayoutCommitted();
        // Also updates mDisplaySurfaceReady.
        boolean surfaceReady = refreshPictureInPictureHostSurfaceReady();
        String rejectReason =
                PictureInPictureDestroyState.resolvePictureInPictureOwnerRefreshRejectReason(
                        mDestroyRequested,
                        mNativeResourcesReleased,
                        mPictureInPictureEnabled,
                        mPictureInPictureRouteActive,
                        mHostActivityForeground,
                        isSystemPictureInPictureActive(),
                        mPictureInPictureActive,
                        mPictureInPictureEntryRequested,
                        mComponentIdentityReady,
                        mComponentKey,
                        mComponentInstance,
                        mAliPlayer != null,
                        mPlayerInstanceId,
                        mIsPlaying,
                        mHasRenderedFirstFrame,
                        isHostVisibleForPictureInPicture(),
                        mAliDisplayView != null
                                && mAliDisplayView.getParent() == mHostView,
                        layoutCommitted,
                        surfaceReady);
        // A reject reason means wait; another host, surface or lifecycle event will retry.
        if (!rejectReason.isEmpty()) {
            return;
        }
        // The handoff stays pending so a later event can try again once the slot is free.
        if (!claimPictureInPictureOwnership()) {
            // 所有权被其他组件占用时关闭自动进入。
            updatePictureInPictureParams(false, "owner_unavailable");
            return;
        }
        mPictureInPictureOwnershipRefreshPending = false;
        recordForegroundPictureInPictureEligibility();
        // Setting auto-enter failed: back to pending, eligibility dropped and the slot released.
        if (!updatePictureInPictureParams(true, reason)) {
            mPictureInPictureOwnershipRefreshPending = true;
            mBackgroundPlaybackDisposition.invalidateForegroundEligibility();
            clearPictureInPictureOwner();
            return;
        }
        // Success ends the host layout handoff.
        clearPictureInPictureHostLayoutHandoff();
    }

    private String resolvePictureInPictureEligibilityRejectReason(boolean requireForegroundSnapshot) {
        // Returns the first failing check as a short reason, or empty when eligible; checks run in
        // a fixed order, so a destroyed component reports component_unavailable even if PiP is
        // also disabled.
        if (mDestroyRequested || mNativeResourcesReleased) {
            return "component_unavailable";
        }
        if (!mPictureInPictureEnabled) {
            return "disabled";
        }
        if (!mPictureInPictureRouteActive) {
            return "route_inactive";
        }
        if (mComponentKey <= 0 || mComponentInstance <= 0L) {
            return "component_identity_invalid";
        }
        if (mAliPlayer == null || mPlayerInstanceId <= 0L) {
            return "player_unavailable";
        }
        if (!isPictureInPictureOwner()) {
            return "owner_unavailable";
        }
        if (!isPictureInPictureSupported()) {
            return "unsupported";
        }
        if (!isPictureInPicturePermissionAllowed()) {
            return "permission_denied";
        }
        // In snapshot mode the stored foreground eligibility stands in for the playing and
        // visibility checks, which are skipped.
        if (requireForegroundSnapshot
                && !mBackgroundPlaybackDisposition.hasForegroundEligibility()) {
            return "foreground_snapshot_invalid";
        }
        if (requireForegroundSnapshot) {
            return "";
        }
        if (!mIsPlaying) {
            return "player_not_playing";
        }
        if (!isHostVisibleForPictureInPicture()) {
            return "host_not_visible";
        }
        return "";
    }

    /**
     * 将当前 Activity 切入系统画中画模式。
     *
     * @return true 表示已请求或已经处于画中画模式；false 表示不满足进入条件。
     */
    private boolean enterPictureInPictureIfPossible() {
        // Uses the foreground snapshot because this runs around pause.
        String rejectReason = resolvePictureInPictureEligibilityRejectReason(true);
        if (!rejectReason.isEmpty()) {
            return false;
        }
        if (mActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || mActivity.isFinishing()) {
            return false;
        }
        if (!isPictureInPicturePermissionAllowed()) {
            return false;
        }
        try {
            if (mActivity.isInPictureInPictureMode()) {
                updatePictureInPictureActive(true);
                emitPictureInPictureState(true, null);
                return true;
            }
            // A repeat call while entry is pending reports success without asking again.
            if (mPictureInPictureEntryRequested) {
                return true;
            }
            // Flagged before the container is attached, so the PiP layout applied during the
            // attach sees an entry in progress.
            mPictureInPictureEntryRequested = true;
            mBackgroundPlaybackDisposition.beginPause(
                    mComponentKey,
                    mComponentInstance,
                    mPlayerInstanceId,
                    true,
                    false);
            // 专用容器挂载失败时清除请求和所有权，按普通后台处理。
            if (!attachPictureInPictureContainer()) {
                mPictureInPictureEntryRequested = false;
                // Ownership is released, so later PiP needs the owner slot to be claimed again.
                clearPictureInPictureOwner();
                stopForOrdinaryBackgroundIfNeeded(
                        mBackgroundPlaybackDisposition.generation());
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ 由自动进入接管，限时确认是否真的进入。
                schedulePictureInPictureEntryConfirmation();
                // On Android 12+ the system enters through the auto-enter params, and the
                // confirmation checks the outcome after 2500 ms.
                return true;
            }
            // Before Android 12 entry is requested explicitly and its result applied at once.
            PictureInPictureParams params = createPictureInPictureParamsBuilder().build();
            boolean entered = mActivity.enterPictureInPictureMode(params);
            if (!entered) {
                updatePictureInPictureActive(false);
            } else {
                updatePictureInPictureActive(true);
            }
            emitPictureInPictureState(entered, null);
            return entered;
        } catch (Exception e) {
            // An exception rolls back to the page and reports its message.
            Log.e(TAG, "enter picture-in-picture failed", e);
            updatePictureInPictureActive(false);
            emitPictureInPictureState(false, e.getMessage());
        }
        return false;
    }

    private void emitPictureInPictureState(boolean active, String msg) {
        // The active value is passed in, so callers report the state they just applied or a
        // rejection.
        JSONObject payload = new JSONObject();
        payload.put("implementationRevision", PIP_IMPLEMENTATION_REVISION);
        payload.put("enabled", mPictureInPictureEnabled);
        payload.put("routeActive", mPictureInPictureRouteActive);
        payload.put("hostVisible", isHostVisibleForPictureInPicture());
        boolean supported = isPictureInPictureSupported();
        payload.put("supported", supported);
        payload.put("permissionAllowed", supported && isPictureInPicturePermissionAllowed());
        payload.put("active", active);
        if (msg != null && !msg.isEmpty()) {
            payload.put("msg", msg);
        }
        emitEvent("pictureInPictureChanged", payload);
    }

    private void emitBackgroundResumeRequired() {
        JSONObject payload = new JSONObject();
        payload.put("event", "background_resume_required");
        emitEvent("playbackState", payload);
    }

    private void stopForOrdinaryBackgroundIfNeeded(long generation) {
        // The disposition decides whether this background really needs a stop; when it declines
        // nothing changes.
        if (!mBackgroundPlaybackDisposition.claimOrdinaryBackgroundStop(
                generation,
                mComponentKey,
                mComponentInstance,
                mPlayerInstanceId,
                mHostActivityForeground,
                isSystemPictureInPictureActive(),
                mPictureInPictureActive,
                mPictureInPictureRouteActive)) {
            return;
        }
        // Layout, bootstrap and candidate work are dropped before the stop, and the flags cleared
        // so PiP eligibility fails and resume paths do not treat the player as playing.
        invalidateDisplayLayout();
        clearBootstrapPlaybackIntent("ordinary_background");
        clearPendingReplacement(true);
        AliPlayer player = mAliPlayer;
        mIsPlaying = false;
        // 停止后首帧状态失效。
        mHasRenderedFirstFrame = false;
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "ordinary background stop failed", e);
            }
        }
    }

    private void dispatchOrdinaryBackgroundResumeIfNeeded() {
        // Asks JS to restart playback when the disposition reports that an earlier ordinary
        // background stop is awaiting a foreground resume.
        if (!mBackgroundPlaybackDisposition.claimForegroundResume(
                mComponentKey,
                mComponentInstance,
                mPlayerInstanceId,
                mHostActivityForeground,
                isSystemPictureInPictureActive(),
                mPictureInPictureActive,
                mPictureInPictureRouteActive)) {
            return;
        }
        emitBackgroundResumeRequired();
    }

    private boolean handleHostActivityPaused(String reason) {
        // Returns true when PiP is showing or entry was accepted, false when the host simply went
        // to background; after destroy it does nothing.
        if (mNativeResourcesReleased || mDestroyRequested) {
            return false;
        }
        mHostActivityForeground = false;
        boolean systemPictureInPictureActive = isSystemPictureInPictureActive();
        // PiP already showing: the pause is recorded as PiP and local state follows the system
        // mode.
        if (systemPictureInPictureActive || mPictureInPictureActive) {
            mBackgroundPlaybackDisposition.beginPause(
                    mComponentKey,
                    mComponentInstance,
                    mPlayerInstanceId,
                    false,
                    true);
            if (systemPictureInPictureActive) {
                updatePictureInPictureActive(true);
                emitPictureInPictureState(true, null);
            }
            return true;
        }
        // Otherwise try to enter; success keeps playback running.
        if (enterPictureInPictureIfPossible()) {
            return true;
        }
        // No PiP: a new pause generation is opened and passed to the stop claim.
        stopForOrdinaryBackgroundIfNeeded(
                mBackgroundPlaybackDisposition.beginPause(
                        mComponentKey,
                        mComponentInstance,
                        mPlayerInstanceId,
                        false,
                        false));
        return false;
    }

    private void handleHostActivityResumed(String reason) {
        // Order matters: a still-showing system PiP is synced first, then a cancelled entry, a PiP
        // exit, the first resume after an exit, and finally an ordinary return from background.
        if (mNativeResourcesReleased) {
            return;
        }
        mHostActivityForeground = true;
        // Activity still in PiP: adopted only if already active locally or eligible to enter.
        if (isSystemPictureInPictureActive()) {
            // 以 Activity 当前的 PiP 模式为准补齐本地状态。
            if (mPictureInPictureActive || canEnterPictureInPicture()) {
                updatePictureInPictureActive(true);
                emitPictureInPictureState(true, null);
            }
            return;
        }
        // Resumed with an entry still pending means the activity did not enter PiP.
        if (mPictureInPictureEntryRequested) {
            updatePictureInPictureActive(false);
            emitPictureInPictureState(false, null);
            // 进入被取消时记为未停止的前台恢复。
            mBackgroundPlaybackDisposition.markForegroundWithoutStop(
                    mComponentKey,
                    mComponentInstance,
                    mPlayerInstanceId);
            resumePlaybackAfterPictureInPictureIfReady(reason + "_entry_cancelled");
            refreshPictureInPictureOwnershipAfterHostRestore(reason + "_entry_cancelled");
            return;
        }
        // Local PiP was active but the activity is no longer in PiP: the window closed and the
        // host is back.
        if (mPictureInPictureActive) {
            updatePictureInPictureActive(false);
            emitPictureInPictureState(false, null);
            // The exit is handled here, so the next resume is not treated as a post-exit resume.
            mSkipNextActivityResumePlaybackReset = false;
            refreshPictureInPictureOwnershipAfterHostRestore(reason + "_pip_exit");
            return;
        }
        // A destroyed component skips the ordinary resume paths.
        if (mDestroyRequested) {
            return;
        }
        if (mSkipNextActivityResumePlaybackReset) {
            // PiP 退出后的首次恢复。
            mSkipNextActivityResumePlaybackReset = false;
            resumePlaybackAfterPictureInPictureIfReady(reason + "_post_exit");
            refreshPictureInPictureOwnershipAfterHostRestore(reason + "_post_exit");
            return;
        }

        // A plain return from background may ask JS to resume, then retries a pending resume and
        // ownership refresh.
        dispatchOrdinaryBackgroundResumeIfNeeded();
        resumePlaybackAfterPictureInPictureIfReady(reason);
        refreshPictureInPictureOwnershipAfterHostRestore(reason);
    }

    private boolean claimPictureInPictureOwnership() {
        // The slot is free if empty or its component was collected; a slot held by another live
        // component refuses the claim.
        synchronized (AliyunRtsPlayerComponent.class) {
            AliyunRtsPlayerComponent current = sPictureInPictureOwner.get();
            if (current != null && current != this) {
                return false;
            }
            sPictureInPictureOwner = new WeakReference<>(this);
            return true;
        }
    }

    private boolean isPictureInPictureOwner() {
        synchronized (AliyunRtsPlayerComponent.class) {
            return sPictureInPictureOwner.get() == this;
        }
    }

    private void clearPictureInPictureOwner() {
        // Only the owner clears the slot, so another component's ownership is never released here.
        synchronized (AliyunRtsPlayerComponent.class) {
            if (sPictureInPictureOwner.get() == this) {
                sPictureInPictureOwner = new WeakReference<>(null);
            }
        }
    }

    private PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        // Aspect ratio is fixed at 9:16 regardless of video size; the display's on-screen rect,
        // when visible, becomes the source rect hint.
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16));
        if (mAliDisplayView != null) {
            Rect sourceRect = new Rect();
            if (mAliDisplayView.getGlobalVisibleRect(sourceRect) && !sourceRect.isEmpty()) {
                builder.setSourceRectHint(sourceRect);
            }
        }

        return builder;
    }


    private void applyDataSource(AliPlayer player, String url) {
        // Ignores null or empty URLs; a new source restarts fps measurement and sets buffer limits
        // for its stream type.
        if (player == null || url == null || url.isEmpty()) {
            return;
        }
        resetMeasuredRenderFps();
        UrlSource source = new UrlSource();
        source.setUri(url);
        player.setDataSource(source);
        applyPlaybackBufferConfig(player, url);
    }

    private void applyPlaybackBufferConfig(AliPlayer player, String url) {
        if (player == null) {
            return;
        }
        PlayerConfig config = player.getConfig();
        if (config == null) {
            return;
        }
        if (url.startsWith("artc://")) {
            config.mMaxDelayTime = ARTC_MAX_DELAY_MS;
            config.mStartBufferDuration = ARTC_START_BUFFER_MS;
            config.mHighBufferDuration = ARTC_HIGH_BUFFER_MS;
        } else if (url.startsWith("rtmp://")) {
            config.mMaxDelayTime = RTMP_MAX_DELAY_MS;
            config.mStartBufferDuration = RTMP_START_BUFFER_MS;
            config.mHighBufferDuration = RTMP_HIGH_BUFFER_MS;
        } else if (url.toLowerCase().contains(".m3u8")) {
            config.mMaxDelayTime = HLS_MAX_DELAY_MS;
            config.mStartBufferDuration = HLS_START_BUFFER_MS;
            config.mHighBufferDuration = HLS_HIGH_BUFFER_MS;
        } else {
            config.mMaxDelayTime = FLV_MAX_DELAY_MS;
            config.mStartBufferDuration = FLV_START_BUFFER_MS;
            config.mHighBufferDuration = FLV_HIGH_BUFFER_MS;
        }
        // The changed config is written back with setConfig.
        player.setConfig(config);
    }

    private boolean requestPlayerReplacement(String url,
                                             boolean prepare,
                                             boolean autoplay,
                                             String source) {
        // Not ready yet: the parts are recorded separately and success is returned.
        if (!isBootstrapPlaybackReady()) {
            if (url == null || url.isEmpty()) {
                emitReplacementState(
                        "replace_player_rejected", 0L, mPlayerInstanceId,
                        0L, "invalid_bootstrap_request");
                return false;
            }
            // 组件就绪前分别记录 URL、prepare 与 start 意图。
            mBootstrapPlaybackIntent.recordSetUrl(mComponentKey, url);
            // Each part is recorded under the same key and URL.
            if (prepare) {
                mBootstrapPlaybackIntent.recordPrepare(mComponentKey, url);
            }
            if (autoplay) {
                mBootstrapPlaybackIntent.recordStart(mComponentKey, url);
            }
            return true;
        }
        if (mReplacementInFlight) {
            // Same URL already in flight: the request only adds prepare or start to it.
            if (url != null && url.equals(mPendingReplacementUrl)) {
                mPendingReplacementPrepareRequested |= prepare;
                mPendingReplacementStartRequested |= autoplay;
                maybePreparePendingReplacement();
                maybeStartPendingReplacement();
                return true;
            }
            // Different URL: the old candidate is released and JS told it was superseded.
            long cancelledSequence = mPendingReplacementSequence;
            long cancelledCandidate = mPendingReplacementPlayerInstanceId;
            clearPendingReplacement(true);
            emitReplacementState("replace_player_rejected",
                    cancelledSequence, mPlayerInstanceId,
                    cancelledCandidate, "replacement_superseded");
        }

        // Incremented before validation, so a rejected request still uses up a sequence number.
        long sequence = ++mReplacementSequence;
        Context context = mHostView != null
                ? mHostView.getContext()
                : mActivity;
        if (context == null || url == null || url.isEmpty()) {
            emitReplacementState("replace_player_rejected",
                    sequence, 0L, 0L, "invalid_context_or_url");
            return false;
        }
        // The same URL already playing in the committed player needs no new candidate.
        if (url.equals(mCurrentPlayerUrl)
                && mAliPlayer != null
                && mHasRenderedFirstFrame
                && isCurrentPlayerActuallyPlaying()
                && !mDestroyRequested
                && !mNativeResourcesReleased) {
            // 同一 URL 正在播放时直接返回成功。
            return true;
        }

        // 候选播放器在首帧渲染后才替换当前播放器。
        invalidateDisplayLayout();
        // Created with the sequence as its token, so its callbacks can tell whether they belong to
        // the current attempt.
        AliDisplayView replacementDisplay;
        try {
            replacementDisplay =
                    createTextureDisplayView(context, "candidate_" + sequence, sequence);
            replacementDisplay.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Placed beside the current display: in the PiP container while PiP shows or is being
            // entered, otherwise in the host.
            ViewGroup displayParent = mPictureInPictureActive
                    || mPictureInPictureEntryRequested
                    ? mPictureInPictureContainer : mHostView;
            if (displayParent == null) {
                throw new IllegalStateException("missing display target");
            }
            // Pending fields are set before addView so view callbacks fired by attaching see this
            // view as the in-flight candidate.
            mReplacementInFlight = true;
            mPendingReplacementUrl = url;
            mPendingReplacementSource = source;
            mPendingReplacementSequence = sequence;
            mPendingReplacementToken = sequence;
            mPendingReplacementDisplay = replacementDisplay;
            // Prepare is always requested; start only when autoplay was asked.
            mPendingReplacementPrepareRequested = true;
            mPendingReplacementStartRequested = autoplay;
            // Added last, so it draws above the current display in the same parent until commit
            // removes the old one.
            displayParent.addView(replacementDisplay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            // Player creation and configuration run synchronously here; if the candidate is no
            // longer valid afterwards the request reports false.
            if (!createPendingReplacementPlayer(replacementDisplay, sequence)) {
                return false;
            }
        } catch (RuntimeException e) {
            // An exception releases the candidate and its view and reports
            // candidate_display_attach_failed.
            clearPendingReplacement(true);
            emitReplacementState("replace_player_rejected",
                    sequence, mPlayerInstanceId, 0L,
                    "candidate_display_attach_failed");
            return false;
        }
        return true;
    }

    private boolean createPendingReplacementPlayer(AliDisplayView candidateDisplay,
                                                   long replacementToken) {
        if (!isPendingReplacementDisplayCallbackValid(candidateDisplay, replacementToken)) {
            return false;
        }
        try {
            AliPlayer candidate = AliPlayerFactory.createAliPlayer(
                    candidateDisplay.getContext());
            // The id is taken before the listeners are set so they capture the final id.
            long candidateInstance =
                    NEXT_PLAYER_INSTANCE.getAndIncrement();
            mPendingReplacementPlayer = candidate;
            mPendingReplacementPlayerInstanceId = candidateInstance;
            candidate.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
            candidate.setMute(mMuted);
            candidate.setVolume(mVolume);
            setupListeners(candidate, candidateInstance, replacementToken);
            candidate.setDisplayView(candidateDisplay);
            if (!isPendingReplacementPlayerCallbackValid(
                    candidate, candidateInstance, replacementToken)) {
                return false;
            }
            configurePendingReplacementAfterPlayerBound();
            // True also when the candidate already became the current player during these calls.
            return isPendingReplacementPlayerCallbackValid(
                    candidate, candidateInstance, replacementToken)
                    || isCurrentPlayer(candidate, candidateInstance);
        } catch (RuntimeException e) {
            failPendingReplacement("candidate_create_or_config_failed",
                    replacementToken, true);
            return false;
        }
    }

    private void configurePendingReplacementAfterPlayerBound() {
        AliPlayer candidate = mPendingReplacementPlayer;
        long candidateInstance = mPendingReplacementPlayerInstanceId;
        long replacementToken = mPendingReplacementToken;
        // Runs once per candidate: the helper needs a valid bound candidate and the data source
        // not yet applied.
        if (PictureInPictureDestroyState.shouldConfigurePendingCandidateAfterPlayerBound(
                isPendingReplacementPlayerCallbackValid(
                        candidate, candidateInstance, replacementToken),
                candidate != null,
                mPendingReplacementDataSourceApplied)) {
            // Marked before the calls so a reentrant invocation does not apply the source twice.
            mPendingReplacementDataSourceApplied = true;
            mPendingReplacementPrepareRequested = true;
            try {
                applyDataSource(candidate, mPendingReplacementUrl);
                if (!isPendingReplacementPlayerCallbackValid(
                        candidate, candidateInstance, replacementToken)) {
                    return;
                }
                applyDowngradeSource(candidate, mDowngradeUrl);
                if (!isPendingReplacementPlayerCallbackValid(
                        candidate, candidateInstance, replacementToken)) {
                    return;
                }
                // 数据源配置后立即 prepare。
                maybePreparePendingReplacement();
            } catch (RuntimeException e) {
                failPendingReplacement("candidate_data_source_failed",
                        replacementToken, true);
            }
        }
    }

    private void onPendingReplacementSurfaceDestroyed(AliDisplayView candidateDisplay,
                                                      long replacementToken) {
        if (!isPendingReplacementDisplayCallbackValid(
                candidateDisplay, replacementToken)) {
            return;
        }
        failPendingReplacement("candidate_surface_destroyed",
                replacementToken, !mDestroyRequested);
    }

    private void maybePreparePendingReplacement() {
        // Prepare runs once, after the data source is applied and when requested; Invoked is set
        // before the call so a callback during prepare does not call it again.
        if (!PictureInPictureDestroyState.shouldInvokePendingCandidatePrepare(
                isPendingReplacementPlayerCallbackValid(
                        mPendingReplacementPlayer,
                        mPendingReplacementPlayerInstanceId,
                        mPendingReplacementToken),
                mPendingReplacementDataSourceApplied,
                mPendingReplacementPrepareRequested,
                mPendingReplacementPrepareInvoked)) {
            return;
        }
        AliPlayer candidate = mPendingReplacementPlayer;
        long replacementToken = mPendingReplacementToken;
        mPendingReplacementPrepareInvoked = true;
        try {
            candidate.prepare();
        } catch (RuntimeException e) {
            failPendingReplacement("candidate_prepare_failed",
                    replacementToken, true);
        }
    }

    private void maybeStartPendingReplacement() {
        // Start runs once, after the candidate reported prepared and when start was requested.
        if (!PictureInPictureDestroyState.shouldInvokePendingCandidateStart(
                isPendingReplacementPlayerCallbackValid(
                        mPendingReplacementPlayer,
                        mPendingReplacementPlayerInstanceId,
                        mPendingReplacementToken),
                mPendingReplacementStartRequested,
                mPendingReplacementPrepared,
                mPendingReplacementStartInvoked)) {
            return;
        }
        AliPlayer candidate = mPendingReplacementPlayer;
        long replacementToken = mPendingReplacementToken;
        mPendingReplacementStartInvoked = true;
        try {
            candidate.start();
        } catch (RuntimeException e) {
            failPendingReplacement("candidate_start_failed",
                    replacementToken, true);
        }
    }

    private void commitPendingReplacementOnFirstFrame(AliPlayer candidate,
                                                      long candidateInstance,
                                                      long replacementToken) {
        if (!isPendingReplacementPlayerCallbackValid(
                candidate, candidateInstance, replacementToken)
                || !mPendingReplacementPrepared
                || mPendingReplacementFirstFrame) {
            return;
        }
        // Guards against a second commit from the other callback.
        mPendingReplacementFirstFrame = true;
        // The open layout transition targets the old display, so it is retired before the swap.
        invalidateDisplayLayout();

        AliPlayer previousPlayer = mAliPlayer;
        AliDisplayView previousDisplay = mAliDisplayView;
        long previousPlayerInstanceId = mPlayerInstanceId;
        mAliPlayer = candidate;
        mAliDisplayView = mPendingReplacementDisplay;
        mPlayerInstanceId = candidateInstance;
        mCurrentPlayerUrl = mPendingReplacementUrl;
        // 候选播放器已渲染首帧，显示面视为就绪。
        mDisplaySurfaceReady = true;
        // The candidate rendered its first frame, so the playing and first-frame flags are set
        // directly.
        mIsPlaying = true;
        mHasRenderedFirstFrame = true;
        // With PiP enabled in foreground, the new player must earn auto-enter again through a
        // handoff.
        if (mPictureInPictureEnabled && mHostActivityForeground
                && !mPictureInPictureActive && !isSystemPictureInPictureActive()) {
            // 替换后的播放器需要重新认领 PiP 所有权。
            beginPictureInPictureOwnershipHandoff("replacement_commit");
        }
        mBackgroundPlaybackDisposition.markPlaybackRecovered();
        // Cache reset so the new display gets params even if they match the old view's.
        mLastDisplayWidth = -1;
        mLastDisplayHeight = -1;
        mLastDisplayGravity = 0;
        applyVideoContentLayout();
        emitReplacementState("player_replaced",
                mPendingReplacementSequence, previousPlayerInstanceId,
                candidateInstance, mPendingReplacementSource);
        // False because the candidate is now the current player and must stay alive; its view
        // equals mAliDisplayView and is not detached.
        clearPendingReplacement(false);

        // The old player is stopped and released only after the new one is current, so its late
        // callbacks fail isCurrentPlayer.
        if (previousPlayer != null && previousPlayer != mAliPlayer) {
            releaseSupersededPlayer(previousPlayer, "replacement_committed");
        }
        detachSupersededDisplay(previousDisplay);
        // Size is read from the new current player so updateVideoSize re-fits the new display.
        updateVideoSize(candidate.getVideoWidth(), candidate.getVideoHeight());
        emitPlayerEvent(candidate, candidateInstance,
                "started", buildVideoSizePayload());
        emitPlaybackState(
                "first_frame", 0, "replacement_committed");
        // Then ownership is re-checked and a new layout transition, if any, is scheduled.
        ensurePictureInPictureOwnershipCurrent("replacement_commit");
        scheduleDisplayLayout();
    }

    private void failPendingReplacement(String reason,
                                        long replacementToken,
                                        boolean emitRejection) {
        // A stale token, a destroyed component or no candidate in flight makes this a no-op.
        if (!isPendingReplacementTokenValid(replacementToken)) {
            return;
        }
        long sequence = mPendingReplacementSequence;
        long candidateInstance = mPendingReplacementPlayerInstanceId;
        clearPendingReplacement(true);
        // Rejection is reported only when asked for and the component is still alive.
        if (!emitRejection || mDestroyRequested || mNativeResourcesReleased) {
            return;
        }
        emitReplacementState("replace_player_rejected",
                sequence, mPlayerInstanceId, candidateInstance, reason);
    }

    private void clearPendingReplacement(boolean releaseCandidate) {
        // Snapshots the candidate and its view, resets all pending fields first, then releases;
        // callbacks triggered by the release therefore find no candidate in flight.
        AliPlayer candidate = mPendingReplacementPlayer;
        AliDisplayView candidateDisplay = mPendingReplacementDisplay;
        String releaseSource = mPendingReplacementSource;
        mReplacementInFlight = false;
        mPendingReplacementUrl = null;
        mPendingReplacementSource = "";
        mPendingReplacementSequence = 0L;
        mPendingReplacementToken = 0L;
        mPendingReplacementDisplay = null;
        mPendingReplacementPlayer = null;
        mPendingReplacementPlayerInstanceId = 0L;
        mPendingReplacementPrepared = false;
        mPendingReplacementPrepareRequested = false;
        mPendingReplacementPrepareInvoked = false;
        mPendingReplacementStartRequested = false;
        mPendingReplacementStartInvoked = false;
        mPendingReplacementFirstFrame = false;
        mPendingReplacementRenderingStarted = false;
        mPendingReplacementDataSourceApplied = false;
        // False is passed when the candidate was promoted and must not be released.
        if (releaseCandidate) {
            releaseCandidatePlayer(candidate, releaseSource);
        }
        // The view is detached unless it has just become the current display.
        if (candidateDisplay != null && candidateDisplay != mAliDisplayView) {
            detachSupersededDisplay(candidateDisplay);
        }
    }

    private void releaseCandidatePlayer(AliPlayer candidate, String source) {
        // Release is asynchronous; a failure is only logged with the source label.
        try {
            if (candidate != null) {
                candidate.releaseAsync();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "PiP[" + PIP_IMPLEMENTATION_REVISION
                    + "] candidate release failed, source=" + source);
        }
    }

    private void detachSupersededDisplay(AliDisplayView supersededDisplay) {
        // The current display is never detached here.
        if (supersededDisplay == null || supersededDisplay == mAliDisplayView) {
            return;
        }
        try {
            ViewParent displayParent = supersededDisplay.getParent();
            if (displayParent instanceof ViewGroup) {
                ((ViewGroup) displayParent).removeView(supersededDisplay);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "PiP[" + PIP_IMPLEMENTATION_REVISION
                    + "] old display detach failed");
        }
    }

    private void releaseSupersededPlayer(AliPlayer supersededPlayer, String source) {
        // Stop and release are guarded separately so a failing stop does not skip the release.
        try {
            supersededPlayer.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "PiP[" + PIP_IMPLEMENTATION_REVISION
                    + "] old player stop failed, source=" + source);
        }
        try {
            supersededPlayer.releaseAsync();
        } catch (RuntimeException e) {
            Log.w(TAG, "PiP[" + PIP_IMPLEMENTATION_REVISION
                    + "] old player release failed, source=" + source);
        }
    }

    private void setupListeners(AliPlayer aliPlayer,
                                long playerInstanceId,
                                long replacementToken) {

        aliPlayer.setOnPreparedListener(() -> {
            if (isPendingReplacementPlayer(
                    aliPlayer, playerInstanceId, replacementToken)) {
                // Prepared candidate: start if requested, and commit if rendering already started.
                mPendingReplacementPrepared = true;
                maybeStartPendingReplacement();
                if (mPendingReplacementRenderingStarted) {
                    commitPendingReplacementOnFirstFrame(
                            aliPlayer, playerInstanceId, replacementToken);
                }
            } else if (isCurrentPlayer(aliPlayer, playerInstanceId)) {
                updateVideoSize(aliPlayer.getVideoWidth(), aliPlayer.getVideoHeight());
                emitPlayerEvent(aliPlayer, playerInstanceId, "prepared", buildVideoSizePayload());
                // The current player auto-starts on prepare when the autoplay prop is set.
                if (mAutoplay) {
                    aliPlayer.start();
                }
            }
        });

        aliPlayer.setOnVideoSizeChangedListener((width, height) -> {
            if (!isCurrentPlayer(aliPlayer, playerInstanceId)) {
                return;
            }
            updateVideoSize(width, height);
            JSONObject payload = buildVideoSizePayload();
            payload.put("event", "videoSizeChanged");
            emitPlayerEvent(aliPlayer, playerInstanceId, "info", payload);
        });

        aliPlayer.setOnStateChangedListener((state) -> {
            if (isPendingReplacementPlayer(
                    aliPlayer, playerInstanceId, replacementToken)) {
                // Only a stop is fatal for a candidate; other states are ignored until commit.
                if (state == IPlayer.stopped) {
                    failPendingReplacement("candidate_player_stopped",
                            replacementToken, true);
                }
                return;
            }
            if (!isCurrentPlayer(aliPlayer, playerInstanceId)) {
                return;
            }
            JSONObject payload = new JSONObject();
            payload.put("state", state);
            emitPlayerEvent(aliPlayer, playerInstanceId, "stateChanged", payload);
            // Started counts as rendering; stopped clears the playing flag, disables PiP and emits
            // stopped.
            if (state == IPlayer.started) {
                markPlayerRendering(aliPlayer, playerInstanceId);
            } else if (state == IPlayer.stopped) {
                mIsPlaying = false;
                disablePictureInPicture("player_stopped");
                emitPlayerEvent(aliPlayer, playerInstanceId, "stopped", new JSONObject());
            }
        });

        aliPlayer.setOnRenderingStartListener(() -> {
            if (isPendingReplacementPlayer(
                    aliPlayer, playerInstanceId, replacementToken)) {
                // Commit also needs prepared, so an early rendering start is remembered and
                // onPrepared completes the commit.
                mPendingReplacementRenderingStarted = true;
                commitPendingReplacementOnFirstFrame(
                        aliPlayer, playerInstanceId, replacementToken);
                return;
            }
            if (!isCurrentPlayer(aliPlayer, playerInstanceId)) {
                return;
            }
            updateVideoSize(aliPlayer.getVideoWidth(), aliPlayer.getVideoHeight());
            markPlayerRendering(aliPlayer, playerInstanceId);
        });

        aliPlayer.setOnVideoRenderedListener((timeMs, pts) -> {
            if (!isCurrentPlayer(aliPlayer, playerInstanceId)) {
                return;
            }
            // Feeds the fps measurement for the current player only.
            recordRenderedFrame();
        });

        aliPlayer.setOnInfoListener((infoBean) -> {
            if (!isCurrentPlayer(aliPlayer, playerInstanceId)) {
                return;
            }
            JSONObject payload = new JSONObject();
            // A null code is sent as -1; a DemuxerTraceID info also exposes its message as
            // traceId.
            payload.put("code", infoBean.getCode() != null ? infoBean.getCode().getValue() : -1);
            payload.put("extraMsg", infoBean.getExtraMsg());
            if (infoBean.getCode() == InfoCode.DemuxerTraceID) {
                payload.put("traceId", infoBean.getExtraMsg());
            }
            emitPlayerEvent(aliPlayer, playerInstanceId, "info", payload);
        });

        aliPlayer.setOnNetworkStatsListener((stats) -> {
            // Null stats or stats from another player are ignored.
            if (stats == null || !isCurrentPlayer(aliPlayer, playerInstanceId)) {
                return;
            }
            mVideoDownloadSpeedKbps = stats.videoDownloadSpeedKbps;
            mAudioDownloadSpeedKbps = stats.audioDownloadSpeedKbps;
            mNetworkRttMs = stats.rttMs;
            mPacketLossRatePercentage = stats.packetLossRatePercentage;
        });

        aliPlayer.setOnErrorListener((errorInfo) -> {
            if (isPendingReplacementPlayer(
                    aliPlayer, playerInstanceId, replacementToken)) {
                failPendingReplacement("candidate_player_error",
                        replacementToken, true);
                return;
            }
            if (!isCurrentPlayer(aliPlayer, playerInstanceId)) {
                return;
            }
            // An error on the current player ends PiP eligibility and is forwarded with its code
            // and message.
            mIsPlaying = false;
            disablePictureInPicture("player_error");
            JSONObject payload = new JSONObject();
            payload.put("code", errorInfo.getCode() != null ? errorInfo.getCode().getValue() : -1);
            payload.put("msg", errorInfo.getMsg());
            emitPlayerEvent(aliPlayer, playerInstanceId, "error", payload);
        });

        // Loading events go through emitPlayerEvent, so only the current player's reach JS.
        aliPlayer.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
            @Override
            public void onLoadingBegin() {
                emitPlayerEvent(aliPlayer, playerInstanceId,
                        "loadingBegin", new JSONObject());
            }

            @Override
            public void onLoadingProgress(int percent, float netSpeed) {
                JSONObject payload = new JSONObject();
                payload.put("percent", percent);
                payload.put("netSpeed", netSpeed);
                emitPlayerEvent(aliPlayer, playerInstanceId, "loadingProgress", payload);
            }

            @Override
            public void onLoadingEnd() {
                emitPlayerEvent(aliPlayer, playerInstanceId, "loadingEnd", new JSONObject());
            }
        });
    }

    private void markPlayerRendering(AliPlayer aliPlayer, long playerInstanceId) {
        // Marks the current player as playing; emits started only on the change to playing and
        // first_frame only the first time, then re-checks PiP ownership and schedules layout.
        if (!isCurrentPlayer(aliPlayer, playerInstanceId)) {
            return;
        }
        boolean wasPlaying = mIsPlaying;
        boolean hadRenderedFirstFrame = mHasRenderedFirstFrame;
        mIsPlaying = true;
        mHasRenderedFirstFrame = true;
        mBackgroundPlaybackDisposition.markPlaybackRecovered();
        // 播放开始后清除待恢复的 generation。
        clearPendingPlaybackResume();
        if (!wasPlaying) {
            emitPlayerEvent(aliPlayer, playerInstanceId, "started", buildVideoSizePayload());
        }
        if (!hadRenderedFirstFrame) {
            emitPlaybackState("first_frame", 0, "rendering");
        }
        // Ownership only matters with PiP on and the host in foreground.
        if (mPictureInPictureEnabled && mHostActivityForeground) {
            ensurePictureInPictureOwnershipCurrent("first_frame");
        }
        scheduleDisplayLayout();
    }

    private boolean isPendingReplacementDisplayCallbackValid(
            AliDisplayView candidateDisplay, long replacementToken) {
        return PictureInPictureDestroyState.isPendingCandidateCallbackValid(
                mDestroyRequested,
                mNativeResourcesReleased,
                mReplacementInFlight,
                mPendingReplacementToken,
                replacementToken,
                candidateDisplay != null
                        && candidateDisplay == mPendingReplacementDisplay,
                true);
    }

    private boolean isPendingReplacementPlayerCallbackValid(AliPlayer candidate,
                                                            long candidateInstance,
                                                            long replacementToken) {
        return PictureInPictureDestroyState.isPendingCandidateCallbackValid(
                mDestroyRequested,
                mNativeResourcesReleased,
                mReplacementInFlight,
                mPendingReplacementToken,
                replacementToken,
                mPendingReplacementDisplay != null,
                candidate != null
                        && candidate == mPendingReplacementPlayer
                        && candidateInstance == mPendingReplacementPlayerInstanceId);
    }

    private boolean isPendingReplacementTokenValid(long replacementToken) {
        // Token-only check used by failPendingReplacement, where no specific view or player is at
        // hand.
        return PictureInPictureDestroyState.isPendingCandidateCallbackValid(
                mDestroyRequested,
                mNativeResourcesReleased,
                mReplacementInFlight,
                mPendingReplacementToken,
                replacementToken,
                mPendingReplacementDisplay != null,
                true);
    }

    private boolean isPendingReplacementPlayer(AliPlayer candidate,
                                               long candidateInstance,
                                               long replacementToken) {
        return isPendingReplacementPlayerCallbackValid(
                candidate, candidateInstance, replacementToken);
    }

    private void resetMeasuredRenderFps() {
        mRenderFpsWindowStartedAtMs = 0L;
        mRenderFpsFrameCount = 0;
        mMeasuredRenderFps = -1f;
    }

    private void recordRenderedFrame() {
        // Counts frames over windows of at least one second; a window starting at 10000 ms that
        // has 61 frames when a frame arrives at 11020 ms gives 61 x 1000 / 1020 = 59.8 fps, and a
        // new window starts at 11020 with count 0.
        long now = SystemClock.elapsedRealtime();
        if (mRenderFpsWindowStartedAtMs == 0L) {
            mRenderFpsWindowStartedAtMs = now;
        }
        mRenderFpsFrameCount++;
        long elapsedMs = now - mRenderFpsWindowStartedAtMs;
        if (elapsedMs < 1000L) {
            return;
        }
        mMeasuredRenderFps = mRenderFpsFrameCount * 1000f / elapsedMs;
        mRenderFpsWindowStartedAtMs = now;
        mRenderFpsFrameCount = 0;
    }

    private void emitEvent(String eventType, JSONObject payload) {
        // The payload gets component state added, then is flattened into the event map and also
        // copied under detail; the object passed in is modified.
        JSONObject source = payload == null ? new JSONObject() : payload;
        appendComponentState(source);
        Map<String, Object> eventData = new HashMap<>(source);
        eventData.put("detail", new HashMap<>(source));
        fireEvent(eventType, eventData);
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        handleHostActivityPaused("component_activity_paused");
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        handleHostActivityResumed("component_activity_resumed");
    }

    @Override
    public void onActivityDestroy() {
        try {
            cleanupForComponentDestroy("activity_destroy");
        } finally {
            super.onActivityDestroy();
        }
    }
}
