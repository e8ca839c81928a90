/*
 * Builds the post-ride summary screen for one saved ride, found by id among the rides that
 * RideDb's rides(50) returns, showing distance, time, speeds, climb, calories, heart rate,
 * per-kilometre speeds and a track preview. The verdict and reason shown in the optional judgement
 * card come in through the constructor rather than from the stored record. onCreate assembles one
 * vertical column and wraps it in a scroll view, while the static hrCard and hrGuideCard helpers
 * choose between a heart-rate summary and a setup hint. The buttons push MapPage or SettingsPage
 * onto the activity, go back to the first tab, or pass a plain-text summary to the system share
 * sheet.
 */
package com.brirovo.ride;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 结算页：从历史库读取指定记录展示，并附带刷圈判定结果。 */
public class RideResultPage extends Page {
    private final long rideId;
    /**
     * A null verdict hides the whole judgement card. "绿码" and "黄码" each pick their own strip
     * colour, and any other value falls through to the third colour.
     */
    private final String verdict;
    private final String reason;
    private final double coverage;
    private final double maxDev;

    public RideResultPage(MainActivity a, long rideId, String verdict, String reason, double coverage,
            double maxDev) {
        super(a);
        this.rideId = rideId;
        this.verdict = verdict;
        this.reason = reason;
        this.coverage = coverage;
        this.maxDev = maxDev;
    }

    @Override public String title() { return "骑行完成"; }
    @Override public boolean hasBack() { return true; }

    @Override
    public View onCreate() {
        RideDb.Ride r = null;
        // Only the list returned by rides(50) is searched. A ride outside that list is treated as
        // missing, and the page shows the lost-record message.
        for (RideDb.Ride it : RideDb.get(c).rides(50)) {
            if (it.id == rideId) { r = it; break; }
        }

        LinearLayout content = Ui.col(c);
        content.setBackgroundColor(0xFF0E1014);
        content.setPadding(dp(16), dp(8), dp(16), dp(26));

        // Returns early with the bare column, without wrapping it in a scroll view and without any
        // buttons, so a missing ride leaves the page with only the back action.
        if (r == null) {
            content.addView(Ui.tv(c, "记录已丢失", 15, 0xFF9CA7B6));
            return content;
        }

        // 总距离大字
        LinearLayout hero = Ui.col(c);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(0, dp(10), 0, dp(6));
        // distanceM is in metres, so dividing by 1000.0 gives kilometres to two decimals. For
        // example, 25600 m shows as "25.60".
        TextView dist = Ui.tv(c, String.format("%.2f", r.distanceM / 1000.0), 56, 0xFFC3FF3D, true);
        dist.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.addView(dist);
        TextView unit = Ui.tv(c, "公里 · 总距离", 13, 0xFF6C7787);
        unit.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.addView(unit);
        content.addView(hero);

        LinearLayout row = Ui.row(c);
        row.setPadding(0, dp(14), 0, 0);
        row.addView(Ui.statCell(c, Data.fmtTime(r.durationMs), "总时长", 0xFFEAEFF5), Ui.lpW(-2, 1f));
        row.addView(Ui.statCell(c, String.format("%.1f", r.avgSpeed), "均速 km/h", 0xFFEAEFF5), Ui.lpW(-2, 1f));
        row.addView(Ui.statCell(c, String.format("%.1f", r.maxSpeed), "最高 km/h", 0xFFFF6B2C), Ui.lpW(-2, 1f));
        content.addView(row);

        LinearLayout row2 = Ui.row(c);
        row2.setPadding(0, dp(12), 0, 0);
        row2.addView(Ui.statCell(c, String.format("%.0f", r.elevGain), "爬升 m", 0xFFEAEFF5), Ui.lpW(-2, 1f));
        row2.addView(Ui.statCell(c, String.format("%.0f", r.calories), "活动 kcal", 0xFFEAEFF5), Ui.lpW(-2, 1f));
        row2.addView(Ui.statCell(c, String.format("%.0f", r.calTotal), "总 kcal", 0xFFFF6B2C), Ui.lpW(-2, 1f));
        content.addView(row2);

        // 心率卡片：有数据时展示，否则显示引导卡
        if (r.avgHr > 0) {
            LinearLayout.LayoutParams hp = Ui.lp(-1, -2);
            hp.topMargin = dp(12);
            content.addView(hrCard(c, r), hp);
        } else {
            LinearLayout.LayoutParams gp = Ui.lp(-1, -2);
            gp.topMargin = dp(12);
            content.addView(hrGuideCard(c, act), gp);
        }

        // 逐公里均速
        List<Double> km = RideEngine.parseKmSpeeds(r.kmSpeeds);
        // The per-kilometre card is added only when parsing the stored kmSpeeds string yields at
        // least one value.
        if (!km.isEmpty()) {
            LinearLayout.LayoutParams kp = Ui.lp(-1, -2);
            kp.topMargin = dp(12);
            content.addView(Ui.kmSpeedsCard(c, km), kp);
        }

        // 轨迹预览
        final List<double[]> pts = RideEngine.parsePoly(r.poly);
        // At least two points are needed to draw a path. A ride with zero or one point gets
        // neither the preview nor the map button.
        if (pts.size() > 1) {
            TrackView tv = new TrackView(c).mode(TrackView.MODE_TRACK).showCurrent(false);
            tv.setTrack(pts);
            LinearLayout.LayoutParams lp = Ui.lp(-1, dp(150));
            lp.topMargin = dp(16);
            tv.setBackground(Ui.cardBg(0xFF1A1F26, dp(12), 0xFF2B323D));
            tv.setPadding(dp(8), dp(8), dp(8), dp(8));
            content.addView(tv, lp);
            // 跳独立地图看完整路线
            TextView openMap = Ui.ghostButton(c, "在地图上查看轨迹", 0xFFC3FF3D);
            LinearLayout.LayoutParams omp = Ui.lp(-1, dp(44));
            omp.topMargin = dp(10);
            openMap.setOnClickListener(v2 -> act.push(new MapPage(act, pts)));
            content.addView(openMap, omp);
        }

        // 刷圈判定
        if (verdict != null) {
            // The same verdict colour drives the header text, the card fill and the card border,
            // so all three always match the verdict.
            int stripColor = verdict.equals("绿码") ? 0xFFC3FF3D
                    : (verdict.equals("黄码") ? 0xFFFFC53D : 0xFFFF5252);
            LinearLayout card = Ui.card(c, 12);
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            card.setBackground(Ui.cardBg(Ui.argb(stripColor, 20), dp(12), Ui.argb(stripColor, 68)));
            LinearLayout head = Ui.row(c);
            head.addView(Ui.tv(c, "刷圈判定", 13.5f, 0xFFEAEFF5, true));
            head.addView(new View(c), Ui.lpW(1, 1f));
            head.addView(Ui.tv(c, verdict, 14, stripColor, true));
            card.addView(head);
            // The local variable shadows the field, so this.reason is needed to read the text
            // passed to the constructor.
            TextView reason = Ui.tv(c, this.reason, 12.5f, 0xFF9CA7B6);
            reason.setPadding(0, dp(8), 0, 0);
            card.addView(reason);
            // 该路线个人最佳（有效成绩）
            if (r.routeId != null && r.routeId.length() > 0) {
                double best = RideDb.get(c).bestLapMs(r.routeId);
                TextView bestTv = Ui.tv(c, best > 0
                        ? ("该路线个人最佳：" + Data.fmtTime((long) best))
                        : "该路线暂无有效成绩", 12.5f, 0xFF6C7787);
                bestTv.setPadding(0, dp(7), 0, 0);
                card.addView(bestTv);
            }
            LinearLayout.LayoutParams cp = Ui.lp(-1, -2);
            cp.topMargin = dp(14);
            content.addView(card, cp);
        }

        // 日期时间行
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(r.startMs));
        TextView ts = Ui.tv(c, timeStr + " 出发", 12, 0xFF6C7787);
        ts.setGravity(Gravity.CENTER_HORIZONTAL);
        ts.setPadding(0, dp(16), 0, 0);
        content.addView(ts);

        // 底部按钮
        LinearLayout btnRow = Ui.row(c);
        btnRow.setPadding(0, dp(20), 0, 0);
        TextView doneBtn = Ui.primaryButton(c, "完成");
        doneBtn.setLayoutParams(Ui.lpW(dp(46), 1f));
        // Switches to the first tab and then asks it to refresh, so lists built before the ride
        // pick up the new record.
        doneBtn.setOnClickListener(v -> { act.goTab(0); act.refreshCurrentTab(); });
        btnRow.addView(doneBtn);
        btnRow.addView(Ui.spacer(c, dp(10)));
        TextView shareBtn = Ui.ghostButton(c, "分享成绩", 0xFF9CA7B6);
        shareBtn.setLayoutParams(Ui.lpW(dp(46), 1f));
        // The loop reassigns r, so r is not effectively final and cannot be captured by the
        // lambda. This final copy can be captured instead.
        final RideDb.Ride fr = r;
        shareBtn.setOnClickListener(v2 -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            StringBuilder text = new StringBuilder();
            text.append(String.format("【骑途】我刚完成一次骑行：%.2f 公里，用时 %s，平均时速 %.1f km/h，累计爬升 %.0f m，消耗 %.0f kcal。",
                    fr.distanceM / 1000.0, Data.fmtTime(fr.durationMs), fr.avgSpeed, fr.elevGain, fr.calories));
            // Heart-rate figures are added to the shared text only under the same avgHr > 0 test
            // that chooses the heart card.
            if (fr.avgHr > 0) text.append(String.format("平均心率 %d bpm（最高 %d）。", fr.avgHr, fr.maxHr));
            share.putExtra(Intent.EXTRA_TEXT, text.toString());
            act.startActivity(Intent.createChooser(share, "分享到"));
        });
        btnRow.addView(shareBtn);
        content.addView(btnRow);

        return Ui.scroll(c, content);
    }

    // ================= 心率卡片 =================
    /** 已采集到心率时的汇总卡：平均/最高 + 区间分布。 */
    static LinearLayout hrCard(Context c, RideDb.Ride r) {
        LinearLayout card = Ui.card(c, 14);
        card.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));

        LinearLayout head = Ui.row(c);
        head.addView(Ui.tv(c, "心率（实时）", 14, 0xFFEAEFF5, true));
        head.addView(new View(c), Ui.lpW(1, 1f));
        head.addView(Ui.chip(c, "含心率校准", 0xFFC3FF3D, true));
        card.addView(head);

        LinearLayout row = Ui.row(c);
        row.setPadding(0, Ui.dp(c, 12), 0, 0);
        row.addView(Ui.statCell(c, String.valueOf(r.avgHr), "平均 bpm", 0xFFEAEFF5), Ui.lpW(-2, 1f));
        row.addView(Ui.statCell(c, String.valueOf(r.maxHr), "最高 bpm", 0xFFFF6B2C), Ui.lpW(-2, 1f));
        card.addView(row);

        // z holds five zone counts. Each percentage is rounded from its share of the total, so for
        // counts 1,1,1,0,0 every non-empty zone shows 33%, and the shown values can add up to less
        // or more than 100. The tot > 0 test skips the line when there is no zone data, which
        // avoids dividing by zero.
        int[] z = HealthBridge.zoneFromString(r.hrZones);
        int tot = z[0] + z[1] + z[2] + z[3] + z[4];
        if (tot > 0) {
            StringBuilder sb = new StringBuilder("心率区间：");
            for (int i = 0; i < 5; i++) {
                if (i > 0) sb.append(" · ");
                sb.append(HealthBridge.ZONE_LABELS[i]).append(' ')
                  .append(Math.round(z[i] * 100.0 / tot)).append('%');
            }
            TextView zt = Ui.tv(c, sb.toString(), 11.5f, 0xFF6C7787);
            zt.setPadding(0, Ui.dp(c, 8), 0, 0);
            card.addView(zt);
        }
        return card;
    }

    /** 未采集到心率时的引导卡，点击跳设置页连接设备。 */
    static LinearLayout hrGuideCard(Context c, MainActivity act) {
        // The whole card is the tap target, and tapping it pushes SettingsPage onto the activity's
        // page stack.
        LinearLayout card = Ui.clickCard(c, 14, v -> act.push(new SettingsPage(act)));
        card.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
        LinearLayout head = Ui.row(c);
        head.addView(Ui.tv(c, "心率", 14, 0xFFEAEFF5, true));
        head.addView(new View(c), Ui.lpW(1, 1f));
        head.addView(Ui.tv(c, "去连接设备 ›", 12.5f, 0xFFC3FF3D, true));
        card.addView(head);
        TextView tip = Ui.tv(c,
                "本次骑行未采集到心率数据。要记录心率需要两步：\n"
                + "1. 在手环/手表上开启「心率广播」（部分型号叫“心率广播 / 广播心率 / 心率带模式”）；\n"
                + "2. 在「我的 › 设置 › 心率设备（蓝牙实时）」里扫描并连接一次，之后每次骑行会自动重连。\n"
                + "注意：手环只在系统蓝牙里连上手机是不够的——那是厂商 App 的连接，第三方 App 读不到。",
                11.5f, 0xFF6C7787);
        tip.setPadding(0, Ui.dp(c, 8), 0, 0);
        tip.setLineSpacing(Ui.dp(c, 3), 1.1f);
        card.addView(tip);
        return card;
    }

}
