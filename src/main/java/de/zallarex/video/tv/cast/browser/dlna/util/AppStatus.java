/*
 * Checks whether the device has a Wi-Fi connection and, when it does not, shows an alert saying
 * so. One shared instance is handed out by getInstance, which also stores the context that later
 * supplies the dialog's strings. isWifiConnected calls showWifiError itself on every false path,
 * so callers only need the returned boolean. getInstance should run before showWifiError, because
 * the dialog text is read from the stored context, not from the one passed in.
 */
package de.zallarex.video.tv.cast.browser.dlna.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.WindowManager;

import de.zallarex.video.tv.cast.browser.dlna.R;

public class AppStatus {
    private static AppStatus instance = new AppStatus();
    static Context appContext;
    ConnectivityManager connectivityManager;
    boolean connected = false;

    /**
     * Overwrites the shared static context on every call, so the most recent caller's context is
     * the one showWifiError reads strings from.
     */
    public static AppStatus getInstance(Context ctx){appContext  = ctx; return instance;}

    public boolean isWifiConnected(Context con){
        try
        {
            connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A network that is still connecting counts as connected, and a null result for the
            // Wi-Fi type counts as not connected.
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting())
                return true;
        }
        catch (Exception e)
        {
            // A failed lookup is treated like missing Wi-Fi: control falls through to the dialog
            // and the method returns false.
            e.printStackTrace();
        }
        showWifiError(con);
        return false;
    }

    public void showWifiError(Context con)
    {
        // Display an error dialog ( with ok button )
        try
        {
            AlertDialog.Builder builder  = new AlertDialog.Builder(con);
            builder.setCancelable(true);
            builder.setTitle(appContext.getString(R.string.connection_no_wifi_title));
            builder.setMessage(appContext.getString(R.string.connection_no_wifi_message));
            builder.setPositiveButton(appContext.getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            // If the dialog's window cannot be attached to the given context, the failure is only
            // logged and nothing is shown.
            Log.e("AppStatus", "Fail to display Dialog (BadTokenException)");
        }
    }

}
