/*
 * Builds the badge wall: it reads total distance once, counts how many badges unlock, shows that
 * count, then lays the badges out three to a row. Each cell stacks a disc holding a BadgeIconView,
 * whose kind is the badge index, over the badge name and description. Lit and unlit badges differ
 * in disc, icon and text colors. unlocked reads each rule from Data.BADGES and checks it against
 * RideDb or Store.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 成就徽章墙。
 * 规则 kind: "R:累计km:单骑均速" | "-N" 按骑行记录/订单 | 正数 累计里程 km。*/
class BadgesPage extends Page {
    BadgesPage(MainActivity a) { super(a); }
    @Override public String title() { return "成就徽章"; }
    @Override public boolean hasBack() { return true; }

    /** 点亮判定:下标 i 的徽章是否已解锁。规则见 Data.BADGES[i][2]。*/
    static boolean unlocked(Context c, int i, double km) {
        // Example rules: "R:100:25" needs at least 100 km in total plus a ride of 10000 or more in
        // distanceM averaging at least 25, and "500" needs 500 km in total.
        String k = Data.BADGES[i][2];
        if (k.startsWith("R:")) {
            String[] p = k.substring(2).split(":");
            // A malformed R rule, or one whose numbers fail to parse, counts as locked.
            if (p.length != 2) return false;
            try {
                double needKm = Double.parseDouble(p[0]);
                double needSpeed = Double.parseDouble(p[1]);
                double best = maxRideAvgSpeed(c);
                return km >= needKm && best >= needSpeed; }
            catch (Exception e) { return false; }
        }
        // Zero, negative or non-numeric rules fall through; "0" parses but fails t > 0, so it
        // reaches the switch default.
        try { double t = Double.parseDouble(k); if (t > 0) return km >= t; }
        catch (Exception ignored) {}
        // 负数编号:按骑行记录与订单判定
        int lapCount = RideDb.get(c).lapCount();
        // Any code not listed, such as "0" or "-7", unlocks once Store reports at least one order,
        // and "-6" never unlocks.
        switch (k) {
            case "-1": return lapCount > 0;
            case "-2": return lapCount >= 10;
            case "-3": return RideDb.get(c).rides(100).size() >= 4;
            case "-4": return km >= 10;
            case "-5": return maxClimb(c) >= 500;
            case "-6": return false;
            default: return Store.get(c).orderCount() > 0;
        }
    }

    /** 单骑均速最高(仅计 ≥10km 的骑行)。*/
    static double maxRideAvgSpeed(Context c) {
        // Stays 0 when no ride reaches 10000 in distanceM, so any positive speed requirement then
        // fails.
        double best = 0;
        for (RideDb.Ride r : RideDb.get(c).rides(100))
            if (r.distanceM >= 10000) best = Math.max(best, r.avgSpeed);
        return best;
    }

    /** 单次骑行最大爬升 m。*/
    static double maxClimb(Context c) {
        double best = 0;
        for (RideDb.Ride r : RideDb.get(c).rides(100)) best = Math.max(best, r.elevGain);
        return best;
    }

    @Override public View onCreate() {
        LinearLayout col = Ui.col(c);
        col.setBackgroundColor(0xFF0E1014);
        col.setPadding(dp(16), dp(8), dp(16), dp(26));
        // allTotals()[0] divided by 1000 gives km, read once and passed to every unlocked call.
        double km = RideDb.get(c).allTotals()[0] / 1000.0;
        int lit = 0;
        // The counting pass runs before the grid is built so the summary line can sit above it.
        for (int i = 0; i < Data.BADGES.length; i++) if (unlocked(c, i, km)) lit++;
        TextView sum = Ui.tv(c, "已解锁 " + lit + " / " + Data.BADGES.length, 13, 0xFF6C7787);
        sum.setPadding(0, 0, 0, dp(12));
        col.addView(sum);
        LinearLayout row = null;
        for (int i = 0; i < Data.BADGES.length; i++) {
            // New rows start at indexes 0, 3, 6 and so on, so row is always set before a cell is
            // added; e.g. 7 badges give three rows, the last with one cell.
            if (i % 3 == 0) {
                row = Ui.row(c);
                LinearLayout.LayoutParams rp = Ui.lp(-1, -2);
                rp.topMargin = dp(10);
                col.addView(row, rp);
            }
            boolean on = unlocked(c, i, km);
            LinearLayout cell = Ui.col(c);
            cell.setPadding(0, dp(8), 0, dp(8));
            cell.setLayoutParams(Ui.lpW(-2, 1));
            // 徽章圆盘:已解锁用高亮色,未解锁用暗底
            FrameLayout disc = new FrameLayout(c);
            GradientDrawable dc = new GradientDrawable();
            dc.setShape(GradientDrawable.OVAL);
            dc.setColor(on ? Ui.argb(0xFFC3FF3D, 46) : 0xFF212832);
            dc.setStroke(1, on ? Ui.argb(0xFFC3FF3D, 153) : 0xFF2B323D);
            disc.setBackground(dc);
            BadgeIconView icon = new BadgeIconView(c);
            icon.set(i, on ? 0xFFC3FF3D : 0xFF6C7787);
            // The 38dp icon is centered inside the 64dp disc.
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER);
            cell.addView(disc, Ui.lp(dp(64), dp(64)));
            disc.addView(icon, ip);
            TextView name = Ui.tv(c, Data.BADGES[i][0], 12.5f, on ? 0xFFEAEFF5 : 0xFF6C7787, on);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setPadding(0, dp(8), 0, 0);
            cell.addView(name);
            TextView desc = Ui.tv(c, Data.BADGES[i][1], 10.5f, 0xFF6C7787);
            desc.setGravity(Gravity.CENTER_HORIZONTAL);
            desc.setPadding(0, dp(3), 0, 0);
            cell.addView(desc);
            row.addView(cell);
        }
        return Ui.scroll(c, col);
    }
}
