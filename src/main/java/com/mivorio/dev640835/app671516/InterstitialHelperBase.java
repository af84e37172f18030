/*
 * Base for interstitial ad helpers that run a caller's action around an ad being shown. A subclass
 * reports an AdState value through getState, and that value decides whether the action runs before
 * showing, once showing starts, when the ad is dismissed, or when it finishes. show stores the
 * action, runPendingAction runs it and clears it, and each path ends with
 * AdBanner.finishInterstitial. Separately, a static receiver listens for playback state broadcasts
 * and, while awaitingAudioState is set, records the item that was playing when playback paused.
 */
package com.mivorio.dev640835.app671516;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    static Context appContext = null;

    boolean enabled = true;

    /**
     * Set by show and cleared right after it runs, so one action runs at most once even when
     * several hooks fire.
     */
    private Runnable pendingAction;

    /**
     * Filled by AudioServiceReceiver when playback pauses while awaitingAudioState is true; the
     * flag is then cleared so only the first pause is recorded.
     */
    static AudioItem currentAudioItem = null;
    static boolean awaitingAudioState = false;

    static boolean pending = false;

    /**
     * One receiver for the whole process; null means none is registered.
     */
    private static AudioServiceReceiver stateReceiver = null;

    protected abstract int getState();

    protected abstract boolean isAvailable(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED".equals(intent.getAction())) return;

            String state = intent.getStringExtra("com.mivorio.dev640835.app671516.extra.STATE");
            // Only the Paused state is acted on; every other state is ignored.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused: {
                    if (awaitingAudioState) {
                        currentAudioItem = intent.getParcelableExtra("com.mivorio.dev640835.app671516.extra.CURRENT_ITEM");
                        awaitingAudioState = false;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Registers at most once; later calls do nothing until unregisterStateReceiver clears the
     * field.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app671516.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * Unregistering with a context that never registered throws IllegalArgumentException, which is
     * logged; the field is cleared anyway so a later register works.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }


    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Because runPendingAction clears the action, a BEFORE_SHOW state runs it once and the later
     * check finds nothing left. In the dismiss states the action waits for dismissIfPending or
     * finishAd, unless showAd fails to start, in which case it runs here. Returns whether the ad
     * started.
     */
    public final boolean show(final Activity activity, final Runnable action) {
        pendingAction = action;

        // In this state the pending action runs before the ad is shown
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdBanner.finishInterstitial();
        }

        // Try to show the ad
        boolean started = showAd(activity);

        // If it fails to start, or the action is meant to run once showing starts, run the pending action now
        if (!started || getState() == AdState.ON_SHOW) {
            runPendingAction();
            AdBanner.finishInterstitial();
        }

        return started;
    }

    protected abstract boolean hasAd();

    protected abstract boolean showAd(final Activity activity);

    protected void onAdClosed(final Activity activity) {
    }

    /**
     * Runs the action for either dismiss state, while finishAd runs it only for
     * ON_DISMISS_AND_FINISH; both always end the interstitial.
     */
    protected final void dismissIfPending() {
        if (getState() == AdState.ON_DISMISS || getState() == AdState.ON_DISMISS_AND_FINISH) {
            runPendingAction();
        }
        AdBanner.finishInterstitial();
    }

    protected final void finishAd()
    {
        if (getState() == AdState.ON_DISMISS_AND_FINISH) {
            runPendingAction();
        }
        AdBanner.finishInterstitial();
    }
}
