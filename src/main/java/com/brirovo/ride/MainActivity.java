/*
 * Hosts the whole UI in one activity: a content frame under an optional top bar with a back arrow,
 * plus a five-cell tab bar laid over the bottom. Navigation keeps two parallel lists, pages and
 * views, whose last entries are what is shown. goTab resets them to one tab page, push appends,
 * back pops, and each change runs hideTop before the lists change and showTop after, so pages get
 * onHide and onShow in pairs. The activity also turns permission answers into page rebuilds or
 * deferred Bluetooth work, and starts and stops a ride by driving RideEngine, RideDb and
 * RideService in a fixed order.
 */
package com.brirovo.ride;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 主界面外壳：底部五个标签 + 页面栈（顶部返回栏），并承接权限、骑行启停与系统调用。 */
public class MainActivity extends Activity {
    /**
     * Request codes that route onRequestPermissionsResult and onActivityResult; they only need to
     * differ from one another.
     */
    private static final int REQ_LOCATION = 1, REQ_BLE = 2, REQ_HEALTH = 3;
    /**
     * Labels in tab index order; goTab uses the same index to choose both the page class and which
     * label is highlighted, so the two orders must match.
     */
    private static final String[] TAB_NAMES = {"骑行", "路线", "发现", "商城", "我的"};

    private FrameLayout content;
    private LinearLayout topBar, tabBar;
    private TextView topTitle;
    private final TabIconView[] tabIcons = new TabIconView[5];
    private final TextView[] tabLabels = new TextView[5];
    /**
     * Index of the selected tab, kept so refreshCurrentTab can rebuild it when no page is pushed.
     */
    private int tab;
    /** Index 0 is the tab page; pushed pages follow. views holds each page's built view. */
    private final List<Page> pages = new ArrayList<>();
    private final List<View> views = new ArrayList<>();
    /**
     * Work waiting on a Bluetooth permission answer; only one is held, so a second request before
     * the answer replaces the first.
     */
    private Runnable blePending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.BG);
        Data.warmCache(this);
        Data.refreshRoutesFromCloud(this, this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        LinearLayout main = Ui.col(this);
        topBar = Ui.row(this);
        topBar.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 16), 0);
        TextView back = Ui.tv(this, "‹", 30, Ui.TXT, false);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> onBackPressed());
        // -1 is MATCH_PARENT, so the 40 dp wide back arrow fills the bar's height.
        topBar.addView(back, Ui.lp(Ui.dp(this, 40), -1));
        topTitle = Ui.tv(this, "", 17, Ui.TXT, true);
        topBar.addView(topTitle);
        main.addView(topBar, Ui.lp(-1, Ui.dp(this, 48)));
        content = new FrameLayout(this);
        // Height 0 with weight 1 gives the content whatever the 48 dp top bar leaves.
        main.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(main, new FrameLayout.LayoutParams(-1, -1));

        // The tab bar floats over the content; tab pages keep bottom padding for it.
        tabBar = Ui.row(this);
        tabBar.setBackgroundColor(Ui.CARD);
        tabBar.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            LinearLayout cell = Ui.col(this);
            cell.setGravity(Gravity.CENTER);
            tabIcons[i] = new TabIconView(this);
            cell.addView(tabIcons[i], Ui.lp(Ui.dp(this, 26), Ui.dp(this, 26)));
            tabLabels[i] = Ui.tv(this, TAB_NAMES[i], 10.5f, Ui.TXT3, true);
            tabLabels[i].setGravity(Gravity.CENTER);
            cell.addView(tabLabels[i]);
            cell.setOnClickListener(v -> goTab(idx));
            tabBar.addView(cell, Ui.lpW(-2, 1));
        }
        // Added after main, so it is drawn on top of the content at the bottom edge.
        root.addView(tabBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        // Opens on the ride tab; this first call also fills pages, which showTop and onBackPressed
        // read.
        goTab(0);
    }

    // ===== 导航 =====
    /** Drops pushed pages, builds tab i afresh and selects it. */
    public void goTab(int i) {
        // The old top page gets onHide before the lists are cleared, since after clearing there is
        // nothing left to hide.
        hideTop();
        pages.clear(); views.clear();
        tab = i;
        // Any index other than 0 to 3 falls through to PageMe.
        Page p = i == 0 ? new PageRide(this) : i == 1 ? new PageRoutes(this)
                : i == 2 ? new PageFeed(this) : i == 3 ? new PageShop(this) : new PageMe(this);
        // onCreate runs here, so each tab switch builds a fresh view rather than reusing one.
        pages.add(p); views.add(p.onCreate());
        for (int k = 0; k < 5; k++) {
            int color = k == i ? Ui.GREEN : Ui.TXT3;
            tabIcons[k].set(k, color);
            tabLabels[k].setTextColor(color);
        }
        showTop();
    }

    /** Builds the page and shows it on top. */
    public void push(Page p) {
        // The page beneath stays in the lists with its view, so back shows that view again without
        // calling its onCreate.
        hideTop();
        pages.add(p); views.add(p.onCreate());
        showTop();
    }

    @Override
    public void onBackPressed() {
        // With only the tab page left, back falls to the system default, which finishes the
        // activity.
        if (pages.size() > 1) {
            hideTop();
            // Both lists shrink together, keeping each view at the same index as its page.
            pages.remove(pages.size() - 1); views.remove(views.size() - 1);
            showTop();
        } else {
            super.onBackPressed();
        }
    }

    /** Rebuilds the page on screen: the top pushed page, else the tab. */
    public void refreshCurrentTab() {
        // A tab page is rebuilt through goTab, which replaces the Page object; a pushed page keeps
        // its object and only gets a new view.
        if (pages.size() <= 1) { goTab(tab); return; }
        Page top = pages.get(pages.size() - 1);
        // Pairs with the onShow that showTop calls once the new view is in place.
        top.onHide();
        views.set(views.size() - 1, top.onCreate());
        showTop();
    }

    private void hideTop() {
        // The list is empty only during the first goTab from onCreate.
        if (!pages.isEmpty()) pages.get(pages.size() - 1).onHide();
    }

    private void showTop() {
        // Assumes pages is not empty; every caller adds or keeps a page first.
        Page top = pages.get(pages.size() - 1);
        boolean pushed = pages.size() > 1;
        content.removeAllViews();
        content.addView(views.get(views.size() - 1), new FrameLayout.LayoutParams(-1, -1));
        // Only a pushed page that asks for it gets the top bar; tab pages never do.
        topBar.setVisibility(pushed && top.hasBack() ? View.VISIBLE : View.GONE);
        topTitle.setText(top.title());
        // Pushed pages hide the tab bar, so they fill the screen below the optional top bar.
        tabBar.setVisibility(pushed ? View.GONE : View.VISIBLE);
        top.onShow();
    }

    // ===== 权限与定位 =====
    public boolean hasLocation() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestLocationIfNeeded() {
        if (hasLocation()) return;
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
    }

    /** Last known position as GCJ-02 {lat, lng}: the ride track's last point, else the system's last fix. */
    public double[] getLastLoc() {
        // Track points go through wgs84ToGcj02 just as the system fix does, so both branches
        // return converted coordinates.
        List<double[]> t = RideEngine.get().track;
        if (!t.isEmpty()) {
            double[] p = t.get(t.size() - 1);
            return OsmMapView.wgs84ToGcj02(p[0], p[1]);
        }
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Falls back to the network provider when GPS has no last fix.
            if (l == null) l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l != null) return OsmMapView.wgs84ToGcj02(l.getLatitude(), l.getLongitude());
        } catch (SecurityException | IllegalArgumentException ignore) {}
        return null;
    }

    /** Runs r now when the Bluetooth permissions are held, else once they are all granted. */
    public void requestBlePerms(Runnable r) {
        if (BleHrBridge.hasPerms(this)) { r.run(); return; }
        blePending = r;
        requestPermissions(BleHrBridge.requiredPerms(this), REQ_BLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // An empty results array, which Android delivers when the request is cancelled, leaves all
        // false, so a cancelled request counts as refused.
        boolean all = results.length > 0;
        for (int r : results) all &= r == PackageManager.PERMISSION_GRANTED;
        // For location the results array is not used: hasLocation reads fine location as now held,
        // so granting it rebuilds even if coarse was refused.
        if (requestCode == REQ_LOCATION) {
            // Rebuilt only on a grant: the routes tab asks again whenever it is built, so a
            // rebuild after a refusal would ask in a loop.
            if (hasLocation()) refreshCurrentTab();
        } else if (requestCode == REQ_BLE) {
            // Cleared before running, so a later answer cannot run the same work twice.
            Runnable r = blePending;
            blePending = null;
            if (all && r != null) r.run();
            else Toast.makeText(this, "未授予蓝牙权限，无法扫描心率设备", Toast.LENGTH_SHORT).show();
        }
    }

    public void requestHealthPermission() {
        Intent i = HealthBridge.permissionRequestIntent(this);
        // A null intent means Health Connect cannot be asked; the user gets a toast and nothing
        // starts.
        if (i == null) { Toast.makeText(this, "Health Connect 暂不可用", Toast.LENGTH_SHORT).show(); return; }
        try {
            startActivityForResult(i, REQ_HEALTH);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开 Health Connect 授权页", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_HEALTH) return;
        // Only the heart-rate permission matters; other permissions in the result are ignored.
        boolean ok = HealthBridge.parsePermissionResult(resultCode, data).contains(HealthBridge.HR_PERMISSION);
        Toast.makeText(this, ok ? "已授权心率读取" : "未授权心率读取", Toast.LENGTH_SHORT).show();
        // Rebuilds the page on screen whether or not the grant succeeded.
        refreshCurrentTab();
    }

    // ===== 系统调用 =====
    public void installApk(String url) {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // The package MIME type marks the download as an Android app file for the system.
        req.setMimeType("application/vnd.android.package-archive");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setTitle(getString(R.string.app_name));
        dm.enqueue(req);
        Toast.makeText(this, "已开始下载新版本，完成后在通知栏点击安装", Toast.LENGTH_SHORT).show();
    }

    public void sendSos() {
        String num = Prefs.sosNumber(this);
        // An empty number sends the user to settings instead of opening SMS.
        if (num.isEmpty()) {
            Toast.makeText(this, "请先在设置中填写紧急联系人号码", Toast.LENGTH_SHORT).show();
            push(new SettingsPage(this));
            return;
        }
        double[] p = getLastLoc();
        // Locale.US keeps the decimal separator a dot whatever the device locale, e.g.
        // 31.230400,121.473700.
        String body = "【骑途 SOS】我在骑行中需要帮助，"
                + (p != null ? String.format(java.util.Locale.US, "我的位置：%.6f,%.6f", p[0], p[1]) : "暂未获取到位置");
        // ACTION_SENDTO with an smsto: URI opens an SMS app addressed to the number with the body
        // prefilled; the user still sends it.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + num));
        sms.putExtra("sms_body", body);
        try {
            startActivity(sms);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开短信", Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 骑行启停 =====
    public void startRide(int mode, String routeId, String name) {
        // Without fine location the ride does not start; the user taps start again after granting.
        if (!hasLocation()) {
            requestLocationIfNeeded();
            Toast.makeText(this, "需要定位权限才能记录骑行", Toast.LENGTH_SHORT).show();
            return;
        }
        RideEngine e = RideEngine.get();
        // A second start while a ride is active is ignored.
        if (e.isActive()) return;
        e.setProfile(Calorie.fromPrefs(this));
        e.start(mode, routeId, name);
        // The database row is created after e.start, so e.startMs is read after start has run.
        e.rideId = RideDb.get(this).startRide(e.startMs, routeId, name);
        // Live heart rate is used only when Bluetooth permission is already held; no permission is
        // asked here.
        if (BleHrBridge.isPairedOn(this) && BleHrBridge.hasPerms(this)) {
            e.hrActive = true;
            BleHrBridge.setGlobalHrCb(new BleHrBridge.HrCb() {
                @Override public void onState(int st) {}
                // Goes through RideEngine.get() rather than e, so each bpm reaches whichever
                // engine is current when it arrives.
                @Override public void onBpm(int bpm) { RideEngine.get().setHrBpm(bpm, System.currentTimeMillis()); }
            });
            // Connects only from the disconnected state, leaving a link that is connecting or
            // connected alone.
            if (BleHrBridge.connectionState(this) == BleHrBridge.ST_DISCONNECTED) {
                BleHrBridge.connect(this, BleHrBridge.getPairedMac(this));
            }
        }
        if (Prefs.keepScreen(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent svc = new Intent(this, RideService.class).setAction(RideService.ACT_START);
        // From API 26 a service meant to run in the foreground must be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc); else startService(svc);
        // Returns to a freshly built ride tab, dropping any pushed pages.
        goTab(0);
    }

    public void stopRide() {
        RideEngine e = RideEngine.get();
        startService(new Intent(this, RideService.class).setAction(RideService.ACT_STOP));
        // now is both the stored end time and the end of the Health Connect window.
        long now = System.currentTimeMillis();
        long rideId = e.rideId;
        RideEngine.Verdict v = null;
        // A verdict exists only for lap mode with a route id; any other ride gets null and no lap
        // row.
        if (e.mode == RideEngine.MODE_LAP && e.routeId.length() > 0) v = e.evaluateLap();
        RideDb db = RideDb.get(this);
        db.finishRide(rideId, now, e.durationMs, e.movingMs, e.distanceM, e.avgSpeed, e.maxSpeed,
                e.elevGain, e.calories, e.calTotal, e.kmSpeedsString(), e.polyString());
        if (v != null) {
            // A counted lap stores lastLapMs; with no lap counted the whole ride duration is
            // stored.
            db.addLap(e.routeId, e.lapCount > 0 ? e.lastLapMs : e.durationMs, e.avgSpeed, e.distanceM,
                    v.coverage, v.code);
        }
        // Live samples are saved directly; only a ride with none falls back to Health Connect.
        if (e.hrCount > 0) {
            db.saveHr(rideId, e.hrAvg, e.hrMax, e.hrZoneString());
        } else {
            // durationMs / 1000.0 keeps fractional seconds, e.g. 90500 ms becomes 90.5 s.
            calibrateFromHealthConnect(rideId, e.startMs, now, e.profile, e.durationMs / 1000.0);
        }
        // finish runs after every read of the engine's fields; the values the background thread
        // needs were already passed as arguments.
        e.finish();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        push(v == null ? new RideResultPage(this, rideId, null, null, 0, 0)
                : new RideResultPage(this, rideId, v.code, v.reason, v.coverage, v.maxDev));
    }

    /** Off the UI thread: heart rate that Health Connect holds for the ride's span calibrates its calories and zones. */
    private void calibrateFromHealthConnect(long rideId, long startMs, long endMs, Calorie.Profile profile, double seconds) {
        // The Health Connect read and the database write both run on this new thread.
        new Thread(() -> {
            HealthBridge.HrSummary s = HealthBridge.readHeartRate(this, startMs, endMs);
            // With no heart-rate data nothing is written and no refresh follows.
            if (s == null) return;
            double[] kcal = Calorie.keytelKcal(profile, s.avg, seconds);
            RideDb.get(this).applyHrCalibration(rideId, s.avg, s.max, kcal[0], kcal[1], s.zoneString());
            // refreshCurrentTab touches views, so it is posted back to the UI thread and rebuilds
            // whichever page is on top by then.
            runOnUiThread(this::refreshCurrentTab);
        }).start();
    }
}
