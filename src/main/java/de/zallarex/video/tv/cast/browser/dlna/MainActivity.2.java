package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.bookmarkModel.BookmarksManager;
import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import java.util.ArrayList;

/**
 * Main browser screen. It hosts the address bar, the dialogs that list detected video URLs and the
 * cast playback toolbar. It also receives MoPub banner and interstitial callbacks. Several static
 * fields hold the most recently created instance.
 */
@SuppressLint("JavascriptInterface")
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {
    private static String iosUserAgent;
    private static String userAgentDailymotion;
    static LayoutInflater layoutInflater;
    public static MainActivity activity;
    public static String assetHomePage;
    /** The Android application Context of the current Activity */
    public static Context context;
    public static boolean isTabletSize;
    public static EditText urlEditText;
    private int sdkVersion;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private View adContainerView;
    private boolean bannerAdLoaded;
    private String moviePlaying;
    private String detectedVideoUrl;
    private String parserUrl;
    private ArrayList<String> iframeUrls;
    private ArrayList<String> adUrlList;
    private boolean interstitialAdVideoLoaded;
    private View overlayView;
    private HorizontalScrollView scrollView;
    private ProgressBar loadingProgressBar;
    private WebView webView;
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
    KeepAwakeService keepAwakeService;
    private String movieUrlDisplayed;
    private String movieUrlToPlay;
    private String currentUrl;
    private boolean playbarEnabled;
    private boolean isLivestream;
    private int controlsHideDelay;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private ImageButton fullscreenButton;
    private TextView currentTimeText;
    private TextView durationText;
    private View.OnClickListener playClickListener2;
    private View.OnClickListener forwardListener;
    private View.OnClickListener rewindClickListener;
    private View.OnClickListener forwardClickListener;
    private View.OnClickListener fullscreenListener;
    boolean adFilterOptionA;
    boolean adBlockerPurchased;
    boolean adFilterOptionC;
    boolean adFilterOptionD;
    boolean adFilterOptionE;
    boolean isBackPressed;
    public Tracker mTracker;
    long duration;
    long currentPosition;
    boolean isBusy;
    boolean castConnected;
    public boolean seekbarIsTracking;
    public boolean updateInterfaceFromCastFlag;
    boolean wasPausedBeforeAd = false;
    private final int requestCode;
    boolean isLoading;
    boolean is169Movie;
    int adWatchedCounter;
    private RelativeLayout deviceInfoLayout;
    private SeekBar seekBar;
    ServiceConnection billingConnection;

    // Background task that publishes "start"/"stop" progress every five seconds while running
    class HeartbeatTask extends AsyncTask<String, String, String> {
        /**
         * Set in onPreExecute and cleared in onCancelled. doInBackground loops for as long as it
         * is true.
         */
        boolean running = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // running is the only exit condition. An interrupt during the five-second sleep is
            // swallowed, and the loop still goes on to publish "stop".
            while (running) {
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
     * Order matters here. The context and layout come first, then the views are wired, saved state
     * is restored, the intent is handled and ads are set up last.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make the app aware of the Activity context
        MainActivity.context = this;

        setContentView(R.layout.activity_main);
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        isTabletSize = getResources().getBoolean(R.bool.isTablet);
        // The tablet resource flag chooses between the two pairs of user-agent strings. Both
        // fields are static and are overwritten on every onCreate.
        if (isTabletSize) {
            iosUserAgent = "Mozilla/5.0 (iPad; CPU OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        } else {
            iosUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 7_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            userAgentDailymotion = "Mozilla/5.0 (Linux; Android 4.4.4; Galaxy Nexus Build/KTU84P) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36";
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefsEditor = prefs.edit();

        // Bind to the in-app billing service
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding is limited to the com.android.vending package.
        billingIntent.setPackage("com.android.vending");
        bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);

        //initialize the Google Analytics tracker
        CastBrowserApplication application = (CastBrowserApplication) getApplication();
        mTracker = application.getDefaultTracker();

        startDiscovery();

        // -1 marks position and duration as not yet known until playback reports them.
        currentPosition= -1;
        duration= -1;
        isBusy = false;
        // activity, context, urlEditText and layoutInflater are static and point at the most
        // recently created instance.
        activity = this;

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        assetHomePage = getResources().getString(R.string.browser_cast_homepage);

        //get the bookmark manager ready
        if (BookmarksActivity.bookmarksMgr == null) {
            BookmarksManager bmgr = BookmarksManager.loadBookmarksManager();
            if (bmgr == null)
                BookmarksActivity.bookmarksMgr = new BookmarksManager();
            else
                BookmarksActivity.bookmarksMgr = bmgr;
        }

        //get views
        deviceInfoLayout = (RelativeLayout) findViewById (R.id.playToolbarLayout);
        seekBar = (SeekBar) findViewById (R.id.playToolbarSeekbar);
        // The listener keeps seeking and the time label in step with the bar. Seeks are sent only
        // on release, not while dragging.
        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {

            // Keeps the last value reported by onProgressChanged, so onStopTrackingTouch seeks to
            // where the thumb was released. It starts at 0.
            int progressValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressValue = progress;
                if (currentTimeText != null && seekbarIsTracking) {
                    // Same percentage mapping as the seek on release. For example, duration 90000
                    // at progress 50 shows 45000, formatted.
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
                // progressValue is treated as a percentage of duration. With duration 600000 and
                // progress 25 the seek goes to 150000. The seek is sent only while a session is
                // active.
                if (isActiveSession()) {
                    int progressTime = (int) (((double)duration * (double) progressValue / 100));
                    seekTo(progressTime);
                }
                // seekbarIsTracking stays true for one second after release, so onProgressChanged
                // keeps writing the bar's time into currentTimeText during that window.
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
        // SeekBar.getThumb exists only from API 16, so the thumb tint is skipped on older
        // versions.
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
        fullscreenButton = (ImageButton) findViewById (R.id.playToolbarStopBtn);
        fullscreenButton.setColorFilter(Color.parseColor("#00beff"));
        currentTimeText = (TextView) findViewById (R.id.currentTimeTextview);
        durationText = (TextView) findViewById (R.id.totalTimeTextview);
        overlayView = (View) findViewById (R.id.snackbarPosition);
        adContainerView = (View) findViewById(R.id.dividerAdview);

        scrollView = (HorizontalScrollView) findViewById(R.id.toolbarWrapperScrollView);
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        loadingProgressBar.setMax(100);
        addressLayout = (RelativeLayout) findViewById(R.id.adressLayout);
        urlEditText = (EditText) findViewById(R.id.urlEditText);
        deleteUrlButton = (ImageButton) findViewById(R.id.deleteUrlImageButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        statusText = (TextView) findViewById(R.id.movielink);
        actionTextView = (TextView) findViewById(R.id.multiplemovielink);
        castLayout = (LinearLayout) findViewById(R.id.pendingUpdateInfoLayout);
        castProgressBar = (ProgressBar) findViewById(R.id.pendingUpdateInfoProgressBar);
        connectingLayout = (LinearLayout) findViewById(R.id.pendingConnectInfoLayout);
        connectingProgressBar = (ProgressBar) findViewById(R.id.pendingConnectInfoProgressBar);
        playPauseButton = (ImageButton) findViewById(R.id.playPauseImageButton);

        urlEditText.setSelected(false);

        //asset homepage
        setStartpageOnAppStart();

        // Every editor action on the address field ends with the address bar hidden.
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key loads the URL regardless of actionId. Otherwise only the
                // GO, SEND, NEXT and DONE IME actions do.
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
                // The address bar is hidden and the event consumed for every editor action,
                // including ones that loaded nothing.
                addressLayout.setVisibility(View.GONE);
                return true;
            }
        });

        deleteUrlButton.setColorFilter(Color.parseColor("#00beff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        deleteUrlButton.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                deleteUrlButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
            }
                else if (motionEvent.getAction()== MotionEvent.ACTION_UP) {
                deleteUrlButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
            }
            // Returning false leaves the event unconsumed so the click listener below still clears
            // the field.
            return false;
        }
    });
        deleteUrlButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                urlEditText.setText("");
                urlEditText.requestFocus();
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flag value 1 is InputMethodManager.SHOW_IMPLICIT.
                keyboard.showSoftInput(urlEditText, 1);
            }
        }
        );

        cancelButton.setOnClickListener(new View.OnClickListener() {
                       @Override
                   public void onClick (View view) {
               addressLayout.setVisibility(View.GONE);
               InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               keyboard.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
               // Cancelling puts back the current page URL, discarding whatever was typed.
               urlEditText.setText(currentUrl);

        }
    });

        iframeUrls = new ArrayList<String>();
        castControlsLayout = (RelativeLayout) findViewById(R.id.iframePopup);
        // Lists iframeUrls under a header row at index 0, so a list index i maps to iframeUrls
        // index i - 1.
        castOnClickListener = new View.OnClickListener() {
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

                        // Two view types keep the header view and the URL row views in separate
                        // recycling pools, so a header's clickable title and medium text style are
                        // never reused for a URL row.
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
                                holder = new IframeViewHolder();
                                holder.title = (TextView) convertView
                                        .findViewById(R.id.title);

                                convertView.setTag(holder);
                            } else {
                                // Get the ViewHolder back to get fast access to the TextView.
                                holder = (IframeViewHolder) convertView.getTag();
                            }
                            holder.title.setText(videos.get(position));
                            if (position == 0) {
                                // Ellipsize and single-line settings are applied only from API 11.
                                // Older versions get a dark blue text colour instead.
                                if (sdkVersion >= 11) {
                                    holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    holder.title.setSingleLine(false);
                                }
                                // setOnClickListener makes the title clickable even with a null
                                // listener, so taps on the header row are consumed here and never
                                // reach the dialog's item handler. Without this, choosing row 0
                                // would load the header message as a URL.
                                holder.title.setOnClickListener(null);
                                holder.title.setTextAppearance(MainActivity.context, android.R.style.TextAppearance_Medium);
                            }
                            else if (sdkVersion >= 11) {
                                holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                                holder.title.setSingleLine(true);
                                holder.title.setMaxLines(1);
                            }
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

                    // The chosen iframe URL goes into the address bar and is loaded through
                    // handleLoadUrl with its second flag set.
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String movieUrl = adapter.getItem(which);
                            urlEditText.setText(movieUrl);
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
        castControlsLayout.setOnClickListener(castOnClickListener);


        // Initialized before the long-click listener is attached, so a long press copies a
        // non-null value. Restoring state below may replace it with null if the key is absent.
        movieUrlDisplayed = "";
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                copyVideoUrlToClipboard(movieUrlDisplayed);
                return true;
            }
        };
        statusText.setOnLongClickListener(longClickListener);

        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the status text calls castVideo with null rather than with a URL.
                castVideo(null);
            }
        };

        statusText.setOnClickListener(backClickListener);

        adUrlList = new ArrayList<String>();
        // Lists adUrlList under a header row at index 0, so a list index i maps to adUrlList index
        // i - 1.
        actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
                    builder.setTitle(getResources().getString(
                            R.string.browser_tap_here_to_cast_multiple_popup_title));
                    ArrayList<String> videos = new ArrayList<String>();
                    videos.add(getResources().getString(
                            R.string.browser_tap_here_to_cast_multiple_popup_msg));
                    for (int i = 0; i < adUrlList.size(); i++)
                        videos.add(adUrlList.get(i));
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            MainActivity.context, R.layout.select_dialog_item_cast,
                            videos) {
                        class MultipleVideosViewHolder {
                            TextView title;
                        }
                        MultipleVideosViewHolder holder;

                        // Header and URL rows use separate view types so the clickable, white
                        // header view is never recycled into a URL row.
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
                                // Any of these flags switches the header to the premium message.
                                // The same set of flags below decides whether the shop button is
                                // offered.
                                if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
                                    holder.title.setText(getResources().getString(
                                            R.string.browser_tap_here_to_cast_multiple_popup_msg_premium));
                                }
                                if (sdkVersion >= 11) {
                                    holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    holder.title.setSingleLine(false);
                                }
                                // As in the iframe dialog, a null listener still makes the header
                                // title clickable, so row 0 cannot be picked and passed to
                                // castVideo.
                                holder.title.setOnClickListener(null);
                                holder.title.setTextColor(getResources().getColor(R.color.white));
                            }
                            else if (sdkVersion >= 11) {
                                // With adFilterOptionA set, URL rows get a marquee and keep their
                                // line settings. Otherwise long URLs are cut in the middle to a
                                // single line.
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

                    // The shop button appears only when none of the flags is set. Its tap is sent
                    // to the tracker, if present, before the store opens.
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

                    // Choosing a row casts that URL directly, whereas the iframe dialog loads its
                    // choice into the browser.
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String movieUrl = adapter.getItem(which);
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
        actionTextView.setOnClickListener(actionClickListener);

        playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play/pause button toggles. The separate play and pause buttons below act in
                // one direction only and do nothing if playback is already in that state.
                if (isPlayingOrBuffering()) {
                    setPaused(true);
                } else {
                    setPaused(false);
                }
            }

        };

        playPauseButton.setOnClickListener(playClickListener);
        playClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlayingOrBuffering()) {
                    setPaused(false);
                }
            }
        };
        playButton.setOnClickListener(playClickListener2);

        forwardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayingOrBuffering()) {
                    setPaused(true);
                }
            }
        };
        pauseButton.setOnClickListener(forwardListener);
        rewindClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActiveSession()) {

                    // controlsHideDelay is the step in seconds, scaled by 1000 to the units of
                    // currentPosition. If the step would land at or below zero, the seek goes to 1
                    // instead. For example, currentPosition 4000 with a 10 second step gives
                    // -6000, so the seek goes to 1.
                    double newPosition = currentPosition - (controlsHideDelay * 1000);
                    if (currentPosition - (controlsHideDelay * 1000) > 0)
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
                    // Uses the same step as rewind. For example, 30000 plus a 10 second step seeks
                    // to 40000.
                    double newPosition = currentPosition + (controlsHideDelay * 1000);
                    seekTo((int) newPosition);
                }
            }
        };
        forwardButton.setOnClickListener(forwardClickListener);
        fullscreenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActiveSession()) {
                    // This listener stops playback, and only while a session is active.
                    stopPlayback();
                }
            }
        };
        fullscreenButton.setOnClickListener(fullscreenListener);

        initToolbar();
        new HeartbeatTask();
        if (savedInstanceState != null) {
            // An empty bundle is treated like a fresh start, leaving the defaults set earlier in
            // onCreate.
            if(!savedInstanceState.isEmpty()) {

                // Guarded because webView may still be null at this point.
                if (webView != null)
                    webView.restoreState(savedInstanceState);
                isLoading = savedInstanceState.getBoolean("is_loading");
                // Keys must match the ones written when state is saved, including the mixed case
                // of "movie_url_to_pLay" and "interstitial_ad_video_Loaded". A mismatch yields
                // null, false or 0 without any error.
                movieUrlToPlay = savedInstanceState.getString("movie_url_to_pLay");
                moviePlaying = savedInstanceState.getString("movie_playing");
                movieUrlDisplayed = savedInstanceState.getString("movie_url_displayed");
                detectedVideoUrl = savedInstanceState.getString("embedded_player_url");
                parserUrl = savedInstanceState.getString("parser_url");
                currentUrl = savedInstanceState.getString("current_webpage_url");
                bannerAdLoaded = savedInstanceState.getBoolean("banner_ad_loaded");
                interstitialAdVideoLoaded = savedInstanceState.getBoolean("interstitial_ad_video_Loaded");
                playbarEnabled = savedInstanceState.getBoolean("playbar_enabled");
                isLivestream = savedInstanceState.getBoolean("is_livestream");
                // A missing "playbar_interval" gives 0, which makes the rewind and forward steps
                // zero.
                controlsHideDelay = savedInstanceState.getInt("playbar_interval");
                updateInterfaceFromCastFlag = savedInstanceState.getBoolean("update_playbar_flag");
                seekbarIsTracking = savedInstanceState.getBoolean("seekbar_is_tracking");
            }
        }

        // Runs after the saved state is restored, so whatever the intent handling sets takes
        // precedence over the restored fields.
        handleIntent(getIntent());

        // Set before the banner and interstitial are set up so the setting is already in place for
        // them.
        MoPub.setLocationAwareness(MoPub.LocationAwareness.NORMAL);

        //Initialize a Banner Ad
        setupBannerAd();
        // Ads are set up last, after views, listeners and restored state are in place.
        setupInterstitialAdVideo();
    }
}
