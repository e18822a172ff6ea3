package de.zallarex.video.tv.cast.browser.dlna;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.dlna.util.LicenseChecker;

/**
 * Display the version number of this app and the feedback address.
 */
public class AboutActivity extends Activity {

    private TextView versionView;
    private TextView addressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Find the text views.
        versionView = (TextView) findViewById(R.id.textView_about_version);
        addressView = (TextView) findViewById(R.id.textView_adress);

        // Set the adress text view to feedback link.
        addressView.setText(getResources().getString(R.string.adress) + getResources().getString(R.string.feedback_mail_address));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Handle icon click
        case android.R.id.home:
            // Create a new intent to start MainActivity, if this actionBar item got clicked.
            Intent intent = new Intent(this, MainActivity.class);

        // set the new task and clear flags
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("AboutActivityPause", "This Activity was paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("AboutActivityStop", "This Activity was stopped");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("AboutActivityResume", "This Activity was resumed");

        // Set the apps version in the app.
        String prefix = "";
        // This is checked in onResume rather than onCreate, so the prefix reflects the license
        // state each time the screen is shown again.
        if (LicenseChecker.isUltimate(getApplicationContext()))
            prefix = "u.";
        // Stays null if the lookup fails, and the version text falls back to "?".
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            //Do nothing
        }
        // For example, versionName "2.1" and versionCode 45 give "2.1.45", or "u.2.1.45" with an
        // ultimate license. It shows "?" when the package info could not be read.
        String version = prefix + (pi == null ? "?" : pi.versionName + "." + pi.versionCode);
        versionView.setText(version);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("AboutActivityDestroy", "This Activity was destroyed");
    }
}
