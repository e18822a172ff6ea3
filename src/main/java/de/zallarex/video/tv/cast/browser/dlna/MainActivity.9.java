package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import java.net.URISyntaxException;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements
        MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

    private final int maxRetries;
    KeepAwakeService keepAwakeService;
    public Tracker mTracker;
    private int sdkVersion;
    private View overlayView;
    static LayoutInflater layoutInflater;
    private TextView statusText;
    private ImageButton playPauseButton;
    private View.OnClickListener backClickListener;

    private boolean filteringDisabled;
    private boolean useDesktopUserAgent;
    private boolean adBlockerEnabled;
    private boolean adBlockOverride;
    private String currentUrl;

    boolean adBlockerPurchased;
    boolean adFilterOptionA;
    boolean adFilterOptionC;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean isBackPressed;

    boolean stateFlag;
    boolean adSnackbarShown;
    boolean snackbarShowing;
    boolean adPopupShown;

    private WebView webView;
    public static Context context;

    /**
     * The client passes these static values to setUserAgentString when a matching host is loaded.
     */
    private static String userAgentDailymotion;
    private static String userAgentDefault;
    private static String iosUserAgent;

    class BrowserWebViewClient extends WebViewClient {
        /**
         * This initializer reads the static context when the client is constructed, so context
         * must already be assigned by then.
         */
        private AdBlocker adBlocker = new AdBlocker(context);

        /**
         * Every way out of this dialog settles the auth request once: Sign in calls proceed, while
         * Cancel, back and tapping outside call cancel. The request is not left waiting while the
         * dialog is up.
         */
        @Override
        public void onReceivedHttpAuthRequest(final WebView view,
                                              final HttpAuthHandler handler, final String host, final String realm) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText edittext1 = new EditText(context);
                final EditText edittext2 = new EditText(context);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(edittext1);
                layout.addView(edittext2);
                edittext1.setHint(getResources().getString(
                        R.string.browser_http_auth_username));
                edittext2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // This masks the password characters as they are typed.
                edittext2.setTransformationMethod(new PasswordTransformationMethod());
                edittext2.setHint(getResources().getString(
                        R.string.browser_http_auth_password));
                builder.setTitle(getResources().getString(
                        R.string.browser_http_auth_signin));
                builder.setView(layout);
                builder.setCancelable(true)
                        .setPositiveButton(
                                getResources().getString(
                                        R.string.browser_http_auth_signin),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Both fields are trimmed, so leading or trailing spaces
                                        // in a username or password are never sent.
                                        String username = edittext1.getText()
                                                .toString();
                                        String password = edittext2.getText()
                                                .toString();
                                        handler.proceed(username.trim(),
                                                password.trim());
                                    }
                                })
                        .setNegativeButton(
                                getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        handler.cancel();
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    // Because the dialog is cancelable, back and outside taps come
                                    // here, and the request still gets cancelled.
                                    public void onCancel(DialogInterface dialog) {
                                        handler.cancel();
                                    }
                                });
                AlertDialog alertDialog2 = builder.create();
                alertDialog2.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }

        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            resend.sendToTarget();
            super.onFormResubmission(view, dontResend, resend);
        }

        /**
         * Returning true means this client has dealt with the URL and the WebView does not
         * navigate. Returning false lets the WebView load it. Ad checks run before the scheme
         * dispatch, and are skipped entirely while adBlockOverride is true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!adBlockOverride) {

                // With the blocker on, an ad URL is swallowed and nothing loads. The snackbar
                // offers to reload with blocking turned off.
                if (adBlockerEnabled) {
                    if (adBlocker.checkIfAd(url)) {
                        // This flag is set before the snackbar shows and cleared only in
                        // onDismissed. The branch below checks it, so the two notices never stack.
                        snackbarShowing = true;
                        final Snackbar snackbar = Snackbar.make(overlayView, getResources().getString(R.string.browser_adblocker_snackbar_message_link_clicked), Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.WHITE)
                                .setDuration(7000).setCallback(
                                        new Snackbar.Callback() {
                                            @Override
                                            public void onShown(Snackbar snackbar) {
                                            }
                                            @Override
                                            public void onDismissed(
                                                    Snackbar snackbar, int event) {
                                                snackbarShowing = false;
                                            }

                                        })
                                .setAction(getResources().getString(R.string.browser_adblocker_disable), new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        // The reload happens before the override is set. From then
                                        // on, ad checks are skipped for every navigation through
                                        // this client.
                                        handleLoadUrl(false, false);
                                        adBlockOverride = true;
                                    }
                                });
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.parseColor("#00beff"));
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        // This lets the longer notice wrap to three lines instead of being cut
                        // off.
                        textView.setMaxLines(3);
                        snackbar.show();
                        return true;
                    }
                } else if (!adSnackbarShown && !snackbarShowing && adBlocker.checkIfAd(url)) {
                    final Snackbar snackbar;
                    View snackbarView;
                    // This six-flag test is repeated for Play Store links further down, so keep
                    // both in step. When none of the flags is set, the user is offered the ad
                    // blocker purchase. Otherwise they get a link to settings.
                    if (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) {
                        snackbarShowing = true;
                        snackbar = Snackbar.make(overlayView, getResources().getString(R.string.browser_adblocker_snackbar_message_ads_tracking), Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.WHITE)
                                .setDuration(7000).setCallback(
                                        new Snackbar.Callback() {
                                            @Override
                                            public void onShown(Snackbar snackbar) {
                                            }
                                            @Override
                                            public void onDismissed(
                                                    Snackbar snackbar, int event) {
                                                snackbarShowing = false;
                                            }

                                        })
                                .setAction(getResources().getString(R.string.browser_adblocker_snackbar_action_button), new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        try {
                                            AlertDialog.Builder builder3 = new AlertDialog.Builder(
                                                    context);
                                            builder3.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                                            builder3.setMessage(getResources().getString(R.string.browser_adblocker_snackbar_popup_message_redirection))
                                                    .setCancelable(true)
                                                    .setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            if (mTracker != null)
                                                                mTracker.send(new HitBuilders.EventBuilder()
                                                                        .setCategory("adblocker_multiple_ads_popup")
                                                                        .setAction("go_to_shop").build());
                                                            Intent i2 = new Intent(context, IABStoreActivity.class);
                                                            i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                            startActivity(i2);
                                                        }
                                                    })
                                                    .setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            if (mTracker != null)
                                                                mTracker.send(new HitBuilders.EventBuilder()
                                                                        .setCategory("adblocker_multiple_ads_popup")
                                                                        .setAction("later").build());
                                                            dialog.cancel();
                                                        }
                                                    });
                                            AlertDialog alertDialog = builder3.create();
                                            alertDialog.show();
                                        } catch (
                                                WindowManager.BadTokenException e
                                                ) {
                                            Log.e("MainActivity",
                                                    "Fail to display Dialog (BadTokenException)"
                                            );
                                        }
                                    }
                                });
                        snackbarView = snackbar.getView();
                        // Red marks the purchase offer. The settings variant and the link-blocked
                        // notice use the blue background.
                        snackbarView.setBackgroundColor(Color.RED);
                    } else {
                        snackbarShowing = true;
                        snackbar = Snackbar.make(overlayView, getResources().getString(R.string.browser_adblocker_snackbar_message_redirection), Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.WHITE)
                                .setDuration(7000).setCallback(
                                        new Snackbar.Callback() {
                                            @Override
                                            public void onShown(Snackbar snackbar) {
                                            }
                                            @Override
                                            public void onDismissed(
                                                    Snackbar snackbar, int event) {
                                                snackbarShowing = false;
                                            }
                                        })
                                .setAction(getResources().getString(R.string.browser_adblocker_snackbar_disabled_action_button), new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        Intent i2 = new Intent(context, SettingsActivity.class);
                                        i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(i2);
                                    }
                                });
                        snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.parseColor("#00beff"));
                    }
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    textView.setMaxLines(3);
                    snackbar.show();
                    // These flags are set after either variant has shown, so the notice appears
                    // only once.
                    adSnackbarShown = true;
                    adPopupShown = true;
                }
            }

            // This is an exact string match. An https or trailing-slash variant falls through to
            // the normal dispatch instead of opening the store.
            if (url.equals("http://video-tv-cast.com/shop")) {
                if (mTracker != null)
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("browser").setAction("go_to_shop")
                            .build());
                Intent i2 = new Intent(context, IABStoreActivity.class);
                i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i2);
            } else if (detectVideoLinkInUrl(url, null, true)) {
                filteringDisabled = true;
            } else {
                String url2;
                if (url.startsWith("https://play.google.com/store/apps/details?")) {
                    url2 = url.replace("https://play.google.com/store/apps/details?", "market://details?");
                } else {
                    url2 = url;
                }
                // This is analytics only and does not change routing.
                if (url2.startsWith("market://") && url2.contains("ultimate")) {
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ultimate_link")
                                .setAction("ultimate_link_startpage").build());
                    }
                }

                // Store links for other packages are always consumed here. Links whose text
                // contains "de.zallarex" skip this block and reach the generic intent handling at
                // the end.
                if (url2.startsWith("market://") && !url2.contains("de.zallarex")) {
                    if (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    context);
                            builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                            builder.setMessage(getResources().getString(R.string.browser_adblocker_popup_message_redirection_playstore)).setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            if (mTracker != null)
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("adblocker_redirect_playstore_popup")
                                                        .setAction("go_to_shop").build());
                                            Intent i2 = new Intent(context, IABStoreActivity.class);
                                            i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(i2);
                                        }
                                    }).setNeutralButton(getResources().getString(R.string.browser_adblocker_dismiss_button), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            if (mTracker != null)
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("adblocker_redirect_playstore_popup")
                                                        .setAction("dismiss").build());
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.browser_adblocker_open_playstore_button), new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog, final int id) {
                                            if (mTracker != null)
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("adblocker_redirect_playstore_popup")
                                                        .setAction("go_to_playstore")
                                                        .build());
                                            // The open-store button passes the URL as it arrived,
                                            // while the other path opens the rewritten url2.
                                            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(open);
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } catch (WindowManager.BadTokenException e) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    } else {
                        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                        startActivity(open);
                    }
                    // Store links are consumed whichever path was taken above.
                    return true;
                } else if (url2.startsWith("https://maps.google.") || url2.startsWith("intent://maps.google.")) {
                    if (url2.contains("intent://")) {
                        url2 = url2.replace("intent://", "https://");
                        url2 = url2.substring(0, url2.indexOf("#Intent;"));
                    }
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                    startActivity(open);
                    return true;
                } else if (url2.startsWith("mailto:")) {
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                    startActivity(open);
                    return true;
                } else if (url2.startsWith("tel:")) {
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                    startActivity(open);
                    return true;
                } else if (url2.startsWith("rtsp://") || url2.startsWith("rtmp://")) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getResources().getString(R.string.cast_video_loading_failed_title));
                        builder.setMessage(String.format(getResources().getString(R.string.cast_video_loading_failed_msg_not_supported), "rtsp://")).setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {

                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                    return true;
                } else if (url2.startsWith("http:") || url2.startsWith("https:")) {
                    // The page state is reset before currentUrl changes and before the play button
                    // is hidden for the new page.
                    reset();
                    currentUrl = url2;
                    playPauseButton.setVisibility(View.GONE);
                    statusText.setOnClickListener(backClickListener);
                    // The desktop user agent setting overrides every site-specific choice below.
                    if (useDesktopUserAgent) {
                        webView.getSettings()
                                .setUserAgentString(
                                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                        webView.loadUrl(url2);
                    } else {
                        // Plugins are switched off for these hosts. This method does not switch
                        // them back on for later URLs.
                        if (url2.contains("3sat.de")
                                || url2.contains("daserste.de")) {
                            webView.getSettings().setPluginState(
                                    WebSettings.PluginState.OFF);
                        }
                        // Branch order decides the user agent when a URL matches several hosts.
                        // Because youtube.com is tested first, the embed-to-watch rewrite in the
                        // last branch only happens below HONEYCOMB.
                        if (url2.contains("youtube.com")
                                && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                            webView.getSettings().setUserAgentString(
                                    iosUserAgent);
                            webView.loadUrl(url2);
                        } else if (url2.contains("dailymotion")
                                || url2.contains("dmcdn")) {
                            webView.getSettings().setUserAgentString(
                                    userAgentDailymotion);
                            webView.loadUrl(url2);
                        } else if (url2.contains("daserste.de")) {
                            webView.getSettings().setUserAgentString(
                                    iosUserAgent);
                            webView.loadUrl(url2);
                        } else if (url2.contains("vimeo.com")) {
                            // Below GINGERBREAD no user agent is set, so whatever was set last
                            // stays in effect.
                            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                                webView.getSettings().setUserAgentString(
                                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                            } else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                                webView.getSettings().setUserAgentString(
                                        userAgentDefault);
                            } else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
                                webView.getSettings().setUserAgentString(
                                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                            }
                            webView.loadUrl(url2);
                        } else if (url2.contains("vevo.com")) {
                            webView.getSettings().setUserAgentString(
                                    iosUserAgent);
                            webView.loadUrl(url2);
                        } else {
                            // For example, ".../youtube.com/embed/abc" becomes
                            // ".../youtube.com/watch?v=abc".
                            if (url2.contains("youtube.com/embed/")) {
                                url2 = url2.replace("youtube.com/embed/",
                                        "youtube.com/watch?v=");
                            }
                            webView.getSettings().setUserAgentString(
                                    userAgentDefault);
                            webView.loadUrl(url2);
                        }
                    }
                    return true;
                } else if (url2.equals("about:blank")) {
                    return true;
                } else {
                    // Any other scheme is parsed as an intent: URI. Adding BROWSABLE and clearing
                    // the component and selector means only activities that accept browsable links
                    // can receive it, never a component named inside the link.
                    try {
                        final Intent intent = new Intent();

                        final Intent appIntent = intent.parseUri(url2, Intent.URI_INTENT_SCHEME);
                        if (null != appIntent) {
                            appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            appIntent.setComponent(null);
                            // setSelector exists only from ICE_CREAM_SANDWICH_MR1 on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                appIntent.setSelector(null);
                            }
                            view.stopLoading();
                            // stopLoading has already run, so the WebView stays on its current
                            // page while the other app opens.
                            if (context.getPackageManager().resolveActivity(appIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) { // Can the app handle the intent? If so start it.
                                context.startActivity(appIntent);
                            } else {           // Fallback to the link in the intent.
                                // If no app resolves the intent, the browser_fallback_url extra is
                                // loaded in the WebView. When it is missing or empty, nothing
                                // loads, but the URL still counts as handled.
                                String fallbackUrl = appIntent.getStringExtra("browser_fallback_url");
                                if (!TextUtils.isEmpty(fallbackUrl)) {
                                    webView.loadUrl(fallbackUrl);
                                }
                            }
                            return true;
                        }
                        // A URI that parses to no intent is handed back to the WebView.
                        return false;

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        // Unparseable URIs are also handed back to the WebView rather than
                        // consumed.
                        return false;
                    }
                }
            }
            // Reached by the shop link and by detected video links. Both are consumed, so the
            // WebView does not navigate to them.
            return true;
        }
    }
}
