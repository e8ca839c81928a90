package com.brirovo.ride;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * The app started as a user starts it, under Robolectric, its host here: SplashActivity as the
 * launcher starts it, then the intent it fires, then each of the five tabs. Each screen is written
 * to target/screens/. Run it with the start command in README.md.
 */
public class AppLauncher extends AppHarness {
    private static final String[] TABS = {"骑行", "路线", "发现", "商城", "我的"};

    @Test
    public void launch() throws Exception {
        grantLocation();
        StubServer server = StubServer.start();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            screenshot(splash, "0-splash");
            advance(1300);
            Intent next = shadowOf(splash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            awaitServed(server);
            for (int i = 0; i < TABS.length; i++) {
                click(main, TABS[i]);
                screenshot(main, (i + 1) + "-" + TABS[i]);
            }
        } finally {
            server.stop();
        }
    }
}
