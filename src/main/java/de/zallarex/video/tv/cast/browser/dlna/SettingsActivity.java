/*
 * Builds the settings screen, where each switch or field is stored straight into the default
 * shared preferences as soon as the user changes it. onCreate finds the views and takes the
 * current page URL from the launching intent or the saved state. onResume calls initUI, which
 * reads preferences and purchase flags again, shows the stored values and attaches listeners. Paid
 * options check the stored purchase flags, then either save the change or undo it and show an
 * upgrade dialog that links to the store. Cache and cookie clearing work on WebView storage and
 * the app's data directory.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.LicenseChecker;

import java.io.File;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

/**
 * Deprecation warnings are suppressed for older platform APIs used here, such as
 * PreferenceManager, CookieSyncManager, removeAllCookie and the one-argument Resources.getColor.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends Activity {

    /**
     * Selected state index of the playbar interval button. It is 1 when nothing is stored, and it
     * is passed to the button's setValue unchanged.
     */
    private int playbarInterval;

    private ToggleButton playbarToggle;
    private MultiStateToggleButton playbarIntervalButton;
    private boolean useragentEnabled;
    private ToggleButton useragentToggle;
    private boolean adBlockerEnabled;
    private ToggleButton adBlockerToggle;
    private boolean autoconnectEnabled;
    private ToggleButton chromecastAutoconnectToggle;
    private Context context;
    /**
     * Both are set only in initUI. Any listener or saveHomepageUrl call needs initUI to have run
     * first. One editor is shared by all listeners, and each listener commits right after its put.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Purchase flags are a snapshot taken in initUI on every resume. A true premium flag unlocks
     * every gated option on its own.
     */
    private boolean premiumPurchased;
    private boolean playbarPurchased;
    private boolean adBlockerPurchased;
    private boolean homepagePurchased;
    private boolean useragentPurchased;
    private boolean removeAdsBronzePurchased;
    private boolean removeAdsSilverPurchased;
    private boolean removeAdsGoldPurchased;
    private boolean removeAdsPlatinPurchased;

    /**
     * Page the caller was showing, used by "set current page". It is null when the activity was
     * started without extras.
     */
    private String currentWebpageUrl;

    /**
     * Last homepage shown or saved. Every change to it also goes through saveHomepageUrl.
     */
    private String homepageUrl;
    private boolean homepageSaveOnExit;

    private EditText homepageEditText;
    private ImageButton homepageEditButton;
    private TextView homepageSetCurrentPageView;
    private TextView homepageRestoreDefaultView;
    private ToggleButton homepageSaveToggle;

    private TextView clearCacheView;
    private TextView deleteCookiesView;
    /**
     * Holds only the throwaway WebView made for clearing the cache. onStop drops the reference.
     */
    private WebView cacheWebView;

    private ToggleButton analyticsToggle;
    private boolean analyticsEnabled;
    private boolean playbarEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up here, but no listener is attached until onResume runs initUI. That
        // keeps one setup path for a first start and for a return from another screen.
        super.onCreate(savedInstanceState);

        // Context of the activity
        this.context = this;

        setContentView(R.layout.activity_settings);

        this.homepageEditText = (EditText) findViewById(R.id.homepageEditText);
        this.homepageEditButton = (ImageButton) findViewById(R.id.homepageEditImageButton);
        this.homepageSetCurrentPageView = (TextView) findViewById(R.id.homepageSetCurrentPageTextView);
        this.homepageRestoreDefaultView = (TextView) findViewById(R.id.homepageRestoreDefaultTextView);
        this.homepageSaveToggle = (ToggleButton) findViewById(R.id.homepageSaveToggleBtn);

        this.clearCacheView = (TextView) findViewById(R.id.browserClearCacheTextView);
        this.deleteCookiesView = (TextView) findViewById(R.id.browserDeleteCookiesTextView);

        this.analyticsToggle = (ToggleButton) findViewById(R.id.analyticsToggleBtn);

        // On a fresh start the URL comes from the "currentWebpageUrl" intent extra. After
        // recreation it comes from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                this.currentWebpageUrl= null;
            } else {
                this.currentWebpageUrl = extras.getString("currentWebpageUrl");
            }
        } else {
            // onSaveInstanceState stores a String under this key, and a String is Serializable, so
            // the cast gets back the same value.
            this.currentWebpageUrl = (String) savedInstanceState.getSerializable("currentWebpageUrl");
        }

        this.playbarToggle = (ToggleButton) findViewById(R.id.playbarToggleBtn);
        this.playbarIntervalButton = (MultiStateToggleButton) findViewById(R.id.playbarIntervalBtn);
        this.useragentToggle = (ToggleButton) findViewById(R.id.useragentToggleBtn);
        this.adBlockerToggle = (ToggleButton) findViewById(R.id.adBlockerToggleBtn);
        this.chromecastAutoconnectToggle = (ToggleButton) findViewById(R.id.chromecastAutoconnectToggleBtn);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the caller's page URL across recreation, because the launching intent's extras are
        // read only when there is no saved state.
        outState.putString("currentWebpageUrl", this.currentWebpageUrl);
    }

    /**
     * Init the UI
     */
    public void initUI() {
        // Get the preferences
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The editor is created once per initUI. Each later put is committed on its own, so
        // nothing waits for a shared apply.
        this.preferencesEditor = preferences.edit();
        this.premiumPurchased = preferences.getBoolean("iabPurchasedPremium", false);

        // LicenseChecker.isUltimate overrides a false stored premium flag and never clears a true
        // one.
        if (LicenseChecker.isUltimate(getApplicationContext())) {
            this.premiumPurchased = true;
        }

        this.playbarPurchased = preferences.getBoolean("iabPurchasedPlaybar", false);
        this.adBlockerPurchased = preferences.getBoolean("iabPurchasedAdBlocker", false);
        this.homepagePurchased = preferences.getBoolean("iabPurchasedHomepage", false);
        this.useragentPurchased = preferences.getBoolean("iabPurchasedUseragent", false);
        this.removeAdsBronzePurchased = preferences.getBoolean("iabPurchasedRemoveAdsBronze", false);
        this.removeAdsSilverPurchased = preferences.getBoolean("iabPurchasedRemoveAdsSilver", false);
        this.removeAdsGoldPurchased = preferences.getBoolean("iabPurchasedRemoveAdsGold", false);
        this.removeAdsPlatinPurchased = preferences.getBoolean("iabPurchasedRemoveAdsPlatin", false);

        // The bundled default homepage string is used when the key is missing. An empty stored
        // string is kept as it is and handled below.
        this.homepageUrl = preferences.getString("homepageSavedUrl", getResources().getString(R.string.browser_cast_homepage));
        this.homepageSaveOnExit = preferences.getBoolean("homepageSaveOnExitEnabled", false);

        this.playbarEnabled = preferences.getBoolean("playbarEnabled", false);
        this.playbarInterval = preferences.getInt("playbarInterval", 1);
        this.useragentEnabled = preferences.getBoolean("useragentEnabled", false);
        this.adBlockerEnabled = preferences.getBoolean("adBlockerEnabled", false);
        // Autoconnect and analytics default to on. Every other switch defaults to off until the
        // user changes it.
        this.autoconnectEnabled = preferences.getBoolean("autoconnectEnabled", true);
        this.analyticsEnabled = preferences.getBoolean("analyticsEnabled", true);

        this.homepageEditText.setSelected(false);
        this.homepageEditText.clearFocus();
        // The default is written first and replaced only by a saved URL that is neither null nor
        // empty. For example, a saved "" leaves the default homepage in the field.
        this.homepageEditText.setText(getResources().getString(R.string.browser_cast_homepage));
        if (this.homepageUrl != null && !this.homepageUrl.equals("")) {
            this.homepageEditText.setText(this.homepageUrl);
        }

        // Without the homepage purchase or premium, the field is read-only. The buttons below then
        // show the upgrade dialog instead of editing.
        if (this.homepagePurchased == false && this.premiumPurchased == false) {
            this.homepageEditText.setEnabled(false);
        } else {
            this.homepageEditText.setEnabled(true);
        }

        // Pressing Enter or any of the Go, Next, Done or Send IME actions saves the typed text as
        // the homepage and hides the keyboard.
        this.homepageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                boolean handled = false;

                // Return was pressed
                if (arg2 != null && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    handled = true;
                }

                // Masking with IME_MASK_ACTION leaves only the action id, so extra flag bits in
                // arg1 do not stop a match.
                switch(arg1 & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_GO:
                        handled = true;
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        handled = true;
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        handled = true;
                        break;
                    case EditorInfo.IME_ACTION_SEND:
                        handled = true;
                        break;
                }

                if (handled) {
                    homepageUrl = homepageEditText.getText().toString();
                    saveHomepageUrl(homepageUrl);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(homepageEditText.getWindowToken(), 0);
                }

                // Returns true even when nothing matched, so the editor never goes on to its
                // default action, such as moving focus on Next.
                return true;
            }
        });
        // The edit icon is tinted light blue at rest and a darker blue while pressed. The touch
        // listener switches the tint on down and up.
        this.homepageEditButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
        this.homepageEditButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    homepageEditButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    homepageEditButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                }
                // Returning false leaves the touch unconsumed, so the click listener below still
                // receives the tap.
                return false;
            }
        });
        this.homepageEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Unlocked users get focus and the soft keyboard on the field. Saving then happens
                // through the editor action listener.
                if (homepagePurchased == false && premiumPurchased == false) {
                    showPurchaseMessage(getResources().getString(R.string.settings_homepage), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                } else {
                    // Set EditText focus
                    homepageEditText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(homepageEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        this.homepageSetCurrentPageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (homepagePurchased == false && premiumPurchased == false) {
                    showPurchaseMessage(getResources().getString(R.string.settings_homepage), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                } else {
                    // Set the new homepage to the current webpage
                    homepageUrl = currentWebpageUrl;
                    // If no URL was passed in, both homepageUrl and the saved value come from a
                    // null currentWebpageUrl.
                    homepageEditText.setText(homepageUrl);
                    saveHomepageUrl(homepageUrl);
                }
            }
        });

        this.homepageRestoreDefaultView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (homepagePurchased == false && premiumPurchased == false) {
                    showPurchaseMessage(getResources().getString(R.string.settings_homepage), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                } else {
                    // Set the new homepage to default startpage
                    homepageUrl = getResources().getString(R.string.browser_cast_homepage);
                    homepageEditText.setText(homepageUrl);
                    saveHomepageUrl(homepageUrl);
                }
            }
        });

        // The stored flag is set before the listener is attached, so restoring it does not commit
        // anything.
        this.homepageSaveToggle.setChecked(this.homepageSaveOnExit);
        this.homepageSaveToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1 == true) {
                    if (homepagePurchased == false && premiumPurchased == false) {
                        // Unchecking from inside the listener calls it again with false. That
                        // nested call stores false and commits before the outer commit.
                        homepageSaveToggle.setChecked(false);
                        showPurchaseMessage(getResources().getString(R.string.settings_homepage), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                    } else {
                        preferencesEditor.putBoolean("homepageSaveOnExitEnabled", true);
                    }
                } else {
                    preferencesEditor.putBoolean("homepageSaveOnExitEnabled", false);
                }
                preferencesEditor.commit();
            }
        });

        this.clearCacheView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // clearCache(true) removes disk files as well as memory cache. A new WebView is
                // made because this screen has none of its own.
                cacheWebView = new WebView(context);
                cacheWebView.clearCache(true);

                // Database helpers are tried first, then the files are deleted by path. This
                // covers where older and newer WebView builds keep their data.
                context.deleteDatabase("webview.db");
                context.deleteDatabase("webviewCache.db");

                ApplicationInfo appInfo = getApplicationInfo();
                // The WebView cache folder and the whole app cache directory are removed with
                // everything inside them.
                deleteRecursively(new File(appInfo.dataDir  + "/app_webview/Cache/"));
                deleteRecursively(new File(appInfo.dataDir  + "/cache/"));

                // Only stored here, never read in this activity, so any other part that clears
                // history learns of the request through preferences.
                preferencesEditor.putBoolean("browserClearHistoryFlag", true);
                preferencesEditor.commit();

                // The SQLite side files (-shm, -wal) and the Web Data journal are deleted along
                // with their main files, so no stale copy is left behind.
                deleteRecursively(new File(appInfo.dataDir  + "/databases/webview.db"));
                deleteRecursively(new File(appInfo.dataDir  + "/databases/webview.db-shm"));
                deleteRecursively(new File(appInfo.dataDir  + "/databases/webview.db-wal"));
                deleteRecursively(new File(appInfo.dataDir  + "/app_webview/Web Data"));
                deleteRecursively(new File(appInfo.dataDir  + "/app_webview/Web Data-journal"));

                // The success dialog appears after the deletions no matter how many of them found
                // a file.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.settings_browser_clear_cache))
                        .setMessage(getResources().getString(R.string.settings_browser_clear_cache_success))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int id) {
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        this.deleteCookiesView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cookie and form data clearing runs on the UI thread before the dialog, and the
                // dialog is shown even if clearFormData threw.
                deleteCookies(context);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.settings_browser_delete_cookies))
                        .setMessage(getResources().getString(R.string.settings_browser_delete_cookies_success))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int id) {
                                    }
                                }
                        );
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Analytics is not gated. Each change simply stores the new state.
        this.analyticsToggle.setChecked(this.analyticsEnabled);
        this.analyticsToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1 == true) {
                    preferencesEditor.putBoolean("analyticsEnabled", true);
                } else {
                    preferencesEditor.putBoolean("analyticsEnabled", false);
                }
                preferencesEditor.commit();
            }
        });

        this.playbarToggle.setChecked(this.playbarEnabled);
        // Empty click listener. The checked-change listener below does the real work, and onPause
        // detaches both.
        this.playbarToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        // Same gate as the homepage save switch, but it checks the playbar purchase or premium.
        this.playbarToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1 == true) {
                    if (playbarPurchased == false && premiumPurchased == false) {
                        playbarToggle.setChecked(false);
                        showPurchaseMessage(getResources().getString(R.string.settings_playbar), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                    } else {
                        preferencesEditor.putBoolean("playbarEnabled", true);
                    }
                } else {
                    preferencesEditor.putBoolean("playbarEnabled", false);
                }
                preferencesEditor.commit();
            }
        });

        // setValue runs before the new value listener is attached, so restoring the stored index
        // writes nothing.
        this.playbarIntervalButton.setValue(this.playbarInterval);
        this.playbarIntervalButton.setOnValueChangedListener(new org.honorato.multistatetogglebutton.ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                if (playbarPurchased == false && premiumPurchased == false) {
                    showPurchaseMessage(getResources().getString(R.string.settings_playbar), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                }
                preferencesEditor.putInt("playbarInterval", value);
                preferencesEditor.commit();
            }
        });

        this.useragentToggle.setChecked(this.useragentEnabled);
        this.useragentToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1 == true) {
                    // Needs the user-agent purchase or premium. Turning it off needs no check.
                    if (useragentPurchased == false && premiumPurchased == false) {
                        useragentToggle.setChecked(false);
                        showPurchaseMessage(getResources().getString(R.string.settings_useragent), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                    } else {
                        preferencesEditor.putBoolean("useragentEnabled", true);
                        // The same notice appears on both enable and disable, so the user is told
                        // either way.
                        showUseragentToggledMessage();
                    }
                } else {
                    preferencesEditor.putBoolean("useragentEnabled", false);
                    showUseragentToggledMessage();
                }
                preferencesEditor.commit();
            }
        });

        this.adBlockerToggle.setChecked(this.adBlockerEnabled);
        this.adBlockerToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1 == true) {
                    // Below API 11 the ad blocker is refused with a dialog, whatever has been
                    // bought, and the switch is turned back off.
                    if (Build.VERSION.SDK_INT < 11) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getResources().getString(R.string.settings_adblocker))
                                .setMessage(getResources().getString(R.string.settings_adblocker_not_available))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog,
                                                                final int id) {
                                            }
                                        }
                                );
                        AlertDialog alert = builder.create();
                        alert.show();

                        adBlockerToggle.setChecked(false);
                    } else {
                        // The ad blocker opens for premium, the ad-blocker purchase, or any one of
                        // the four remove-ads tiers. For example, Bronze alone is enough.
                        if (premiumPurchased == false && adBlockerPurchased == false
                                && removeAdsBronzePurchased == false && removeAdsSilverPurchased == false
                                && removeAdsGoldPurchased == false && removeAdsPlatinPurchased == false) {
                            adBlockerToggle.setChecked(false);
                            showPurchaseMessage(getResources().getString(R.string.settings_adblocker), getResources().getString(R.string.settings_upgrade_not_purchased_msg));
                        } else {
                            preferencesEditor.putBoolean("adBlockerEnabled", true);
                        }
                    }
                } else {
                    preferencesEditor.putBoolean("adBlockerEnabled", false);
                }
                preferencesEditor.commit();
            }
        });

        // Autoconnect is not gated. It defaults to on, as read in initUI.
        this.chromecastAutoconnectToggle.setChecked(this.autoconnectEnabled);
        this.chromecastAutoconnectToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1 == true) {
                    preferencesEditor.putBoolean("autoconnectEnabled", true);
                } else {
                    preferencesEditor.putBoolean("autoconnectEnabled", false);
                }
                preferencesEditor.commit();
            }
        });
    }

    /**
     * Show the useragent toggled message
     */
    public void showUseragentToggledMessage() {
        // A notice dialog with only an OK button, whose click does nothing beyond closing the
        // dialog. The preference was already written by the caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.settings_useragent_toggled_title))
                .setMessage(getResources().getString(R.string.settings_useragent_toggled_msg))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show the upgrade message
     */
    public void showPurchaseMessage(String title, String text) {
        // Used by every gated option. The positive button opens the in-app store and the negative
        // button only cancels. The caller has already reverted the switch before this dialog
        // shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_shop_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(context, IABStoreActivity.class);
                                // The store screen is started without a transition animation. On
                                // return, onResume runs initUI again and reads the purchase flags
                                // afresh.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_later_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the URL under the same key initUI reads and commits at once. It needs initUI to have
     * set up preferencesEditor.
     */
    public void saveHomepageUrl(String url) {
        preferencesEditor.putString("homepageSavedUrl", url);
        preferencesEditor.commit();
    }

    /**
     * Delete the cookies
     */
    public void deleteCookies(Context context) {
        // API 22 and newer use the async removeAllCookies with no callback and then flush to disk.
        // Older versions go through CookieSyncManager, calling startSync, removing cookies,
        // stopSync, and then forcing a sync.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        // Form data clearing is wrapped so that any exception from WebViewDatabase is ignored and
        // cookie deletion still counts as done.
        try {
            WebViewDatabase.getInstance(context).clearFormData();
        } catch (Exception e) {}
    }

    /**
     * Delete a file, or a directory with its contents
     */
    static void deleteRecursively(File file) {
        // A missing path does nothing. For a directory, children are removed depth-first, because
        // File.delete fails on a non-empty directory.
        if (file.exists()) {
            if (file.isDirectory())
                for (File child : file.listFiles())
                    deleteRecursively(child);

            // The boolean result of delete is ignored, so a file that cannot be removed is skipped
            // silently.
            file.delete();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("SettingsActivity", "This Activity was paused");

        // Detaching the playbar listeners means the setChecked and setValue calls in the next
        // initUI cannot fire the previous listeners and commit again.
        this.playbarToggle.setOnClickListener(null);
        this.playbarToggle.setOnCheckedChangeListener(null);
        this.playbarIntervalButton.setOnValueChangedListener(null);
    }

    @Override
    public void onStop() {
        // Dropping the WebView reference lets the temporary cache WebView be collected once the
        // activity is no longer visible.
        if (this.cacheWebView != null) {
            this.cacheWebView = null;
        }

        super.onStop();
        Log.i("SettingsActivity", "This Activity was stopped");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("SettingsActivity", "This Activity was resumed");

        // Runs on every resume, so values and purchase flags changed elsewhere, such as in the
        // store, show up when the user comes back.
        initUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only logs. No preferences are written here, since every change was committed when it was
        // made.
        Log.i("SettingsActivity", "This Activity was destroyed");
    }

}
