/*
 * Checks how the app opens and moves between screens. SplashActivity shows its bitmap logo and
 * after a fixed delay starts MainActivity and finishes itself. MainActivity then switches tabs,
 * pushes pages over them that back or goTab take away, and rebuilds the current page on
 * refreshCurrentTab. Each test waits for posted work with idle or advance before checking what is
 * on screen.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2 and 16: launch, tabs and pushed pages, the two notices. */
public class LaunchTest extends AppHarness {

    @Test
    public void splashShowsLogoThenOpensMainOnRideTab() {
        ActivityController<SplashActivity> ctl = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = ctl.get();
        // The first ImageView under the splash root is taken as the logo, and it must hold a
        // decoded bitmap.
        ImageView logo = all(root(splash), ImageView.class).get(0);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        assertTrue(shows(splash, "骑途") && shows(splash, "吾入骑途"));
        advance(1200);
        // Nothing has started after 1200 ms, and by 1400 ms the main screen has, so the hand-off
        // falls in between.
        assertNull(shadowOf(splash).getNextStartedActivity());
        advance(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the splash's own intent, so it opens on the ride tab as after
        // a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertTrue(shows(main, "开始\n骑行"));
    }

    @Test
    public void tabsSwitchAndPushedPagesGoBack() {
        MainActivity a = launchMain();
        click(a, "我的");
        assertTrue(shows(a, "我的徽章"));
        click(a, "我的骑行记录");
        assertTrue(shows(a, "我的骑行") && shows(a, "‹"));
        // A pushed page covers the tab bar, so the tab labels are gone until it is popped.
        assertFalse(shows(a, "发现"));
        a.onBackPressed();
        idle();
        assertTrue(shows(a, "我的徽章") && shows(a, "发现"));

        click(a, "设置");
        android.view.View before = find(root(a), "检查更新（当前 0.3.31）");
        a.refreshCurrentTab();
        idle();
        assertTrue(shows(a, "设置") && shows(a, "‹"));
        // Refreshing rebuilds the pushed page, so the same label is a new view, while the page
        // stays on top.
        assertTrue(before != find(root(a), "检查更新（当前 0.3.31）"));

        a.goTab(1);
        idle();
        // The route tab shows either its search hint or a result count, so either one is accepted.
        assertTrue(shows(a, "搜索路线 / 城市 / 关键词") || find(root(a), "共 ") != null);
        // Switching tabs drops the pushed Settings page.
        assertFalse(shows(a, "设置"));
    }

    @Test
    public void feedAndShopShowTheirNotices() {
        MainActivity a = launchMain();
        click(a, "发现");
        assertNotNull(find(root(a), "本平台暂不支持社区功能"));
        click(a, "商城");
        assertNotNull(find(root(a), "本平台暂不支持自营商城功能"));
    }

}
