/*
 * Runs a web browser that finds video URLs in the pages it shows and casts them to DLNA devices
 * found by SSDP discovery on the local network. A WebView loads pages. BrowserWebViewClient vets
 * each navigation and, on the API levels where it fetches resources itself, probes them for video
 * content types. Scripts injected after each page load send the page HTML and every played video
 * source back through MyJavaScriptInterface. Each candidate ends in supportedVideoFound, which
 * queues movieUrlToPlay and updates the status text. castVideo then hands that URL to the
 * connected device through ConnectSDK's DLNAService, optionally through the local proxy on port
 * 51080 that startServer opens. A one-second loop started in onResume polls play state, duration
 * and position and redraws the play bar through updateUi until onStop clears
 * updateInterfaceFromCastFlag.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.android.vending.billing.IInAppBillingService;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerRequestImpl;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.AsyncProxyServer;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.bookmarkModel.Bookmark;
import de.zallarex.video.tv.cast.browser.dlna.bookmarkModel.BookmarksManager;
import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.AppStatus;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import de.zallarex.video.tv.cast.browser.dlna.util.LicenseChecker;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation")
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {
    /**
     * Static user-agent strings. iosUserAgent and userAgentDailymotion are picked in onCreate from
     * the tablet resource flag. userAgentDefault is read from the WebView's own settings in
     * initUI, so it is still null before the WebView exists. setUserAgentForUrl and
     * interceptRequest choose among these three by host.
     */
    private static String iosUserAgent;
    private static String userAgentDefault;
    private static String userAgentDailymotion;
    /**
     * Set in onCreate from the system service; being static, it serves any later inflation without
     * another service lookup.
     */
    static LayoutInflater layoutInflater;
    /**
     * The three server objects are static and shared by every instance of this activity.
     * startServer builds them only while isProxyServerStarted is false. stopServer stops and nulls
     * them and clears the flag unless keepServersAlive is set, so a later startServer call builds
     * them again from scratch.
     */
    private static AsyncServer asyncServer;
    private static AsyncHttpServer httpServer;
    private static AsyncProxyServer proxyServer;
    private static boolean isProxyServerStarted;
    /**
     * Both point at the most recently created instance and are assigned in onCreate before
     * anything reads them. Dialogs, getIPAddress, the ad blocker and the JavaScript bridge all
     * build on context.
     */
    public static MainActivity activity;
    public static String assetHomePage;
    public static Context context;
    /**
     * Read from the isTablet resource. It picks the user agents in onCreate, the interstitial and
     * banner ad unit IDs, and the 90 dp banner height in setupBannerAd.
     */
    public static boolean isTabletSize;
    /**
     * onResume resets this to false right after startServer and sets it true only on the first app
     * start, just before the intro activity opens, so the onStop that follows leaves the servers
     * running.
     */
    public static boolean keepServersAlive;
    /**
     * Static address bar. handleLoadUrl reads the URL to load from it, onPageStarted writes each
     * started URL back into it, and intents and the home action fill it before a load.
     */
    public static EditText urlEditText;
    /**
     * Static flag for the HLS retry step. toggleProxyCast and castVideo set it; reset,
     * stopPlayback, onDeviceReady, recordCastUsage and recordBackButtonUsage clear it. While it is
     * set, recordCastUsage reports the cast under "cast_hls".
     */
    public static boolean tryHls = false;
    /**
     * Persisted under "usesCount". onResume reads it, and each answered or cancelled retry dialog
     * adds one and stores it; its value decides which popup showRatingOrSponsorMessage shows.
     */
    private int usesCount;
    private Menu menu;
    /**
     * Set from the Wi-Fi check in onResume, showNoDlnaDialog and castVideo, and to true in
     * onDeviceReady. While it is false the menu keeps the cast-off icon, castVideo returns at once
     * and the discovery error dialog stays hidden.
     */
    private boolean isDeviceReady;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Cached Build.VERSION.SDK_INT, read again in onCreate and onResume; every API-level branch in
     * this class compares against it.
     */
    private int sdkVersion;
    /**
     * Mirrors the "ratingRemindLater" preference. When false the rate menu item is hidden and no
     * rating prompt appears; the rating dialogs set it false and persist it.
     */
    private boolean ratingRemindLater;
    private IInAppBillingService billingService;
    private MoPubView bannerAdView;
    private View adContainerView;
    /**
     * True after the banner reports a successful load. showBannerAd reveals the banner only while
     * this is set, and it is saved across recreation.
     */
    private boolean bannerAdLoaded;
    /**
     * Handed over by onShowCustomView; exitFullscreenVideo calls onCustomViewHidden on it so the
     * WebView takes back its fullscreen view.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * contentFrame is the window decor view assigned in initUI. wrapInFullscreenFrame adds
     * customViewContainer to it above every other view, and exitFullscreenVideo removes it again.
     */
    private FrameLayout contentFrame;
    private FrameLayout customViewContainer;
    /**
     * Built in startDiscovery from the Wi-Fi address, port 51080 and the matching path field
     * below, so the TV fetches both images through the local proxy. idleImageUrl is the image
     * showIdleImage displays; iconImageUrl is the icon attached to every cast.
     */
    private String idleImageUrl;
    private String iconImageUrl;
    private DiscoveryManager discoveryManager;
    private DevicePicker devicePicker;
    private ConnectableDevice connectedDevice;
    /**
     * Raw HTML last handed over by parseHTML; reset clears it on each navigation.
     */
    private String currentPageHtml;
    private String videoPageUrl;
    /**
     * Rebuilt on every parseHTML run from the page's video elements; only its first entry is
     * turned into parserUrl.
     */
    private ArrayList<String> videoTagSources;
    /**
     * The last URL supportedVideoFound accepted. detectVideoLinkInUrl and detectVideoInVideoTag
     * treat a URL equal to it, or for links one containing it, as already found. onShowCustomView
     * may also set it straight from the fullscreen player, and the next parseHTML run then offers
     * it with a popup.
     */
    private String detectedVideoUrl;
    /**
     * Absolute URL of the first usable video element source from the last parseHTML run. It is
     * offered to supportedVideoFound only when detectedVideoUrl is empty.
     */
    private String parserUrl;
    private String startPageUrl;
    /**
     * Distinct video URLs found on the current page, in order of detection; reset empties it on
     * each navigation. Two or more entries show the multiple-videos chooser and keep the
     * play/pause button visible in updateUi.
     */
    private ArrayList<String> videoUrlList;
    /**
     * Replaced as a whole by each parseHTML run. iframeClickListener lists these, and the iframe
     * popup is shown while the list is not empty.
     */
    private ArrayList<String> iframeUrls;
    private String currentPageUrl;
    /**
     * Set by shouldOverrideUrlLoading when the navigated URL is itself a video link.
     * interceptRequest then stops probing resources until reset clears it on the next navigation.
     */
    private boolean filteringDisabled;
    private VideoChromeClient chromeClient;
    private MoPubInterstitial interstitialAd;
    private boolean interstitialAdLoaded;
    private boolean interstitialAdVideoLoaded;
    private View snackbarAnchorView;
    private HorizontalScrollView scrollView;
    private Toolbar toolbar;
    private ProgressBar loadingProgressBar;
    /**
     * Created once in initUI and placed into fullscreenFrame; onDestroy loads a blank page into
     * it, destroys it and nulls it.
     */
    private WebView webView;
    private FrameLayout fullscreenFrame;
    private RelativeLayout iframePopupLayout;
    private View.OnClickListener iframeClickListener;
    private ImageButton deleteUrlButton;
    private RelativeLayout addressLayout;
    private Button cancelButton;
    private TextView statusText;
    private TextView multipleVideosTextView;
    private LinearLayout castLayout;
    private ProgressBar castProgressBar;
    private LinearLayout connectingLayout;
    private ProgressBar connectingProgressBar;
    /**
     * Compact play/pause control beside the status text. updateUi shows it and swaps its icon
     * while the displayed movie is the one playing or several videos are listed.
     */
    private ImageButton playPauseButton;
    private View.OnClickListener playClickListener;
    private View.OnClickListener castClickListener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener multipleVideosClickListener;
    private VideoView fullscreenVideoView;
    KeepAwakeService keepAwakeService;
    /**
     * Overwritten in setStartpageOnAppStart from the "homepageSaveOnExitEnabled" preference.
     */
    private boolean homepageSaveOnExit;
    private boolean useDesktopUserAgent;
    /**
     * "autoconnectEnabled" preference, default true. When set, connectToCompatibleDevice connects
     * to a discovered device without asking, both on resume and when discovery adds a device.
     */
    private boolean autoConnect;
    private BrowserWebViewClient webClient;
    /**
     * movieUrlDisplayed is the URL shown in the status text and copied by a long press;
     * movieUrlToPlay is what castVideo sends. supportedVideoFound sets both to the same URL, while
     * castVideo with a non-empty argument replaces only movieUrlToPlay.
     */
    private String movieUrlDisplayed;
    private String movieUrlToPlay;
    /**
     * URL of the page being shown. handleLoadUrl and shouldOverrideUrlLoading set it before a load
     * and onPageFinished after it; analytics events and the settings and bookmark intents report
     * it.
     */
    private String currentUrl;
    private String currentWebpageTitle;
    /**
     * "playbarEnabled" preference. When set and a session is active, the full play bar with seek
     * bar and time labels replaces the status text.
     */
    private boolean playbarEnabled;
    /**
     * True when the device reports a duration of 0; the play bar then disables seeking and shows
     * "Live".
     */
    private boolean livestreamMode;
    /**
     * Seek step of the rewind and forward buttons in seconds; onResume maps the stored setting
     * index to 10, 20 or 30.
     */
    private int seekStepSeconds;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private TextView currentTimeText;
    private TextView durationText;
    private View.OnClickListener playButtonListener;
    private View.OnClickListener pauseButtonListener;
    private View.OnClickListener stopButtonListener;
    private View.OnClickListener rewindClickListener;
    private View.OnClickListener forwardClickListener;
    /**
     * homepageUrl is the saved homepage, used by setStartpage only with homepagePurchased or
     * adFilterOptionA. lastVisitedUrl is stored on each page start and becomes the start page when
     * saving on exit is enabled.
     */
    private String homepageUrl;
    private String lastVisitedUrl;
    /**
     * adBlockerEnabled comes from the "adBlockerEnabled" preference and is forced true below API
     * 11. adBlockOverride is set when the user asks to load past a blocked link, and is cleared by
     * each new navigation or when onPageStarted sees a different domain.
     */
    private boolean adBlockerEnabled;
    private boolean adBlockOverride;
    /**
     * adFilterOptionA, adFilterOptionC, adFilterOptionD, adFilterOptionE, adBlockerPurchased and
     * isBackPressed are loaded from purchase preferences in onResume. When any of these six is
     * true, the banner is hidden, the interstitial is skipped and the ad prompts switch to their
     * settings variants.
     */
    boolean adFilterOptionA;
    /**
     * Polling loop created in onResume; it keeps reposting itself each second while
     * updateInterfaceFromCastFlag is true.
     */
    public Runnable dlnaUpdaterRunnable;
    boolean adBlockerPurchased;
    boolean homepagePurchased;
    boolean bookmarksPurchased;
    boolean adFilterOptionB;
    boolean adFilterOptionC;
    /**
     * Guard shared by the connection, discovery and launch error dialogs so only one of them is
     * open at a time; every button and the cancel listener of those dialogs clear it.
     */
    public boolean isShowingErrorPopup;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean isBackPressed;
    /**
     * Last play state polled from the device; isPlayingOrBuffering and isActiveSession read it
     * instead of querying again.
     */
    MediaControl.PlayStateStatus playState;
    protected FrameLayout mFullscreenContainer;
    public Tracker mTracker;
    /**
     * duration and currentPosition in milliseconds as reported by the device, with -1 meaning
     * unknown. onCreate and stopPlayback set -1, which makes updateUi draw nothing.
     */
    long duration;
    long currentPosition;
    /**
     * True while the polled state is Buffering; updateUi skips its whole tick while it is set.
     */
    boolean isBusy;
    /**
     * Marks that the device shows the idle image. imageLaunchListener sets it on success, and
     * mediaInfoListener sets it when the media title starts with "Video" and ends with "Cast",
     * which the title given in showIdleImage does. isActiveSession reports no session while it is
     * true.
     */
    boolean castConnected;
    /**
     * True for five seconds after showIdleImage sends the image, so another showIdleImage call in
     * that window sends nothing.
     */
    boolean isDisplayingImage;
    /**
     * True while the user drags the seek bar and for one second after release; updateUi leaves the
     * thumb and the time text alone meanwhile.
     */
    public boolean seekbarIsTracking;
    /**
     * Loop flag for dlnaUpdaterRunnable: onResume sets it and starts the loop, onStop clears it,
     * and the loop stops reposting at its next tick. It is also saved across recreation.
     */
    public boolean updateInterfaceFromCastFlag;
    /**
     * castViaProxy makes castVideo send the proxy URL instead of the direct one; toggleProxyCast
     * sets it on the first retry. forceProxy and forceProxyHls route casts through the proxy as
     * well. dlnaServerRequested is copied from castViaProxy in startInterstitialOrCast, and while
     * either is set onStop keeps the servers and starts the keep-awake service.
     */
    private boolean forceProxy = false;
    private boolean forceProxyHls = false;
    private boolean castViaProxy = false;
    private boolean dlnaServerRequested = false;
    boolean automaticOption = false;
    private final int retryLimit = 5;
    private final int maxErrors = 9;
    private final int initialDelaySeconds = 5;
    private final int loadingDelaySeconds = 3;
    private boolean customViewShowing = false;
    /**
     * Both paths are full URLs. startDiscovery appends them after the local proxy address, so they
     * match the proxy's "/https?://.*" route and are fetched through it.
     */
    private String idleImagePath = "http://media.example/splash.jpg";
    private String iconImagePath = "http://images.example/music-android/images/music-cast.png";
    /**
     * Created on the thread that constructs the activity, the main thread, so parseHTML's
     * background thread can post its UI work through it.
     */
    protected Handler handlerForJavascriptInterface = new Handler();
    boolean hasStartedCasting = false;
    /**
     * Redirect-tracking state for doUpdateVisitedHistory. hostChangeCount counts host changes the
     * user did not start, userNavigation marks the next history update as user-started, and
     * lastUrl holds the previous history URL. handleLoadUrl, goBack and goForward reset the
     * counters before navigating.
     */
    int hostChangeCount = 0;
    int historyUpdateCount = 0;
    boolean userNavigation = false;
    String lastUrl = "";
    /**
     * adSnackbarShown keeps the redirect and ad-tracking snackbars to one per navigation.
     * adPopupShown records that the ad snackbar appeared, which lets doUpdateVisitedHistory count
     * a later host change even when the user started it.
     */
    boolean adSnackbarShown = false;
    boolean popupShown = false;
    /**
     * URLs of ads seen while blocking is off, and their count; showAdsTrackingWarning fires when
     * adCounter reaches exactly 30.
     */
    public ArrayList<String> adsCounterArray = new ArrayList<>();
    int adCounter = 0;
    boolean pageLoadStarted = false;
    boolean pageLoadFinished = false;
    private RelativeLayout deviceInfoLayout = null;
    private SeekBar seekBar = null;

    /**
     * Main-thread handler for the one-second play bar loop, created with the activity.
     */
    final Handler uiHandler = new Handler();

    // Current playing movie
    private String moviePlaying;
    // -- in-app Shop
    boolean isPlaylistOpen;
    /**
     * "analyticsEnabled" preference; when false, onResume sets Google Analytics to opt out.
     */
    private boolean analyticsEnabled;
    // set when a url was received by an intent
    boolean urlFromIntent;
    boolean adPopupShown;
    /**
     * True while an ad snackbar is on screen; each snackbar's onDismissed clears it, and it keeps
     * a second snackbar from stacking on the first.
     */
    boolean snackbarShowing;
    /**
     * Page URL from the last parseHTML run, or null for the internal error page. When it differs
     * from currentUrl on YouTube, the posted UI step takes it over as the current page.
     */
    private String parsedPageUrl;
    // page loading state
    boolean isLoading;

    /**
     * Keeps billingService bound while the activity lives; onDestroy unbinds only when a
     * connection was made.
     */
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Cast-on menu item: opens the ConnectSDK device picker, and the chosen device goes to
     * deviceSelectedListener.
     */
    private MenuItem.OnMenuItemClickListener castOnClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            devicePicker.getPickerDialog("Select a device", deviceSelectedListener).show();
            return true;
        }

    };

    /**
     * Cast-connected menu item: shows the connected device's friendly name, when known, and offers
     * to disconnect. A BadTokenException from a window that is no longer valid is only logged.
     */
    private MenuItem.OnMenuItemClickListener castConnectedClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.cast_lgconnect_connection_established_title) + ((connectedDevice != null && connectedDevice.getFriendlyName() != null) ? (": " + connectedDevice.getFriendlyName()) : ""));
                builder.setMessage(getResources().getString(R.string.cast_lgconnect_connection_established_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.cast_lgconnect_connection_established_disconnect_btn), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A device without a media player is detached completely here. With a
                        // media player, playback is stopped and the device disconnected, but
                        // connectedDevice stays set; onDeviceDisconnected in deviceListener is the
                        // path that removes the listener and nulls it.
                        if (connectedDevice != null) {
                            if (connectedDevice.getMediaPlayer() == null) {
                                connectedDevice.removeListener(deviceListener);
                                connectedDevice.disconnect();
                                connectedDevice = null;
                            } else {
                                // Stop video Playback if media is casting
                                stopPlayback();

                                connectedDevice.disconnect();
                            }
                        }
                        // Rebuilds the menu so the cast icon follows the new connection state.
                        supportInvalidateOptionsMenu();

                        // Puts the tap-to-cast status line back in place of the play bar; when a
                        // video URL is known the status text offers it again.
                        if (playbarEnabled) {
                            deviceInfoLayout.setVisibility(View.GONE);
                            statusText.setVisibility(View.VISIBLE);
                        }
                        playPauseButton.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(movieUrlDisplayed)) {
                            statusText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + movieUrlDisplayed);
                            statusText.setOnClickListener(castClickListener);

                        }
                        castLayout.setVisibility(View.GONE);
                        statusText.setOnClickListener(castClickListener);
                    }
                }).setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }

            return true;
        }

    };

    /**
     * The picked device becomes connectedDevice at once. connectDevice registers deviceListener
     * and connects only when the device is not already connected.
     */
    private AdapterView.OnItemClickListener deviceSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            connectedDevice = (ConnectableDevice) parent.getItemAtPosition(position);

            if (connectedDevice == null || !connectedDevice.isConnected()) {
                connectDevice();
            }
        }
    };

    /**
     * Polled each second through requestMediaInfo. A title starting with "Video" and ending with
     * "Cast" matches the idle image sent by showIdleImage, so castConnected then means the TV
     * shows that image rather than a video; any other title clears it.
     */
    private MediaPlayer.MediaInfoListener mediaInfoListener = new MediaPlayer.MediaInfoListener() {
        @Override
        public void onSuccess(MediaInfo mediaInfo) {
            if (!TextUtils.isEmpty(mediaInfo.getTitle()) && mediaInfo.getTitle().startsWith("Video") && mediaInfo.getTitle().endsWith("Cast")) {
                castConnected = true;
            } else {
                castConnected = false;
            }
        }

        @Override
        public void onError(ServiceCommandError error) {

        }

    };

    /**
     * Stores each polled state; Buffering also sets isBusy, which makes updateUi skip that tick.
     */
    private MediaControl.PlayStateListener playStateListener = new MediaControl.PlayStateListener() {
        @Override
        public void onSuccess(MediaControl.PlayStateStatus state) {
            playState = state;
            if (playState == MediaControl.PlayStateStatus.Buffering) {
                isBusy = true;
            } else {
                isBusy = false;
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    /**
     * Duration and position arrive asynchronously, so updateUi draws the values stored by earlier
     * polls, not the ones just requested.
     */
    private MediaControl.DurationListener durationListener = new MediaControl.DurationListener() {
        @Override
        public void onSuccess(Long response) {
            duration = response;
        }

        @Override
        public void onError(ServiceCommandError error) {

        }
    };

    private MediaControl.PositionListener positionListener = new MediaControl.PositionListener() {
        @Override
        public void onSuccess(Long response) {
            currentPosition = response;
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    /**
     * Shared listener for pause, play, seek and stop. Results are ignored; the next poll shows the
     * new state.
     */
    private ResponseListener commandResponseListener = new ResponseListener() {

        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onError(ServiceCommandError error) {
        }
    };

    /**
     * Registered on connectedDevice by connectDevice and removed on each path that drops the
     * device.
     */
    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            // A ready device ends any pending proxy cast and resets tryHls, so the next cast starts
            // without HLS.
            isDeviceReady = true;
            castViaProxy = false;
            tryHls = false;
            // Keep the connecting message visible for a moment before hiding it
            Handler handler = new Handler();
            // The 2000 ms delay keeps the connecting message visible briefly; the view changes go
            // through runOnUiThread whatever thread the delayed runnable runs on.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectingLayout.setVisibility(View.GONE);
                            statusText.setOnClickListener(castClickListener);
                        }
                    });
                }
            }, 2000);
            // Sends the idle image if the device is idle or finished; the menu is then rebuilt to
            // show the connected icon.
            showIdleImage();

            supportInvalidateOptionsMenu();

        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        // A failed connection drops the device and returns the UI to tap-to-cast. The error dialog
        // offers another automatic connection attempt or shutting the app down.
        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            if (connectedDevice != null) {
                connectedDevice.removeListener(deviceListener);
                connectedDevice.disconnect();
                connectedDevice = null;
            }

            supportInvalidateOptionsMenu();
            connectingLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(castClickListener);
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(castClickListener);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only one error dialog at a time; every button and the cancel listener clear
                    // the flag again.
                    if (!isShowingErrorPopup) {
                        isShowingErrorPopup = true;

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getResources().getString(R.string.cast_lgconnect_device_connection_failed_title));
                            builder.setMessage(getResources().getString(R.string.cast_lgconnect_device_connection_failed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.cast_lgconnect_device_connection_failed_disconnect_btn), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    isShowingErrorPopup = false;
                                    // connectToCompatibleDevice connects only with autoConnect on,
                                    // no device set and at least one compatible device known.
                                    connectToCompatibleDevice();
                                }
                            }).setNegativeButton(getResources().getString(R.string.cast_lgconnect_device_connection_failed_exit_btn), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    isShowingErrorPopup = false;
                                    shutdown();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    isShowingErrorPopup = false;
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (WindowManager.BadTokenException e) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }

                }
            });

        }

        // Clears all cast state so the next poll sees no session. castConnected and
        // isDisplayingImage are reset so the idle image can be sent again after a reconnect.
        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            if (connectedDevice != null) {
                connectedDevice.removeListener(deviceListener);
                connectedDevice.disconnect();
                connectedDevice = null;
            }

            isDisplayingImage = false;
            castConnected = false;
            supportInvalidateOptionsMenu();
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(castClickListener);
        }

    };

    /**
     * Discovery callbacks. A newly found device triggers an automatic connection attempt, and
     * losing the connected device ends its session.
     */
    private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {

        // connectToCompatibleDevice returns without action while a device is already set, so later
        // discoveries do not switch devices.
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            connectToCompatibleDevice();
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            // Only the removal of the device in use changes the UI; other removals are ignored.
            if (device == connectedDevice) {
                castLayout.setVisibility(View.GONE);
                statusText.setOnClickListener(castClickListener);
                if (connectedDevice != null) {
                    if (connectedDevice.getMediaPlayer() == null) {
                        connectedDevice.removeListener(deviceListener);
                        connectedDevice.disconnect();
                        connectedDevice = null;
                    } else {
                        // Stop video Playback if media is casting
                        stopPlayback();

                        connectedDevice.disconnect();
                    }
                }
                supportInvalidateOptionsMenu();
            }
        }

        // A discovery failure resets the cast UI and rebuilds the menu; the error dialog appears
        // only while isDeviceReady is true.
        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(castClickListener);
            supportInvalidateOptionsMenu();
            if (isDeviceReady) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShowingErrorPopup) {
                            isShowingErrorPopup = true;

                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(getResources().getString(R.string.cast_lgconnect_discoverymanager_error_title));
                                builder.setMessage(getResources().getString(R.string.cast_lgconnect_discoverymanager_error_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.cast_lgconnect_discoverymanager_error_exit_btn), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        isShowingErrorPopup = false;
                                        shutdown();
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        isShowingErrorPopup = false;
                                        dialog.cancel();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        isShowingErrorPopup = false;
                                    }
                                });

                                AlertDialog alert = builder.create();
                                alert.show();
                            } catch (WindowManager.BadTokenException e) {
                                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Called when the device accepted the video. After 3000 ms, or 6000 ms when any ad-free
     * purchase flag is set, startInterstitialOrCast shows the interstitial or the retry question.
     */
    private MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
            isDisplayingImage = false;
            castConnected = false;

            // Wait longer when any of these options is active
            int delay = (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) ? 3000 : 6000;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startInterstitialOrCast();
                        }
                    });
                }
            }, delay);
        }

        // After a failed launch the cast view is reset after 6000 ms, and the retry question then
        // offers the proxy path.
        @Override
        public void onError(ServiceCommandError error) {
            isDisplayingImage = false;
            castConnected = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetCastView();
                        }
                    });
                }
            }, 6000);
        }

    };

    /**
     * Listener for the idle image launch. Success marks the cast as connected, and either outcome
     * hides the cast layout and points the status text back to castClickListener.
     */
    private MediaPlayer.LaunchListener imageLaunchListener = new MediaPlayer.LaunchListener() {
        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
            castConnected = true;
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(castClickListener);
        }

        @Override
        public void onError(ServiceCommandError error) {

            castConnected = false;
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(castClickListener);
        }

    };

    public MainActivity() {
    }

    // Background task that publishes "start"/"stop" progress every five seconds while running
    class HeartbeatTask extends AsyncTask<String, String, String> {
        /**
         * Set in onPreExecute and cleared in onCancelled; doInBackground loops while it holds.
         */
        boolean running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // The loop ends when running is cleared or the task is cancelled. An interrupt during the
            // five-second sleep is swallowed, and the loop still goes on to publish "stop".
            while (running && !isCancelled()) {
                publishProgress(new String[]{"start"});
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                }
                publishProgress(new String[]{"stop"});
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("start") || !values[0].equalsIgnoreCase("stop")) {
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            running = false;
        }
    }

    /**
     * Wires views and listeners, prepares the start page text and restores saved state. Order
     * matters: context is assigned before startDiscovery because getIPAddress reads it, and prefs
     * before setStartpageOnAppStart reads preferences. The WebView itself is created later in
     * onResume through initUI, and the six ad-free purchase flags are read there too.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the app aware of the Activity context
        MainActivity.context = this;

        setContentView(R.layout.activity_main);
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        // Tablets and phones get different fixed user agents for the hosts that setUserAgentForUrl
        // and interceptRequest single out.
        isTabletSize = getResources().getBoolean(R.bool.isTablet);
        if (isTabletSize) {
            iosUserAgent = "Mozilla/5.0 (iPad; CPU OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        } else {
            iosUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Galaxy Nexus Build/KTU84P) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        }

        // The editor is kept and reused; each write below is followed by commit, which writes
        // synchronously.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = prefs.edit();

        // Bind to the in-app billing service
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the billing service when needed; billingConnection fills
        // billingService once bound.
        bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);

        //initialize the Google Analytics tracker
        CastBrowserApplication application = (CastBrowserApplication) getApplication();
        // The tracker may be null, and every send in this class checks for that first.
        mTracker = application.getDefaultTracker();

        // Must run after context is set, because getIPAddress inside it reads the static context
        // to build the idle and icon image URLs.
        startDiscovery();

        // -1 marks both values as unknown until the first poll, so updateUi draws nothing before
        // then.
        currentPosition= -1;
        duration= -1;
        isBusy = false;
        activity = this;

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        assetHomePage = getResources().getString(R.string.browser_cast_homepage);

        //get the bookmark manager ready
        if (BookmarksActivity.bookmarksMgr == null) {
            // The bookmark manager is static and loaded once per process; when loading yields null
            // an empty manager is used instead.
            BookmarksManager bmgr = BookmarksManager.loadBookmarksManager();
            if (bmgr == null)
                BookmarksActivity.bookmarksMgr = new BookmarksManager();
            else
                BookmarksActivity.bookmarksMgr = bmgr;
        }

        //get views
        deviceInfoLayout = (RelativeLayout) findViewById (R.id.playToolbarLayout);
        seekBar = (SeekBar) findViewById (R.id.playToolbarSeekbar);
        // The seek bar works in percent of the duration, 0 to 100.
        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {

            int progressValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, the time label follows the thumb. Example: duration 600000 ms at
                // progress 25 gives 150000 ms, shown as "2:30".
                progressValue = progress;
                if (currentTimeText != null && seekbarIsTracking) {
                    int progressTime = (int) ((((double) duration * (double) progressValue / 100)));
                    String progressTimeFormatted = getFormattedTime(progressTime);
                    currentTimeText.setText(progressTimeFormatted);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekbarIsTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the seek goes to the same percent of the duration, only during an
                // active session. seekbarIsTracking stays set one more second so the next poll,
                // which may still report the old position, does not pull the thumb back.
                if (isActiveSession()) {
                    int progressTime = (int) (((double)duration * (double) progressValue / 100));
                    seekTo(progressTime);
                }
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        seekbarIsTracking = false;
                    }
                }, 1*1000);
            }
        });
        seekBar.getProgressDrawable().setColorFilter(Color.parseColor("#00beff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // The thumb tint uses getThumb, which exists from API 16.
        if (sdkVersion >= 16)
            seekBar.getThumb().setColorFilter(Color.parseColor("#cccccc"), android.graphics.PorterDuff.Mode.SRC_ATOP);

        playButton = (ImageButton) findViewById (R.id.playToolbarPlayBtn);
        playButton.setColorFilter(Color.parseColor("#00beff"));
        pauseButton = (ImageButton) findViewById (R.id.playToolbarPauseBtn);
        pauseButton.setColorFilter(Color.parseColor("#00beff"));
        rewindButton = (ImageButton) findViewById (R.id.playToolbarRewindBtn);
        rewindButton.setColorFilter(Color.parseColor("#00beff"));
        forwardButton = (ImageButton) findViewById (R.id.playToolbarForwardBtn);
        forwardButton.setColorFilter(Color.parseColor("#00beff"));
        stopButton = (ImageButton) findViewById (R.id.playToolbarStopBtn);
        stopButton.setColorFilter(Color.parseColor("#00beff"));
        currentTimeText = (TextView) findViewById (R.id.currentTimeTextview);
        durationText = (TextView) findViewById (R.id.totalTimeTextview);
        // Snackbars are anchored to this view, and the divider view below is shown and hidden
        // together with the banner.
        snackbarAnchorView = findViewById (R.id.snackbarPosition);
        adContainerView = findViewById(R.id.dividerAdview);

        scrollView = (HorizontalScrollView) findViewById(R.id.toolbarWrapperScrollView);
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        loadingProgressBar.setMax(100);
        addressLayout = (RelativeLayout) findViewById(R.id.adressLayout);
        urlEditText = (EditText) findViewById(R.id.urlEditText);
        deleteUrlButton = (ImageButton) findViewById(R.id.deleteUrlImageButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        statusText = (TextView) findViewById(R.id.movielink);
        multipleVideosTextView = (TextView) findViewById(R.id.multiplemovielink);
        castLayout = (LinearLayout) findViewById(R.id.pendingUpdateInfoLayout);
        castProgressBar = (ProgressBar) findViewById(R.id.pendingUpdateInfoProgressBar);
        connectingLayout = (LinearLayout) findViewById(R.id.pendingConnectInfoLayout);
        connectingProgressBar = (ProgressBar) findViewById(R.id.pendingConnectInfoProgressBar);
        playPauseButton = (ImageButton) findViewById(R.id.playPauseImageButton);

        urlEditText.setSelected(false);

        //asset homepage
        setStartpageOnAppStart();

        // Enter or any of the GO, SEND, NEXT and DONE actions loads the address bar text, while
        // other actions only close the bar. Returning true consumes the event in every case.
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    handleLoadUrl(false, false);
                } else {
                    switch (actionId & EditorInfo.IME_MASK_ACTION) {
                        case EditorInfo.IME_ACTION_GO:
                            handleLoadUrl(false, false);
                            break;
                        case EditorInfo.IME_ACTION_SEND:
                            handleLoadUrl(false, false);
                            break;
                        case EditorInfo.IME_ACTION_NEXT:
                            handleLoadUrl(false, false);
                            break;
                        case EditorInfo.IME_ACTION_DONE:
                            handleLoadUrl(false, false);
                            break;
                        default:
                            break;
                    }
                }
                addressLayout.setVisibility(View.GONE);
                return true;
            }
        });

        deleteUrlButton.setColorFilter(Color.parseColor("#00beff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        // Tints the delete button while pressed; returning false lets the click listener below
        // still run.
        deleteUrlButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                deleteUrlButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
            }
                else if (motionEvent.getAction()== MotionEvent.ACTION_UP) {
                deleteUrlButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
            }
            return false;
        }
    });
        // Clears the address text and opens the keyboard on it for a new entry.
        deleteUrlButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                urlEditText.setText("");
                urlEditText.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
        );

        // Closes the address bar without loading and puts the current page URL back, discarding
        // the typed text.
        cancelButton.setOnClickListener(new View.OnClickListener() {
                       @Override
                   public void onClick (View view) {
               addressLayout.setVisibility(View.GONE);
               InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               keyboard.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
               urlEditText.setText(currentUrl);

        }
    });

        iframeUrls = new ArrayList<String>();
        iframePopupLayout = (RelativeLayout) findViewById(R.id.iframePopup);
        // Lists the page's video iframes under a header row; picking one loads that iframe URL in
        // the browser.
        iframeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                    builder.setTitle(getResources().getString(
                            R.string.browser_iframe_popup_title));
                    ArrayList<String> videos = new ArrayList<String>();
                    videos.add(getResources().getString(
                            R.string.browser_iframe_popup_msg));
                    for (int i = 0; i < iframeUrls.size(); i++)
                        videos.add(iframeUrls.get(i));
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            MainActivity.context, R.layout.select_dialog_item_cast,
                            videos) {
                        class IframeViewHolder {
                            public TextView title;
                        }
                        IframeViewHolder holder = null;

                        // Two view types keep the header layout from being recycled into a URL row
                        // and the other way round.
                        @Override
                        public int getViewTypeCount() {
                            return 2;
                        }

                        @Override
                        public int getItemViewType(int position) {
                            if (position == 0) {
                                return 0;
                            } else return 1;
                        }

                        // The holder field is shared by all rows, so each call sets it from the
                        // view it binds before using it.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (convertView == null) {
                                convertView = mInflater.inflate(
                                        R.layout.select_dialog_item_cast, null);
                                // Creates a ViewHolder and stores a reference to the title view
                                holder = new IframeViewHolder();
                                holder.title = (TextView) convertView
                                        .findViewById(R.id.title);

                                convertView.setTag(holder);
                            } else {
                                // Get the ViewHolder back to get fast access to the TextView.
                                holder = (IframeViewHolder) convertView.getTag();
                            }
                            holder.title.setText(videos.get(position));
                            // Header row: wrapping text in medium style. setOnClickListener(null)
                            // still marks the view clickable, so the header takes its own taps and
                            // the dialog's item listener does not receive them.
                            if (position == 0) {
                                if (sdkVersion >= 11) {
                                    holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    holder.title.setSingleLine(false);
                                }
                                holder.title.setOnClickListener(null);
                                holder.title.setTextAppearance(MainActivity.context, android.R.style.TextAppearance_Medium);
                            }
                            else if (sdkVersion >= 11) {
                                // URL rows: one line with the middle elided, so the start and the
                                // file end stay visible.
                                holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                holder.title.setSingleLine(true);
                                holder.title.setMaxLines(1);
                            }
                            // Below API 11 the rows get an explicit text color.
                            if (sdkVersion < 11) {
                                holder.title.setTextColor(getResources().getColor(R.color.dark_blue));
                            }
                            return convertView;
                        }
                    };

                    builder.setNegativeButton(getResources().getString(
                            R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String movieUrl = adapter.getItem(which);
                            urlEditText.setText(movieUrl);
                            // The chosen URL goes into the address bar and is loaded with
                            // loadFromWebsite true, which skips the direct-video check so the
                            // iframe page itself opens.
                            handleLoadUrl(false, true);
                        }
                    });

                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                }
            }
        };
        iframePopupLayout.setOnClickListener(iframeClickListener);


        movieUrlDisplayed = "";
        // A long press on the status text copies the shown video URL; an empty URL gives a toast
        // instead.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                copyVideoUrlToClipboard(movieUrlDisplayed);
                return true;
            }
        };
        statusText.setOnLongClickListener(longClickListener);

        // castVideo(null) keeps movieUrlToPlay as it is and casts it.
        castClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                castVideo(null);
            }
        };

        statusText.setOnClickListener(castClickListener);

        // reset clears this list on every navigation, and supportedVideoFound adds to it.
        videoUrlList = new ArrayList<String>();
        // Lists videoUrlList under a header row at index 0, so a list index i maps to videoUrlList
        // index i - 1.
        multipleVideosClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                    builder.setTitle(getResources().getString(
                            R.string.browser_tap_here_to_cast_multiple_popup_title));
                    ArrayList<String> videos = new ArrayList<String>();
                    videos.add(getResources().getString(
                            R.string.browser_tap_here_to_cast_multiple_popup_msg));
                    for (int i = 0; i < videoUrlList.size(); i++)
                        videos.add(videoUrlList.get(i));
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            MainActivity.context, R.layout.select_dialog_item_cast,
                            videos) {
                        class MultipleVideosViewHolder {
                            TextView title;
                        }
                        MultipleVideosViewHolder holder;

                        @Override
                        public int getViewTypeCount() {
                            return 2;
                        }

                        @Override
                        public int getItemViewType(int position) {
                            if (position == 0) {
                                return 0;
                            } else return 1;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (convertView == null) {
                                convertView = mInflater.inflate(
                                        R.layout.select_dialog_item_cast, null);
                                // Creates a ViewHolder and stores a reference to the title view
                                holder = new MultipleVideosViewHolder();
                                holder.title = (TextView) convertView
                                        .findViewById(R.id.title);

                                convertView.setTag(holder);
                            } else {
                                // Get the ViewHolder back to get fast access to the TextView.
                                holder = (MultipleVideosViewHolder) convertView.getTag();
                            }
                            holder.title.setText(videos.get(position));
                            if (position == 0) {
                                // With any ad-free purchase flag the header shows its premium
                                // text, and the store button below is left out.
                                if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
                                    holder.title.setText(getResources().getString(
                                            R.string.browser_tap_here_to_cast_multiple_popup_msg_premium));
                                }
                                if (sdkVersion >= 11) {
                                    holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    holder.title.setSingleLine(false);
                                }
                                holder.title.setOnClickListener(null);
                                holder.title.setTextColor(getResources().getColor(R.color.white));
                            }
                            else if (sdkVersion >= 11) {
                                // With adFilterOptionA the URL rows are marquee-ellipsized and may
                                // wrap; otherwise each row is one line with the middle elided.
                                if (adFilterOptionA) {
                                    holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                }
                                else {
                                    holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                    holder.title.setSingleLine(true);
                                    holder.title.setMaxLines(1);
                                }
                            }
                            if (sdkVersion < 11) {
                                holder.title.setTextColor(getResources().getColor(R.color.dark_blue));
                            }
                            return convertView;
                        }

                    };

                    // Without any ad-free purchase flag the dialog also offers the store, and the
                    // tap is sent to analytics.
                    if (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) {
                        builder.setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mTracker != null) {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("adblocker_multiple_videos_found_popup")
                                            .setAction("go_to_shop")
                                            .build());
                                }
                                Intent intent = new Intent(MainActivity.context, IABStoreActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                MainActivity.this.startActivity(intent);
                            }

                        });
                    }
                    builder.setNegativeButton(getResources().getString(
                            R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String movieUrl = adapter.getItem(which);
                            // castVideo replaces movieUrlToPlay with the picked URL but leaves
                            // movieUrlDisplayed, so the status text keeps the earlier URL until
                            // the next detection.
                            castVideo(movieUrl);
                        }
                    });

                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

                    AlertDialog mpDialog = builder.create();
                    mpDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                }

            }
        };
        multipleVideosTextView.setOnClickListener(multipleVideosClickListener);

        playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles against the last polled state: playing or buffering pauses, any other
                // state plays.
                if (isPlayingOrBuffering()) {
                    setPaused(true);
                } else {
                    setPaused(false);
                }
            }

        };

        playPauseButton.setOnClickListener(playClickListener);
        playButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The separate play and pause buttons act only when the state differs; updateUi
                // swaps which of them is visible.
                if (!isPlayingOrBuffering()) {
                    setPaused(false);
                }
            }
        };
        playButton.setOnClickListener(playButtonListener);

        pauseButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayingOrBuffering()) {
                    setPaused(true);
                }
            }
        };
        pauseButton.setOnClickListener(pauseButtonListener);
        rewindClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActiveSession()) {

                    // seekStepSeconds is the step in seconds, scaled by 1000 to the units of
                    // currentPosition. If the step would land at or below zero, the seek goes to 1
                    // instead. For example, currentPosition 4000 with a 10 second step gives
                    // -6000, so the seek goes to 1.
                    double newPosition = currentPosition - (seekStepSeconds * 1000);
                    if (currentPosition - (seekStepSeconds * 1000) > 0)
                        seekTo((int) newPosition);
                    else
                        seekTo(1);
                }
            }
        };
        rewindButton.setOnClickListener(rewindClickListener);
        forwardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActiveSession()) {
                    double newPosition = currentPosition + (seekStepSeconds * 1000);
                    // Example: currentPosition 60000 with a 20 second step seeks to 80000.
                    seekTo((int) newPosition);
                }
            }
        };
        forwardButton.setOnClickListener(forwardClickListener);
        stopButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActiveSession()) {
                    // stopPlayback also resets duration, position and the proxy and HLS flags.
                    stopPlayback();
                }
            }
        };
        stopButton.setOnClickListener(stopButtonListener);

        // Installs the toolbar as the action bar before the menu is first built.
        initToolbar();
        new HeartbeatTask();
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState exactly, including the
            // mixed-case "movie_url_to_pLay" and "interstitial_ad_video_Loaded". The WebView is
            // built later in initUI, so its state is restored here only if it already exists.
            if(!savedInstanceState.isEmpty()) {

                if (webView != null)
                    webView.restoreState(savedInstanceState);
                isLoading = savedInstanceState.getBoolean("is_loading");
                movieUrlToPlay = savedInstanceState.getString("movie_url_to_pLay");
                moviePlaying = savedInstanceState.getString("movie_playing");
                movieUrlDisplayed = savedInstanceState.getString("movie_url_displayed");
                detectedVideoUrl = savedInstanceState.getString("embedded_player_url");
                parserUrl = savedInstanceState.getString("parser_url");
                currentUrl = savedInstanceState.getString("current_webpage_url");
                bannerAdLoaded = savedInstanceState.getBoolean("banner_ad_loaded");
                interstitialAdVideoLoaded = savedInstanceState.getBoolean("interstitial_ad_video_Loaded");
                playbarEnabled = savedInstanceState.getBoolean("playbar_enabled");
                livestreamMode = savedInstanceState.getBoolean("is_livestream");
                seekStepSeconds = savedInstanceState.getInt("playbar_interval");
                updateInterfaceFromCastFlag = savedInstanceState.getBoolean("update_playbar_flag");
                seekbarIsTracking = savedInstanceState.getBoolean("seekbar_is_tracking");
            }
        }

        // A URL from the launching intent overwrites the start page text set above. Since the
        // WebView is not built yet, that text is loaded when initUI calls handleLoadUrl from
        // onResume.
        handleIntent(getIntent());

        MoPub.setLocationAwareness(MoPub.LocationAwareness.NORMAL);

        //Initialize a Banner Ad
        setupBannerAd();
        // The interstitial is preloaded now so it can be ready by the time a cast succeeds.
        setupInterstitialAdVideo();
    }

    // handles urls received by web search, view and share intents
    private void handleIntent(Intent intent) {
        // The intent's data string wins; for a share without data the shared text is used.
        // urlFromIntent makes the back key at the first history entry use the default back
        // behavior instead of the quit dialog.
        if (urlEditText != null && intent != null) {
            if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())
                    || Intent.ACTION_VIEW.equals(intent.getAction())
                    || Intent.ACTION_SEND.equals(intent.getAction())) {
                if (intent.getDataString() != null) { // web search | action_view
                    urlEditText.setText(intent.getDataString());
                    urlFromIntent = true;
                } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    // shared text
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // For ACTION_SEND only EXTRA_TEXT is read. Concatenating with "" turns it
                        // into a String whatever its type; a missing text stays empty.
                        String uriString = extras.get(Intent.EXTRA_TEXT) == null ? "" : extras.get(Intent.EXTRA_TEXT) + "";
                        if (!TextUtils.isEmpty(uriString)) {
                            urlEditText.setText(uriString);
                            urlFromIntent = true;
                        }
                    }
                }
                if (webView != null) {
                    // stop the current page before loading the new URL
                    webView.stopLoading();
                    handleLoadUrl(false, false);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return this newest intent from now on.
        setIntent(intent);
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Copies through the pre-API-11 text clipboard or, from API 11, a ClipData labelled with a
     * string resource. An empty URL only shows a toast.
     */
    public void copyVideoUrlToClipboard(String videoUrl) {
        if (!TextUtils.isEmpty(videoUrl)) {
            if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(videoUrl);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(getResources().getString(R.string.browser_videolink_label), videoUrl);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_copied), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_not_available_for_copy), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Starts the play bar loop and the servers, creates the WebView on first run, reloads every
     * preference and purchase flag, and finally tries to auto-connect. The six ad-free purchase
     * flags are read here, so checks made before the first onResume see them as false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sdkVersion = Build.VERSION.SDK_INT;
        // GA
        analyticsEnabled = prefs.getBoolean("analyticsEnabled", true);
        // The Google Analytics opt-out follows the preference on every resume.
        GoogleAnalytics.getInstance(context).setAppOptOut(!analyticsEnabled);
        // Mirrors onStop: the keep-awake taken there while a server or proxy cast was pending is
        // released on return.
        if (dlnaServerRequested || castViaProxy) {
            stopKeepAwake();
        }
        // The flag keeps a resumed activity from starting a second loop while one is already
        // running.
        if (!updateInterfaceFromCastFlag) {
            updateInterfaceFromCastFlag = true;
            // updates the cast controls every second
            dlnaUpdaterRunnable = new Runnable() {
                @Override
                public void run() {
                    // The outer runnable only hands over to the UI thread. The inner runnable then
                    // reposts itself through uiHandler, so from the second tick on the ticks run
                    // on the UI thread directly.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (updateInterfaceFromCastFlag) {
                                refreshPlaybackState();
                                updateUi();
                                // Reposting the inner runnable keeps the one-second cadence; a
                                // cleared flag ends the chain at the next tick.
                                uiHandler.postDelayed(this, 1000);
                            }
                        }
                    });
                }
            };
            uiHandler.postDelayed(dlnaUpdaterRunnable, 1000);
        }
        // start local server
        startServer();
        // Reset right after startServer so that a normal onStop may tear the servers down again.
        keepServersAlive = false;
        // initUI builds the WebView only once; each later resume reuses it and adds another layout
        // listener.
        initUI();
        supportInvalidateOptionsMenu();
        // check availability of google play services
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any failure while showing the Play services error dialog is swallowed.
        if (resultCode != ConnectionResult.SUCCESS) {
            try {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1).show();
            } catch (Exception e) {
            }
        }
        // Screen View Tracking
        if (mTracker != null) {
            mTracker.setScreenName("Browser");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // set default if needed
        if (!prefs.contains("ratingRemindLater")) {
            // Default true so the rating prompt can appear until the user answers it.
            prefsEditor.putBoolean("ratingRemindLater", true);
            prefsEditor.commit();
        }
        // first app start: write default bookmarks
        if (prefs.getBoolean("firstAppStart", true)) {
            // The intro activity is about to cover this one, and keepServersAlive keeps the onStop
            // that follows from shutting the servers down.
            keepServersAlive = true;
            openIntro();
            prefsEditor.putBoolean("firstAppStart", false);
            prefsEditor.commit();
            // Default bookmarks depend on the API level: Vimeo only below API 21, Vevo on every
            // level except 17.
            Bookmark youtube = new Bookmark("http://www.youtube.com", "Youtube");
            Bookmark vimeo = new Bookmark("http://www.vimeo.com", "Vimeo");
            Bookmark vevo = new Bookmark("http://www.vevo.com", "Vevo");
            BookmarksActivity.bookmarksMgr.root.addBookmark(youtube);
            if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                BookmarksActivity.bookmarksMgr.root.addBookmark(vimeo);
            }
            if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            }
            if (sdkVersion != 17) {
                BookmarksActivity.bookmarksMgr.root.addBookmark(vevo);
            }
            System.out.println("Set default Bookmarks.");
            // save the bookmarks currently saved in bookmarks Manager
            BookmarksActivity.bookmarksMgr.saveBookmarksManager();
        }
        // IAP: load the values of the purchased variables from shared preferences
        adFilterOptionA = prefs.getBoolean("iabPurchasedPremium", false);
        // An installed ultimate license counts as adFilterOptionA whatever the stored purchase
        // says.
        if (LicenseChecker.isUltimate(getApplicationContext())) {
            adFilterOptionA = true;
        }
        adBlockerPurchased = prefs.getBoolean("iabPurchasedAdBlocker", false);
        homepagePurchased = prefs.getBoolean("iabPurchasedHomepage", false);
        // isPlaylistOpen holds the "iabPurchasedUseragent" purchase; showRatingOrSponsorMessage
        // reads it to skip the sponsor popup.
        isPlaylistOpen = prefs.getBoolean("iabPurchasedUseragent", false);
        bookmarksPurchased = prefs.getBoolean("iabPurchasedBookmarks", false);
        adFilterOptionC = prefs.getBoolean("iabPurchasedRemoveAdsBronze", false);
        adFilterOptionD = prefs.getBoolean("iabPurchasedRemoveAdsSilver", false);
        adFilterOptionE = prefs.getBoolean("iabPurchasedRemoveAdsGold", false);
        isBackPressed = prefs.getBoolean("iabPurchasedRemoveAdsPlatin", false);
        // hide the banner ad if any ad-free option was purchased
        if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
            bannerAdLoaded = false;
            hideBannerAd();
        }
        // usesCount and ratingRemindLater drive the popups that recordCastUsage and
        // recordBackButtonUsage trigger.
        usesCount = prefs.getInt("usesCount", 0);
        // variable to display rate reminder
        ratingRemindLater = prefs.getBoolean("ratingRemindLater", true);
        // homepageUrl falls back to the built-in start page string when none was saved.
        homepageUrl = prefs.getString("homepageSavedUrl", getResources().getString(R.string.browser_cast_homepage));
        playbarEnabled = prefs.getBoolean("playbarEnabled", false);
        // map the playbar interval setting to its value
        seekStepSeconds = 20;
        // Example: stored index 2 gives 30 seconds. The default 20 is no valid index and falls to
        // the default branch, which also gives 20.
        switch (prefs.getInt("playbarInterval", 20)) {
            case 0:
                seekStepSeconds = 10;
                break;
            case 1:
                seekStepSeconds = 20;
                break;
            case 2:
                seekStepSeconds = 30;
                break;
            default:
                seekStepSeconds = 20;
                break;
        }
        // The play bar is used only when it is enabled, a session is active and a movie was cast;
        // otherwise the status line returns and the multiple-videos link becomes clickable again.
        if (playbarEnabled && isActiveSession() && moviePlaying != null) {
            // --- DEVICE PRESENT and MOVIE CURRENTLY DISPLAYING ---
            deviceInfoLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            multipleVideosTextView.setOnClickListener(null);
            // Shows pause while the device plays or buffers; the next updateUi tick sets both
            // buttons again anyway.
            if (isPlayingOrBuffering()) {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // --- NO DEVICE PRESENT ---
            deviceInfoLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            multipleVideosTextView.setOnClickListener(multipleVideosClickListener); // restore listener
        }
        // load preference for adBlocker value
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            // Below API 11 the ad blocker is on regardless of the setting.
            adBlockerEnabled = true;
        } else {
            adBlockerEnabled = prefs.getBoolean("adBlockerEnabled", false);
        }
        autoConnect = prefs.getBoolean("autoconnectEnabled", true);
        // resume the webView by reflection, reload the page if not available
        try {
            Method resume = WebView.class.getMethod("onResume");
            // WebView.onResume is called by reflection; if it cannot be found or fails, the
            // current page is loaded again instead.
            resume.invoke(webView);
        } catch (Exception e) {
            Log.e("MainActivity", "Webview onResume() not found");
            webView.loadUrl(currentUrl);
        }
        useDesktopUserAgent = prefs.getBoolean("useragentEnabled", false);
        // The desktop agent is applied here and again by setUserAgentForUrl on each navigation.
        if (useDesktopUserAgent && webView != null) {
            final String desktopUserAgentString = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
            webView.getSettings().setUserAgentString(desktopUserAgentString);
        }
        // one-time execution: check if webView History should be cleared
        if (prefs.getBoolean("browserClearHistoryFlag", false)) {
            if (webView != null) {
                webView.clearHistory();
            }
            prefsEditor.putBoolean("browserClearHistoryFlag", false);
            prefsEditor.commit();
        }
        // check wifi connection
        isDeviceReady = AppStatus.getInstance(context).isWifiConnected(context);
        // Auto-connect runs on every resume and does nothing while a device is already set.
        if (autoConnect) {
            connectToCompatibleDevice();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // leave fullscreen video
            if (customViewShowing && null != chromeClient) {
                // Fullscreen video is closed before pausing so its custom view is not left
                // attached to the window.
                chromeClient.onHideCustomView();
            }
            // pause the webView by reflection, clear it if not available
            try {
                Method pause = WebView.class.getMethod("onPause");
                pause.invoke(webView);
            } catch (Exception e) {
                Log.e("MainActivity", "Webview onPause() not found");
                // When WebView.onPause cannot be called, the page is replaced by empty HTML so its
                // scripts and media stop.
                webView.loadData("", "text/html", "utf-8");
            }
        }
        super.onPause();
    }

    //override to stop DLNAServer
    @Override
    protected void onStop() {
        Log.d("MainActivity", "[ckr] onStop()");
        // Ends the play bar loop at its next tick.
        updateInterfaceFromCastFlag = false;
        // While a DLNA server is requested or a cast goes through the proxy, the server keeps
        // running and a keep-awake is taken. Otherwise both are released.
        if (!dlnaServerRequested && !castViaProxy) {
            stopKeepAwake();
            stopServer();
        } else {
            // Instead of stopping anything, the keep-awake service is started; onResume stops it
            // again.
            startKeepAwake();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Billing Service Disconnect
        if (billingService != null) {
            // billingService becomes non-null only in onServiceConnected, so unbinding happens
            // only after a successful bind.
            unbindService(billingConnection);
        }
        // Destroy Banner Ad
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        // Destroy Interstitial Ad
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // Disconnect Device and remove Listener
        if (connectedDevice != null) {
            connectedDevice.removeListener(deviceListener);
            connectedDevice.disconnect();
            connectedDevice = null;
        }
        // Clean-up WebView
        webView.loadUrl("about:blank");
        // The blank page is requested first so the running page unloads; both clients are then
        // detached before destroy and the field is nulled.
        webView.stopLoading();
        webView.destroyDrawingCache();
        webView.freeMemory();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView saves its own history into the same bundle; the custom keys below are read
        // back in onCreate.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
        // custom outState variables
        outState.putBoolean("is_loading", isLoading);
        outState.putString("movie_url_to_pLay", movieUrlToPlay);
        outState.putString("movie_playing", moviePlaying);
        outState.putString("movie_url_displayed", movieUrlDisplayed);
        outState.putString("embedded_player_url", detectedVideoUrl);
        outState.putString("parser_url", parserUrl);
        outState.putString("current_webpage_url", currentUrl);
        outState.putBoolean("banner_ad_loaded", bannerAdLoaded);
        outState.putBoolean("interstitial_ad_video_Loaded", interstitialAdVideoLoaded);
        outState.putBoolean("playbar_enabled", playbarEnabled);
        outState.putBoolean("is_livestream", livestreamMode);
        outState.putInt("playbar_interval", seekStepSeconds);
        outState.putBoolean("update_playbar_flag", updateInterfaceFromCastFlag);
        outState.putBoolean("seekbar_is_tracking", seekbarIsTracking);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // leave fullscreen, go back in webView history or ask before leaving
    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video, then walks the WebView history. At the first entry,
        // a URL from an intent uses the default back behavior, and otherwise a dialog asks and
        // moves the task to the background instead of finishing.
        if (customViewShowing) {
            chromeClient.onHideCustomView();
        } else if (webView != null && webView.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
            playPauseButton.setVisibility(View.GONE);
            statusText.setOnClickListener(castClickListener);

            // goBack also resets detection and redirect counters before stepping back.
            goBack();
        } else if (urlFromIntent) {
            super.onBackPressed();
        } else {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.browser_history_back_last_title))
                        .setMessage(getResources().getString(R.string.browser_history_back_last_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.browser_history_back_last_quit_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        moveTaskToBack(true);
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.browser_history_back_last_cancel_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    // set the menu items' colors and visibility depending on the DLNA device connectivity
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each call clears and inflates the menu anew, so icons, listeners and visibility are set
        // again here; this.menu keeps the latest instance for the page load callbacks.
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        // Icons color filtering
        final String ABColor = "#00beff";
        this.menu.findItem(R.id.browser_open_bookmarks).getIcon().setColorFilter(Color.parseColor(ABColor),PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.settings_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.shop_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.feedback_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.rate_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        this.menu.findItem(R.id.about_menu_item).getIcon().setColorFilter(Color.parseColor(ABColor), PorterDuff.Mode.SRC_ATOP);
        // hide the rate menu item unless the rating reminder is active
        if (!ratingRemindLater) {
            this.menu.findItem(R.id.rate_menu_item).setVisible(false);
        }
        // Both listeners return true, marking the tap as handled by them.
        this.menu.findItem(R.id.cast_on_menu_item).setOnMenuItemClickListener(castOnClickListener);
        this.menu.findItem(R.id.cast_connected_menu_item).setOnMenuItemClickListener(castConnectedClickListener);
        // default cast item visibility
        this.menu.findItem(R.id.cast_on_menu_item).setVisible(false);
        // Default: only the cast-off icon, which stays while isDeviceReady is false.
        this.menu.findItem(R.id.cast_off_menu_item).setVisible(true);
        this.menu.findItem(R.id.cast_connected_menu_item).setVisible(false);

        // With isDeviceReady: no compatible device keeps cast-off, a connected device shows
        // cast-connected, and a known but unconnected device shows cast-on.
        if (isDeviceReady) {
            if ((discoveryManager != null) &&
                    (discoveryManager.getCompatibleDevices().size() == 0)) {
                // no compatible devices found
                this.menu.findItem(R.id.cast_on_menu_item).setVisible(false);
                this.menu.findItem(R.id.cast_off_menu_item).setVisible(true);
                this.menu.findItem(R.id.cast_connected_menu_item).setVisible(false);
            } else {
                if ((connectedDevice != null) && (connectedDevice.isConnected())) {
                    this.menu.findItem(R.id.cast_on_menu_item).setVisible(false);
                    this.menu.findItem(R.id.cast_off_menu_item).setVisible(false);
                    this.menu.findItem(R.id.cast_connected_menu_item).setVisible(true);
                } else {
                    this.menu.findItem(R.id.cast_on_menu_item).setVisible(true);
                    this.menu.findItem(R.id.cast_off_menu_item).setVisible(false);
                    this.menu.findItem(R.id.cast_connected_menu_item).setVisible(false);
                }
            }
        }
        // refresh / cancel loading items
        if (isLoading) {
            // Follows isLoading, which onPageStarted sets and onPageFinished clears.
            this.menu.findItem(R.id.refresh_menu_item).setVisible(false);
            this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
        } else {
            this.menu.findItem(R.id.refresh_menu_item).setVisible(true);
            this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.shop_menu_item:

                // With the ultimate license installed there is nothing to buy, so a dialog points
                // to the settings instead of opening the store.
                if(LicenseChecker.isUltimate(getApplicationContext())) {

                    try {
                        AlertDialog.Builder ultimateDialogBuilder = new AlertDialog.Builder(context);
                        ultimateDialogBuilder.setTitle(getResources().getString(R.string.browser_ultimate_installed_title)).setMessage(getResources().getString(R.string.browser_ultimate_installed_msg))
                                .setCancelable(true)
                                .setNegativeButton(getResources().getString(R.string.browser_open_settings), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent settingsIntent = new Intent(context, SettingsActivity.class);
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(settingsIntent);
                                    }
                                })
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        ultimateDialogBuilder.create().show();

                    }catch(WindowManager.BadTokenException e){
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }

                }else{

                    Intent i = new Intent(this, IABStoreActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }

                break;

            case R.id.about_menu_item:

                Intent aboutIntent = new Intent(this, AboutActivity.class);
                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(aboutIntent);

                break;

            case R.id.feedback_menu_item:

                showFeedback("Feedback Menu");

                break;

            case R.id.rate_menu_item:

                AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(context);
                feedbackDialogBuilder.setTitle(getResources().getString(R.string.rating_from_menu_popup_title)).setMessage(getResources().getString(R.string.rating_from_menu_popup_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.rating_from_menu_popup_yes_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("rate_now_from_menu_enojy_yes").build());

                                ratingRemindLater = false;
                                prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                                prefsEditor.commit();

                                // The link targets the ultimate package when that license is
                                // installed and this app's own package otherwise. When no store
                                // app can take the market link, the same page is opened over http.
                                Uri uri = Uri.parse("market://details?id=" + ((LicenseChecker.isUltimate(context.getApplicationContext())) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                                Intent openPlayStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                                openPlayStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                try {
                                    startActivity(openPlayStoreIntent);
                                } catch (ActivityNotFoundException anf) {
                                    // No store app handles the market link: open the store page in a browser
                                    Uri uriBrowser = Uri.parse("http://play.google.com/store/apps/details?id=" + ((LicenseChecker.isUltimate(context.getApplicationContext())) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                                    Intent openPlayStoreInWebBrowserIntent = new Intent(Intent.ACTION_VIEW, uriBrowser);
                                    startActivity(openPlayStoreInWebBrowserIntent);
                                }

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rating_from_menu_popup_no_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showFeedback("Report Problem");

                                if (mTracker != null) mTracker.send(new HitBuilders.EventBuilder().setCategory("rate_app").setAction("rate_now_from_menu_enojy_no").build());
                            }
                        });
                feedbackDialogBuilder.create().show();

                break;

            case R.id.settings_menu_item:

                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The settings and bookmarks screens get the current page URL, and bookmarks also
                // its title, to offer them.
                settingsIntent.putExtra("currentWebpageUrl", this.currentUrl);
                startActivity(settingsIntent);


                break;

            case R.id.browser_open_bookmarks:


                Intent openBookmarksIntent = new Intent(context, BookmarksActivity.class);
                openBookmarksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                openBookmarksIntent.putExtra("currentWebpageUrl", this.currentUrl);
                openBookmarksIntent.putExtra("currentWebpageTitle", this.currentWebpageTitle);

                startActivity(openBookmarksIntent);

                break;

            case R.id.cast_connected_menu_item:

                showNoDlnaDialog();
                break;

            case R.id.cast_off_menu_item:

                showNoDlnaDialog();
                break;

            case R.id.cast_on_menu_item:

                showNoDlnaDialog();

                break;


            case R.id.edit_menu_item:

                // Toggles the address bar and the keyboard together.
                if (addressLayout.getVisibility() == View.VISIBLE) {
                    addressLayout.setVisibility(View.GONE);

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
                } else {
                    addressLayout.setVisibility(View.VISIBLE);

                    urlEditText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                break;

            case R.id.refresh_menu_item:

                if (this.webView != null) {
                    // A load still running is stopped first. Then the address bar text is loaded
                    // through handleLoadUrl rather than reloading the WebView, so an edited
                    // address is what gets loaded.
                    if (this.webView.getProgress() != 100) this.webView.stopLoading();
                }
                this.menu.findItem(R.id.refresh_menu_item).setVisible(false);
                this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(true);

                handleLoadUrl(false, false);

                break;

            case R.id.cancel_loading_menu_item:

                if (this.webView != null) {
                    this.webView.stopLoading();
                    this.menu.findItem(R.id.refresh_menu_item).setVisible(true);
                    this.menu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
                }
                break;

            case R.id.home_menu_item:

                // setStartpage writes the homepage into the address bar, which handleLoadUrl then
                // loads.
                setStartpage();

                handleLoadUrl(false, false);
                break;

            case R.id.forward_menu_item:

                goForward();

                break;

            case R.id.back_menu_item:

                goBack();

                break;

            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;

    }

    /**
     * Builds a feedback mail sent through a chooser. The subject starts with "ULTIMATE " or
     * "PREMIUM " by license and adFilterOptionA, then the app name, version name and code joined
     * by a dot, and the given text; without package info the version shows as "?". The body lists
     * phone model, Android version and, when connected, the receiver model.
     */
    public void showFeedback(String text) {

        Intent feedbackIntent = new Intent(android.content.Intent.ACTION_SEND);
        feedbackIntent.setType("plain/text");

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, (((LicenseChecker.isUltimate(getApplicationContext())) ? "ULTIMATE " : ( adFilterOptionA ? "PREMIUM " : "")) + "VTC " + getResources().getString(R.string.feedback_mail_appname) + " " + ((pInfo == null) ? "?" : (pInfo.versionName + "." + pInfo.versionCode)) + " - " + text));
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_mail_address)});

        String deviceInformation = Build.MANUFACTURER + " / " + Build.MODEL;

        feedbackIntent.putExtra(
                Intent.EXTRA_TEXT, "\n\n\n" + getResources().getString(R.string.feedback_mail_android_device_text) + "\n" + deviceInformation
                        + "\n" + getAndroidVersion()
                        + ((connectedDevice == null) ? "" : ("\n\n" + getResources().getString(R.string.feedback_mail_receiver_device_text) + "\n" + connectedDevice.getModelName() + " " + connectedDevice.getModelNumber()))
        );
        startActivity(Intent.createChooser(feedbackIntent, getResources().getString(R.string.feedback_mail_chooser)));

    }

    public void showFeedbackVideoLoadingFailed() {

        AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(context);
        feedbackDialogBuilder.setTitle(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_title)).setMessage(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_msg))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.ok), null);
        feedbackDialogBuilder.create().show();
    }

    public void showFeedbackNoVideoLinkFound() {

        AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(context);
        feedbackDialogBuilder.setTitle(getResources().getString(R.string.cast_not_movielink_report_website_thanks_title)).setMessage(getResources().getString(R.string.cast_not_movielink_report_website_thanks_msg))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.ok), null);
        feedbackDialogBuilder.create().show();
    }

    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkInt = Build.VERSION.SDK_INT;
        // Returns "Android SDK: " followed by the API level and the release name in parentheses.
        return "Android SDK: " + sdkInt + " (" + release + ")";
    }

    /**
     * Keeps the toolbar scroller at its right end and, the first time only, builds and configures
     * the WebView, attaches the JavaScript bridge and both clients, and loads the address bar
     * text.
     */
    protected void initUI() {
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // fullScroll runs on every global layout, so the right end of the toolbar
                    // stays in view whenever the layout changes.
                    scrollView.fullScroll(View.FOCUS_RIGHT);
                }

            });
        }

        fullscreenFrame = (FrameLayout) findViewById(R.id.webViewPlaceholder);

        if (this.webView == null) {
            // The decor view is where wrapInFullscreenFrame later places fullscreen video above
            // every other view.
            this.contentFrame = (FrameLayout) ((Activity) context).getWindow().getDecorView();
            this.webView = new WebView(this) {

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    boolean result = true;
                    // Back key up goes to onBackPressed so fullscreen and history handling apply;
                    // down events and other keys pass on.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        onBackPressed();
                    } else {
                        result = super.dispatchKeyEvent(event);
                    }
                    return result;
                }
            };
            this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (sdkVersion >= 19) {
            }
            this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // Web databases are kept in a private app directory.
            File browserDbDirectory = getApplicationContext().getDir("database", Context.MODE_PRIVATE);
            String browserDbDirectoryPath = browserDbDirectory.getPath();

            WebSettings browserSettings = this.webView.getSettings();
            // JavaScript must be on for the injected detection scripts and the HtmlViewer bridge.
            // With multiple windows off, links aimed at a new window open in this WebView.
            browserSettings.setJavaScriptEnabled(true);
            browserSettings.setSupportMultipleWindows(false);
            browserSettings.setAllowFileAccess(true);
            browserSettings.setDomStorageEnabled(true);
            browserSettings.setDatabaseEnabled(true);
            browserSettings.setDatabasePath(browserDbDirectoryPath);
            browserSettings.setSaveFormData(true);
            browserSettings.setSavePassword(true);
            browserSettings.setBuiltInZoomControls(true);
            browserSettings.setLoadWithOverviewMode(true);
            browserSettings.setUseWideViewPort(true);
            browserSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

            try {
                // Any exception during cookie setup is swallowed so the rest of the WebView setup
                // still runs; third-party cookies are allowed from API 21.
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                if (sdkVersion >= 12) CookieManager.setAcceptFileSchemeCookies(true);
                if (sdkVersion >= 21) cookieManager.setAcceptThirdPartyCookies(this.webView, true);
                cookieManager.setAcceptCookie(true);
                cookieManager.removeExpiredCookie();
            } catch (Exception e) {}

            // From API 21 mixed content is allowed, so https pages may load http resources.
            if (sdkVersion >= 21) browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // From API 19 the app cache lives in the cache directory; below it plugins are on and
            // caching is off.
            if (sdkVersion >= 19) {
                browserSettings.setAppCacheEnabled(true);
                browserSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
            } else {
                browserSettings.setPluginState(WebSettings.PluginState.ON);
                browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                browserSettings.setAppCacheEnabled(false);
            }

            if (sdkVersion >= 17) {
                // From API 17 pages may start media without a user tap.
                browserSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            if (sdkVersion >= 17) {
                browserSettings.setAllowUniversalAccessFromFileURLs(false);
                browserSettings.setAllowFileAccessFromFileURLs(false);
            }

            if (sdkVersion >= 11) {
                browserSettings.setDisplayZoomControls(false);
                browserSettings.setAllowContentAccess(true);
            }

            // The bridge name "HtmlViewer" must match the name used by the scripts injected in
            // onPageFinished.
            this.webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
            this.chromeClient = new VideoChromeClient();
            this.webView.setWebChromeClient(this.chromeClient);
            this.webClient = new BrowserWebViewClient();
            this.webView.setWebViewClient(this.webClient);

            this.fullscreenFrame.addView(this.webView);

            this.webView.requestFocus(View.FOCUS_DOWN);

            this.webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A touch marks the next history update as user-started for
                            // doUpdateVisitedHistory.
                            userNavigation = true;
                            // falls through: a touch down also takes the focus
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }

                    // Returning false leaves the touch to the WebView as usual.
                    return false;
                }
            });

            // Read before any override, so userAgentDefault holds the WebView's own agent;
            // setUserAgentForUrl, called by handleLoadUrl below, depends on it.
            userAgentDefault = this.webView.getSettings().getUserAgentString();

            // First page load, taken from the address bar text prepared in onCreate or by an
            // intent.
            handleLoadUrl(true, false);
        }
    }

    private void initToolbar() {

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        try {
            // A failure to install the toolbar as action bar shows an error dialog instead of
            // ending the activity.
            setSupportActionBar(this.toolbar);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setTitle ("");
            getSupportActionBar().setSubtitle("");
            getSupportActionBar().setWindowTitle("");
        } catch (Throwable t) {

            try {
                AlertDialog.Builder actionbarErrorBuilder = new AlertDialog.Builder(context);
                AlertDialog actionbarErrorDialog = actionbarErrorBuilder.create();
                actionbarErrorDialog.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
                actionbarErrorDialog.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
                actionbarErrorDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                actionbarErrorDialog.show();
            }catch(WindowManager.BadTokenException e){
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }

        }

    }

    public void handleLoadUrl(boolean appStart, boolean loadFromWebsite) {

        reset();

        playPauseButton.setVisibility(View.GONE);
        statusText.setOnClickListener(castClickListener);

        moviePlaying = "";

        String url = urlEditText.getText().toString();

        if (!loadFromWebsite) {
            // A direct video link is offered for casting with the popup and is not loaded in the
            // WebView.
            boolean movieLinkFound = detectVideoLinkInUrl(url, null, true);
            if (movieLinkFound) return;
        }

        if (!url.contains(".")) {
            // Uri.encode escapes the text, so spaces and symbols survive in the query.
            url = "http://www.google.com/search?q=" + Uri.encode(url);
        } else {
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                url = String.format("http://%s", url);
            }
        }

        // currentUrl keeps the URL as typed, before the embed rewrite below.
        currentUrl = url;

        // The agent is set before loadUrl so the first request already carries it.
        setUserAgentForUrl(url);

        if (url.contains("youtube.com/embed/")) {
            // YouTube embed pages are opened as the watch page.
            url = url.replace("youtube.com/embed/", "youtube.com/watch?v=");
        }

        historyUpdateCount = 0;
        hostChangeCount = 0;

        adSnackbarShown = false;

        snackbarShowing = false;
        adCounter = 0;
        if(adsCounterArray!=null) adsCounterArray.clear();
        lastUrl = "";
        // Marks the coming history update as user-started.
        userNavigation = true;

        adPopupShown = false;

        // A new load ends any manual override of the ad blocker.
        adBlockOverride = false;

        if (this.webView != null) {
            this.webView.loadUrl(url);
        }

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
    }

    private void goBack() {
        if (this.webView != null && this.webView.canGoBack()) {
            // Steps one entry back after resetting detection and counters. The user agent is
            // chosen for the target entry before navigating, so the page is requested with it.
            WebBackForwardList mWebBackForwardList = this.webView.copyBackForwardList();
            int currentIndex = mWebBackForwardList.getCurrentIndex();
            if (currentIndex > 0) {
                reset();

                statusText.setOnClickListener(castClickListener);

                mWebBackForwardList = this.webView.copyBackForwardList();
                currentIndex = mWebBackForwardList.getCurrentIndex();

                if(mWebBackForwardList.getItemAtIndex(currentIndex - 1)!=null) setUserAgentForUrl(mWebBackForwardList.getItemAtIndex(currentIndex - 1).getUrl());

                historyUpdateCount = 0;
                hostChangeCount = 0;

                adSnackbarShown = false;

                snackbarShowing = false;
                adCounter = 0;
                if(adsCounterArray!=null) adsCounterArray.clear();
                lastUrl = "";
                userNavigation = true;

                adPopupShown = false;

                adBlockOverride = false;

                this.webView.goBack();
            }
        }
    }

    private void goForward() {
        // One entry forward with the same reset; the agent is chosen for the next entry first.
        if (this.webView != null && this.webView.canGoForward()) {
            reset();

            statusText.setOnClickListener(castClickListener);

            WebBackForwardList mWebBackForwardList = this.webView.copyBackForwardList();
            int currentIndex = mWebBackForwardList.getCurrentIndex();

            if(mWebBackForwardList.getItemAtIndex(currentIndex + 1)!=null) setUserAgentForUrl(mWebBackForwardList.getItemAtIndex(currentIndex + 1).getUrl());

            historyUpdateCount = 0;
            hostChangeCount = 0;

            adSnackbarShown = false;

            snackbarShowing = false;
            adCounter = 0;
            if(adsCounterArray!=null) adsCounterArray.clear();
            userNavigation = true;

            adPopupShown = false;

            adBlockOverride = false;

            this.webView.goForward();
        }
    }

    /**
     * Chooses the web view's user agent (and plugin state) depending on the given url
     */
    private void setUserAgentForUrl(String url) {
        // The default agent is set first so a host without a rule does not keep the previous
        // page's agent. The desktop preference wins over every host rule. For Vimeo the agent
        // depends on the API level: desktop from 21, default from 16 to 20, desktop from 9 to 15.
        if (webView != null) {
            // Plugins are switched off for these two hosts; reset turns them back on at the next
            // navigation.
            if (url.contains("3sat.de") || url.contains("daserste.de")) {
                webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            }
            if (useDesktopUserAgent) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
            } else {
                webView.getSettings().setUserAgentString(userAgentDefault);
                if (url.contains("youtube.com") && sdkVersion >= 11) {
                    webView.getSettings().setUserAgentString(iosUserAgent);
                } else if (url.contains("dailymotion") || url.contains("dmcdn")) {
                    webView.getSettings().setUserAgentString(userAgentDailymotion);
                } else if (url.contains("daserste.de")) {
                    webView.getSettings().setUserAgentString(iosUserAgent);
                } else if (url.contains("vimeo.com")) {
                    if (sdkVersion >= 21) {
                        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                    } else if (sdkVersion >= 16) {
                        webView.getSettings().setUserAgentString(userAgentDefault);
                    } else if (sdkVersion >= 9) {
                        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                    }
                } else if (url.contains("vevo.com")) {
                    webView.getSettings().setUserAgentString(iosUserAgent);
                }
            }
        }
    }

    public void setupInterstitialAdVideo() {
        // The interstitial is created once with the tablet or phone ad unit; every call registers
        // the listener and starts a load.
        if (interstitialAd == null) {
            if (isTabletSize) {
                interstitialAd = new MoPubInterstitial(this, getResources().getString(R.string.mopub_interstitial_tablet_id_4_1));
            } else {
                interstitialAd = new MoPubInterstitial(this, getResources().getString(R.string.mopub_interstitial_id_4_1));
            }
        }
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Retry loading the interstitial in 30 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The retry is skipped if the ad was destroyed meanwhile.
                        if (interstitialAd != null) {
                            interstitialAd.load();
                        }
                    }
                });
            }
        }, 30000);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // After the interstitial closes, the next one is preloaded and the retry question follows,
        // as it would have without the ad.
        interstitialAd.load();
        showRetryDialog();
    }

    /**
     * When onCreate calls this the six ad-free purchase flags are still false, since onResume
     * reads them later, so the banner loads; onResume then hides it when a flag turns out to be
     * set.
     */
    public void setupBannerAd() {
        // Show Ads only if conditions match
        if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
            if (bannerAdView != null) {
                bannerAdLoaded = false;
                hideBannerAd();
            }
        } else {
            bannerAdView = (MoPubView) findViewById(R.id.adview);

            if (isTabletSize) {
                // Tablets get a 90 dp tall banner.
                float heightInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
                FrameLayout.LayoutParams bannerAdViewLayoutParam = (FrameLayout.LayoutParams) bannerAdView.getLayoutParams();
                bannerAdViewLayoutParam.height = (int) heightInPixels;
            }

            if (isTabletSize) {
                bannerAdView.setAdUnitId(getResources().getString(R.string.mopub_banner_tablet_id_4_1));
            } else {
                bannerAdView.setAdUnitId(getResources().getString(R.string.mopub_banner_id_4_1));
            }

            bannerAdView.loadAd();
            bannerAdView.setBannerAdListener(this);
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        // showBannerAd still checks the purchase flags and the page before showing.
        bannerAdLoaded = true;
        showBannerAd();
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        bannerAdLoaded = false;
        hideBannerAd();
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        Log.d("MainActivity", "Ad Banner clicked");
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }

    public void hideBannerAd() {
        if (bannerAdView != null) {
            bannerAdView.setVisibility(View.GONE);
            adContainerView.setVisibility(View.GONE);
        }
    }

    public void showBannerAd() {
        // Shown only when loaded, with no ad-free purchase flag and a known page URL; on YouTube
        // pages and the tutorial page it stays hidden.
        if ((bannerAdView != null)
                && bannerAdLoaded
                && !adBlockerPurchased
                && !adFilterOptionA
                && !adFilterOptionC
                && !adFilterOptionD
                && !adFilterOptionE
                && !isBackPressed
                && currentUrl != null) {
            if (currentUrl.toLowerCase().contains("youtube.com")
                    || currentUrl.toLowerCase().contains("tutorial.html")) {
                bannerAdView.setVisibility(View.GONE);
                adContainerView.setVisibility(View.GONE);
            } else {
                bannerAdView.setVisibility(View.VISIBLE);
                adContainerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Get the formatted time string from milliseconds (h:mm:ss or m:ss)
     */
    public String getFormattedTime(long milliSeconds) {
        // Integer division truncates before rounding, so 1999 ms counts as 1 second. Example:
        // 3725000 ms gives "1:02:05" and 65000 ms gives "1:05".
        int totalSeconds = Math.round(milliSeconds / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    /**
     * Shows the rating intro popup on every 9th use (from the 5th on) while rating reminders are enabled,
     * otherwise the sponsor popup on every 3rd use (from the 5th on) if none of the flags below is set.
     */
    public void showRatingOrSponsorMessage() {
        // Example: usesCount 9 or 18 shows the rating prompt while reminders are on; 6 or 12 go to
        // the sponsor branch. With reminders off, 9 and 18 also land in the sponsor branch, being
        // divisible by 3.
        if ((usesCount >= 5) && (usesCount % 9 == 0) && ratingRemindLater) {

            // Track start of show rating intro popup
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("rate_app")
                        .setAction("started")
                        .build());
            }

            // Create a rating message popup with custom title
            String ratingTitle = getResources().getString(R.string.rating_intro_default_title);
            // The title follows the local hour: 6 to 11 morning, 12 to 17 afternoon, 18 to 23
            // evening, 0 to 5 night.
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            if (hour >= 6 && hour < 12) {
                ratingTitle = getResources().getString(R.string.rating_intro_morning_title);
            } else if (hour >= 12 && hour < 18) {
                ratingTitle = getResources().getString(R.string.rating_intro_afternoon_title);
            } else if (hour >= 18 && hour < 24) {
                ratingTitle = getResources().getString(R.string.rating_intro_evening_title);
            } else if (hour >= 0 && hour < 6) {
                ratingTitle = getResources().getString(R.string.rating_intro_night_title);
            }

            // Show initial ask rating dialog
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(ratingTitle)
                        .setMessage(getResources().getString(R.string.rating_intro_msg))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.rating_intro_yes_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showRatingPopup();
                                // Track initial question accepted
                                if (mTracker != null) {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("rate_app")
                                            .setAction("enjoy_yes")
                                            .build());
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.rating_intro_no_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showFeedbackPopup();
                                // Track initial question declined
                                if (mTracker != null) {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("rate_app")
                                            .setAction("enjoy_no")
                                            .build());
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        } else {
            // Skip the sponsor popup if any of these flags is set
            if (adFilterOptionA
                    || adBlockerPurchased
                    || homepagePurchased
                    || isPlaylistOpen
                    || bookmarksPurchased
                    || adFilterOptionC
                    || adFilterOptionD
                    || adFilterOptionE
                    || isBackPressed) {
                return;
            }
            // Show sponsor popup on every 3rd start
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("sponsor_popup")
                        .setAction("started")
                        .build());
            }
            // The "started" event above is sent on every call that reaches this branch, even when
            // no popup follows. Example: usesCount 6 shows it, 7 does not.
            if (usesCount >= 5 && usesCount % 3 == 0) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getResources().getString(R.string.cast_upgrade_popup_title))
                            .setMessage(getResources().getString(R.string.cast_upgrade_popup_msg))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_shop_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mTracker != null) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("sponsor_popup")
                                                .setAction("go_to_shop")
                                                .build());
                                    }
                                    // Go to store
                                    Intent intent = new Intent(context, IABStoreActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mTracker != null) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("sponsor_popup")
                                                .setAction("later")
                                                .build());
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    if (mTracker != null) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("sponsor_popup")
                                                .setAction("later")
                                                .build());
                                    }
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (WindowManager.BadTokenException e) {
                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                }
            }
        }
    }

    /**
     * Opens a rating popup window.
     */
    public void showRatingPopup() {
        try {
            // Not cancelable, so one of the three buttons must be chosen. Rate now and never both
            // store ratingRemindLater false; later leaves reminders on.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.rating_main_title))
                    .setMessage(getResources().getString(R.string.rating_main_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.rating_main_ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Rate us now
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("rate_now_from_popup")
                                        .build());
                            }
                            ratingRemindLater = false;
                            prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                            prefsEditor.commit();
                            // Open "Rate us" link
                            Uri marketUri = Uri.parse("market://details?id=" + (LicenseChecker.isUltimate(context.getApplicationContext()) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                            Intent gotoMarketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                            gotoMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(gotoMarketIntent);
                            } catch (ActivityNotFoundException anf) {
                                // Open default browser with "Rate us" link if no google play store app is available
                                marketUri = Uri.parse("http://play.google.com/store/apps/details?id=" + (LicenseChecker.isUltimate(context.getApplicationContext()) ? "de.zallarex.video.tv.cast.browser.ultimate" : context.getPackageName()));
                                Intent gotoStoreIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                startActivity(gotoStoreIntent);
                            }
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.rating_main_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ratingRemindLater = false;
                            prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                            prefsEditor.commit();
                            // Track Rate us never
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("rate_never")
                                        .build());
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.rating_main_later_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Rate us later
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("rate_later")
                                        .build());
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * Opens a feedback popup window.
     */
    public void showFeedbackPopup() {
        // Not cancelable. Yes opens the feedback mail, never stops further rating prompts, later
        // leaves them on.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.rating_feedback_title))
                    .setMessage(getResources().getString(R.string.rating_feedback_msg))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.rating_feedback_yes_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Provide feedback now
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("feedback_yes")
                                        .build());
                            }
                            showFeedback("Rating");
                        }
                    })
                    .setNeutralButton(getResources().getString(R.string.rating_feedback_no_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ratingRemindLater = false;
                            prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
                            prefsEditor.commit();
                            // Track Provide feedback never
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("feedback_never")
                                        .build());
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.rating_feedback_later_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Track Provide feedback later
                            if (mTracker != null) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("rate_app")
                                        .setAction("feedback_later")
                                        .build());
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }

    /**
     * Resets the bottom view to default state, clears
     * browser from detected video data/adfilter data
     */
    public void reset() {
        if (webView != null) {
            // setUserAgentForUrl and shouldOverrideUrlLoading may turn plugins off for some hosts;
            // each reset turns them back on.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // statusText, multipleVideosTextView, iframePopupLayout, castLayout and connectingLayout
        // must already be bound; unlike webView they are not null-checked.
        statusText.setText(getResources().getString(R.string.browser_no_videolink_found));
        // All detection results are cleared, so the next page starts with nothing to cast.
        currentPageHtml = "";
        detectedVideoUrl = "";
        parserUrl = "";
        movieUrlToPlay = "";
        movieUrlDisplayed = "";
        moviePlaying = "";
        // Proxy and HLS retry modes end with the page they were used for.
        castViaProxy = false;
        tryHls = false;
        if (videoUrlList != null) videoUrlList.clear();
        multipleVideosTextView.setVisibility(View.GONE);
        iframePopupLayout.setVisibility(View.GONE);
        // Lets interceptRequest probe resources again after a video page.
        filteringDisabled = false;
        // In case castLayout is visible, reset also
        castLayout.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.GONE);

        // The tap listeners are restored because a running cast or connection attempt may have
        // removed them.
        statusText.setOnClickListener(castClickListener);
        multipleVideosTextView.setOnClickListener(multipleVideosClickListener);
    }

    /**
     * Check url from source attribute of Video tag string for supported content
     *
     * @param videoTagSrcString - url in string format which was found in video tag
     * @param videoTagMimeType  - mime type given in the video tag
     * @param showPopup  - show popup window with success message when video link detected in browser mode
     * @return Boolean true if supported video link found (also if it was already detected), 
     *                 otherwise false (not found or unsupported format)
     */
    public boolean detectVideoInVideoTag(String videoTagSrcString, String videoTagMimeType, boolean showPopup) {
        // Any non-empty source counts unless detectUnsupportedVideoFormats rejects it; unlike
        // detectVideoLinkInUrl there is no extension check. A repeat of detectedVideoUrl returns
        // true without showing anything again.
        if (!TextUtils.isEmpty(videoTagSrcString)) {
            if ((videoTagSrcString != null) && videoTagSrcString.equals(detectedVideoUrl)) {
                return true;
            }
            // Detect unsupported video formats
            if (!detectUnsupportedVideoFormats(videoTagSrcString, videoTagMimeType, showPopup)) {
                supportedVideoFound(videoTagSrcString, showPopup);
                return true;
            }
        }
        return false;
    }

    /**
     * Check urlForDetection for supported content
     *
     * @param urlForDetection - url in string format which will be checked
     * @param contentType     - content type used for the detection of supported formats
     * @param showPopup       - show popup window with success message when video link detected in browser mode
     * @return Boolean true if supported video link found (also if it was already detected),
     * otherwise false (not found or unsupported format)
     */
    public boolean detectVideoLinkInUrl(String urlForDetection, String contentType, boolean showPopup) {
        if (!TextUtils.isEmpty(urlForDetection)) {
            // Example: with detectedVideoUrl "clip.mp4", a request for "clip.mp4?start=10"
            // contains it and counts as already found, so no second popup appears.
            if ((urlForDetection != null) && (urlForDetection.equals(detectedVideoUrl) || (!TextUtils.isEmpty(detectedVideoUrl) && urlForDetection.contains(detectedVideoUrl)))) {
                return true;
            }
            // Detect unsupported video formats
            if (!detectUnsupportedVideoFormats(urlForDetection, "", showPopup)) {
                // Then check for supported video formats
                if (detectSupportedVideoFormatsInString(urlForDetection, contentType)) {
                    supportedVideoFound(urlForDetection, showPopup);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Check if a string is a video url that can be hijacked
     *
     * @param url   url to check
     * @param popup if user wants a popup
     */
    public void supportedVideoFound(String url, boolean popup) {
        /**
         * Chunked YouTube range requests and Dailymotion CDN links are skipped,
         * as is the url already selected (compared without query)
         **/
        if (url != null &&
                (!(url.contains("googlevideo.com") && url.toLowerCase().contains("range=")))
                && !(url.contains("dailymotion.com/cdn"))) {

            // Queries are cut off before comparing with the queued movie. Example: "a.mp4?t=1"
            // against movieUrlToPlay "a.mp4?t=2" both become "a.mp4", so the method returns
            // without changes.
            String detectedUrl = url;
            String movieUrl = movieUrlToPlay;

            if (movieUrlToPlay != null) {
                if (detectedUrl.indexOf("?") != -1) {
                    detectedUrl = detectedUrl.substring(0, detectedUrl.indexOf("?"));
                }

                if (movieUrlToPlay.indexOf("?") != -1) {
                    movieUrl = movieUrlToPlay.substring(0, movieUrlToPlay.indexOf("?"));
                }

                if (detectedUrl != null && movieUrl != null && detectedUrl.equals(movieUrl)) {
                    return;
                }
            }

            // Recorded before the UI update so later detections of the same URL are treated as
            // repeats.
            this.detectedVideoUrl = url;

            //MultiLink
            if (videoUrlList != null) {
                // Duplicates are not added again, so the size counts distinct URLs. With two or
                // more, the "cast multiple" action is shown. With exactly one, it is hidden. When
                // videoUrlList is null, the action view is left as it is.
                if (!videoUrlList.contains(url)) {
                    videoUrlList.add(url);
                }

                if (videoUrlList.size() > 1) {
                    // UI work goes through runOnUiThread because interceptRequest and the
                    // JavaScript bridge call this from background threads. With several videos,
                    // the latest one becomes the queued movie.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            multipleVideosTextView.setVisibility(View.VISIBLE);
                            multipleVideosTextView.setOnClickListener(multipleVideosClickListener);
                            multipleVideosTextView.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple));

                            movieUrlToPlay = detectedVideoUrl;
                            movieUrlDisplayed = detectedVideoUrl;
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            multipleVideosTextView.setVisibility(View.GONE);
                        }
                    });
                }
            }

            //popup
            if (popup) {
                // The popup path also queues the URL, so Cast now casts exactly the URL just
                // shown. The dialog cannot be cancelled and offers cast, copy and cancel.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        statusText.setText(
                                getResources().getString(R.string.browser_tap_here_to_cast) + " " +
                                        detectedVideoUrl);
                        statusText.setOnClickListener(castClickListener);
                        movieUrlToPlay = detectedVideoUrl;
                        movieUrlDisplayed = detectedVideoUrl;

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getResources().getString(R.string.cast_fullscreen_popup_cast_now_title));
                            builder.setMessage(getResources().getString(R.string.cast_fullscreen_popup_cast_now_msg))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.cast_fullscreen_popup_cast_now), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            castVideo(null);
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.browser_videolink_copy), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            copyVideoUrlToClipboard(movieUrlDisplayed);
                                        }
                                    })
                                    .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.create().show();

                        } catch (WindowManager.BadTokenException e) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                });
            } else {
                //No popup
                runOnUiThread(new Runnable() {
                    // Without the popup only the status text and the queued movie change.
                    @Override
                    public void run() {
                        statusText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + detectedVideoUrl);
                        statusText.setOnClickListener(castClickListener);
                        movieUrlToPlay = detectedVideoUrl;
                        movieUrlDisplayed = detectedVideoUrl;
                    }
                });
            }
        }
    }

    /**
     * Unsupported video formats are not detected; always returns false
     *
     * @param url         url to check
     * @param videoFormat video format
     * @param popup       if user wants a popup
     */
    public boolean detectUnsupportedVideoFormats(final String url, String videoFormat, boolean popup) {
        return false;
    }

    /**
     * Find supported video formats in webpage
     *
     * @param format      string to check
     * @param contentType content type
     * @return true if found
     */
    public boolean detectSupportedVideoFormatsInString(String format, String contentType) {
        // The lowercased string must end in a known video extension or "videoplayback", optionally
        // followed by a query. Example: "clip.MP4?x=1" matches, "clip.mp4#t" does not. Strings
        // with "/embed/" or "vp9", and redirector links to videoplayback, are refused.
        if (!TextUtils.isEmpty(format) &&
                (format.toLowerCase(Locale.getDefault())
                        .matches("^.*(\\.mp4|\\.mp4|\\.m3u8|\\.3gp|\\.3g2|\\.webm|\\.flv|\\.wmv|\\.avi|\\.mov|\\.ts|\\.mov|\\.m2v|\\.m4v|\\.mkv|\\.mpg|\\.mpeg|\\.ogg|\\.ogv|videoplayback)(\\?.*|$)"))
                && !format.contains("/embed/")
                && !format.contains("vp9")
                && !(format.contains("redirector") && format.contains("videoplayback"))) {
            return true;
        }
        return false;
    }

    /**
     * Find Unsupported video formats in webpage
     *
     * @param format string to check
     * @return true if found
     */
    public boolean findUnsupportedVideoFormatsInString(String format) {
        // True when the string contains "vp9"; empty or null input gives false.
        return !TextUtils.isEmpty(format) &&
                (format.contains("vp9"));
    }

    /** Set the Webview to the Homepage setting given by the user or the default one */
    public void setStartpage() {
        if (urlEditText != null) {
            // The saved homepage needs the homepage purchase or adFilterOptionA; otherwise the
            // built-in start page is used.
            if (homepagePurchased || adFilterOptionA) {
                urlEditText.setText(homepageUrl);
            } else {
                urlEditText.setText(getResources().getString(R.string.browser_cast_homepage));
            }
        }
    }

    /** Set the Webview to the Homepage setting given by the user or the default one at startup */
    public void setStartpageOnAppStart() {
        // prefs must be set before this runs. homepageSaveOnExit is overwritten here with the
        // save-on-exit preference, and later reads of homepageSaveOnExit see that value.
        homepagePurchased = prefs.getBoolean("iabPurchasedHomepage", false);
        homepageSaveOnExit = prefs.getBoolean("homepageSaveOnExitEnabled", false);
        // With saving on exit, the last page stored by onPageStarted becomes the start page;
        // otherwise the saved homepage is passed through setStartpage.
        lastVisitedUrl = prefs.getString("homepageUrlLastVisited", getResources().getString(R.string.browser_cast_homepage));

        if (homepageSaveOnExit) {
            urlEditText.setText(lastVisitedUrl);
        } else {
            homepageUrl = prefs.getString("homepageSavedUrl", getResources().getString(R.string.browser_cast_homepage));
            setStartpage();
        }
    }

    /**
     * This error popup appears when no DLNA service has been found
     * It has an "Exit" and an "Ok" button
     */
    private void showNoDlnaDialog() {
        // Wi-Fi is checked again on each call; without it no dialog appears.
        isDeviceReady = AppStatus.getInstance(context).isWifiConnected(context);

        if (isDeviceReady) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.cast_no_dlna_found_title));
                builder.setMessage(getResources().getString(R.string.cast_no_dlna_found_msg))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isShowingErrorPopup = false;
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cast_no_dlna_found_exit_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isShowingErrorPopup = false;
                                shutdown();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isShowingErrorPopup = false;
                    }
                });
                builder.create().show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    /**
     * Send video to ConnectSDK
     *
     * @param docUrl a url string
     */
    private void castVideo(String docUrl) {
        // Checks, in order, Wi-Fi, a connected device and a queued URL, with a dialog for the last
        // two failures. Then it builds the MediaInfo, routed through the local proxy when any
        // proxy flag is set, and sends it to the device.
        isDeviceReady = AppStatus.getInstance(context).isWifiConnected(context);

        // Without Wi-Fi it returns silently.
        if (!isDeviceReady) {
            return;
        } else if (connectedDevice == null
                || !(connectedDevice == null || connectedDevice.isConnected())) {
            // if Device is not connected: show error message
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog notConnectedDialog = new AlertDialog.Builder(MainActivity.context).create();
                        notConnectedDialog.setTitle(getResources().getString(R.string.cast_video_not_connected_title));
                        notConnectedDialog.setMessage(getResources().getString(R.string.cast_video_not_connected_msg));
                        notConnectedDialog.setCancelable(true);
                        notConnectedDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        notConnectedDialog.show();

                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });

            return;
        } else if (TextUtils.isEmpty(movieUrlToPlay)) {
            // if no video link has been detected yet: show popup
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                        builder.setTitle(getResources().getString(R.string.cast_not_movielink_title))
                                .setMessage(getResources().getString(R.string.cast_not_movielink_msg))
                                .setCancelable(true)
                                .setNegativeButton(getResources().getString(R.string.cast_not_movielink_report_website), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (mTracker != null) {
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("cast_videolink_not_found")
                                                    .setAction(!TextUtils.isEmpty(currentUrl) ?  currentUrl : "no url")
                                                    .build());
                                        }
                                        showFeedbackNoVideoLinkFound();
                                    }
                                })
                                .setPositiveButton(getResources().getString(R.string.ok), null);
                        builder.create().show();

                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });

            return;
        } else {
            // workflow for casting to devices, which are connected
            if (!TextUtils.isEmpty(docUrl)) {
                // A non-empty argument replaces the queued URL; toggleProxyCast passes "" to keep
                // it.
                movieUrlToPlay = docUrl;
                moviePlaying = docUrl;
            }

            String proxyUrl = "";
            // Through the proxy the TV requests the Wi-Fi address on port 51080 with the original
            // URL as the path, which the proxy route in startServer forwards. moviePlaying then
            // holds the proxy URL.
            if (forceProxy || forceProxyHls || castViaProxy) {
                // route the video through the local server on port 51080
                proxyUrl = "http://" + getIPAddress() + ":51080/" + movieUrlToPlay;
                moviePlaying = proxyUrl;
            }

            // forceProxyHls also sets tryHls, which recordCastUsage later reports as "cast_hls".
            if (forceProxyHls) {
                tryHls = true;
            }

            // The title is the raw movie URL and the icon comes through the proxy.
            String mediaTitle = movieUrlToPlay;
            String mediaIconUrl = iconImageUrl;
            MediaInfo mediaInfo;

            // Smooth-streaming manifests get their own MIME type; every other URL, HLS playlists
            // included, is sent as "video/mp4".
            if (movieUrlToPlay.contains(".ism/Manifest")) {
                mediaInfo = new MediaInfo.Builder((forceProxy || forceProxyHls || castViaProxy) ? proxyUrl : movieUrlToPlay, "application/vnd.ms-sstr+xml")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            } else if (movieUrlToPlay.contains(".mp4") && !movieUrlToPlay.contains("m3u8")) {
                mediaInfo = new MediaInfo.Builder((forceProxy || forceProxyHls || castViaProxy) ? proxyUrl : movieUrlToPlay, "video/mp4")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            } else if (movieUrlToPlay.contains("m3u8")) {
                mediaInfo = new MediaInfo.Builder((forceProxy || forceProxyHls || castViaProxy) ? proxyUrl : movieUrlToPlay, "video/mp4")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            } else {
                mediaInfo = new MediaInfo.Builder((forceProxy || forceProxyHls || castViaProxy) ? proxyUrl : movieUrlToPlay, "video/mp4")
                        .setTitle(mediaTitle)
                        .setDescription(null)
                        .setIcon(mediaIconUrl)
                        .setSubtitleInfo(null)
                        .build();
            }

            // A device without a media player cannot play. The UI returns to tap-to-cast and an
            // error dialog offers retry, exit or cancel.
            if (connectedDevice != null && connectedDevice.getMediaPlayer() == null) {
                // if connected device doesn't support MediaPlayer: show error popup
                castLayout.setVisibility(View.GONE);
                statusText.setOnClickListener(castClickListener);
                multipleVideosTextView.setOnClickListener(multipleVideosClickListener);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag keeps repeated failures from stacking dialogs. "Try again"
                        // clears the flag before it casts again, so a new failure can show again.
                        if (!isShowingErrorPopup) {
                            isShowingErrorPopup = true;
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                                builder.setTitle(getResources().getString(R.string.cast_lgconnect_video_launch_error_title));
                                builder.setMessage(getResources().getString(R.string.cast_lgconnect_video_launch_error_msg))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.cast_lgconnect_video_launch_error_try_again_btn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                isShowingErrorPopup = false;
                                                castVideo(null);
                                            }
                                        })
                                        .setNeutralButton(getResources().getString(R.string.cast_lgconnect_video_launch_error_exit_btn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                isShowingErrorPopup = false;
                                                shutdown();
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                isShowingErrorPopup = false;
                                                dialog.cancel();
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        isShowingErrorPopup = false;
                                    }
                                });
                                builder.create().show();
                            } catch (WindowManager.BadTokenException e) {
                                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                            }
                        }
                    }
                });
            } else if (connectedDevice != null && connectedDevice.getCapability(DLNAService.class) != null) {

                // Final copy for use inside the callbacks below.
                final MediaInfo mediaToPlay = mediaInfo;

                if (webView != null) {
                    // The page is stopped and reloaded and fullscreen is left, which ends the
                    // page's own playback while the TV plays; the counters are reset because the
                    // reload counts as user-started.
                    webView.stopLoading();
                    historyUpdateCount = 0;
                    hostChangeCount = 0;
                    adSnackbarShown = false;
                    snackbarShowing = false;
                    adCounter = 0;
                    if (adsCounterArray != null) {
                        adsCounterArray.clear();
                    }
                    lastUrl = "";
                    userNavigation = true;
                    adPopupShown = false;
                    webView.reload();
                    if (chromeClient != null) {
                        chromeClient.exitFullscreenVideo();
                    }
                }

                // Any media on the device is closed first. playMedia runs whether closing
                // succeeded or failed, after checking again that the device is still present.
                connectedDevice.getCapability(DLNAService.class).closeMedia(null, new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        if (connectedDevice != null && connectedDevice.getCapability(DLNAService.class) != null) {
                            connectedDevice.getCapability(DLNAService.class)
                                    .playMedia(mediaToPlay, false, launchListener);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (connectedDevice != null && connectedDevice.getCapability(DLNAService.class) != null) {
                            connectedDevice.getCapability(DLNAService.class)
                                    .playMedia(mediaToPlay, false, launchListener);
                        }
                    }
                });

                // The progress layout shows and taps are disabled until the launch callbacks or a
                // reset restore them.
                castLayout.setVisibility(View.VISIBLE);
                statusText.setOnClickListener(null);
                multipleVideosTextView.setOnClickListener(null);
            }
        }
    }

    /**
     * Used after a failed launch: the progress view goes away and the retry question appears.
     */
    private void resetCastView() {
        castLayout.setVisibility(View.GONE);
        statusText.setOnClickListener(castClickListener);
        showRetryDialog();
    }

    /**
     * dlnaServerRequested always ends up equal to castViaProxy. movieUrlToPlay must not be null
     * here, because it is lowercased below.
     */
    private void startInterstitialOrCast() {
        if (castViaProxy) {
            dlnaServerRequested = true;
        } else {
            dlnaServerRequested = false;
        }

        castLayout.setVisibility(View.GONE);
        statusText.setOnClickListener(castClickListener);
        // The cast URL becomes moviePlaying, which updateUi compares with the displayed URL.
        moviePlaying = movieUrlToPlay;

        // The interstitial shows only without ad-free purchases, not for YouTube or the tutorial
        // video, and only when loaded; otherwise the retry question comes at once. After an ad,
        // onInterstitialDismissed shows the question instead.
        if (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) {
            // No interstitial for YouTube links and the tutorial video
            if (movieUrlToPlay.toLowerCase().contains("youtube") || movieUrlToPlay.toLowerCase().contains("tutorial.mp4")) {
                showRetryDialog();
            } else {
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.show();
                } else {
                    showRetryDialog();
                }
            }
        } else {
            showRetryDialog();
        }

        castLayout.setVisibility(View.GONE);
        statusText.setOnClickListener(castClickListener);
    }

    /**
     * Positive answer of the retry question. The cast is reported under hls, proxy or plain load
     * in that priority, usesCount is incremented and stored, and the next popup may appear. Proxy
     * and HLS modes end here.
     */
    private void recordCastUsage () {
        if (mTracker != null) {
            if (MainActivity.tryHls) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("cast_hls")
                        .setAction(currentUrl)
                        .setLabel(moviePlaying)
                        .build());
            } else if (castViaProxy) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("cast_proxy")
                        .setAction(currentUrl)
                        .setLabel(moviePlaying)
                        .build());
            } else {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("cast_load")
                        .setAction(currentUrl)
                        .setLabel(moviePlaying)
                        .build());
            }
        }

        usesCount += 1;
        prefsEditor.putInt("usesCount", usesCount);
        prefsEditor.commit();
        showRatingOrSponsorMessage();
        castViaProxy = false; //cancel proxy mode
        MainActivity.tryHls = false; //cancel force HLS
    }

    /**
     * Negative answer of the retry question, a three-step ladder. Example: a direct cast does not
     * play and the user taps try again, so it is cast through the proxy; tapping it again adds
     * HLS; a third time clears both flags and shows the failure dialog.
     */
    private void toggleProxyCast() {
        // startInterstitialOrCast sets dlnaServerRequested again from castViaProxy after the new
        // launch.
        dlnaServerRequested = false;
        if (castViaProxy) {
            if (tryHls) {
                Log.d("MainActivity", "Proxy and HLS don't work");
                // reset proxy and HLS
                castViaProxy = false;
                tryHls = false;
                showLoadingFailedDialog();
            } else {
                Log.d("MainActivity", "Trying over Proxy and forcing HLS");
                tryHls = true;
                castVideo("");
            }

        } else {
            Log.d("MainActivity", "Trying over Proxy");
            castViaProxy = true;
            castVideo("");
        }
    }

    /**
     * Cancelling the retry question counts as a use as well and ends proxy and HLS modes.
     */
    private void recordBackButtonUsage() {
        castViaProxy = false;
        tryHls = false;

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("cast_backbutton")
                    .setAction(currentUrl)
                    .setLabel(moviePlaying)
                    .build());
        }

        usesCount += 1;
        prefsEditor.putInt("usesCount", usesCount);
        prefsEditor.commit();
        showRatingOrSponsorMessage();
    }


	/**
	 * Asks whether the video plays on the TV: yes records the cast, try again climbs the proxy
	 * ladder, cancel records a back-button use.
	 */
	private void showRetryDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getResources().getString(R.string.cast_video_loaded_popup_title));
			builder.setCancelable(true);
			builder.setMessage(getResources().getString(R.string.cast_video_loaded_popup_msg_tryagain));
			builder.setPositiveButton(getResources().getString(R.string.cast_video_loaded_popup_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					recordCastUsage();
				}

			});
			builder.setNegativeButton(getResources().getString(R.string.cast_video_loaded_popup_tryagain), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					toggleProxyCast();
				}
			});		
			
			builder.setOnCancelListener(new AlertDialog.OnCancelListener(){
		        public void onCancel(DialogInterface dialog){
		        	recordBackButtonUsage();
		        }
		    });			

			AlertDialog alert = builder.create();
			alert.show();		
		} catch(WindowManager.BadTokenException e){
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}
	}
	

	private void showLoadingFailedDialog(){
		// Reports the failure with page and movie to analytics, then offers OK or a feedback
		// message.
		if (mTracker != null) {
			   mTracker.send(new HitBuilders.EventBuilder()
					 .setCategory("cast_failed")
					 .setAction(currentUrl)
					 .setLabel(moviePlaying)					 
					 .build());
		}		
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getResources().getString(R.string.cast_video_loading_failed_title));
			builder.setMessage(getResources().getString(R.string.cast_video_loading_failed_msg));
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cast_video_loading_failed_feedback), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showFeedbackVideoLoadingFailed();						
				}
			});				
			builder.setOnCancelListener(new AlertDialog.OnCancelListener(){
		        public void onCancel(DialogInterface dialog){

		        }
		    });	
			
			AlertDialog alert = builder.create();
			alert.show();		
		} catch(WindowManager.BadTokenException e){
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}  	
	} 
    
	 
    public static String getIPAddress() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ipAddress = String.format(Locale.US, "%d.%d.%d.%d",  (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),  (ip >> 24 & 0xff));
        return ipAddress;
    }   
    
    private void connectToCompatibleDevice() {    
    	
    	if (autoConnect) {
	        // The first compatible device in the map's iteration order is taken, and the loop
	        // breaks after it. Nothing happens while a device is already set.
	        if (connectedDevice == null && discoveryManager.getCompatibleDevices().size() > 0) {
	            Iterator<ConnectableDevice> iterator = discoveryManager.getCompatibleDevices().values().iterator();
	
	            while (iterator.hasNext()) {
	                ConnectableDevice device = iterator.next();
	
	                connectedDevice = device;
	
	                if (connectedDevice != null && !connectedDevice.isConnected()) {
	                	connectDevice();
	                }
	
	                break;
	            }
	        }
	        
    	} else {
			// Without auto-connect only the menu is refreshed.
			supportInvalidateOptionsMenu();			
    	}
        
    }   

    /**
     * connectedDevice must be set by the caller. The connecting view shows and status-text taps
     * are disabled until onDeviceReady or onConnectionFailed restores them.
     */
    private void connectDevice() {
        connectingLayout.setVisibility(View.VISIBLE);
		statusText.setOnClickListener(null);	
        connectedDevice.addListener(deviceListener);
        connectedDevice.connect();    	
    } 

    private void startDiscovery() {
        // The image URLs are built before discovery starts and embed the Wi-Fi address at this
        // moment.
        idleImageUrl = "http://" + getIPAddress() + ":51080/" + idleImagePath;
        iconImageUrl = "http://" + getIPAddress() + ":51080/" + iconImagePath;     	
        DiscoveryManager.init(getApplicationContext());
        CapabilityFilter capFilter = new CapabilityFilter("MediaPlayer.Play.Video");
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.addListener(discoveryListener);
        // DLNA services found over SSDP are registered here.
        discoveryManager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);   
        // This picker is what the cast-on menu item opens.
        devicePicker = new DevicePicker(this);
        discoveryManager.start();            
    }   

    /**
     * Leaves the app: stops any cast, disconnects, tears down discovery and finishes.
     * DiscoveryManager.destroy runs before the local instance is stopped and nulled.
     */
    private void shutdown() {
        if (connectedDevice != null) {
            if (connectedDevice.getMediaPlayer() == null) {
                connectedDevice.removeListener(deviceListener);
                connectedDevice.disconnect();
                connectedDevice = null;
            } else {
                stopPlayback();
                connectedDevice.disconnect();
            }
        }

        DiscoveryManager.destroy();
        
        if (discoveryManager != null) {
        	discoveryManager.stop();
        	discoveryManager = null;
        }

        if (devicePicker != null) {
        	devicePicker = null;
        }

        finish();
    } 
    
    private void setPaused(boolean isPaused) {
        
        // No-op without MediaControl; the outcome shows only through the next poll.
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        if (isPaused) {
            connectedDevice.getCapability(MediaControl.class).pause(commandResponseListener);
        } else {
            connectedDevice.getCapability(MediaControl.class).play(commandResponseListener);
        }
    }

    private void seekTo(int position) {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;
        

        connectedDevice.getCapability(MediaControl.class).seek(position, commandResponseListener);
    }

    
    /**
     * The stop command needs MediaControl, but the local state is reset in every case: the -1
     * values stop updateUi, and proxy and HLS modes end.
     */
    private void stopPlayback() {
        if (connectedDevice != null && connectedDevice.getCapability(MediaControl.class) != null) {
            connectedDevice.getCapability(MediaControl.class).stop(commandResponseListener);
        }

		duration = -1;
		currentPosition = -1;    	
		isBusy = false;
		castViaProxy = false;
		tryHls = false;
		dlnaServerRequested = false;
    } 

   
    
    /**
     * Four asynchronous requests; their listeners store results that the following updateUi calls
     * draw.
     */
    private void refreshPlaybackState() {
        //get play state, duration, position and media info
        requestPlayState();
        requestDuration();
        requestPosition();
        requestMediaInfo();
    }
    
    private void requestPlayState() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        connectedDevice.getCapability(MediaControl.class).getPlayState(playStateListener);    	
    }

    private void requestDuration() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        connectedDevice.getCapability(MediaControl.class).getDuration(durationListener);
    }

    private void requestPosition() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        connectedDevice.getCapability(MediaControl.class).getPosition(positionListener); 
    }
    
    private void requestMediaInfo() {
        if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null)
            return;

        connectedDevice.getCapability(DLNAService.class).getMediaInfo(mediaInfoListener);
    }
    
    private boolean isPlayingOrBuffering() {
        // Based on the last polled state, not a fresh query.
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null) {
            return false;
        }
        
    	return ( playState == MediaControl.PlayStateStatus.Playing || playState == MediaControl.PlayStateStatus.Buffering ); 
    }    
    
    private boolean isActiveSession() {
        // An active session needs MediaControl, a polled state of playing, paused or buffering,
        // and no idle image on screen (castConnected false).
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null || castConnected) {
            return false;
        }
        
    	return ( playState == MediaControl.PlayStateStatus.Playing || playState == MediaControl.PlayStateStatus.Paused || playState == MediaControl.PlayStateStatus.Buffering ); 
    } 
    
    /**
     * One-second redraw of the cast controls. It does nothing while buffering or while duration or
     * position is unknown.
     */
    private void updateUi() {

    	if (!isBusy && duration != -1 && currentPosition != -1){
    		
    		// Between polls the position moves on 1000 ms per tick while playing, so the time text
    		// advances; the next poll overwrites it.
    		if (currentPosition < duration){
	    		if ( isPlayingOrBuffering() ) {
	    			currentPosition += 1000;
	    		}    			
    		}

    		// Without a session the tap-to-cast line returns.
    		if (!isActiveSession()) {
    			multipleVideosTextView.setOnClickListener(multipleVideosClickListener);
    	    	
    			if (playbarEnabled) {
    				deviceInfoLayout.setVisibility(View.GONE);
    		    	statusText.setVisibility(View.VISIBLE);
    			}
    	    	
    	    	playPauseButton.setVisibility(View.GONE);

    			if (!TextUtils.isEmpty(movieUrlDisplayed)) {
	    	    	statusText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + movieUrlDisplayed);
	    			statusText.setOnClickListener(castClickListener);	
    			}
    			
    		} 

    		if (isActiveSession() && moviePlaying != null) {
    	    	if (playbarEnabled) {
    	    		multipleVideosTextView.setOnClickListener(null);
	    			// A duration of 0 is taken as a live stream.
	    			if (duration == 0){
	    				livestreamMode = true;
	    			} else {
	    				livestreamMode = false;
	    			}
	    	    	    			
	    	    	if (livestreamMode){
	    	    		seekBar.setEnabled(false);
	    	    		currentTimeText.setText("Live");
	    	    		durationText.setText("");
	    	    	} else {
	    	        	seekBar.setEnabled(true);
	    	    	}
	    	    			
	    	    	deviceInfoLayout.setVisibility(View.VISIBLE);
	    	    	statusText.setVisibility(View.GONE);
	    			
	    	    	// Example: position 90000 ms and duration 360000 ms give 90 and 360 seconds,
	    	    	// so progress 25 of 100.
	    	    	long currentPositionSeconds = Math.round(currentPosition / 1000.0);	
	    			long durationSeconds = Math.round(duration / 1000.0);
	    			
	    			// durationText here is a local string that shadows the field; the field is
	    			// reached as this.durationText.
	    			String currentPositionText = getFormattedTime(currentPosition);
	    			String durationText = getFormattedTime(duration);

	    			if (currentTimeText != null && this.durationText != null && ! livestreamMode && ! seekbarIsTracking){
	    				currentTimeText.setText(currentPositionText);
	    				this.durationText.setText(durationText);
	    			}
	
	    			if (livestreamMode){
	    				seekBar.setProgress(0);
	    			} else {
	    				if(seekBar != null && ! seekbarIsTracking) {
	    					int progress = (int)(((double)currentPositionSeconds/(double)durationSeconds) * 100);
		    				seekBar.setProgress(progress);
	    				}	    				
	    			}
    			
    	    		// Exactly one of play and pause is visible, following the polled state.
    	    		if (playButton != null && pauseButton != null){
        	    		if (isPlayingOrBuffering()){
        	    		  	playButton.setVisibility(View.GONE);
        	    		  	pauseButton.setVisibility(View.VISIBLE);
        	    		  }
        	    		  if (! isPlayingOrBuffering()){  
        	    		  	playButton.setVisibility(View.VISIBLE);
        	    		  	pauseButton.setVisibility(View.GONE);							  
        	    		  }
    	    		}
    			
    	    	}

		    	// play/pause button only for the displayed movie or while several video links are listed
	    		if (!moviePlaying.equals("")){
					// The compact play/pause control replaces tap-to-cast while the shown movie is
					// the one playing or several videos are listed; the status text then toggles
					// playback too.
					if (moviePlaying.equals(movieUrlDisplayed) || (videoUrlList != null && videoUrlList.size() > 1)){
						playPauseButton.setVisibility(View.VISIBLE);
						statusText.setText(movieUrlDisplayed);
						statusText.setOnClickListener(playClickListener);
						playPauseButton.setOnClickListener(playClickListener);
						castLayout.setVisibility(View.GONE);
		    		    if (isPlayingOrBuffering()){
		    		  	  playPauseButton.setVisibility(View.VISIBLE);		    		  	  
			    			if (Build.VERSION.SDK_INT >= 16) {
			    				playPauseButton.setBackground(getResources().getDrawable(R.drawable.ic_action_pause));		    				
			    			} else {
			    				playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_pause));	
			    			}		    		  	  
							playPauseButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		    		    }  
		    		    if (!isPlayingOrBuffering()){
		    		  	  
			    			if (Build.VERSION.SDK_INT >= 16) {	    				
			    				playPauseButton.setBackground(getResources().getDrawable(R.drawable.ic_action_play));
			    			} else {
			    				playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_play));
			    			}
    		    			
							playPauseButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);    			
		    		  	  
		    		    }
	    		    
					} 
					
	    		}	    		

		    	
    		}
    	}    	
    }	
	   
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void syncCookies() {
	    // From API 21 CookieManager.flush writes cookies to storage; earlier levels use
	    // CookieSyncManager.
	    if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	        CookieManager.getInstance().flush();
	    } else {
	        CookieSyncManager.getInstance().sync();
	    }
	}	  
	
	
	/**
	 * Stores each Set-Cookie header of the response for the URL so the WebView sends them on later
	 * requests; any failure returns before the sync.
	 */
	public void saveCookies(Response res, String url) {
		try {
			CookieManager.getInstance().removeExpiredCookie();
			for (String cookie : res.headers("Set-Cookie")) {
				CookieManager.getInstance().setCookie(url, cookie);
			}	
		} catch (Exception e) {
			return;
		}
	
		syncCookies();
	}	    	
		    
	
	private boolean isStaticResource(String url) {		
		if (!TextUtils.isEmpty(url)) {
			// Example: "style.css?v=2" and "logo.png" match, "clip.mp4" does not. Matching runs on
			// the lowercased URL and allows a trailing fragment or query.
			Pattern pattern = Pattern.compile("^.*(\\.css|\\/css|\\.js|\\.jpg|\\.png|\\.gif|\\.xml|\\.vtt|\\.srt|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json|\\.ico|\\.svg|like\\.php.*|sion\\.php.*|ents\\.php.*|_box\\.php|\\.dat|\\/ping|s\\.google\\.com.*)(#.*|\\?.*|$)");
			Matcher matcher = pattern.matcher(url.toLowerCase(Locale.getDefault()));

			return matcher.matches();
		} else {
			return false;
		}		
	}	    	
		

	/**
	 * Starts an HTTP server on port 50080 and a proxy on port 51080 on one shared AsyncServer;
	 * repeated calls do nothing until stopServer clears isProxyServerStarted.
	 */
	public static void startServer() {
		    		    
		if (! isProxyServerStarted) {
			if (asyncServer == null){
			    asyncServer = new AsyncServer();			
			}
			
		    if (httpServer == null && asyncServer != null) {		    	
		        httpServer = new AsyncHttpServer();
		        
		        httpServer.get("/videoList.xml", new HttpServerRequestCallback() {
		            @Override
		            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
		                response.getHeaders().add("Access-Control-Allow-Origin", "*");
		                // A fixed text reply for checking that the server answers.
		                response.send("Test: webserver + proxy funktionieren");
		            }
		        });
		        
		        httpServer.listen(asyncServer, 50080);	    
		    }
		    
		    if (proxyServer == null && asyncServer != null) {
		    	proxyServer = new AsyncProxyServer(asyncServer);
		    	// a TV asks for http://<Wi-Fi address>:51080/<original URL>: fetch the original URL, query included, for it
		    	final AsyncHttpClient proxyClient = new AsyncHttpClient(asyncServer);
		    	// The route matches any path that is a full http or https URL.
		    	proxyServer.get("/https?://.*", new HttpServerRequestCallback() {
		            @Override
		            public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
		                Uri uri = Uri.parse(((AsyncHttpServerRequestImpl) request).getStatusLine().split(" ")[1].substring(1));
		                // The Host header is replaced so the remote server sees its own host
		                // rather than the local address.
		                request.getHeaders().set("Host", uri.getEncodedAuthority());
		                proxyClient.execute(new AsyncHttpRequest(uri, request.getMethod(), request.getHeaders()), new HttpConnectCallback() {
		                    @Override
		                    public void onConnectCompleted(Exception ex, AsyncHttpResponse remoteResponse) {
		                        // A connection error answers 500 with the exception message;
		                        // success streams the remote response back.
		                        if (ex != null) {
		                            response.code(500);
		                            response.send(ex.getMessage());
		                        } else {
		                            response.proxy(remoteResponse);
		                        }
		                    }
		                });
		            }
		        });
			    proxyServer.listen(asyncServer, 51080);			    
		    }
		    
		    isProxyServerStarted = true;
		}
	}
	 
	public static void stopServer() {
		
		Log.d("MainActivity", "stopServer");
		
	  // Does nothing while keepServersAlive is set; otherwise every server is stopped and nulled
	  // so startServer builds them anew.
	  if (! keepServersAlive) {	
		if (proxyServer != null) {
			proxyServer.stop();
			proxyServer = null;
		}	
	
		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;
		}
	
		if (asyncServer != null) {
			asyncServer.stop();
			asyncServer = null;
		}
		
		isProxyServerStarted = false;
	  }
	}	    	
	
	private void startKeepAwake() {

       // The service is started through the application context, so it is not tied to this
       // activity's lifetime.
       if (keepAwakeService == null){
    	   Intent serviceIntent = new Intent(context.getApplicationContext(), KeepAwakeService.class);
	       serviceIntent.setPackage(context.getApplicationContext().getPackageName());
	       context.getApplicationContext().startService(serviceIntent);        	   	        	   
       }
						
	}	

	private void stopKeepAwake() {
		  // Stops the keep-awake service; stopping one that is not running has no effect.
		  Intent service = new Intent(context.getApplicationContext(), KeepAwakeService.class);
		  context.getApplicationContext().stopService(service);		
	}	
	

	 
	 private void openIntro(){
	   	  // The intro opens from API 9 on.
	   	  if (sdkVersion >= 9){
	   		  startActivity(new Intent(this, IntroActivity.class));	
	   	  }	    	 
	    }    
	
	
	/**
	 * Sends the idle image only when the device reports Idle or Finished and neither the image nor
	 * a cast is shown. Media is closed first, then the image is displayed whether closing
	 * succeeded or failed.
	 */
	private void showIdleImage() {
		
		  if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null) {
	            return;
		  }

	      connectedDevice.getCapability(MediaControl.class).getPlayState(new MediaControl.PlayStateListener() {
	        @Override
	        public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
	        	onPlayStateReceived(playStateStatus);
	        }
	
	
			public void onPlayStateReceived(MediaControl.PlayStateStatus playStateStatus) {
				playState = playStateStatus;
				
				if (!castConnected && !isDisplayingImage && (playState == MediaControl.PlayStateStatus.Idle || playState == MediaControl.PlayStateStatus.Finished )) {
					// This title is the one mediaInfoListener recognizes to set castConnected.
					final MediaInfo mediaInfo = new MediaInfo(idleImageUrl, "image/jpeg", "Video & TV Cast", "");
					
					if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null) {
			            return;
					} else {
						connectedDevice.getCapability(DLNAService.class).closeMedia(null, new ResponseListener<Object>(){
								@Override
								public void onSuccess(Object object) {
									//display image						
									if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null) {
							            return;
									} else {
										connectedDevice.getCapability(DLNAService.class).displayImage(mediaInfo, imageLaunchListener);									
									}								
								}	
								@Override
								public void onError(ServiceCommandError error) {
									//display image						
									if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null) {
							            return;
									} else {
										connectedDevice.getCapability(DLNAService.class).displayImage(mediaInfo, imageLaunchListener);
									}								
								}								
						});													
						
						// isDisplayingImage blocks repeats for 5000 ms while the image launch is
						// pending.
						isDisplayingImage = true;
						
						
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
				                runOnUiThread(new Runnable() {								
									@Override
									public void run() {												
										isDisplayingImage = false;									
									}
				                });
				            }
						}, 5000);							
					}
					

				}
								
			}

	        @Override
	        public void onError(ServiceCommandError error) {
	        }
	    });	    		
	}

	/**
	 * Chrome client for page titles, JavaScript dialogs, storage quotas, load progress and HTML5
	 * fullscreen video.
	 */
	class VideoChromeClient extends WebChromeClient implements
			android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener,
			android.media.MediaPlayer.OnPreparedListener {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
										 boolean isUserGesture, Message resultMsg) {
			// Returning true with resultMsg unsent opens no new window.
			return true;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Returning true keeps page console messages out of the log.
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String sTitle) {
			super.onReceivedTitle(view, sTitle);

			// Empty titles become "Web Page", the title the bookmarks screen then receives.
			if (sTitle != null && sTitle.length() > 0) {
			 currentWebpageTitle = sTitle;
			} else {
			currentWebpageTitle = "Web Page";
			}
		}

		/**
		 * JavaScript dialogs of the page are suppressed; unless the ad blocker
		 * is enabled, an ad blocker message is shown instead.
		 */
		@Override
		public boolean onJsBeforeUnload(final WebView view, String url,
										  final String message, final JsResult result) {

			if (!adBlockerEnabled) {
			try {
			showJsDialog(message, "message");
			} catch (Exception e) {
				Log.e("MainActivity", "[ckr] Exception in onJsBeforeUnload: " + e.toString());
			}
		}

			// Confirming lets the page unload. Alert, confirm and prompt below are cancelled
			// instead, so the page sees them dismissed.
			result.confirm();
			return true; //I am handling it. No need to show. You may show your own alert here.

		}

		@Override
		public boolean onJsAlert(final WebView view, String url,
										  final String message, final JsResult result) {

			if (!adBlockerEnabled) {
				try {
					showJsDialog(message, "alert");
				} catch (Exception e) {
					Log.e("MainActivity", "[ckr] Exception in onJsAlert: " + e.toString());
				}
			}

			result.cancel();
			return true; //I am handling it. No need to show. You may show your own alert here.

		}

		@Override
		public boolean onJsConfirm(final WebView view, String url,
										  final String message, final JsResult result) {

			if (!adBlockerEnabled) {
				try {
					showJsDialog(message, "confirmation");
				} catch (Exception e) {
					Log.e("MainActivity", "[ckr] Exception in onJsConfirm: " + e.toString());
				}
			}

			result.cancel();
			return true; //I am handling it. No need to show. You may show your own alert here.

		}

		@Override
		public boolean onJsPrompt(final WebView view, String url,
										   final String message, final String defaultValue, final JsPromptResult result) {

			if (!adBlockerEnabled) {
				try {
					showJsDialog(message, "prompt");

				} catch (Exception e) {
					Log.e("MainActivity", "[ckr] Exception in onJsPrompt: " + e.toString());
				}
			}

			result.cancel();
			return true; //I am handling it. No need to show. You may show your own alert here.

	}

		/** Ad Blocker Ad Message and Purchase Button **/
		private void showJsDialog(final String message, final String dialogType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.context);

					builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));

					builder.setCancelable(true);

					// Users with an ad-free purchase see the page message and a settings link to
					// turn the blocker on; others see it with a store button whose taps go to
					// analytics.
					if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
						builder.setMessage(
								String.format(
										getResources().getString(R.string.browser_adblocker_disabled_js_message),
										message));

							// Open the settings to enable the ad blocker
							builder.setPositiveButton(getResources().getString(R.string.browser_adblocker_enable_adblocker),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Intent settingsIntent = new Intent(context, SettingsActivity.class);
									settingsIntent
											.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(settingsIntent);
								}
							})
								.setNegativeButton(getResources().getString(R.string.browser_adblocker_close_popup_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
									}
								}
								)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {

								}
							});

					} else {
							builder.setMessage(
									String.format(
									getResources().getString(R.string.browser_adblocker_js_message),
										message));

						// Or open IAB purchase interface
						builder.setPositiveButton(
									getResources().getString(R.string.browser_adblocker_get_adblocker),
									new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										/** Tracker **/
											if (mTracker != null) {
												mTracker.send(new HitBuilders.EventBuilder()
														.setCategory("js_popup")
														.setAction("go_to_shop")
														.build());
									    }


										Intent purchaseIntent = new Intent(MainActivity.context,
												IABStoreActivity.class);
										purchaseIntent
												.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										startActivity(purchaseIntent);
									}
								})
								.setNegativeButton(getResources().getString(R.string.browser_adblocker_close_popup_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												/** Tracker **/
												if (mTracker != null) {
													mTracker.send(new HitBuilders.EventBuilder()
															.setCategory("js_popup")
															.setAction("later")
															.build());
												}
											}
										}
								)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {

									}
								});
						}

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}

		/*
		 * Return a progress bar for the chrome client, to is display when videos
		 * are loading in full screen in the custom content view.
		 */
		@Override
		public View getVideoLoadingProgressView() {
			// Indeterminate spinner shown while fullscreen video buffers.
			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			return progressBar;
		}

		/**
		 * Handle storage quota reached events by allocating more space.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long quota, long estimatedDatabaseSize, long totalQuota,
											WebStorage.QuotaUpdater quotaUpdater) {

			// Increase to current total quota + estimated size.
			long newQuota = totalQuota + estimatedDatabaseSize;
			// Example: totalQuota 5 MB and estimated size 2 MB give a new quota of 7 MB.
			quotaUpdater.updateQuota(newQuota);

		}

		/**
		 * Handle application cache quota reached events by allocating more space.
		 *
		 * @param spaceNeeded
		 *            The amount of cache needed.
		 * @param totalUsedQuota
		 *            The total storage used by this cache.
		 * @param quotaUpdater
		 *            The callback used to set the new quota.
		 */
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
											 WebStorage.QuotaUpdater quotaUpdater) {
			// The cache grows by exactly the space needed.
			quotaUpdater.updateQuota(totalUsedQuota + spaceNeeded);
		}

		/**
		 * Show the page loading progress in the progress bar
		 *
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar appears when a load below 100 starts and hides at 100.
			if (newProgress < 100
					&& loadingProgressBar.getVisibility() == ProgressBar.GONE) {
				loadingProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
			loadingProgressBar.setProgress(newProgress);
			if (newProgress == 100) {
				loadingProgressBar.setVisibility(ProgressBar.GONE);
			}
		}

		/**
		 * Called when the page shows a view in fullscreen, e.g. a playing video
		 *
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Volume keys control the music stream while fullscreen.
			super.onShowCustomView(view, callback);
			((Activity) context)
					.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			customViewShowing = true;
			customViewCallback = callback;

			// Read the playing video's url via reflection on older WebViews
			if (view instanceof FrameLayout) {
				// Below KitKat the video URL is read out of the WebView's internal player: from
				// API 11 through the outer instance of HTML5VideoFullScreen$VideoSurfaceView and
				// its mUri field, from API 9 through VideoView's mUri. Failures only print the
				// stack trace.
				FrameLayout frame = (FrameLayout) view;
				if (sdkVersion < Build.VERSION_CODES.KITKAT) {
					// Detect video Url if system version is lower than KITKAT
					if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
						try {
							Class<?> htmlVideoFullScreen = Class
									.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
							Field field = htmlVideoFullScreen
									.getDeclaredField("this$0");
							field.setAccessible(true);
							Object videoFullScreen = field.get(frame
									.getFocusedChild());
							field = field.getType().getSuperclass()
									.getDeclaredField("mUri");
							field.setAccessible(true);
							Uri uri = (Uri) field.get(videoFullScreen);
							// Stored without a popup; the next parseHTML run offers it through
							// supportedVideoFound if it is not listed yet.
							detectedVideoUrl = uri.toString();

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
						if (frame.getFocusedChild() instanceof VideoView) {
							VideoView videoView = (VideoView) frame
									.getFocusedChild();
							Field field;
							try {
								field = VideoView.class.getDeclaredField("mUri");
								field.setAccessible(true);
								Uri uri = (Uri) field.get(videoView);
								detectedVideoUrl = uri.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				// A VideoView child is moved into the app's own fullscreen frame so its completion
				// closes fullscreen; other views are wrapped as they are.
				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView videoView = (VideoView) frame.getFocusedChild();
					frame.removeView(videoView);
					wrapInFullscreenFrame(videoView);

					fullscreenVideoView = videoView;
					fullscreenVideoView
							.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(android.media.MediaPlayer mp) {
									exitFullscreenVideo();
								}
							});
					fullscreenVideoView
							.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(android.media.MediaPlayer mp, int what,
													   int extra) {
									// Returning false lets the default error handling run.
									return false;
								}
							});
				} else {
					wrapInFullscreenFrame(view);
				}
			}
		}

		/**
		 * Ignores the requested orientation and shows the view like
		 * onShowCustomView(View, CustomViewCallback).
		 */
		@Override
		public void onShowCustomView(View view, int requestedOrientation,
									CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			exitFullscreenVideo();
		}

		@Override
		public void onPrepared(android.media.MediaPlayer mp) {

		}

		@Override
		public void onCompletion(android.media.MediaPlayer mp) {
			onHideCustomView();
		}

		@Override
		public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
			return false;
		}

		public void exitFullscreenVideo() {
			// Order: stop the video, remove the frame, tell the WebView the view is hidden,
			// restore the default volume stream. Nothing happens when no custom view is showing.
			if (isCustomViewShowing()) {
				if (fullscreenVideoView != null) {
					fullscreenVideoView.stopPlayback();
				}
				contentFrame.removeView(customViewContainer);
				customViewCallback.onCustomViewHidden();
				((Activity) context)
						.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
				customViewShowing = false;
			}
		}

		/**
		 * Show the given view in fullscreen. To accomplish this, we wrap the
		 * given view in a black layout that closes on the back key, and add it
		 * in the center of the content frame.
		 */
		private void wrapInFullscreenFrame(View view) {
			customViewContainer = new FrameLayout(context) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					// Back key up closes fullscreen; other keys pass on.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						exitFullscreenVideo();
						return true;
					}

					return super.dispatchKeyEvent(event);
				}
			};
			customViewContainer.setBackgroundResource(R.color.black);
			customViewContainer.addView(view);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			// Added centered over the whole window.
			contentFrame.addView(customViewContainer, layoutParams);

			customViewShowing = true;
		}

		public boolean isCustomViewShowing() {
			return customViewShowing;
		}
	}

	/**
	 * WebView client that blocks or reports ads, watches redirects, picks the user agent per host
	 * and probes resources for video content.
	 */
	class BrowserWebViewClient extends WebViewClient {


        /**
         * Built when initUI creates this client, after onCreate has set context.
         */
        private AdBlocker adBlocker = new AdBlocker(MainActivity.context);


		/**
		 * Remember the new URL, update the URL bar and menu, and inject the
		 * video type override, every time a new page starts loading.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Reset the ad blocker override when leaving the last visited domain
			try {
				// A page outside the last visited domain ends the ad-block override; a malformed
				// last URL leaves it as it is.
				if (!url.contains(AdBlocker.getDomainNew(lastVisitedUrl))) {
					adBlockOverride = false;
				}
			} catch (MalformedURLException e) {
			}

			lastVisitedUrl = url;
			// Stored at every page start so it can become the next start page.
			prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
			prefsEditor.commit();

			if (menu != null) {
				MenuItem refreshItem = menu.findItem(R.id.refresh_menu_item);
				refreshItem.setVisible(false);

				MenuItem cancelItem = menu.findItem(R.id.cancel_loading_menu_item);
				cancelItem.setVisible(true);
			}

			isLoading = true;

			// The address bar follows the page, redirects included.
			urlEditText.setText(url);

			showBannerAd();

			// JavaScript injection into HTML5 video element
			if (webView != null && url.startsWith("http")) {
				// Makes canPlayType answer "probably" for mp4 and HLS types and "" otherwise, so
				// pages that ask it offer mp4 or HLS sources. The injected_types guard installs it
				// once per document.
				webView.loadUrl("javascript:" +
						"if (injected_types != 1) {" +
						"\tvar injected_types=1;" +
						"   window.HTMLVideoElement.prototype.canPlayType = function(type) {" +
						"      return type.indexOf('video/mp4') > -1 ? 'probably' : type.indexOf('application/x-mpegURL') > -1 ? 'probably' : '';" +
						"   };" +
						"}else {}");
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Update interface when page finishes loading
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			currentPageUrl = url;

			// JavaScript injection: page HTML parsing and HTML5 video element
			if (webView != null && url != null && url.startsWith("http")) {
				// Sends the document URI and HTML to parseHTML at once and every 3000 ms after,
				// installed once per document thanks to the injected guard.
				webView.loadUrl("javascript:" +
						"if (injected != 1){" +
						"\tvar injected=1;" +
						"\twindow.HtmlViewer.parseHTML(document.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" +
						"\twindow.setInterval(function(){" +
						"\t\twindow.HtmlViewer.parseHTML(" +
						"\t\t\tdocument.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'" +
						"\t\t);" +
						"\t}, 3000);" +
						"}else {}");

				// Wraps HTMLVideoElement.play so every play call first reports the element's src
				// to videoSrc and then plays as before.
				webView.loadUrl("javascript:" +
						"if (injected_video != 1) {" +
						"\tvar injected_video=1;" +
						"   window._origVideoPlayProto = window.HTMLVideoElement.prototype.play;" +
						"   window.HTMLVideoElement.prototype.play = function() {" +
						"      var v = this;" +
						"      window.HtmlViewer.videoSrc(v.src);" +
						"      window._origVideoPlayProto.apply(v, arguments);" +
						"   };" +
						"}else {}");
			}

			currentUrl = url;

			if (view != null && view.getTitle() != null && view.getTitle().length() > 0) {
				currentWebpageTitle = view.getTitle();
			} else {
				currentWebpageTitle = "Web Page";
			}


			if (menu != null) {
				MenuItem refreshItem = menu.findItem(R.id.refresh_menu_item);
				refreshItem.setVisible(true);

				MenuItem cancelItem = menu.findItem(R.id.cancel_loading_menu_item);
				cancelItem.setVisible(false);
			}

			isLoading = false;
			// Cookies are written out after each finished page.
			syncCookies();

			showBannerAd();
		}

		/**
		 * Handle error
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
									WebResourceError error) {
			super.onReceivedError(view, request, error);

			if (sdkVersion >= Build.VERSION_CODES.M) {
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

		}

		/**
		 * SSL Handling Error Associated With Invalid Certificate & Browser
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
									   SslError error) {
			int errorCode = error.getPrimaryError();

			// Shows the certificate problem and lets the user proceed or cancel.
			showSslErrorDialog(view, handler, error, errorCode);
		}

		@SuppressLint("NewApi")
		private void showSslErrorDialog(WebView view,
										final SslErrorHandler handler, SslError error, int errorCode)
				throws Resources.NotFoundException {

			String errorMessage = "";
			String errorTitle = getResources().getString(R.string.sslErrorTitle);
			String failingUrl;

			// Below API 14 the URL is cut from SslError.toString after its last " on URL: "; 9 is
			// that marker's length.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				failingUrl = error.getUrl();
			} else {
				failingUrl = error.toString();
				failingUrl = failingUrl.substring(failingUrl.lastIndexOf(" on URL: ") + 9);
			}

			String websiteWarning = getResources().getString(
					R.string.sslWebsiteWarning);
			String proceedQuestion = getResources().getString(
					R.string.sslProceedQuestion);

			// Untrusted, host mismatch and date errors each get their own title and text; other
			// codes keep the generic title and an empty message.
			if (errorCode == SslError.SSL_UNTRUSTED) {
				// The certificate authority is not trusted
				errorMessage = String
						.format(getResources().getString(R.string.sslUntrustedMessage),
								failingUrl);
				errorTitle = getResources().getString(R.string.sslUntrustedTitle);
			} else if (errorCode == SslError.SSL_IDMISMATCH) {
				// Hostname mismatch
				String hostname = error.getCertificate().getIssuedTo().getCName();
				errorMessage = String.format(getResources().getString(
						R.string.sslIdMismatchMessage), failingUrl, hostname);

				errorTitle = getResources().getString(R.string.sslIdMismatchTitle);
			} else if (errorCode == SslError.SSL_DATE_INVALID) {
				Date now = Calendar.getInstance().getTime();
				Date expires = error.getCertificate().getValidNotAfterDate();

				// The certificate has expired for the current device date
				if (now.after(expires)) {
					// Expired when the current date lies after the end date, otherwise not yet
					// valid.
					errorMessage = String.format(getResources().getString(
							R.string.sslExpiredMessage), failingUrl, expires.toString());

					errorTitle = getResources().getString(R.string.sslExpiredTitle);
				} else {
					Date issued = error.getCertificate().getValidNotBeforeDate();

					errorMessage = String.format(getResources().getString(
							R.string.sslNotYetValidMessage), failingUrl, issued.toString());


					errorTitle = getResources().getString(R.string.sslNotYetValidTitle);
				}
			}

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.context);

				builder.setMessage(errorMessage + " " + websiteWarning + "\n\n" + proceedQuestion)
						.setTitle(errorTitle);

				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								handler.proceed();
							}
						});

				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								handler.cancel();
							}
						});

				AlertDialog dialog = builder.create();
				// The dialog cannot be dismissed, so one of the two buttons decides.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}

        @Override
        public void onReceivedHttpAuthRequest(final WebView view,
                                              final HttpAuthHandler handler, final String host, final String realm) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText usernameEditText = new EditText(context);
                final EditText passwordEditText = new EditText(context);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(usernameEditText);
                layout.addView(passwordEditText);
                usernameEditText.setHint(getResources().getString(
                        R.string.browser_http_auth_username));
                passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                passwordEditText.setHint(getResources().getString(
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
                                        String username = usernameEditText.getText()
                                                .toString();
                                        String password = passwordEditText.getText()
                                                .toString();
                                        // Username and password are trimmed before being passed
                                        // on; cancelling the dialog also cancels the request.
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
                                    public void onCancel(DialogInterface dialog) {
                                        handler.cancel();
                                    }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }

        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            // The form is resent without asking.
            resend.sendToTarget();
            super.onFormResubmission(view, dontResend, resend);
        }

        /**
         * Decides each navigation; returning true means the WebView does not load the URL itself.
         * Order: ad blocking or ad warning, the shop link, a direct video link, then handling by
         * scheme.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // With the blocker on, an ad link is refused and a snackbar's action loads the address
            // bar text again and sets adBlockOverride. With it off, the first ad link of a page
            // gets a warning snackbar, red with a store dialog without an ad-free purchase and
            // with a settings link otherwise; the URL then goes through the checks below.
            if (!adBlockOverride) {

                if (adBlockerEnabled) {
                    if (adBlocker.checkIfAd(url)) {
                        snackbarShowing = true;
                        final Snackbar snackbar = Snackbar.make(snackbarAnchorView, getResources().getString(R.string.browser_adblocker_snackbar_message_link_clicked), Snackbar.LENGTH_LONG)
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
                                        // handleLoadUrl clears adBlockOverride, so it is set after
                                        // that call for the override to hold.
                                        handleLoadUrl(false, false);
                                        adBlockOverride = true;
                                    }
                                });
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.parseColor("#00beff"));
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setMaxLines(3);
                        snackbar.show();
                        return true;
                    }
                } else if (!adSnackbarShown && !snackbarShowing && adBlocker.checkIfAd(url)) {
                    final Snackbar snackbar;
                    View snackbarView;
                    if (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) {
                        snackbarShowing = true;
                        snackbar = Snackbar.make(snackbarAnchorView, getResources().getString(R.string.browser_adblocker_snackbar_message_ads_tracking), Snackbar.LENGTH_LONG)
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
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    context);
                                            builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                                            builder.setMessage(getResources().getString(R.string.browser_adblocker_snackbar_popup_message_redirection))
                                                    .setCancelable(true)
                                                    .setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            if (mTracker != null)
                                                                mTracker.send(new HitBuilders.EventBuilder()
                                                                        .setCategory("adblocker_multiple_ads_popup")
                                                                        .setAction("go_to_shop").build());
                                                            Intent shopIntent = new Intent(context, IABStoreActivity.class);
                                                            shopIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                            startActivity(shopIntent);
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
                                            AlertDialog alertDialog = builder.create();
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
                        snackbarView.setBackgroundColor(Color.RED);
                    } else {
                        snackbarShowing = true;
                        snackbar = Snackbar.make(snackbarAnchorView, getResources().getString(R.string.browser_adblocker_snackbar_message_redirection), Snackbar.LENGTH_LONG)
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
                                        Intent settingsIntent = new Intent(context, SettingsActivity.class);
                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(settingsIntent);
                                    }
                                });
                        snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.parseColor("#00beff"));
                    }
                    TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    textView.setMaxLines(3);
                    snackbar.show();
                    adSnackbarShown = true;
                    adPopupShown = true;
                }
            }

            // This shop link opens the in-app store and the method returns true, so the page
            // stays.
            if (url.equals("http://video-tv-cast.com/shop")) {
                if (mTracker != null)
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("browser").setAction("go_to_shop")
                            .build());
                Intent shopIntent = new Intent(context, IABStoreActivity.class);
                shopIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(shopIntent);
            } else if (detectVideoLinkInUrl(url, null, true)) {
                // A direct video link is not loaded; interceptRequest stops probing until the next
                // reset.
                filteringDisabled = true;
            } else {
                String targetUrl;
                // Play Store web links are turned into market links.
                if (url.startsWith("https://play.google.com/store/apps/details?")) {
                    targetUrl = url.replace("https://play.google.com/store/apps/details?", "market://details?");
                } else {
                    targetUrl = url;
                }
                // Market links to the ultimate app are only counted in analytics here.
                if (targetUrl.startsWith("market://") && targetUrl.contains("ultimate")) {
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("ultimate_link")
                                .setAction("ultimate_link_startpage").build());
                    }
                }

                // Store links for other packages are always consumed here. Links whose text
                // contains "de.zallarex" skip this block and reach the generic intent handling at
                // the end.
                if (targetUrl.startsWith("market://") && !targetUrl.contains("de.zallarex")) {
                    // Without an ad-free purchase a dialog offers the store, dismiss or opening
                    // the store app; with one the store app opens directly.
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
                                            Intent shopIntent = new Intent(context, IABStoreActivity.class);
                                            shopIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                            startActivity(shopIntent);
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
                                            // while the other path opens the rewritten targetUrl.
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
                        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                        startActivity(open);
                    }
                    return true;
                } else if (targetUrl.startsWith("https://maps.google.") || targetUrl.startsWith("intent://maps.google.")) {
                    // Intent-style map links are turned back into https and cut at "#Intent;".
                    if (targetUrl.contains("intent://")) {
                        targetUrl = targetUrl.replace("intent://", "https://");
                        if (targetUrl.contains("#Intent;")) {
                            targetUrl = targetUrl.substring(0, targetUrl.indexOf("#Intent;"));
                        }
                    }
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(open);
                    return true;
                } else if (targetUrl.startsWith("mailto:")) {
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(open);
                    return true;
                } else if (targetUrl.startsWith("tel:")) {
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(open);
                    return true;
                } else if (targetUrl.startsWith("rtsp://") || targetUrl.startsWith("rtmp://")) {
                    // RTSP and RTMP links cannot be cast; a dialog says so and the link is not
                    // opened.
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
                } else if (targetUrl.startsWith("http:") || targetUrl.startsWith("https:")) {
                    // Web links are loaded in this WebView after a reset, with the agent chosen by
                    // host as in setUserAgentForUrl.
                    reset();
                    currentUrl = targetUrl;
                    playPauseButton.setVisibility(View.GONE);
                    statusText.setOnClickListener(castClickListener);
                    if (useDesktopUserAgent) {
                        webView.getSettings()
                                .setUserAgentString(
                                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                        webView.loadUrl(targetUrl);
                    } else {
                        if (targetUrl.contains("3sat.de")
                                || targetUrl.contains("daserste.de")) {
                            webView.getSettings().setPluginState(
                                    WebSettings.PluginState.OFF);
                        }
                        if (targetUrl.contains("youtube.com")
                                && sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                            webView.getSettings().setUserAgentString(
                                    iosUserAgent);
                            webView.loadUrl(targetUrl);
                        } else if (targetUrl.contains("dailymotion")
                                || targetUrl.contains("dmcdn")) {
                            webView.getSettings().setUserAgentString(
                                    userAgentDailymotion);
                            webView.loadUrl(targetUrl);
                        } else if (targetUrl.contains("daserste.de")) {
                            webView.getSettings().setUserAgentString(
                                    iosUserAgent);
                            webView.loadUrl(targetUrl);
                        } else if (targetUrl.contains("vimeo.com")) {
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
                            webView.loadUrl(targetUrl);
                        } else if (targetUrl.contains("vevo.com")) {
                            webView.getSettings().setUserAgentString(
                                    iosUserAgent);
                            webView.loadUrl(targetUrl);
                        } else {
                            // YouTube embed pages open as the watch page.
                            if (targetUrl.contains("youtube.com/embed/")) {
                                targetUrl = targetUrl.replace("youtube.com/embed/",
                                        "youtube.com/watch?v=");
                            }
                            webView.getSettings().setUserAgentString(
                                    userAgentDefault);
                            webView.loadUrl(targetUrl);
                        }
                    }
                    return true;
                } else if (targetUrl.equals("about:blank")) {
                    return true;
                } else {
                    try {
                        final Intent intent = new Intent();

                        // Other schemes are parsed as intent URIs. The target component and
                        // selector are cleared and BROWSABLE added, so the intent resolves like a
                        // browsable link. If nothing can handle it, the browser_fallback_url extra
                        // is loaded when present.
                        final Intent appIntent = intent.parseUri(targetUrl, Intent.URI_INTENT_SCHEME);
                        if (null != appIntent) {
                            appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            appIntent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                appIntent.setSelector(null);
                            }
                            view.stopLoading();
                            if (context.getPackageManager().resolveActivity(appIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) { // Can the app handle the intent? If so start it.
                                context.startActivity(appIntent);
                            } else {           // Fallback to the link in the intent.
                                String fallbackUrl = appIntent.getStringExtra("browser_fallback_url");
                                if (!TextUtils.isEmpty(fallbackUrl)) {
                                    webView.loadUrl(fallbackUrl);
                                }
                            }
                            return true;
                        }
                        // Returning false lets the WebView handle a URL that produced no intent.
                        return false;

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // A navigation the user started resets all redirect and ad counters, so warnings can
            // appear again. userNavigation is cleared at the end of this method, so the reset
            // applies to one history update only.
            if(userNavigation){
                historyUpdateCount = 0;
                hostChangeCount = 0;
                adSnackbarShown = false;
                adCounter = 0;
                if(null != adsCounterArray)
                    adsCounterArray.clear();
            }
            historyUpdateCount++;
            // Checked before hostChangeCount is updated below, so the snackbar appears on the update
            // after the first cross-host change. Example: a.com → b.com sets hostChangeCount to 1,
            // and the next update shows it. adSnackbarShown limits it to once per reset.
            if(hostChangeCount == 1 && !adBlockerEnabled && !adSnackbarShown && !snackbarShowing){
                // With an ad-free purchase the snackbar lasts 10 seconds and links to the
                // settings; otherwise it is red, lasts 7 seconds and opens a store dialog.
                snackbarShowing=true;
                String snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_redirection);
                String buttonText = getResources().getString(R.string.browser_adblocker_snackbar_action_button);
                Snackbar snackbar;
                View snackbarView;
                if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE
                        || isBackPressed) {
                    snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_redirection);
                    snackbar =  Snackbar.make(snackbarAnchorView, snackbarText, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .setDuration(10000)
                            .setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    snackbarShowing=false;
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {}
                            })
                            .setAction(getResources().getString(R.string.browser_adblocker_snackbar_disabled_action_button),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        Intent intent = new Intent(context, SettingsActivity.class);

                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                        }
                                    });
                    snackbarView = snackbar.getView();
                    int color = Color.parseColor("#00beff");
                    snackbarView.setBackgroundColor(color);
                }
                else {
                    snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_redirection);
                    buttonText = getResources().getString(R.string.browser_adblocker_snackbar_action_button);
                    snackbar =  Snackbar.make(snackbarAnchorView, snackbarText, Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .setDuration(7000)
                            .setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    snackbarShowing=false;
                                }

                                @Override
                                public void onShown(Snackbar snackbar) {}
                            })
                            .setAction(buttonText,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                                                builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                                                builder.setMessage(getResources().getString(R.string.browser_adblocker_snackbar_popup_message_redirection));
                                                builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                if (mTracker != null) {
                                                                    mTracker.send(new HitBuilders.EventBuilder()
                                                                            .setCategory("adblocker_redirect_popup")
                                                                            .setAction("go_to_shop")
                                                                            .build());
                                                                }
                                                                Intent intent = new Intent(MainActivity.context, IABStoreActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                                startActivity(intent);
                                                            }
                                                        });
                                                builder.setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(final DialogInterface dialog, final int id) {
                                                                if (mTracker != null) {
                                                                    mTracker.send(new HitBuilders.EventBuilder()
                                                                            .setCategory("adblocker_redirect_popup")
                                                                            .setAction("later")
                                                                            .build());
                                                                }
                                                                dialog.cancel();
                                                            }
                                                        });

                                                final AlertDialog alert = builder.create();
                                                alert.show();

                                            }
                                            catch (WindowManager.BadTokenException e){
                                                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                            }
                                        }
                                    });
                    snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(Color.RED);
                }
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.show();
                adSnackbarShown = true;
            }
            // Hosts are compared through AdBlocker.getDomain; a null host or a parse error counts
            // as a different host.
            boolean same = false;
            try {
                String lastHost = AdBlocker.getDomain(lastUrl);
                String host = AdBlocker.getDomain(url);
                if (lastHost != null && host != null) {
                    same = lastHost.equals(host);
                } else {
                    same = false;
                }
            } catch (URISyntaxException e) {
                // no need
            }
            // Example: after the user loads host A, a redirect to host B that the user did not
            // start raises hostChangeCount to 1, and the next update shows the snackbar. After an
            // ad popup, a user-started host change also counts. With lastUrl empty, as after a
            // reset, the count returns to 0.
            if(TextUtils.isEmpty(lastUrl)){
                hostChangeCount = 0;
            } else if(!same) {
                if (!same && !userNavigation) {
                    hostChangeCount++;
                } else if (!same && adPopupShown){
                    hostChangeCount++;
                }
            }
            lastUrl = url;
            userNavigation = false;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            try {
                // Below API 21 this older callback is in use; from 21 the WebResourceRequest
                // overload below takes over. Exceptions fall back to normal loading.
                if (sdkVersion < 21) {
                    WebResourceResponse res = interceptRequest(url, null);
                    if (res != null)
                        return res;
                }
            } catch (Exception e) {
                // ignored
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
            try {

                    String method = request.getMethod();
                    // Only GET requests are inspected; others load normally.
                    if (method.equals("GET")) {
                        WebResourceResponse res = interceptRequest(request.getUrl().toString(), request.getRequestHeaders());
                        if (res != null) {
                            return res;
                        }
                    }
            } catch (Exception e) {
                // ignored
            }
            return null;
        }

        /**
         * Returns an empty text response for a blocked ad; every other path returns null, so the
         * WebView loads the resource itself. In between it may fetch the URL once with OkHttp,
         * without following redirects, to find video content types or redirect targets.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse interceptRequest(String url, Map<String, String> headers) {

            // Ad checks run while blocking is active, or, without an ad-free purchase, until the
            // ad snackbar has appeared. Blocked ads become empty responses; otherwise each ad is
            // counted for the tracking warning.
            if ((adBlockerEnabled && adBlockOverride != true) || (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE
                    && !isBackPressed && !adSnackbarShown)) {
                    if (adBlocker.checkIfAd(url)) {
                        if (adBlockerEnabled && adBlockOverride != true) {
                            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream("".getBytes()));
                        } else {
                            adCounter++;
                            if(null != adsCounterArray)
                                adsCounterArray.add(url);
                            showAdsTrackingWarning();
                            return null;
                        }
                    }
            }

            // Skipped: pages already identified as video, reCAPTCHA, static resources, TS and M4S
            // segments, and URLs that are video links themselves.
            if (filteringDisabled == true)
                return null;

            if (url.toLowerCase(Locale.getDefault()).contains("google.com/recaptcha")) {
                return null;
            }

            if (isStaticResource(url))
                return null;

            if (url.toLowerCase(Locale.getDefault()).matches("^.*(\\.ts|\\.m4s)(#.*|\\?.*|$)"))
                return null;

            // Check if the URL is for a resource valuables to us.
            if (detectVideoLinkInUrl(url, null, false)) {
                return null;
            }

            // On API 19 and 20 nothing is fetched.
            if(sdkVersion < 21 && sdkVersion >= 19){
                return null;
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Redirects are not followed so the Location header itself can be checked for a video
            // link.
            builder.followRedirects(false)
                    .followSslRedirects(false);
            final OkHttpClient client = builder.build();
            // Setup a request
            final Request.Builder requestBuilder = new Request.Builder();
            // The page's own agent is taken first, but the host rules below replace it in every
            // case, and the desktop preference replaces all of them.
            String realAgent = userAgentDefault;
            if (headers != null && !TextUtils.isEmpty(headers.get("User-Agent"))) {
                realAgent = headers.get("User-Agent");
            }
            if(url.contains("youtube.com") && sdkVersion >= 11){
                realAgent = iosUserAgent;
            } else if(url.contains("dailymotion") || url.contains("dmcdn")) {
                realAgent = userAgentDailymotion;
            } else if(url.contains("daserste.de")){
                realAgent = iosUserAgent;
            } else if(url.contains("vimeo.com")){
                if(sdkVersion >= 21)
                    realAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
                else if(sdkVersion >= 16)
                    realAgent = userAgentDefault;
                else if(sdkVersion >= 9)
                    realAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
            }else if(url.contains("vevo.com")){
                realAgent = iosUserAgent;
            } else {
                realAgent = userAgentDefault;
            }
            if(useDesktopUserAgent){
                realAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2";
            }
            requestBuilder.url(url).header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .header("Connection", "keep-alive")
                    .header("User-Agent", realAgent);
            // Cookies for the URL are added from CookieManager; the 19 to 20 range has already
            // returned.
            if(sdkVersion >= 21 ||sdkVersion < 19 ){
                String cookies = CookieManager.getInstance().getCookie(url);
                if(!TextUtils.isEmpty(cookies)){
                    requestBuilder.addHeader("Cookie",cookies);
                }
            }
            // The WebView's request headers are added after the fixed ones.
            if (headers != null) {
                Iterator mapIterator = headers.entrySet().iterator();
                while (mapIterator.hasNext()) {
                    Map.Entry<String, String> pair = (Map.Entry<String, String>) mapIterator.next();
                    requestBuilder.addHeader(pair.getKey(), pair.getValue());
                }
            }
            final Request request = requestBuilder.build();

            Response response = null;

            try {
                // The call is synchronous on the WebView's loading thread, so the resource waits
                // until this probe returns.
                response = client.newCall(request).execute();

                if (response != null) {

                    // Below API 19 the response's cookies are copied into the WebView.
                    if (sdkVersion < 19) {
                        saveCookies(response, url);
                    }

                    String contentType = response.header("Content-Type", "");

                    // A video, HLS or DASH content type, except MPEG-TS and 204 responses, marks
                    // the URL as a video without a popup. Example: "video/mp4" matches,
                    // "video/mp2t" does not.
                    if (!TextUtils.isEmpty(contentType) && response.code() != 204
                            && ((contentType.contains("video") && !contentType.equals("video/mp2t")) || contentType.contains("x-mpegurl") || contentType.contains("video/vnd.mpeg.dash.mpd") || contentType.contains("application/vnd.apple.mpegurl"))) {
                        // MATCH
                        supportedVideoFound(url, false);
                        if (response != null) {
                            response.body().close();
                        }
                        return null;
                    }

                    // trying to find video in location
                    String redirectUrl = response.header("Location", "");
                    // A redirect to a static resource is ignored; a redirect to a video link is
                    // detected.
                    if (!TextUtils.isEmpty(redirectUrl)) {
                        if(isStaticResource(redirectUrl)) {
                            if (response != null) {
                                response.body().close();
                            }
                            return null;
                        }
                        if (detectVideoLinkInUrl(redirectUrl, contentType, false)) {
                            if (response != null) {
                                response.body().close();
                            }
                            return null;
                        }
                    }

                    if (response != null) {
                        response.body().close();
                    }
                }
            } catch (Exception ex) {
                if (response != null) {
                    response.body().close();
                }
            }
            return null;
        }

        /**
         * Red snackbar leading to a store dialog. adSnackbarShown keeps it to once per reset, and
         * the exact match on 30 keeps counts of 31 and above from showing it.
         */
        private void showAdsTrackingWarning() {
            // The warning appears once the 30th ad has been seen.
            if(adCounter == 30 && adSnackbarShown != true && snackbarShowing != true){
                snackbarShowing=true;
                String snackbarText = getResources().getString(R.string.browser_adblocker_snackbar_message_ads_tracking);
                String buttonText = getResources().getString(R.string.browser_adblocker_snackbar_action_button);
                Snackbar snackbar = Snackbar
                        .make(snackbarAnchorView, snackbarText, Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.WHITE)
                        .setDuration(7000)
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                snackbarShowing=false;
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {}
                        })
                        .setAction(buttonText, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                                    builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));
                                    builder.setMessage(getResources().getString(R.string.browser_adblocker_snackbar_popup_message_ads_tracking));
                                    builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {

                                                    if (mTracker != null) {
                                                        mTracker.send(new HitBuilders.EventBuilder()
                                                                .setCategory("adblocker_multiple_ads_popup")
                                                                .setAction("go_to_shop")
                                                                .build());
                                                    }
                                                    Intent intent = new Intent(MainActivity.context, IABStoreActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                                    startActivity(intent);
                                                }
                                            });
                                    builder.setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {

                                            if (mTracker != null) {
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("adblocker_multiple_ads_popup")
                                                        .setAction("later")
                                                        .build());
                                            }
                                            dialog.cancel();
                                        }
                                    });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                catch (WindowManager.BadTokenException e){
                                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                }


                            }
                        });
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.show();
                adSnackbarShown = true;
            }
        }

    }

    /**
     * Bridge object registered as "HtmlViewer"; the injected scripts call its two methods on a
     * WebView thread, not on the UI thread.
     */
    public class MyJavaScriptInterface {

        private Context context;

        public MyJavaScriptInterface(Context ctx) {
            context = ctx;
        }

        @JavascriptInterface
        public void videoSrc(String videoSrc) {
            // blob: URLs point into the page's own memory and empty sources name nothing, so both
            // are ignored; others go to detection with the popup.
            if (!videoSrc.startsWith("blob:") && !videoSrc.equals("")) {
                detectVideoInVideoTag(videoSrc, "", true);
            }
        }

        @JavascriptInterface
        public void parseHTML(final String currentPageUrl, final String htmlPageContent) {
            // Each call parses on a new thread; the results reach the UI through
            // handlerForJavascriptInterface.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // When isLoading is true the whole parse is skipped and nothing is posted.
                    if (!isLoading) {
                        parsedPageUrl = null;
                        // Chrome's internal error page URL is never kept, so parsedPageUrl stays
                        // null for it.
                        if (currentPageUrl != null && !currentPageUrl.startsWith("data:text/html,chromewebdata")) {
                            parsedPageUrl = currentPageUrl;
                        }
                        currentPageHtml = htmlPageContent;
                        Document document = null;
                        ArrayList<String> currentIframeUrls = new ArrayList<String>();
                        if (!TextUtils.isEmpty(currentPageHtml)) {
                            document = Jsoup.parse(currentPageHtml);
                            Elements embedVideoTags;
                            String embedVideoTagSrcString;
                            videoTagSources = new ArrayList<String>();

                            // An iframe counts when its src does not start with "/" or
                            // "javascript:", is neither about:blank nor a disqus frame, and
                            // contains one of the player path markers. YouTube embeds become watch
                            // pages and duplicates are dropped.
                            Elements embed = document.select("iframe");
                            for (Element link : embed) {
                                String linkUrl = link.attr("src");
                                if (linkUrl != null && !linkUrl.startsWith("/") && !linkUrl.startsWith("javascript:")
                                        && !linkUrl.contains("about:blank") && !linkUrl.contains("disqus")
                                        && (linkUrl.contains("/embed") || linkUrl.contains("/video/") || linkUrl.contains("/stream/")
                                        || linkUrl.contains("/player/") || linkUrl.contains("/services/viewer")
                                        || (linkUrl.contains("media.mtvnservices.com")))) {
                                    linkUrl = linkUrl.replace("youtube.com/embed/", "youtube.com/watch?v=");
                                    if (!currentIframeUrls.contains(linkUrl)) {
                                        currentIframeUrls.add(linkUrl);
                                    }
                                }
                            }
                            iframeUrls = currentIframeUrls;

                            embedVideoTags = document.select("video");
                            for (Element embedVideoTag : embedVideoTags) {
                                // A video element's own src wins; without one, its source children
                                // are used.
                                embedVideoTagSrcString = embedVideoTag.attr("src");
                                if (TextUtils.isEmpty(embedVideoTagSrcString)) {
                                    // once one source is supported, the following sources are collected too
                                    boolean supported = false;
                                    Elements embedVideoTagSources = embedVideoTag.select("source");
                                    for (Element embedVideoTagSource : embedVideoTagSources) {
                                        embedVideoTagSrcString = embedVideoTagSource.attr("src");
                                        if (embedVideoTagSrcString != null) {
                                            String embedVideoTagSrcType = embedVideoTagSource.attr("type").toLowerCase();
                                            // Protocol-relative sources get "http:" in front.
                                            if (embedVideoTagSrcString.startsWith("//")) {
                                                embedVideoTagSrcString = "http:" + embedVideoTagSrcString;
                                            }
                                            if (!detectUnsupportedVideoFormats(embedVideoTagSrcString, embedVideoTagSrcType, false)) {
                                                supported = true;
                                            }
                                            // Sources are deduplicated across all video elements
                                            // of the page.
                                            if (supported && !videoTagSources.contains(embedVideoTagSrcString)) {
                                                videoTagSources.add(embedVideoTagSrcString);
                                            }
                                        }
                                    }
                                } else {
                                    String embedVideoTagSrcType = embedVideoTag.attr("type").toLowerCase();
                                    if (embedVideoTagSrcString.startsWith("//")) {
                                        embedVideoTagSrcString = "http:" + embedVideoTagSrcString;
                                    }
                                    if (!detectUnsupportedVideoFormats(embedVideoTagSrcString, embedVideoTagSrcType, false)
                                            && !videoTagSources.contains(embedVideoTagSrcString)) {
                                        videoTagSources.add(embedVideoTagSrcString);
                                    }
                                }
                            }
                            // Only the first collected source becomes parserUrl; the rest stay in
                            // videoTagSources.
                            if(videoTagSources != null && videoTagSources.size() > 0){
                                // A blob: or empty first entry leaves parserUrl as the previous
                                // run set it.
                                if(videoTagSources.get(0) != null && !videoTagSources.get(0).startsWith("blob:") && !videoTagSources.get(0).equals("")){
                                    // relative video sources are resolved against the current page; without
                                    // a valid current page they are not taken
                                    if(!videoTagSources.get(0).startsWith("http:") && !videoTagSources.get(0).startsWith("https:")){
                                        // Example: a page at /shows/ep1.html with src clip.mp4
                                        // resolves to /shows/clip.mp4 on the same host. An
                                        // unparsable currentUrl leaves parserUrl unchanged.
                                        try {
                                            URL urlToParse = new URL(currentUrl);
                                            parserUrl = new URL(urlToParse, videoTagSources.get(0)).toString();
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        parserUrl = videoTagSources.get(0);
                                    }
                                }
                            }
                        }

                        // UI changes run on the main thread through the handler created with the
                        // activity.
                        handlerForJavascriptInterface.post(new Runnable() {
                            @Override
                            public void run() {
                                // The iframe popup is shown only when at least one matching
                                // iframe was found.
                                if (iframeUrls != null && iframeUrls.size() > 0 && iframePopupLayout != null) {
                                    iframePopupLayout.setVisibility(View.VISIBLE);
                                } else {
                                    iframePopupLayout.setVisibility(View.GONE);
                                }
                                // On YouTube pages whose parsed URL differs from currentUrl, the
                                // parsed one becomes the current page, is stored as last visited
                                // and shown in the address bar.
                                if(parsedPageUrl != null && currentUrl != null && !parsedPageUrl.equals(currentUrl)
                                        && currentUrl.contains("youtube.com") && parsedPageUrl.contains("youtube.com")){
                                    currentUrl = parsedPageUrl;
                                    lastVisitedUrl = parsedPageUrl;
                                    prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
                                    prefsEditor.commit();
                                    if(urlEditText != null){
                                        urlEditText.setText(parsedPageUrl);
                                    }
                                }
                                // A URL from a video tag takes priority over the parsed page
                                // source. Either one is skipped if it is in videoUrlList or equals
                                // the movie already playing or queued.
                                if (!TextUtils.isEmpty(detectedVideoUrl) && videoUrlList != null && !videoUrlList.contains(detectedVideoUrl)
                                        && !detectedVideoUrl.equals(moviePlaying) && !detectedVideoUrl.equals(movieUrlToPlay)) {
                                    supportedVideoFound(detectedVideoUrl, true);
                                } else {
                                    // With neither a parsed source nor a detected URL, the status
                                    // text says no video was found.
                                    if (TextUtils.isEmpty(parserUrl) && TextUtils.isEmpty(detectedVideoUrl)) {
                                        statusText.setText(getResources().getString(R.string.browser_no_videolink_found));
                                    }
                                    if (!TextUtils.isEmpty(parserUrl) && videoUrlList != null && !videoUrlList.contains(parserUrl)
                                            && !parserUrl.equals(moviePlaying) && !parserUrl.equals(movieUrlToPlay) && TextUtils.isEmpty(detectedVideoUrl)) {
                                        supportedVideoFound(parserUrl, false);
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
