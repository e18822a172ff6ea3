/*
 * Stand-in for the MoPub ad SDK (see com.mopub.common.MoPub): a full-screen ad. There is no ad
 * server here, so every load fails with NO_FILL, reported on the main thread, and none is ready.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    /** How often an ad was asked for; there is no ad server to see it. */
    public int loads;

    /**
     * Both arguments are dropped; the SDK keeps them to request ads.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        loads++;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        // Drops a pending failure report, so no callback follows destroy.
        mainHandler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
