/*
 * Robolectric tests for AdBlocker: waiting for its host list to load in the background, matching
 * URLs by host, and turning URLs into domains.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    /** The host list loads on a thread of its own; waits until a listed host is found. */
    static AdBlocker loadedAdBlocker() throws InterruptedException {
        AdBlocker adBlocker = new AdBlocker(RuntimeEnvironment.getApplication());
        // Polls up to 100 times with 50 ms pauses, about 5 seconds in all, and returns even if the
        // list never loaded, leaving the asserts below to catch that.
        for (int i = 0; i < 100 && !adBlocker.checkIfAd("http://doubleclick.net/"); i++) {
            Thread.sleep(50);
        }
        return adBlocker;
    }

    @Test
    public void checkIfAdFindsListedHostsOnly() throws Exception {
        // A check that runs while the list loads reads the empty list, never one still being filled.
        List<String> whileLoading = AdBlocker.adHosts = new ArrayList<String>();
        AdBlocker adBlocker = loadedAdBlocker();
        // The list assigned before loading stays empty, so the loader replaced the shared list
        // instead of adding to it.
        assertTrue(whileLoading.isEmpty());
        assertTrue(adBlocker.checkIfAd("https://pagead2.googlesyndication.com/pagead/show_ads.js"));
        assertTrue(adBlocker.checkIfAd("http://www.doubleclick.net/ad?id=1"));
        // The listed name must be the URL's host or a parent of it; a listed name in the path
        // doesn't count, and an unparsable string isn't an ad.
        assertFalse(adBlocker.checkIfAd("http://example.org/doubleclick.net"));
        assertFalse(adBlocker.checkIfAd("not a url"));
    }

    @Test
    public void domainsDropWww() throws Exception {
        // getDomain lowercases the host and drops the leading www; getDomainNew also drops www but
        // keeps other subdomains.
        assertEquals("example.com", AdBlocker.getDomain("https://www.Example.com/path/page?x=1"));
        assertEquals("example.com", AdBlocker.getDomainNew("http://www.example.com/a/b"));
        assertEquals("sub.example.com", AdBlocker.getDomainNew("http://sub.example.com"));
    }
}
