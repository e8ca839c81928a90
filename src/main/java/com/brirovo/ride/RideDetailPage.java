/*
 * Builds the scrollable detail screen for one saved ride. The ride is found by id among the newest
 * 200 from RideDb, then shown as a title and start time, a track preview, a metrics card, either a
 * heart-rate card or a guide to connect a heart-rate source, a per-kilometre split card and a
 * delete button. Each onCreate rereads the database, and the delete handler removes the ride,
 * leaves the page and asks the activity to refresh the tab behind it.
 */
package com.brirovo.ride;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 单条骑行详情 · 指标 + 轨迹 + 心率 + 公里分段配速 */
class RideDetailPage extends Page {
    private final long rideId;
    RideDetailPage(MainActivity act, long rideId) { super(act); this.rideId = rideId; }
    @Override public String title() { return "骑行详情"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        RideDb.Ride r = null;
        // Only the 200 most recent rides by start time are searched, so an older id falls through
        // to the not-found message below.
        for (RideDb.Ride x : RideDb.get(c).rides(200)) if (x.id == rideId) { r = x; break; }

        LinearLayout col = Ui.col(c);
        col.setBackgroundColor(0xFF0E1014);
        col.setPadding(dp(16), dp(6), dp(16), dp(26));

        if (r == null) {
            col.addView(Ui.tv(c, "记录不存在", 15, 0xFF9CA7B6));
            return col;
        }

        // An empty or missing route name is shown as a free ride.
        String nm = r.routeName != null && r.routeName.length() > 0 ? r.routeName : "自由骑行";
        col.addView(Ui.tv(c, nm, 20, 0xFFEAEFF5, true));
        TextView sub = Ui.tv(c, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(r.startMs)), 12.5f, 0xFF6C7787);
        sub.setPadding(0, dp(5), 0, dp(14));
        col.addView(sub);

        // 轨迹
        List<double[]> poly = RideEngine.parsePoly(r.poly);
        // A line needs at least two points; an empty or one-point poly, as stored by startRide
        // before finishRide, skips the preview.
        if (poly.size() > 1) {
            TrackView tv = new TrackView(c).mode(TrackView.MODE_TRACK).showCurrent(false);
            tv.setTrack(poly);
            LinearLayout.LayoutParams tlp = Ui.lp(-1, dp(180));
            tv.setBackground(Ui.cardBg(0xFF1A1F26, dp(12), 0xFF2B323D));
            tv.setPadding(dp(8), dp(8), dp(8), dp(8));
            col.addView(tv, tlp);
            TextView hint = Ui.tv(c, "轨迹预览（本地绘制 · 离线可用）", 11, 0xFF6C7787);
            hint.setGravity(Gravity.CENTER_HORIZONTAL);
            hint.setPadding(0, dp(6), 0, 0);
            col.addView(hint);
        }

        // 指标卡
        LinearLayout m = Ui.card(c, 14);
        m.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Distance is stored in metres; 12345 m shows as 12.35 km.
        m.addView(Ui.kvRow(c, "总距离", String.format("%.2f km", r.distanceM / 1000), 0xFFC3FF3D));
        m.addView(Ui.divider(c));
        m.addView(Ui.kvRow(c, "总时长", Data.fmtTime(r.durationMs), 0xFFEAEFF5));
        m.addView(Ui.divider(c));
        m.addView(Ui.kvRow(c, "运动时长", Data.fmtTime(r.movingMs), 0xFFEAEFF5));
        m.addView(Ui.divider(c));
        // avgSpeed is printed as stored with a km/h unit; no conversion happens here.
        m.addView(Ui.kvRow(c, "平均时速", String.format("%.1f km/h", r.avgSpeed), 0xFFEAEFF5));
        m.addView(Ui.divider(c));
        m.addView(Ui.kvRow(c, "最高时速", String.format("%.1f km/h", r.maxSpeed), 0xFFFF6B2C));
        m.addView(Ui.divider(c));
        m.addView(Ui.kvRow(c, "累计爬升", String.format("%.0f m", r.elevGain), 0xFFEAEFF5));
        m.addView(Ui.divider(c));
        m.addView(Ui.kvRow(c, "活动消耗", String.format("%.0f kcal", r.calories), 0xFFEAEFF5));
        m.addView(Ui.divider(c));
        m.addView(Ui.kvRow(c, "总消耗", String.format("%.0f kcal", r.calTotal), 0xFFFF6B2C));
        // avgHr above 0 is the only sign of heart-rate data, since startRide stores 0 and rides()
        // maps NULL to 0.
        if (r.avgHr > 0) {
            m.addView(Ui.divider(c));
            m.addView(Ui.kvRow(c, "平均心率", String.format("%d bpm", r.avgHr), 0xFFC3FF3D));
            m.addView(Ui.divider(c));
            m.addView(Ui.kvRow(c, "最高心率", String.format("%d bpm", r.maxHr), 0xFFFF6B2C));
            m.addView(Ui.divider(c));
            m.addView(Ui.kvRow(c, "心率校准", "含实时心率", 0xFF9CA7B6));
        }
        LinearLayout.LayoutParams mp = Ui.lp(-1, -2);
        mp.topMargin = dp(14);
        col.addView(m, mp);

        // 有心率显示心率卡，否则显示接入引导
        if (r.avgHr > 0) {
            LinearLayout.LayoutParams hrz = Ui.lp(-1, -2);
            hrz.topMargin = dp(12);
            col.addView(RideResultPage.hrCard(c, r), hrz);
        } else {
            LinearLayout.LayoutParams hgz = Ui.lp(-1, -2);
            hgz.topMargin = dp(12);
            col.addView(RideResultPage.hrGuideCard(c, act), hgz);
        }

        // 公里配速
        List<Double> splits = RideEngine.parseKmSpeeds(r.kmSpeeds);
        // The split card appears only when parseKmSpeeds yields at least one value.
        if (!splits.isEmpty()) {
            LinearLayout.LayoutParams kp = Ui.lp(-1, -2);
            kp.topMargin = dp(12);
            col.addView(Ui.kmSpeedsCard(c, splits), kp);
        }

        TextView del = Ui.ghostButton(c, "删除这条记录", 0xFFFF5252);
        LinearLayout.LayoutParams delLp = Ui.lp(-1, dp(44));
        delLp.topMargin = dp(18);
        // Deletes without confirmation; the row and its points are removed before navigating back,
        // and refreshCurrentTab runs after onBackPressed so the tab shown next reloads without
        // this ride.
        del.setOnClickListener(v -> {
            RideDb.get(c).deleteRide(rideId);
            Toast.makeText(c, "已删除", Toast.LENGTH_SHORT).show();
            act.onBackPressed();
            act.refreshCurrentTab();
        });
        col.addView(del, delLp);

        // Wrapped in a scroll container so the stacked cards can extend past the screen height.
        return Ui.scroll(c, col);
    }
}
