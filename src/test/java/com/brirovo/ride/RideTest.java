/*
 * Exercises ride recording end to end. Tapping start launches RideService, and the RideEngine
 * singleton is then fed synthetic location fixes spaced out with advance. The tests read the
 * engine's fields, the text on screen and the RideDb tables. They cover a free ride with pause,
 * resume and a timed hold to stop, storage of the track and per-kilometre speeds under a
 * comma-decimal locale, and the auto-pause setting. They also cover lap rides with verdicts and
 * personal bests, the setting chips and SOS, and the service's notification, speech and shutdown.
 * Each test grants location before starting a ride, except the simulated lap, which never records.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Jobs 5 to 9, 12 and 13: recording a ride from start to its result page. */
public class RideTest extends AppHarness {
    /**
     * Base point for every synthetic fix. Eastward offsets in metres are turned into longitude
     * with the cosine of this latitude, about 0.855.
     */
    private static final double LAT = 31.2, LNG = 121.4;

    @Test
    public void freeRideRecordsStopsOnHoldAndIsListed() throws Exception {
        grantLocation();
        MainActivity a = launchMain();
        click(a, "开始\n骑行");
        RideService svc = startedService();
        RideEngine e = RideEngine.get();
        assertEquals(RideEngine.RUNNING, e.state);

        // The expected 1100 m matches 110 ten-metre steps between 111 fixes at 10 m/s. The
        // returned longitude is where later fixes continue from.
        double lng = rideEast(LAT, LNG, 111, 10, 1);
        assertEquals(1100, e.distanceM, 1);
        // A fix with accuracy worse than 30 m is ignored.
        fix(LAT, lng + 0.001, 10, 45, 90);
        // The rejected fix lies about 95 m further east (0.001° × 111320 × 0.855), yet the
        // distance stays at 1100 m.
        assertEquals(1100, e.distanceM, 1);
        assertTrue(shows(a, "1.10"));
        // Speed-based calories over the whole ride time: MET 15.8 at 36 km/h, 65 kg.
        assertEquals(15.8 * 65 * e.durationMs / 3.6e6, e.calories, 1.5);
        // The calorie cell shows the engine value rounded to whole kilocalories, so %.0f
        // reproduces the text exactly.
        assertEquals(String.format("%.0f", e.calories), cell(a, "活动 kcal"));
        assertTrue(shows(a, "GPS 已定位 · 自由骑行"));
        assertTrue(shows(a, Data.fmtTime(e.durationMs)));
        assertTrue(shows(a, String.format("%.1f", e.avgSpeed)));
        // kmAvg holds one average per completed kilometre. At 1.1 km only the first split exists,
        // at index 0.
        assertTrue(shows(a, String.format("第 1 km  ·  %.1f km/h", e.kmAvg.get(0))));
        screenshot(a, "ride-recording");

        // Each tap changes the engine state at once. deliverNextIntent then hands the queued pause
        // or resume intent to the service, so the stop intent is the next one left to deliver.
        click(a, "暂停");
        assertEquals(RideEngine.PAUSED, e.state);
        deliverNextIntent(svc, RideService.ACT_PAUSE);
        click(a, "继续");
        assertEquals(RideEngine.RUNNING, e.state);
        deliverNextIntent(svc, RideService.ACT_RESUME);

        // Holds of 100 ms and 1000 ms only raise the warning toast and leave the ride active.
        // Resetting ShadowToast between holds makes each check read a fresh toast, so the final
        // assertNull proves the 2000 ms hold raised none.
        android.widget.TextView stop = find(root(a), "结束");
        hold(stop, 100);
        assertEquals("需长按 2 秒才能结束骑行", toast());
        assertTrue(e.isActive());
        ShadowToast.reset();
        hold(stop, 1000);
        assertEquals("需长按 2 秒才能结束骑行", toast());
        assertTrue(e.isActive());
        ShadowToast.reset();
        hold(stop, 2000);
        assertFalse(e.isActive());
        assertNull(toast());
        // The stop intent is what makes the service stop itself.
        deliverNextIntent(svc, RideService.ACT_STOP);
        assertTrue(shadowOf(svc).isStoppedBySelf());

        assertTrue(shows(a, "骑行完成") && shows(a, "1.10") && shows(a, "每公里均速"));
        screenshot(a, "ride-result");
        // The stored point rows for this ride's id must number more than ten, tying the saved
        // track to the accepted fixes.
        try (Cursor c = RideDb.get(a).getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM point WHERE ride_id=?", new String[]{String.valueOf(e.rideId)})) {
            c.moveToFirst();
            assertTrue(c.getInt(0) > 10);
        }
        click(a, "分享成绩");
        // Sharing goes through a chooser whose EXTRA_INTENT carries the send intent with the
        // summary text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("【骑途】我刚完成一次骑行：1.10 公里"));
        // Finishing returns to the home list, and the same ride also appears under the ride
        // records on the My tab.
        click(a, "完成");
        assertTrue(shows(a, "自由骑行") && shows(a, "1.10"));
        click(a, "我的");
        click(a, "我的骑行记录");
        assertTrue(shows(a, "自由骑行") && shows(a, "1.10"));
    }

    @Test
    public void aRideInACommaLocaleKeepsItsTrackSplitsAndSmallRises() {
        // The default locale is restored in finally so that German decimal commas cannot leak into
        // later tests. Meanwhile the saved poly and kmSpeeds strings must parse back to the same
        // point count and speed.
        Locale given = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            grantLocation();
            MainActivity a = launchMain();
            click(a, "开始\n骑行");
            startedService();
            RideEngine e = RideEngine.get();
            // A steady climb, each fix 10 m east and 0.8 m higher than the one before.
            double lng = LNG, dLng = 10 / (111320 * Math.cos(Math.toRadians(LAT)));
            for (int i = 0; i < 111; i++) { fix(LAT, lng += dLng, 10, 5, 90, 100 + 0.8 * i); advance(1000); }
            // 110 steps of 0.8 m add up to 88 m, so gains smaller than a metre per fix must still
            // be counted.
            assertEquals(88, e.elevGain, 1);
            hold(find(root(a), "结束"), 2000);
            // Only one ride has been saved, so the single row from rides(1) is this ride.
            RideDb.Ride r = RideDb.get(a).rides(1).get(0);
            assertEquals(e.track.size(), RideEngine.parsePoly(r.poly).size());
            // 110 ten-metre steps make 1100 m, so exactly one kilometre split is stored.
            assertEquals(1, RideEngine.parseKmSpeeds(r.kmSpeeds).size());
            assertEquals(e.kmAvg.get(0), RideEngine.parseKmSpeeds(r.kmSpeeds).get(0), 0.05);
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void autoPauseFollowsTheSetting() {
        grantLocation();
        MainActivity a = launchMain();
        click(a, "开始\n骑行");
        startedService();
        RideEngine e = RideEngine.get();
        // A short stretch of movement leaves the ride running before stillness is tested.
        double lng = rideEast(LAT, LNG, 3, 8, 1);

        // With auto-pause off, eight still seconds keep the ride running.
        Prefs.autoPause(a, false);
        standStill(lng, 8);
        assertEquals(RideEngine.RUNNING, e.state);

        Prefs.autoPause(a, true);
        // Once auto-pause is on, five still seconds are not enough but three more pause the ride.
        standStill(lng, 5);
        assertEquals(RideEngine.RUNNING, e.state);
        standStill(lng, 3);
        assertEquals(RideEngine.PAUSED, e.state);
        assertTrue(shows(a, "继续"));

        // Resuming also needs sustained movement: three moving fixes leave the ride paused and two
        // more resume it. Only the one automatic pause is counted.
        lng = rideEast(LAT, lng, 3, 6, 1);
        assertEquals(RideEngine.PAUSED, e.state);
        rideEast(LAT, lng, 2, 6, 1);
        assertEquals(RideEngine.RUNNING, e.state);
        assertEquals(1, e.autoPausedCount);
        assertTrue(shows(a, "暂停"));
    }

    /** Fixes a second apart at speed 0, a metre or two apart as a standing receiver jitters. */
    private void standStill(double lng, int seconds) {
        // i % 2 flips the latitude between the base and 0.00002° north, about 2.2 m, on alternate
        // seconds, while the reported speed stays 0.
        for (int i = 0; i < seconds; i++) { fix(LAT + (i % 2) * 0.00002, lng, 0, 5, 0); advance(1000); }
    }

    @Test
    public void lapRideOnALoopGivesVerdictAndPersonalBest() throws Exception {
        grantLocation();
        MainActivity a = launchMain();
        // Opening this loop route's detail page and tapping lap start puts the engine into lap
        // mode with lap 1 in the header.
        Data.Route r = Data.routeById("bj07");
        a.push(new RouteDetailPage(a, r.id));
        idle();
        click(a, "开始刷圈");
        startedService();
        RideEngine e = RideEngine.get();
        assertEquals(RideEngine.MODE_LAP, e.mode);
        assertTrue(shows(a, r.name + " · 第 1 圈"));

        // Along the route's own track, about 35 m apart every 5 s (25 km/h).
        Location prev = null;
        for (int i = 1; i < r.lat.length; i++) {
            // Each route segment is cut into ceil(length / 35) equal pieces; a 100 m segment gives
            // 3 pieces of about 33 m. Interpolating at k / parts ends every segment exactly on the
            // route's next vertex.
            int parts = (int) Math.ceil(RideEngine.distM(r.lat[i - 1], r.lng[i - 1], r.lat[i], r.lng[i]) / 35);
            for (int k = 1; k <= parts; k++) {
                Location p = new Location("");
                p.setLatitude(r.lat[i - 1] + (r.lat[i] - r.lat[i - 1]) * k / parts);
                p.setLongitude(r.lng[i - 1] + (r.lng[i] - r.lng[i - 1]) * k / parts);
                // bearingTo returns -180 to 180 degrees, and adding 360 keeps the bearing passed
                // in non-negative. The first fix has no predecessor and uses 0.
                fix(p.getLatitude(), p.getLongitude(), 7, 5, prev == null ? 0 : prev.bearingTo(p) + 360);
                prev = p;
                advance(5000);
            }
        }
        // Riding the whole track once completes one lap and moves the header to lap 2.
        assertEquals(1, e.lapCount);
        assertTrue(shows(a, r.name + " · 第 2 圈"));
        hold(find(root(a), "结束"), 2000);
        assertTrue(shows(a, "绿码"));
        // The finished lap's time is the personal best expected on the result page, the searched
        // route card, my routes and the leaderboard row.
        String pb = Data.fmtTime(e.lastLapMs);
        assertTrue(shows(a, "该路线个人最佳：" + pb));

        click(a, "完成");
        click(a, "路线");
        // Searching by the route name brings its card, with the PB line, into the list.
        edit(root(a), "搜索路线 / 城市 / 关键词").setText(r.name);
        assertTrue(shows(a, "我的 PB " + pb));
        a.push(new MyRoutesPage(a));
        idle();
        assertTrue(shows(a, r.name) && shows(a, pb));
        a.push(new LeaderboardPage(a, r.id));
        idle();
        assertTrue(shows(a, "我（本机）") && shows(a, "   " + pb));

        // Stopped at once, a lap ride has too few points for a verdict.
        a.push(new RouteDetailPage(a, r.id));
        idle();
        click(a, "开始刷圈");
        hold(find(root(a), "结束"), 2000);
        assertTrue(shows(a, "红码") && shows(a, "轨迹点不足，无法判定"));
        assertTrue(shows(a, "该路线个人最佳：" + pb));
        // The red lap is faster than the best, but is not stored as one.
        try (Cursor c = RideDb.get(a).getReadableDatabase().rawQuery(
                "SELECT is_pb FROM lap WHERE verdict=?", new String[]{"红码"})) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void simulatedLapGivesAResultPageWithVerdict() {
        // No location is granted here: the demo button alone produces a finished result page with
        // one of the three verdicts, leaving no active ride.
        MainActivity a = launchMain();
        a.push(new RouteDetailPage(a, "sh01"));
        idle();
        click(a, "模拟一次完赛（演示）");
        assertTrue(shows(a, "骑行完成") && shows(a, "刷圈判定"));
        assertTrue(shows(a, "绿码") || shows(a, "黄码") || shows(a, "红码"));
        assertFalse(RideEngine.get().isActive());
    }

    @Test
    public void chipsFlipSettingsAndSosTextsTheNumber() {
        grantLocation();
        // The seeded last known position is what the SOS message reports.
        lastKnown(LAT, LNG);
        MainActivity a = launchMain();
        click(a, "开始\n骑行");
        // Starting a ride sets the keep-screen-on window flag. The chip both clears the preference
        // and removes the flag.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((a.getWindow().getAttributes().flags & keepOn) != 0);
        click(a, "常亮 ON");
        assertFalse(Prefs.keepScreen(a));
        assertEquals(0, a.getWindow().getAttributes().flags & keepOn);
        click(a, "语音 ON");
        assertFalse(Prefs.voice(a));
        assertTrue(shows(a, "语音 OFF"));

        // With no SOS number saved, the button only toasts and opens the page holding the number
        // field. Going back returns to the ride page.
        click(a, "SOS");
        assertEquals("请先在设置中填写紧急联系人号码", toast());
        assertTrue(shows(a, "紧急联系人号码"));
        a.onBackPressed();
        idle();
        Prefs.sosNumber(a, "13800138000");
        click(a, "SOS");
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800138000", sms.getDataString());
        // The SMS body carries the position converted from WGS-84 to GCJ-02 with six decimals.
        // Locale.US keeps the dot separator whatever the default locale is.
        double[] gcj = OsmMapView.wgs84ToGcj02(LAT, LNG);
        assertTrue(sms.getStringExtra("sms_body").contains(String.format(java.util.Locale.US, "%.6f,%.6f", gcj[0], gcj[1])));
    }

    @Test
    public void serviceNotifiesAnnouncesKilometresAndStops() throws Exception {
        grantLocation();
        MainActivity a = launchMain();
        click(a, "开始\n骑行");
        RideService svc = startedService();
        // Before any fix the foreground notification's title reads as preparing.
        assertEquals("准备中", shadowOf(svc).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The service's private TextToSpeech is read by reflection, and a successful init is
        // reported to its listener before any kilometre is reached.
        TextToSpeech tts = (TextToSpeech) field(svc, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // 101 fixes make 100 ten-metre steps, exactly 1000 m, which triggers the kilometre
        // announcement and updates notification 1001.
        double lng = rideEast(LAT, LNG, 101, 10, 1);
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("已完成 1 公里"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1001);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("距离 1.0"));

        Prefs.voice(a, false);
        // Clearing the last spoken text first makes the null check prove that nothing was said at
        // the second kilometre.
        shadowOf(tts).clearLastSpokenText();
        rideEast(LAT, lng, 100, 10, 1);
        assertNull(shadowOf(tts).getLastSpokenText());

        // The stop action is sent straight to onStartCommand, and onDestroy is called by hand.
        // This checks that the foreground state ends and the speech engine shuts down.
        svc.onStartCommand(new Intent(a, RideService.class).setAction(RideService.ACT_STOP), 0, 3);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        svc.onDestroy();
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(shadowOf(tts).isShutdown());
    }

}
