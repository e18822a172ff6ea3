package de.zallarex.video.tv.cast.browser.dlna;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Central ad blocker.
 *
 */
public class AdBlocker {
    private static final Locale locale = Locale.getDefault();
    //Stores the hosts list for advertisements. It is replaced only by a complete, sorted list.
    public static volatile List<String> adHosts = new ArrayList<String>();
    private Context context;
    private String domain = "";

    /**
     * Constructor
     *
     * @param context The context needed to access the resources
     */
    public AdBlocker(final Context context) {
        this.context = context;
        // adHosts is static, so once the asset is loaded, later instances share that list.
        if (adHosts.isEmpty()) {
            loadAdHosts(context);
        }
    }

    public boolean checkIfAd(String url) {
        String domainNew;
        try {
            domainNew = getDomainNew(url);
        } catch (MalformedURLException e) {
            return false;
        }
        // The binary search is only valid because adHosts is sorted after loading. The host is
        // lowercased to match the lowercased entries.
        return Collections.binarySearch(adHosts, domainNew.toLowerCase(locale)) >= 0;
    }

    public static String getDomainNew(String url) throws MalformedURLException {
        URL netUrl = new URL(url);
        String host = netUrl.getHost();
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    public static String getDomain(String url) throws URISyntaxException {
            url = url.toLowerCase(locale);
            // Cut off everything from the first slash after the scheme.
            int end = url.indexOf('/', 8);
            if (end != -1) {
                url = url.substring(0, end);
            }

            URI uri = new URI(url);
            String host = uri.getHost();

            if (host != null) {
                return host.startsWith("www.") ? host.substring(4) : host;
            } else {
                // When there is no parsable host, the lowercased, trimmed input is returned as is.
                return url;
            }
    }

    /**
     * Loads the ad hosts from the bundled asset list in a background thread.
     *
     * @param context The application context
     */
    private static void loadAdHosts(final Context context) {
        // The asset is read off the calling thread, so the constructor returns without waiting for
        // it.
        new Thread(new Runnable() {
            public void run() {
                final AssetManager assetManager = context.getAssets();
                List<String> hosts = new ArrayList<String>();
                String line;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("ibbjc.heaml")))) {
                    int counter = 0;
                    while ((line = reader.readLine()) != null) {
                        if (counter == 0) {
                            counter++;
                        }
                        hosts.add(line.toLowerCase(AdBlocker.locale));
                    }
                    // Sorting after all lines are added is what the binary search in checkIfAd
                    // relies on, so checkIfAd sees the list only once it is sorted.
                    Collections.sort(hosts);
                    AdBlocker.adHosts = hosts;
                } catch (IOException e) {
                    // Do nothing as the ad blocker just does not block.
                }
            }
        }).start();
    }
}
