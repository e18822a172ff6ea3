package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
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
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncProxyServer;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that hosts the browser and the cast controls. The static fields are shared by every
 * instance, so the last instance to set them wins.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {
    private static String iosUserAgent;
    private static String userAgentDefault;
    private static String userAgentDailymotion;
    static LayoutInflater layoutInflater;
    private static AsyncServer asyncServer;
    private static AsyncHttpServer httpServer;
    private static AsyncProxyServer proxyServer;
    private static boolean isProxyServerStarted;
    public static MainActivity activity;
    public static String assetHomePage;
    public static Context context;
    public static boolean isTabletSize;
    public static boolean keepServersAlive;
    public static EditText urlEditText;
    public static boolean tryHls = false;
    private int usesCount;
    private Menu menu;
    private boolean isDeviceReady;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int sdkVersion;
    private boolean ratingRemindLater;
    private IInAppBillingService billingService;
    private MoPubView bannerAdView;
    private View adContainerView;
    private boolean bannerAdLoaded;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout contentFrame;
    private FrameLayout customViewContainer;
    private String mediaUrl;
    private String altMediaUrl;
    private DiscoveryManager discoveryManager;
    private DevicePicker devicePicker;
    private ConnectableDevice connectedDevice;
    private String currentVideoTitle;
    private String videoPageUrl;
    private ArrayList<String> urlHistory;
    private String detectedVideoUrl;
    private String parserUrl;
    private String startPageUrl;
    private ArrayList<String> adUrlList;
    private ArrayList<String> iframeUrls;
    private String currentPageUrl;
    private boolean filteringDisabled;
    private VideoChromeClient chromeClient;
    private MoPubInterstitial interstitialAd;
    private boolean interstitialAdLoaded;
    private boolean interstitialAdVideoLoaded;
    private View overlayView;
    private HorizontalScrollView scrollView;
    private Toolbar toolbar;
    private ProgressBar loadingProgressBar;
    private WebView webView;
    private FrameLayout fullscreenFrame;
    private RelativeLayout castControlsLayout;
    private View.OnClickListener castOnClickListener;
    private ImageButton deleteUrlButton;
    private RelativeLayout addressLayout;
    private Button cancelButton;
    private TextView statusText;
    private TextView actionTextView;
    private LinearLayout castLayout;
    private ProgressBar castProgressBar;
    private LinearLayout connectingLayout;
    private ProgressBar connectingProgressBar;
    private ImageButton playPauseButton;
    private View.OnClickListener playClickListener;
    private View.OnClickListener backClickListener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener actionClickListener;
    private VideoView fullscreenVideoView;
    KeepAwakeService keepAwakeService;
    private boolean isCasting;
    private boolean useDesktopUserAgent;
    private boolean autoConnect;
    private BrowserWebViewClient webClient;
    private String movieUrlDisplayed;
    private String movieUrlToPlay;
    private String currentUrl;
    private String castDeviceLabel;
    private boolean playbarEnabled;
    private boolean livestreamMode;
    private int controlsHideDelay;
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
    private String homepageUrl;
    private String lastVisitedUrl;
    private boolean adBlockerEnabled;
    private boolean adBlockOverride;
    boolean adFilterOptionA;
    public Runnable dlnaUpdaterRunnable;
    boolean adBlockerPurchased;
    boolean homepagePurchased;
    boolean bookmarksPurchased;
    boolean adFilterOptionB;
    boolean adFilterOptionC;
    public boolean isShowingErrorPopup;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean isBackPressed;
    MediaControl.PlayStateStatus playState;
    protected FrameLayout mFullscreenContainer;
    public Tracker mTracker;
    long duration;
    long currentPosition;
    boolean isBusy;
    boolean castConnected;
    boolean isDisplayingImage;
    public boolean seekbarIsTracking;
    public boolean updateInterfaceFromCastFlag;
    private boolean isConnecting = false;
    private boolean isDisconnecting = false;
    private boolean autoPlayPending = false;
    private boolean dlnaServerRequested = false;
    boolean automaticOption = false;
    private final int retryLimit = 5;
    private final int maxErrors = 9;
    private final int initialDelaySeconds = 5;
    private final int loadingDelaySeconds = 3;
    private boolean customViewShowing = false;
    private String mediaPath = "http://media.example/splash.jpg";
    private String altMediaPath = "http://images.example/music-android/images/music-cast.png";
    /**
     * Handlers built during field initialisation bind to the looper of the thread that constructs
     * the activity, which is the main thread. Posts through them therefore run on the UI thread.
     */
    protected Handler handlerForJavascriptInterface = new Handler();
    boolean hasStartedCasting = false;
    int castPosition = 0;
    int errorCount = 0;
    boolean isLiveStream = false;
    String lastUrl = "";
    boolean adSnackbarShown = false;
    boolean popupShown = false;
    public ArrayList<String> adsCounterArray = new ArrayList<>();
    int adCounter = 0;
    boolean pageLoadStarted = false;
    boolean pageLoadFinished = false;
    private RelativeLayout deviceInfoLayout = null;
    private SeekBar seekBar = null;

    final Handler uiHandler = new Handler();

    /**
     * billingService is null until the bind completes and again after the service disconnects, so
     * every use must check for null first.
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
     * Opens the device picker. The chosen entry is handled by deviceSelectedListener, which
     * connects only when needed.
     */
    private MenuItem.OnMenuItemClickListener castOnClickListener2 = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            devicePicker.getPickerDialog("Select a device", deviceSelectedListener).show();
            return true;
        }

    };

    /**
     * Shown instead of the picker while a device is connected. It offers a disconnect or a plain
     * dismiss.
     */
    private MenuItem.OnMenuItemClickListener castConnectedClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The name suffix is added only when both the device and its friendly name are
                // non-null. A device named "TV" gives "<title>: TV"; otherwise the title appears
                // alone.
                builder.setTitle(getResources().getString(R.string.cast_lgconnect_connection_established_title) + ((connectedDevice != null && connectedDevice.getFriendlyName() != null) ? (": " + connectedDevice.getFriendlyName()) : ""));
                builder.setMessage(getResources().getString(R.string.cast_lgconnect_connection_established_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.cast_lgconnect_connection_established_disconnect_btn), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (connectedDevice != null) {
                            // With no media player, nothing is playing, so the listener is
                            // detached and the reference dropped right away.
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

                        // deviceInfoLayout starts as null and is only touched when playbarEnabled
                        // is true. It must therefore be inflated before the play bar is enabled.
                        if (playbarEnabled) {
                            deviceInfoLayout.setVisibility(View.GONE);
                            statusText.setVisibility(View.VISIBLE);
                        }
                        playPauseButton.setVisibility(View.GONE);
                        // When no movie URL is known, the status text keeps whatever it showed
                        // before; only the click target is reset.
                        if (!TextUtils.isEmpty(movieUrlDisplayed)) {
                            statusText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + movieUrlDisplayed);
                            statusText.setOnClickListener(backClickListener);

                        }
                        castLayout.setVisibility(View.GONE);
                        statusText.setOnClickListener(backClickListener);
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
     * A device that is already connected is kept without reconnecting. Otherwise connectDevice()
     * runs with the new selection already stored in connectedDevice.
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
     * castConnected becomes true only for a non-empty title that starts with "Video" and ends with
     * "Cast". For example, "Video Cast" matches, while "Video" alone and a null title do not.
     * Errors leave the previous value.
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
     * isBusy is true only while the receiver reports Buffering. Every other state clears it, and
     * errors keep both fields as they were.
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
     * The last good duration stays in place when a query fails.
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

    /**
     * The last good position stays in place when a query fails, so a failing receiver shows a
     * frozen time rather than zero.
     */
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
     * Used for commands whose result is not acted on; both outcomes are ignored.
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
     * All connection callbacks for connectedDevice. Every path that drops the device removes this
     * listener first, so a stale device cannot call back.
     */
    private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            // A ready device ends any pending auto-play and resets tryHls, so the next cast starts
            // without HLS.
            isDeviceReady = true;
            autoPlayPending = false;
            tryHls = false;
            // Keep the connecting message visible for a moment before hiding it
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectingLayout.setVisibility(View.GONE);
                            statusText.setOnClickListener(backClickListener);
                        }
                    });
                }
            }, 2000);
            // The idle image is sent right away; only hiding the connecting banner waits 2000 ms.
            showIdleImage();

            supportInvalidateOptionsMenu();

        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        // The failed device is detached and cleared before the menu is rebuilt. The rebuilt menu
        // then shows the unconnected state.
        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            if (connectedDevice != null) {
                connectedDevice.removeListener(deviceListener);
                connectedDevice.disconnect();
                connectedDevice = null;
            }

            supportInvalidateOptionsMenu();
            connectingLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(backClickListener);
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(backClickListener);

            // isShowingErrorPopup keeps repeated failures from stacking dialogs. Each button and
            // the cancel path reset it before acting.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isShowingErrorPopup) {
                        isShowingErrorPopup = true;

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(getResources().getString(R.string.cast_lgconnect_device_connection_failed_title));
                            builder.setMessage(getResources().getString(R.string.cast_lgconnect_device_connection_failed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.cast_lgconnect_device_connection_failed_disconnect_btn), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    isShowingErrorPopup = false;
                                    // Retrying goes through connectToCompatibleDevice(), the same
                                    // path used when discovery adds a device.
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

        // Clears the device and both casting flags. castConnected and isDisplayingImage must not
        // outlive the connection.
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
            statusText.setOnClickListener(backClickListener);
        }

    };

    private DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {

        // Every newly discovered device triggers a connection attempt, not only the first one.
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            connectToCompatibleDevice();
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            // Compared by reference. Only removal of the device currently held in connectedDevice
            // tears down the cast state; other removals are ignored.
            if (device == connectedDevice) {
                castLayout.setVisibility(View.GONE);
                statusText.setOnClickListener(backClickListener);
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

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(backClickListener);
            supportInvalidateOptionsMenu();
            // Discovery errors raise a dialog only after a device has been ready once. Before
            // that, only the cast layout is hidden and the menu rebuilt.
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
     * Listener for the main media launch. Both outcomes first clear isDisplayingImage and
     * castConnected, because a new launch replaces whatever was shown.
     */
    private MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
            isDisplayingImage = false;
            castConnected = false;

            // Wait longer when any of these options is active
            int delay = (!adFilterOptionA && !adBlockerPurchased && !adFilterOptionC && !adFilterOptionD && !adFilterOptionE && !isBackPressed) ? 3000 : 6000;

            // The Handler runs on the caller's looper, so the UI work is sent to the UI thread
            // again.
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

        @Override
        public void onError(ServiceCommandError error) {
            isDisplayingImage = false;
            castConnected = false;

            // After a failed launch the view is reset after 6000 ms, not at once.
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
     * Listener for secondary launches. Success marks the cast as connected, and either outcome
     * hides the cast layout and points the status text back to backClickListener.
     */
    private MediaPlayer.LaunchListener launchListener2 = new MediaPlayer.LaunchListener() {
        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
            castConnected = true;
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(backClickListener);
        }

        @Override
        public void onError(ServiceCommandError error) {

            castConnected = false;
            castLayout.setVisibility(View.GONE);
            statusText.setOnClickListener(backClickListener);
        }

    };

    public MainActivity() {
    }
}
