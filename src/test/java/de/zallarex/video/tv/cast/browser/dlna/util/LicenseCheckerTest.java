/*
 * Tests LicenseChecker on a plain Robolectric activity, where isUltimate is expected to be false.
 * checkLicense is expected to show a refusal dialog that stays up on Back, stores no "l" flag and,
 * once its neutral button is clicked, finishes the activity.
 */
package de.zallarex.video.tv.cast.browser.dlna.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void noUltimatePackageIsNotUltimate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(LicenseChecker.isUltimate(activity));
    }

    @Test
    public void checkLicenseIsRefusedWithADialogThatOnlyCloseEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseChecker.checkLicense(activity);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back leaves the dialog showing, and nothing is stored under "l" while it is up.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("l", false));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Pending main-thread work from the click is run before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
