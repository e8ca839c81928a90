/*
 * Shows the ride screen as two panels in one scroll view and swaps between them depending on
 * whether RideEngine has an active ride. The idle panel holds the weekly goal, all-time totals,
 * the heart-rate device status, recent rides and a recommended route. The recording panel shows
 * live metrics and controls. Both panels are built once in onCreate, and their value TextViews are
 * kept in fields, so onCreate must run before onShow. onShow registers this page as a RideEngine
 * listener and calls syncState, which picks the panel and refreshes it. onTick redraws the
 * recording fields from the RideEngine singleton, onStateChanged re-runs syncState through the
 * main-looper handler, and onHide unregisters the listener and drops queued posts.
 */
package com.brirovo.ride;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 骑行页：空闲面板 + 记录面板。 */
public class PageRide extends Page implements RideEngine.Listener {
    /**
     * Used only to post syncState from onStateChanged. onHide clears its queue, so a sync queued
     * just before hiding does not run on a hidden page.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    // 空闲视图
    private LinearLayout idleView;
    private TextView tvGpsTip, tvHrIdle, tvGoalTitle, tvGoalPct, tvGoalSub;
    private View barGoal;
    /**
     * Clipping frame whose measured width is the 100% reference for barGoal. refreshIdle sets
     * barGoal's width as a fraction of it.
     */
    private FrameLayout barGoalWrap;

    // 记录视图
    private LinearLayout recView, lapBox;
    private TextView tvLapInfo, tvSpeed, tvDist, tvTime, tvAvg, tvCalInfo, tvPace, tvClimb, tvKcal, tvLapPb;
    private TextView tvAllAvg, tvAllTime, tvAllClimb;
    private TextView tvKmTitle, tvKmList, tvHr;
    private TextView tvPause;
    private OsmMapView mapInline;
    /**
     * Records which panel is currently shown. onTick compares it with RideEngine.isActive() to
     * catch a start or stop that syncState has not handled yet.
     */
    private boolean recordingUi;

    PageRide(MainActivity a) { super(a); }

    @Override
    public View onCreate() {
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(0xFF0E1014);
        LinearLayout page = Ui.col(c);
        page.setPadding(dp(0), 0, 0, dp(78));
        idleView = buildIdle();
        recView = buildRecording();
        // Both panels stay in the tree and only their visibility flips. The recording panel starts
        // hidden until syncState sees an active ride.
        recView.setVisibility(View.GONE);
        page.addView(idleView);
        page.addView(recView);
        root.addView(Ui.scroll(c, page), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    // ===== 空闲（开始骑行）面板 =====
    private LinearLayout buildIdle() {
        // Builds the idle panel with placeholder texts; refreshIdle fills in every dynamic value
        // later.
        LinearLayout col = Ui.col(c);
        col.setPadding(dp(16), dp(14), dp(16), dp(10));

        LinearLayout head = Ui.row(c);
        head.addView(Ui.tv(c, "骑行", 26, 0xFFEAEFF5, true));
        head.addView(new View(c), Ui.lpW(1, 1));
        // refreshIdle finds this total label by position (idleView child 0, then head child 2), so
        // the order of the first row and its children must stay as it is.
        head.addView(Ui.tv(c, "累计 0 km", 12.5f, 0xFF6C7787));
        col.addView(head);

        // refreshIdle sets this tip's text, visibility and click action from the
        // location-permission state.
        tvGpsTip = Ui.tv(c, "", 12.5f, 0xFFFF6B2C, true);
        tvGpsTip.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable tipBg = new GradientDrawable();
        tipBg.setColor(Ui.argb(0xFFFF6B2C, 34)); tipBg.setCornerRadius(dp(10));
        tipBg.setStroke(1, Ui.argb(0xFFFF6B2C, 85));
        tvGpsTip.setBackground(tipBg);
        col.addView(tvGpsTip, Ui.lp(-1, -2));
        ((LinearLayout.LayoutParams) tvGpsTip.getLayoutParams()).topMargin = dp(10);

        // 心率设备（蓝牙实时）
        LinearLayout hrCard = Ui.clickCard(c, 12, v -> act.push(new SettingsPage(act)));
        hrCard.setPadding(dp(13), dp(11), dp(13), dp(11));
        LinearLayout hrRow = Ui.row(c);
        hrRow.addView(Ui.tv(c, "❤ 心率设备（蓝牙实时）", 13.5f, 0xFFEAEFF5, true));
        hrRow.addView(new View(c), Ui.lpW(1, 1));
        hrRow.addView(Ui.tv(c, "管理 ›", 12, 0xFFC3FF3D, true));
        hrCard.addView(hrRow);
        // refreshIdle fills this status line and its colour from the BleHrBridge connection state.
        tvHrIdle = Ui.tv(c, "", 12, 0xFF6C7787);
        tvHrIdle.setPadding(0, dp(6), 0, 0);
        tvHrIdle.setLineSpacing(dp(2), 1.1f);
        hrCard.addView(tvHrIdle);
        LinearLayout.LayoutParams hp = Ui.lp(-1, -2); hp.topMargin = dp(10);
        col.addView(hrCard, hp);

        // 本周目标卡
        LinearLayout goalCard = Ui.clickCard(c, 14, v -> showGoalDialog());
        // Tapping the goal card opens showGoalDialog. Saving there calls refreshIdle, which
        // redraws this card.
        goalCard.setPadding(dp(14), dp(13), dp(14), dp(13));
        LinearLayout gt = Ui.row(c);
        tvGoalTitle = Ui.tv(c, "", 13.5f, 0xFF9CA7B6);
        gt.addView(tvGoalTitle);
        gt.addView(new View(c), Ui.lpW(1, 1));
        tvGoalPct = Ui.tv(c, "0%", 12, 0xFFC3FF3D, true);
        gt.addView(tvGoalPct);
        goalCard.addView(gt);
        // 进度条 wrap
        barGoal = new View(c);
        barGoal.setBackground(Ui.round(0xFFC3FF3D, dp(3), 0, 0));
        LinearLayout.LayoutParams blp = Ui.lp(-1, dp(6)); blp.topMargin = dp(8);
        barGoalWrap = new FrameLayout(c);
        barGoalWrap.setBackground(Ui.round(0x14FFFFFF, dp(3), 0, 0));
        barGoalWrap.setClipChildren(true);
        // barGoal starts at width 0 and gets its real width only in the post inside refreshIdle.
        barGoalWrap.addView(barGoal, new FrameLayout.LayoutParams(0, -1));
        goalCard.addView(barGoalWrap, blp);
        tvGoalSub = Ui.tv(c, "", 12, 0xFF6C7787); tvGoalSub.setPadding(0, dp(7), 0, 0);
        goalCard.addView(tvGoalSub);
        TextView tap = Ui.tv(c, "点击设置目标 ›", 10.5f, 0xFF6C7787);
        tap.setPadding(0, dp(3), 0, 0);
        goalCard.addView(tap);
        LinearLayout.LayoutParams gcp = Ui.lp(-1, -2); gcp.topMargin = dp(12);
        col.addView(goalCard, gcp);

        // 开始骑行大按钮
        FrameLayout go = new FrameLayout(c);
        // The same size is used for the oval drawable and for the layout params, so the button
        // stays a circle.
        int sz = dp(190);
        TextView btn = Ui.tv(c, "开始\n骑行", 24, 0xFF000000, true);
        btn.setGravity(Gravity.CENTER);
        GradientDrawable gb = new GradientDrawable();
        gb.setShape(GradientDrawable.OVAL); gb.setColor(0xFFC3FF3D); gb.setSize(sz, sz);
        btn.setBackground(gb);
        btn.setClickable(true);
        // Starts a free ride with an empty route id and name. syncState and onTick only show lap
        // information when the mode is lap and the route id is non-empty.
        btn.setOnClickListener(v -> act.startRide(RideEngine.MODE_FREE, "", ""));
        FrameLayout.LayoutParams blp2 = new FrameLayout.LayoutParams(sz, sz, Gravity.CENTER);
        blp2.topMargin = dp(26); blp2.bottomMargin = dp(10);
        go.addView(btn, blp2);
        go.setPadding(0, dp(10), 0, dp(6));
        col.addView(go);

        // 累计指标三栏
        LinearLayout stats = Ui.row(c);
        stats.addView(Ui.statCell(c, "--", "平均 km/h", 0xFFEAEFF5), Ui.lpW(-2, 1));
        stats.addView(Ui.statCell(c, "--", "时长", 0xFFEAEFF5), Ui.lpW(-2, 1));
        stats.addView(Ui.statCell(c, "--", "爬升 m", 0xFFFF6B2C), Ui.lpW(-2, 1));
        // The casts expect each statCell to be a LinearLayout whose first child is the value
        // TextView. These fields then point straight at the numbers that refreshIdle updates.
        tvAllAvg = (TextView) ((LinearLayout) stats.getChildAt(0)).getChildAt(0);
        tvAllTime = (TextView) ((LinearLayout) stats.getChildAt(1)).getChildAt(0);
        tvAllClimb = (TextView) ((LinearLayout) stats.getChildAt(2)).getChildAt(0);
        col.addView(stats);

        // 最近骑行
        TextView rt = Ui.tv(c, "最近骑行", 15, 0xFFEAEFF5, true);
        rt.setPadding(0, dp(20), 0, dp(9));
        col.addView(rt);
        // This list is read only when the panel is built. refreshIdle does not rebuild it, so a
        // ride saved later appears here only after onCreate runs again.
        List<RideDb.Ride> recent = RideDb.get(c).rides(3);
        if (recent.isEmpty()) {
            LinearLayout e = Ui.card(c, 12);
            e.setPadding(dp(16), dp(22), dp(16), dp(22));
            TextView et = Ui.tv(c, "还没有骑行记录\n点击上方按钮开始第一次骑行", 13, 0xFF6C7787);
            et.setGravity(Gravity.CENTER);
            e.addView(et); col.addView(e);
        } else {
            for (RideDb.Ride r : recent) col.addView(rideCard(r));
        }

        // 推荐路线
        TextView rt2 = Ui.tv(c, "推荐路线", 15, 0xFFEAEFF5, true);
        rt2.setPadding(0, dp(20), 0, dp(9));
        col.addView(rt2);
        // Needs Data.routes() to contain at least one route; its first entry is used as the
        // recommendation, and its id is captured for the detail page.
        Data.Route r0 = Data.routes().get(0);
        LinearLayout rc = Ui.clickCard(c, 14, v -> act.push(new RouteDetailPage(act, r0.id)));
        rc.setPadding(dp(13), dp(13), dp(13), dp(13));
        LinearLayout rr = Ui.row(c);
        rr.addView(Ui.tv(c, r0.name, 15, 0xFFEAEFF5, true));
        rr.addView(new View(c), Ui.lpW(1, 1));
        rr.addView(Ui.chip(c, r0.difficultyName(), r0.difficultyColor(), true));
        rc.addView(rr);
        TextView rt3 = Ui.tv(c, String.format("%.1fkm · 落差 %dm · %s · %d 处补给",
                r0.distanceKm, r0.elevGain, r0.surface, r0.supplyCount), 12.5f, 0xFF6C7787);
        rt3.setPadding(0, dp(5), 0, 0);
        rc.addView(rt3);
        col.addView(rc);

        return col;
    }

    /**
     * Builds one recent-ride card that opens RideDetailPage for the ride's id. The distance is
     * converted from metres, so 12340 m is shown as "12.34 km".
     */
    private View rideCard(RideDb.Ride r) {
        LinearLayout card = Ui.clickCard(c, 12, v -> act.push(new RideDetailPage(act, r.id)));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout t = Ui.row(c);
        // A null or empty route name is shown as the free-ride label.
        String nm = (r.routeName != null && r.routeName.length() > 0) ? r.routeName : "自由骑行";
        t.addView(Ui.tv(c, nm, 14.5f, 0xFFEAEFF5, true));
        t.addView(new View(c), Ui.lpW(1, 1));
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        t.addView(Ui.tv(c, fmt.format(new Date(r.startMs)), 12, 0xFF6C7787));
        card.addView(t);
        LinearLayout m = Ui.row(c);
        m.setPadding(0, dp(8), 0, 0);
        m.addView(Ui.tv(c, String.format("%.2f", r.distanceM / 1000.0), 20, 0xFFC3FF3D, true));
        m.addView(Ui.tv(c, " km", 11, 0xFF6C7787));
        m.addView(Ui.tv(c, "   ·   " + Data.fmtTime(r.durationMs) + "   ·   "
                + String.format("%.1f km/h", r.avgSpeed), 12.5f, 0xFF9CA7B6));
        card.addView(m);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(9);
        // The card carries its own params with a top margin, so the caller's addView(card) without
        // params keeps that spacing.
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Recomputes everything dynamic on the idle panel. syncState calls it whenever no ride is
     * active, and the goal dialog calls it after a save.
     */
    private void refreshIdle() {
        RideDb db = RideDb.get(c);
        // Builds the start of the current week as Monday with hour, minute, second and millisecond
        // set to zero. That timestamp is then passed to db.totals.
        Calendar cs = Calendar.getInstance(Locale.CHINA); cs.setFirstDayOfWeek(Calendar.MONDAY);
        cs.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cs.set(Calendar.HOUR_OF_DAY, 0); cs.set(Calendar.MINUTE, 0); cs.set(Calendar.SECOND, 0); cs.set(Calendar.MILLISECOND, 0);
        double[] w = db.totals(cs.getTimeInMillis());
        // The code reads index 0 of the totals as metres and index 3 as the number of rides.
        double weekKm = w[0] / 1000.0, goal = Prefs.weeklyGoal(c);
        // Progress is clamped to 0..1, and a goal of 0 or less gives 0. For example, a goal of 100
        // km with 35.4 km ridden gives 0.354, shown as "35%" with 64.6 km left. At 120 km the bar
        // caps at 100%, and Math.max below shows 0.0 km left.
        double pct = goal > 0 ? Math.min(1.0, weekKm / goal) : 0;
        tvGoalTitle.setText(String.format("本周目标 %.0f km", goal));
        tvGoalPct.setText(String.format("%.0f%%", pct * 100));
        tvGoalSub.setText(String.format("已完成 %.1f km · 还差 %.1f km · 本周 %d 次",
                weekKm, Math.max(0, goal - weekKm), (int) w[3]));
        // 进度条
        // The wrap width is 0 until layout has run, so the bar width is set in a post. If the
        // width is still 0, the bar keeps its previous width. Any nonzero progress gets at least
        // dp(6) so it stays visible: 300px wide at 1% would be 3px, so it is raised to dp(6).
        barGoalWrap.post(() -> {
            int total = barGoalWrap.getWidth();
            if (total > 0) {
                int fw = pct > 0 ? Math.max((int) (total * pct), dp(6)) : 0;
                barGoal.getLayoutParams().width = fw;
                barGoal.requestLayout();
            }
        });
        // The code reads all-time totals as [0] metres, [1] duration in ms, [2] climb in metres
        // and [3] ride count.
        double[] all = db.allTotals();
        if (!act.hasLocation()) {
            tvGpsTip.setVisibility(View.VISIBLE);
            tvGpsTip.setText("未授予定位权限，无法记录轨迹。点击授权 →");
            tvGpsTip.setOnClickListener(v -> act.requestLocationIfNeeded());
        } else tvGpsTip.setVisibility(View.GONE);
        LinearLayout head = (LinearLayout) idleView.getChildAt(0);
        ((TextView) head.getChildAt(2)).setText(String.format("累计 %.0f km", all[0] / 1000.0));
        // The three totals: average km/h over the total time, the total time and the total climb;
        // "--" while there are no rides.
        boolean anyRide = all[3] > 0;
        // The average is computed only from distance over time. For example, 45000 m over 5400000
        // ms (1.5 h) gives 45 / 1.5 = 30.0 km/h. It is guarded by the duration, while the other
        // two cells are guarded by the ride count.
        tvAllAvg.setText(all[1] > 0 ? String.format("%.1f", all[0] / 1000.0 / (all[1] / 3600000.0)) : "--");
        tvAllTime.setText(anyRide ? Data.fmtTime((long) all[1]) : "--");
        tvAllClimb.setText(anyRide ? String.format("%.0f", all[2]) : "--");

        // 蓝牙心率面板
        if (tvHrIdle != null) {
            // Status is chosen in a fixed order: connected, then connecting, then missing
            // Bluetooth permission, and otherwise not connected with the last paired name when one
            // exists.
            int bs = BleHrBridge.connectionState(c);
            if (bs == BleHrBridge.ST_CONNECTED) {
                String nm = BleHrBridge.getPairedName(c);
                tvHrIdle.setText("已连接：" + (nm != null && nm.length() > 0 ? nm : "心率设备") + " · 骑行时自动重连并实时记录心率");
                tvHrIdle.setTextColor(0xFFC3FF3D);
            } else if (bs == BleHrBridge.ST_CONNECTING) {
                tvHrIdle.setText("正在连接心率设备…");
                tvHrIdle.setTextColor(0xFFFFC53D);
            } else if (!BleHrBridge.hasPerms(c)) {
                tvHrIdle.setText("未连接 · 需要蓝牙权限才能扫描心率设备，点击去授权");
                tvHrIdle.setTextColor(0xFFFF6B2C);
            } else {
                String nm = BleHrBridge.getPairedName(c);
                tvHrIdle.setText("未连接" + (nm != null && nm.length() > 0 ? "（上次：" + nm + "）" : "")
                        + " · 需手环开启「心率广播」，点击去扫描连接");
                tvHrIdle.setTextColor(0xFF9CA7B6);
            }
        }
    }

    /**
     * Asks for a new weekly goal in km, prefilled with the current goal rounded to whole km.
     */
    private void showGoalDialog() {
        EditText et = new EditText(c);
        et.setText(String.format("%.0f", Prefs.weeklyGoal(c)));
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setTextColor(0xFFEAEFF5); et.setHint("每周目标里程（km）"); et.setHintTextColor(0xFF6C7787);
        LinearLayout box = new LinearLayout(c); box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(et, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog d = new AlertDialog.Builder(c)
                .setTitle("设置本周目标").setView(box)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        // The positive button is created with a null listener and replaced here once the dialog is
        // shown, because getButton only returns it after show. A handler set this way does not
        // dismiss the dialog by itself, so invalid input keeps it open.
        d.setOnShowListener(dd -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                double val = Double.parseDouble(et.getText().toString());
                // Accepts 1 to 5000 inclusive. Empty text or anything Double.parseDouble rejects
                // ends in the catch and shows a toast instead.
                if (val >= 1 && val <= 5000) { Prefs.weeklyGoal(c, val); d.dismiss(); refreshIdle(); }
                else Toast.makeText(c, "请输入 1 ~ 5000 之间的数值", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) { Toast.makeText(c, "请输入有效数值", Toast.LENGTH_SHORT).show(); }
        }));
        d.show();
    }

    // ===== 记录面板 =====
    private LinearLayout buildRecording() {
        // Builds the recording panel with placeholder values, which onTick overwrites on every
        // engine tick.
        LinearLayout col = Ui.col(c);
        col.setPadding(dp(16), dp(12), dp(16), dp(16));

        tvLapInfo = Ui.tv(c, "", 12.5f, 0xFF6C7787);
        tvLapInfo.setGravity(Gravity.CENTER);
        col.addView(tvLapInfo);

        // 速度放大居中
        LinearLayout big = Ui.col(c);
        big.setGravity(Gravity.CENTER_HORIZONTAL);
        big.setPadding(0, dp(4), 0, dp(2));
        tvSpeed = Ui.tv(c, "0.0", 82, 0xFFC3FF3D, true);
        tvSpeed.setGravity(Gravity.CENTER_HORIZONTAL);
        tvSpeed.setIncludeFontPadding(false);
        big.addView(tvSpeed);
        TextView unit = Ui.tv(c, "km/h  时速", 12, 0xFF6C7787);
        unit.setGravity(Gravity.CENTER_HORIZONTAL);
        big.addView(unit);
        col.addView(big);

        LinearLayout stats = Ui.row(c);
        stats.addView(Ui.statCell(c, "0.00", "距离 km", 0xFFEAEFF5), Ui.lpW(-2, 1));
        stats.addView(Ui.statCell(c, "00:00", "时长", 0xFFEAEFF5), Ui.lpW(-2, 1));
        stats.addView(Ui.statCell(c, "0.0", "均速", 0xFFFF6B2C), Ui.lpW(-2, 1));
        // Uses the same statCell child layout as the idle totals: child 0 of each cell is the
        // value TextView.
        tvDist = (TextView) ((LinearLayout) stats.getChildAt(0)).getChildAt(0);
        tvTime = (TextView) ((LinearLayout) stats.getChildAt(1)).getChildAt(0);
        tvAvg = (TextView) ((LinearLayout) stats.getChildAt(2)).getChildAt(0);
        col.addView(stats);

        tvHr = Ui.tv(c, "心率：未连接", 12.5f, 0xFF6C7787);
        tvHr.setGravity(Gravity.CENTER);
        tvHr.setPadding(0, dp(8), 0, 0);
        col.addView(tvHr);

        // 每公里列表
        LinearLayout kmCard = Ui.card(c, 12);
        kmCard.setPadding(dp(13), dp(11), dp(13), dp(11));
        LinearLayout kt = Ui.row(c);
        tvKmTitle = Ui.tv(c, "每公里均速", 12.5f, 0xFF9CA7B6, true);
        kt.addView(tvKmTitle);
        kt.addView(new View(c), Ui.lpW(1, 1));
        tvCalInfo = Ui.tv(c, "活动 0 · 总 0 kcal", 11.5f, 0xFF6C7787);
        kt.addView(tvCalInfo);
        kmCard.addView(kt);
        tvKmList = Ui.tv(c, "骑行满 1 公里后显示每公里时速", 12.5f, 0xFF6C7787);
        tvKmList.setPadding(0, dp(8), 0, 0);
        tvKmList.setLineSpacing(dp(2), 1.1f);
        kmCard.addView(tvKmList);
        LinearLayout.LayoutParams km = Ui.lp(-1, -2); km.topMargin = dp(12);
        col.addView(kmCard, km);

        // 地图
        mapInline = new OsmMapView(c);
        // Follow mode is switched on here and again on every onTick, together with the current
        // track.
        mapInline.setFollow(true);
        FrameLayout mapWrap = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1A1F26); bg.setCornerRadius(dp(12)); bg.setStroke(1, 0xFF2B323D);
        mapWrap.setBackground(bg); mapWrap.setPadding(dp(3), dp(3), dp(3), dp(3));
        mapWrap.addView(mapInline, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams ml = Ui.lp(-1, dp(200)); ml.topMargin = dp(10);
        col.addView(mapWrap, ml);
        TextView fs = Ui.ghostButton(c, "全屏地图", 0xFFC3FF3D);
        LinearLayout.LayoutParams fl = Ui.lp(-1, dp(42)); fl.topMargin = dp(10);
        fs.setOnClickListener(v -> act.push(new MapPage(act)));
        col.addView(fs, fl);

        // 二排指标
        LinearLayout stats2 = Ui.row(c);
        stats2.addView(Ui.statCell(c, "0", "爬升 m", 0xFFEAEFF5), Ui.lpW(-2, 1));
        stats2.addView(Ui.statCell(c, "--", "配速 /km", 0xFFEAEFF5), Ui.lpW(-2, 1));
        stats2.addView(Ui.statCell(c, "0", "活动 kcal", 0xFFEAEFF5), Ui.lpW(-2, 1));
        tvClimb = (TextView) ((LinearLayout) stats2.getChildAt(0)).getChildAt(0);
        tvPace = (TextView) ((LinearLayout) stats2.getChildAt(1)).getChildAt(0);
        tvKcal = (TextView) ((LinearLayout) stats2.getChildAt(2)).getChildAt(0);
        col.addView(stats2);

        // 本圈横幅
        lapBox = Ui.card(c, 12);
        lapBox.setPadding(dp(13), dp(11), dp(13), dp(11));
        lapBox.setBackground(Ui.cardBg(Ui.argb(0xFFC3FF3D, 20), dp(12), Ui.argb(0xFFC3FF3D, 51)));
        LinearLayout lr = Ui.row(c);
        lr.addView(Ui.tv(c, "本圈进度", 12, 0xFFC3FF3D, true));
        lr.addView(new View(c), Ui.lpW(1, 1));
        tvLapPb = Ui.tv(c, "", 12, 0xFFFF6B2C);
        lr.addView(tvLapPb);
        lapBox.addView(lr);
        col.addView(lapBox);

        // 暂停 / 结束
        LinearLayout ctrl = Ui.row(c);
        ctrl.setPadding(0, dp(14), 0, dp(8));
        tvPause = Ui.ghostButton(c, "暂停", 0xFFEAEFF5);
        tvPause.setLayoutParams(Ui.lpW(dp(46), 1));
        ((LinearLayout.LayoutParams) tvPause.getLayoutParams()).rightMargin = dp(10);
        // The label shows the action of the next tap, and togglePause keeps it in sync with the
        // engine state.
        tvPause.setOnClickListener(v -> togglePause());
        ctrl.addView(tvPause);

        TextView stop = Ui.tv(c, "结束", 15, 0xFFFFFFFF, true);
        stop.setGravity(Gravity.CENTER);
        GradientDrawable sb = new GradientDrawable();
        sb.setColor(0xFFFF5252); sb.setCornerRadius(dp(12));
        stop.setBackground(sb);
        stop.setLayoutParams(Ui.lpW(dp(46), 1));
        // The end button has no plain click action. Only a 2-second hold, handled in
        // setupLongPress, stops the ride.
        setupLongPress(stop);
        ctrl.addView(stop);
        col.addView(ctrl);
        TextView lphint = Ui.tv(c, "结束按钮需长按 2 秒，防止误触", 10.5f, 0xFF6C7787);
        lphint.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(lphint);

        // 常亮 / 语音 / SOS chips
        LinearLayout qrow = Ui.row(c);
        qrow.setPadding(0, dp(14), 0, 0);
        qrow.setGravity(Gravity.CENTER);
        TextView qK = Ui.chip(c, "常亮 ON", 0xFFC3FF3D, true);
        TextView qV = Ui.chip(c, "语音 ON", 0xFFC3FF3D, true);
        TextView qS = Ui.chip(c, "SOS", 0xFFFF5252, true);
        // Flips the stored keep-screen preference and applies or clears FLAG_KEEP_SCREEN_ON on the
        // activity window right away.
        qK.setOnClickListener(v -> {
            boolean nv = !Prefs.keepScreen(c); Prefs.keepScreen(c, nv);
            qK.setText(nv ? "常亮 ON" : "常亮 OFF");
            qK.setTextColor(nv ? 0xFFC3FF3D : 0xFF6C7787);
            if (nv) act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        // Only flips the stored voice preference and the chip's look; nothing else is changed
        // here.
        qV.setOnClickListener(v -> {
            boolean nv = !Prefs.voice(c); Prefs.voice(c, nv);
            qV.setText(nv ? "语音 ON" : "语音 OFF");
            qV.setTextColor(nv ? 0xFFC3FF3D : 0xFF6C7787);
        });
        qS.setOnClickListener(v -> act.sendSos());
        // Chip labels and colours come from the preferences at build time; after that, only the
        // chip's own taps change them.
        qK.setText(Prefs.keepScreen(c) ? "常亮 ON" : "常亮 OFF");
        qV.setText(Prefs.voice(c) ? "语音 ON" : "语音 OFF");
        qK.setTextColor(Prefs.keepScreen(c) ? 0xFFC3FF3D : 0xFF6C7787);
        qV.setTextColor(Prefs.voice(c) ? 0xFFC3FF3D : 0xFF6C7787);
        qrow.addView(qK);
        qrow.addView(Ui.spacer(c, dp(8)));
        qrow.addView(qV);
        qrow.addView(Ui.spacer(c, dp(8)));
        qrow.addView(qS);
        col.addView(qrow);

        return col;
    }

    /**
     * Turns the end button into a 2-second hold control with a countdown label. hold and tick are
     * one-element arrays so each ACTION_DOWN can store fresh runnables that the up or cancel
     * branch can then remove. The handler lp is separate from h, so onHide's clearing of h does
     * not touch a press in progress.
     */
    private void setupLongPress(TextView stop) {
        final Handler lp = new Handler(Looper.getMainLooper());
        final Runnable[] hold = new Runnable[1];
        final Runnable[] tick = new Runnable[1];
        stop.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.75f);
                    // Countdown in ms. tick runs right away and then every 100 ms, so the first
                    // label reads "1.9s". After 20 runs it reaches 0, shows the plain label and
                    // stops posting.
                    final int[] left = {2000};
                    tick[0] = new Runnable() {
                        @Override public void run() {
                            left[0] -= 100;
                            stop.setText(left[0] > 0 ? String.format("松开取消 · %.1fs", left[0] / 1000.0) : "结束");
                            if (left[0] > 0) lp.postDelayed(this, 100);
                        }
                    };
                    lp.post(tick[0]);
                    hold[0] = () -> {
                        stop.setText("结束");
                        v.setAlpha(1f);
                        act.stopRide();
                    };
                    // stopRide runs only if the finger is still down 2000 ms after ACTION_DOWN.
                    // Releasing or cancelling removes it first.
                    lp.postDelayed(hold[0], 2000);
                    // Consuming ACTION_DOWN makes the later UP and CANCEL events come to this
                    // listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    // The touch listener consumes events, so the view never clicks on its own. A
                    // release under 2000 ms performs the click, which shows the hold-hint toast. A
                    // longer press has already stopped the ride, and the removals below then do
                    // nothing.
                    clickIfShortPress(ev, v);
                    // fall-through
                case MotionEvent.ACTION_CANCEL:
                    // Reached for both UP and CANCEL; it restores the look and cancels any pending
                    // stop and countdown.
                    v.setAlpha(1f);
                    stop.setText("结束");
                    if (hold[0] != null) lp.removeCallbacks(hold[0]);
                    if (tick[0] != null) lp.removeCallbacks(tick[0]);
                    return true;
            }
            return false;
        });
        stop.setOnClickListener(v -> Toast.makeText(c, "需长按 2 秒才能结束骑行", Toast.LENGTH_SHORT).show());
    }

    /** A release before the 2 s hold ends counts as a tap, so the click listener shows its toast. */
    private boolean clickIfShortPress(MotionEvent ev, View v) { return ev.getEventTime() - ev.getDownTime() < 2000 && v.performClick(); }

    /**
     * Switches between pause and resume based on RideEngine.state, then relabels the button with
     * the next action.
     */
    private void togglePause() {
        RideEngine e = RideEngine.get();
        // While paused the button resumes the ride. The engine and RideService are told in the
        // same order for both actions.
        if (e.state == RideEngine.PAUSED) {
            e.resume(); act.startService(new Intent(c, RideService.class).setAction(RideService.ACT_RESUME));
            tvPause.setText("暂停");
        } else {
            e.pause(); act.startService(new Intent(c, RideService.class).setAction(RideService.ACT_PAUSE));
            tvPause.setText("继续");
        }
    }

    // ===== 生命周期 =====
    @Override public void onShow() { RideEngine.get().addListener(this); syncState(); }
    /**
     * Stops receiving ticks and drops any syncState posts still queued on h.
     */
    @Override public void onHide() { RideEngine.get().removeListener(this); h.removeCallbacksAndMessages(null); }

    /**
     * Picks the panel from the engine's active state and records it in recordingUi. When idle, it
     * refreshes the idle data. When active, it sets the pause label and decides whether lapBox
     * shows, and the route overlay is drawn once per sync. It always ends with onTick, so the
     * recording views are current, and the just-updated recordingUi keeps onTick from resyncing
     * again.
     */
    private void syncState() {
        RideEngine e = RideEngine.get();
        boolean active = e.isActive();
        recordingUi = active;
        idleView.setVisibility(active ? View.GONE : View.VISIBLE);
        recView.setVisibility(active ? View.VISIBLE : View.GONE);
        if (!active) refreshIdle();
        else {
            tvPause.setText(e.state == RideEngine.PAUSED ? "继续" : "暂停");
            // Route mode needs lap mode and a non-empty route id. An unknown route id leaves lapBox
            // as it was. onTick sets the lap info.
            if (e.mode == RideEngine.MODE_LAP && e.routeId.length() > 0) {
                Data.Route r = Data.routeById(e.routeId);
                if (r != null) {
                    if (mapInline != null) mapInline.setRouteOverlay(r.lat, r.lng);
                    lapBox.setVisibility(View.VISIBLE);
                }
            } else {
                lapBox.setVisibility(View.GONE);
            }
        }
        onTick();
    }

    /**
     * Redraws every live metric from the RideEngine singleton's fields.
     */
    @Override public void onTick() {
        RideEngine e = RideEngine.get();
        // A mismatch means the ride started or ended without a sync. syncState swaps the panels
        // and calls onTick itself, so this call returns at once.
        if (recordingUi != e.isActive()) { syncState(); return; }
        tvSpeed.setText(String.format("%.1f", e.curSpeed));
        tvDist.setText(String.format("%.2f", e.distanceM / 1000.0));
        tvTime.setText(Data.fmtTime(e.durationMs));
        tvAvg.setText(String.format("%.1f", e.avgSpeed));
        tvClimb.setText(String.format("%.0f", e.elevGain));
        tvKcal.setText(String.format("%.0f", e.calories));
        // The top line follows the fix and the lap count. The lap number is shown 1-based; an
        // unknown route id leaves the line as it was.
        if (e.mode == RideEngine.MODE_LAP && e.routeId.length() > 0) {
            Data.Route r = Data.routeById(e.routeId);
            if (r != null) tvLapInfo.setText(r.name + " · 第 " + (e.lapCount + 1) + " 圈");
        } else tvLapInfo.setText(e.gpsFixed ? "GPS 已定位 · 自由骑行" : "正在搜索 GPS 信号…");
        // With zero distance or zero time the pace keeps its last text, which is "--" before the
        // first update.
        if (e.distanceM > 0 && e.durationMs > 0) {
            // Seconds per km. For example, 1800 s over 10 km gives 180, which is shown as 3:00.
            double secPerKm = (e.durationMs / 1000.0) / (e.distanceM / 1000.0);
            // Minutes and seconds are both truncated. For example, 185.7 s/km gives 3 min and 5 s,
            // shown as "3:05".
            tvPace.setText(String.format("%d:%02d", (long) (secPerKm / 60), (long) (secPerKm % 60)));
        }
        // 每公里列表
        int n = e.kmAvg.size();
        if (n > 0) {
            StringBuilder sb = new StringBuilder();
            // For example, with 15 finished kilometres, start is 3, so the lines for km 4 to 15
            // are shown.
            int start = Math.max(0, n - 12);       // 最多展示最近 12 公里
            for (int i = start; i < n; i++) {
                if (sb.length() > 0) sb.append('\n');
                sb.append("第 ").append(i + 1).append(" km  ·  ")
                        .append(String.format("%.1f", e.kmAvg.get(i))).append(" km/h");
            }
            // 末尾加进行中的公里（不完整）
            double done = e.distanceM / 1000.0;
            // Adds a line for the current partial kilometre. For example, 15.4 km ridden with 15
            // entries adds "第 15.4 km 进行中".
            if (done > n) sb.append('\n').append(String.format("第 %.1f km 进行中", done));
            tvKmList.setText(sb.toString());
            tvKmTitle.setText("每公里均速（共 " + n + " km）");
        }
        // 卡路里
        tvCalInfo.setText(String.format("活动 %.0f · 总 %.0f kcal", e.calories, e.calTotal));
        // 心率
        if (!e.hrActive) {
            tvHr.setText("未连接心率设备 · 按 MET 估算卡路里（设置 › 心率设备 可开启）");
            tvHr.setTextColor(0xFF6C7787);
        } else {
            if (e.hrLastBpm > 0) {
                tvHr.setText("❤ 实时心率 " + e.hrLastBpm + " bpm · 平均 " + e.hrAvg);
                tvHr.setTextColor(0xFFC3FF3D);
            } else {
                // hrActive 但还没有心率数据：按连接状态提示
                int bs = BleHrBridge.connectionState(c);
                if (bs == BleHrBridge.ST_CONNECTED) {
                    tvHr.setText("❤ 已连接设备，等待首次心率采样…");
                    tvHr.setTextColor(0xFFFFC53D);
                } else if (bs == BleHrBridge.ST_CONNECTING) {
                    tvHr.setText("❤ 正在连接心率设备…");
                    tvHr.setTextColor(0xFFFFC53D);
                } else {
                    tvHr.setText("❤ 心率设备未连接 · 请开启手环「心率广播」后在设置里重连");
                    tvHr.setTextColor(0xFFFF6B2C);
                }
            }
        }
        // The inline map gets the engine's full track on every tick and is told again to follow
        // the rider.
        if (mapInline != null) { mapInline.setTrack(e.track); mapInline.setFollow(true); }
        if (e.mode == RideEngine.MODE_LAP && e.routeId.length() > 0) {
            Data.Route r = Data.routeById(e.routeId);
            if (r != null) {
                // The personal best is read from RideDb on every tick.
                double pb = RideDb.get(c).bestLapMs(r.id);
                // Lap progress is capped at 1. For example, 2500 m on a 5.0 km route gives 0.5,
                // shown as "完成 50%". At zero progress the label shows the stored best lap, or the
                // first-attempt text when there is none.
                double prog = Math.min(1, e.lapDistanceM / (r.distanceKm * 1000.0));
                tvLapPb.setText(prog > 0 ? String.format("完成 %.0f%%", prog * 100)
                        : (pb > 0 ? "PB " + Data.fmtTime((long) pb) : "首次挑战"));
            }
        }
    }

    /**
     * Does not sync directly. syncState is posted to the main looper through h, so onHide can drop
     * it.
     */
    @Override public void onStateChanged(int s) { h.post(this::syncState); }
}
