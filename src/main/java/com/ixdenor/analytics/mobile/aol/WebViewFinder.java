/*
 * Declares a package-private contract for locating a WebView within a given ViewGroup and
 * returning it wrapped in an Optional.
 */
package com.ixdenor.analytics.mobile.aol;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdenor.analytics.mobile.aol.base.annotation.NonNull;
import com.ixdenor.analytics.mobile.aol.base.exception.MoatException;
import com.ixdenor.analytics.mobile.aol.base.functional.Optional;

interface WebViewFinder {
    /**
     * Implementations may throw MoatException instead of returning a result.
     */
    @NonNull
    public Optional<WebView> findWebView(ViewGroup viewGroup) throws MoatException;
}
