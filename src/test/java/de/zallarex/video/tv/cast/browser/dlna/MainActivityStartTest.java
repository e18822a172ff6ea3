package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() throws Exception {
        Phone.connectWifi();
    }

    @After
    public void tearDown() {
        Phone.reset();
    }

    @Test
    public void startShowsTheBrowser() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        System.out.println(shadowOf(webView).getLastLoadedUrl());
    }
}
