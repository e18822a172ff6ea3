/*
 * Shows the intro layout and closes it when its close button is tapped; it keeps no state.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shown on the first start: a short how-to and a button that closes it.
 */
public class IntroActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.introCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish ends only this screen and returns to whatever started it.
                finish();
            }
        });
    }
}
