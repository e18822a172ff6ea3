/*
 * Decides whether a separate ultimate package unlocks extra features, and runs a licensing check
 * through the PiracyChecker library. isUltimate requires, in order, that the ultimate package
 * exists and its own "ultimate" preferences hold true under key "a", that it shares this app's
 * signature, and that Google Play installed it. Only the outcome of the last two checks is written
 * to this app's default preferences under "a". checkLicense records success under "l" and
 * otherwise shows a blocking dialog that prints versionInfo, so calling isUltimate first gives
 * that dialog a real version.
 */
package de.zallarex.video.tv.cast.browser.dlna.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import de.zallarex.video.tv.cast.browser.dlna.R;

public class LicenseChecker {

    public static final String ULTIMATE_PACKAGE = "de.zallarex.video.tv.cast.browser.ultimate";

    /**
     * Version name and code joined by a dot, e.g. name "2.1" and code 34 give "2.1.34"; it holds
     * "?" until isUltimate runs.
     */
    private static String versionInfo;

    public static boolean isUltimate(final Context context){
        versionInfo = "?";
        PackageInfo pInfo = null;
        try { pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);} catch (PackageManager.NameNotFoundException e) { }
        versionInfo = pInfo.versionName + "." + pInfo.versionCode;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        Context ld;
        try
        {
            // Opens the ultimate app's package context so its preference file named "ultimate" can
            // be read; NameNotFoundException below means that package is not installed.
            ld = context.createPackageContext(ULTIMATE_PACKAGE, 0);
            boolean unlocked = false;
            SharedPreferences ultimate = ld.getSharedPreferences("ultimate", 0);
            if(ultimate.contains("a")){
            }
            // A missing key defaults to false, so an absent flag is read as locked.
            unlocked = ultimate.getBoolean("a", unlocked);
            // Returning here, like the catch below, leaves the "a" flag stored in this app's
            // preferences unchanged.
            if(!unlocked){
                return false;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // ultimate package was not found
            e.printStackTrace();
            return false;
        }

        if(!(context != null)){
            return false;
        }
        else {
            // The signatures must match, so a package with the same name but a different signing
            // certificate is refused.
            if (context.getPackageManager().checkSignatures(context.getPackageName(), ULTIMATE_PACKAGE) == PackageManager.SIGNATURE_MATCH)
            {
                // TextUtils.equals accepts a null installer name, which simply fails the
                // comparison.
                if (TextUtils.equals("com.android.vending", context.getPackageManager().getInstallerPackageName(ULTIMATE_PACKAGE)))
                {
                    // everything fine
                    editor.putBoolean("a", true);
                    editor.commit();
                    return true;
                }
            }
            // Reached when either the signature or the installer check fails; the stored flag is
            // reset to false.
            editor.putBoolean("a", false);
            editor.commit();
            return false;
        }
    }

    public static void checkLicense(final Context context)
    {
        // Three checks are enabled: Play licensing, the signing certificate hash, and Google Play
        // as installer; the callback below is told whether they passed.
        PiracyChecker checker = new PiracyChecker(context);
        checker.enableGooglePlayLicensing("YOUR_GOOGLE_PLAY_LICENSE_KEY");
        checker.enableSigningCertificate("YOUR_SIGNING_CERTIFICATE_HASH");
        checker.enableInstallerId(InstallerID.GOOGLE_PLAY);
        checker.callback(new PiracyCheckerCallback() {

            @Override
            public void allow() {
                // All perfect. This callback is called if everything goes right.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                editor.putBoolean("l", true);
                editor.commit();
            }

            @Override
            public void dontAllow(final PiracyCheckerError error) {
                // look at error to know what whent wrong
                AlertDialog
                        .Builder builder = new AlertDialog.Builder(context)
                        .setCancelable(false).setTitle(context.getResources().getString(R.string.app_unlicensed))
                        .setMessage(context.getResources().getString(R.string.app_unlicensed_msg) + "\n\nError: " + error.toString() + "\n\n" +  context.getResources().getString(R.string.app_verson) + " " + versionInfo)
                        .setPositiveButton(context.getResources().getString(R.string.app_unlicensed_open_google_play), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                try {
                                    // The market URI opens this app's own store listing; if no app
                                    // handles it, the catch finishes the activity instead.
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                                    context.startActivity(intent);
                                } catch (final ActivityNotFoundException anfe) {
                                    // No activity found to handle the market intent
                                    if (!((Activity) context).isFinishing()) {
                                        ((Activity) context).finish();
                                    }
                                }
                            }
                        }).setNeutralButton(context.getResources().getString(R.string.app_unlicensed_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // The cast requires checkLicense to be called with an Activity as
                                // context, and the isFinishing test avoids finishing it twice.
                                if (!((Activity) context).isFinishing()) {
                                    ((Activity) context).finish();
                                }
                            }
                        });
                // The dialog is not cancelable, so the user leaves it only through the store
                // button or the close button; its message appends the checker error and
                // versionInfo.
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Start checking right now!
        checker.start();

    }
}
