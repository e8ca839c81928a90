/*
 * Checks the ride tab's idle panel, the live and saved track maps, ride history and Settings.
 * Rides are written straight into RideDb with addRide, so the panel's totals, weekly progress and
 * recent list can be matched against sums worked out from them. The live-map test starts a real
 * ride through the engine and reads the map view's private fields. The settings test checks that
 * switches and profile fields saved in Prefs reach the Calorie profile of the next ride.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 3, 4, 9, 21, 24 and 25: the ride tab's idle panel, the live map, history and settings. */
public class RidePagesTest extends AppHarness {
    /**
     * One day in milliseconds, used to place rides inside or outside the current week.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Types into the goal dialog, presses OK and returns the toast the input gave.
     */
    private static String tryGoal(AlertDialog d, String text) {
        edit(d.getWindow().getDecorView(), "每周目标里程（km）").setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return toast();
    }

    @Test
    public void weeklyGoalSavesInRangeRejectsBadInputAndFollowsThisWeek() {
        long now = System.currentTimeMillis();
        addRide(now - 3600_000, 30000, 3600_000, 30, 100, "", "");
        // This ride is 8 days old, so it lies outside this week and adds nothing to the goal.
        addRide(now - 8 * DAY, 50000, 7200_000, 25, 300, "", "");
        MainActivity a = launchMain();
        // The default goal is 120 km, and 30 / 120 gives 25%.
        assertTrue(shows(a, "本周目标 120 km") && shows(a, "25%"));
        assertTrue(shows(a, "已完成 30.0 km · 还差 90.0 km · 本周 1 次"));

        click(a, "本周目标 120 km");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请输入有效数值", tryGoal(d, ""));
        assertEquals("请输入有效数值", tryGoal(d, "abc"));
        assertEquals("请输入 1 ~ 5000 之间的数值", tryGoal(d, "0"));
        assertEquals("请输入 1 ~ 5000 之间的数值", tryGoal(d, "5001"));
        // Bad input keeps the dialog open and the saved goal at 120.
        assertTrue(d.isShowing());
        assertEquals(120, Prefs.weeklyGoal(a), 0);
        // An accepted value closes the dialog, and 30 / 60 gives 50%.
        tryGoal(d, "60");
        assertFalse(d.isShowing());
        assertEquals(60, Prefs.weeklyGoal(a), 0);
        assertTrue(shows(a, "本周目标 60 km") && shows(a, "50%") && shows(a, "已完成 30.0 km · 还差 30.0 km · 本周 1 次"));

        click(a, "本周目标 60 km");
        // Both ends of the range, 5000 and 1, are accepted.
        tryGoal(ShadowAlertDialog.getLatestAlertDialog(), "5000");
        assertEquals(5000, Prefs.weeklyGoal(a), 0);
        click(a, "本周目标 5000 km");
        tryGoal(ShadowAlertDialog.getLatestAlertDialog(), "1");
        // Progress stops at 100% and the remaining distance at 0.0, rather than going negative.
        assertTrue(shows(a, "本周目标 1 km") && shows(a, "100%") && shows(a, "还差 0.0 km"));
    }

    @Test
    public void idlePanelShowsTotalsTipsRecentRidesAndRecommendation() {
        long now = System.currentTimeMillis();
        addRide(now - 4 * DAY, 10000, 1800_000, 20, 0, "", "最早一骑");
        addRide(now - 3 * DAY, 20000, 1800_000, 20, 0, "", "第二骑");
        addRide(now - 2 * DAY, 30000, 1800_000, 20, 0, "", "第三骑");
        addRide(now - DAY, 40000, 1800_000, 20, 120, "", "最近一骑");
        MainActivity a = launchMain();
        // The rides add up to 100 km over 4 × 30 min = 2 h, which gives 50.0 km/h.
        assertTrue(shows(a, "累计 100 km"));
        assertEquals("50.0", cell(a, "平均 km/h"));
        assertEquals("2:00:00", cell(a, "时长"));
        assertEquals("120", cell(a, "爬升 m"));
        // Only the three newest rides are listed, so the oldest is left out.
        assertTrue(shows(a, "最近一骑") && shows(a, "第三骑") && shows(a, "第二骑") && !shows(a, "最早一骑"));

        click(a, "开始\n骑行");
        // Without location permission the ride is refused, and the engine stays idle.
        assertEquals("需要定位权限才能记录骑行", toast());
        assertFalse(RideEngine.get().isActive());
        answerPermissions(a, false);
        // After a denial the panel shows a hint, and tapping it asks again.
        click(a, "未授予定位权限，无法记录轨迹。点击授权 →");
        answerPermissions(a, true);
        assertFalse(shows(a, "未授予定位权限"));

        // The heart-rate hint without Bluetooth permission leads to Settings.
        click(a, "未连接 · 需要蓝牙权限才能扫描心率设备，点击去授权");
        assertTrue(shows(a, "心率设备（蓝牙实时）") && shows(a, "设置"));
        a.onBackPressed();
        idle();
        click(a, "最近一骑");
        assertTrue(shows(a, "骑行详情") && shows(a, "40.00 km"));
        a.onBackPressed();
        idle();
        Data.Route first = Data.routes().get(0);
        // The recommended route is the first in Data.routes().
        click(a, first.name);
        assertTrue(shows(a, "路线详情") && shows(a, first.roadbook));
    }

    @Test
    public void liveMapZoomsPansAndRecentres() throws Exception {
        grantLocation();
        MainActivity a = launchMain();
        click(a, "开始\n骑行");
        startedService();
        // Ten track points are recorded before the map opens, and one more after, giving 11.
        rideEast(31.2, 121.4, 10, 8, 1);
        click(a, "全屏地图");
        assertTrue(shows(a, "实时轨迹"));
        OsmMapView map = all(root(a), OsmMapView.class).get(0);
        rideEast(31.2, 121.401, 1, 8, 1);
        assertTrue(shows(a, "轨迹 11 点"));
        double zoom = (double) field(map, "zoom");
        // Each button changes zoom by one whole level, so +1 then −2 leaves zoom − 1.
        click(a, "＋");
        assertEquals(zoom + 1, (double) field(map, "zoom"), 0);
        click(a, "－");
        click(a, "－");
        assertEquals(zoom - 1, (double) field(map, "zoom"), 0);

        // A drag moves the centre away from the newest point and turns follow mode off.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 260, 0));
        assertFalse((boolean) field(map, "follow"));
        double[] last = RideEngine.get().track.get(RideEngine.get().track.size() - 1);
        assertTrue(Math.abs((double) field(map, "cLng") - last[1]) > 1e-4);
        click(a, "◎");
        // The recentre button snaps to the last track point and turns following back on.
        assertEquals(last[1], (double) field(map, "cLng"), 1e-9);
        assertTrue((boolean) field(map, "follow"));
        screenshot(a, "map-live");

        a.onBackPressed();
        idle();
        hold(find(root(a), "结束"), 2000);
        click(a, "在地图上查看轨迹");
        assertTrue(shows(a, "路线地图"));
        map = all(root(a), OsmMapView.class).get(0);
        // The map of a finished ride is static, and it is centred on the ride's latitude.
        assertFalse((boolean) field(map, "liveTrack"));
        assertEquals(31.2, (double) field(map, "cLat"), 1e-4);
    }


    @Test
    public void historyOpensRideDetailAndDeletesIt() {
        long id = addRide(System.currentTimeMillis() - DAY, 20000, 2400_000, 30, 120, "", "夜骑滨江");
        // finishRide fills in the moving time, splits and track that the detail page reads.
        RideDb.get(app).finishRide(id, 0, 2400_000, 2300_000, 20000, 30, 38, 120, 400, 520,
                "30.1,29.5", "31.20000,121.40000;31.21000,121.41000");
        MainActivity a = launchMain();
        click(a, "我的");
        click(a, "我的骑行记录");
        assertTrue(shows(a, "夜骑滨江") && shows(a, "未采集心率") && shows(a, "总 520 kcal"));
        click(a, "夜骑滨江");
        // 2300000 ms of moving time shows as 38:20.
        assertTrue(shows(a, "骑行详情") && shows(a, "20.00 km") && shows(a, "38:20"));
        // The second split value, 29.5, is shown as km 2.
        assertTrue(shows(a, "去连接设备 ›") && shows(a, "第 2 km  ·  29.5 km/h") && shows(a, "轨迹预览（本地绘制 · 离线可用）"));
        click(a, "删除这条记录");
        assertEquals("已删除", toast());
        assertTrue(shows(a, "我的骑行") && shows(a, "暂无记录"));
        assertTrue(RideDb.get(a).rides(10).isEmpty());
    }


    /**
     * Finds a field by the text it holds now, then focuses it, sets the text and clears focus, as
     * a user entering and leaving the field would. The current text must be unique on the page.
     */
    private static void type(View root, String current, String value) {
        EditText et = (EditText) find(root, current);
        et.requestFocus();
        et.setText(value);
        et.clearFocus();
    }

    @Test
    public void settingsPersistAndFeedTheNextRide() throws Exception {
        grantLocation();
        MainActivity a = launchMain();
        a.push(new SettingsPage(a));
        idle();
        screenshot(a, "settings");
        List<Switch> sw = all(root(a), Switch.class);
        // The four switches each sit inside their row, and one click each turns all four off.
        assertEquals(4, sw.size());
        for (Switch s : sw) {
            assertTrue(s.getWidth() > 0 && s.getRight() <= ((View) s.getParent()).getWidth());   // inside its row
            s.performClick();
        }
        assertFalse(Prefs.voice(a) || Prefs.autoPause(a) || Prefs.keepScreen(a) || Prefs.metric(a));

        type(root(a), "骑途车友", "阿飞");
        type(root(a), "65", "80");
        type(root(a), "30", "41");
        type(root(a), "175", "182");
        click(a, "女");
        assertEquals(Calorie.FEMALE, Prefs.gender(a));
        // Text that is not a number is not saved, so the weight stays at 80.
        type(root(a), "80", "八十");   // not a number: the weight stays
        a.refreshCurrentTab();
        idle();
        // The switches stay off after the page is rebuilt, so they were saved.
        for (Switch s : all(root(a), Switch.class)) assertFalse(s.isChecked());
        assertTrue(shows(a, "阿飞") && shows(a, "80") && shows(a, "41") && shows(a, "182"));

        a.goTab(0);
        idle();
        click(a, "开始\n骑行");
        // The ride takes its profile from the saved settings when it starts.
        Calorie.Profile p = RideEngine.get().profile;
        assertEquals(80, p.weightKg, 0);
        assertEquals(41, p.age);
        assertEquals(182, p.heightCm, 0);
        assertEquals(Calorie.FEMALE, p.gender);
    }

    @Test
    public void clearingLocalDataDeletesEveryRide() {
        addRide(System.currentTimeMillis() - DAY, 20000, 2400_000, 30, 120, "", "甲");
        addRide(System.currentTimeMillis() - 2 * DAY, 10000, 1200_000, 30, 60, "", "乙");
        MainActivity a = launchMain();
        assertTrue(shows(a, "累计 30 km"));
        a.push(new SettingsPage(a));
        idle();
        click(a, "清空本地骑行数据");
        assertEquals("已清空本地数据", toast());
        assertTrue(RideDb.get(a).rides(10).isEmpty());
        a.onBackPressed();
        a.refreshCurrentTab();
        idle();
        // With no rides, the duration cell shows a placeholder instead of 0:00:00.
        assertTrue(shows(a, "累计 0 km") && shows(a, "还没有骑行记录\n点击上方按钮开始第一次骑行"));
        assertEquals("--", cell(a, "时长"));
    }
}
