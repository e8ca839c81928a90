/*
 * Shows one route's ranking: a header with distance, elevation gain and total result count, a card
 * with the local best lap time, and a ranked list. The list merges Data.leaderboard rows, minus
 * those flagged isMe, with a single row built from the local best lap; all rows are sorted by
 * their time text through parseTime. Each row is an Object[] of name, time text, average speed in
 * km/h, and isMe flag.
 */
package com.brirovo.ride;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class LeaderboardPage extends Page {
    private final String routeId;

    LeaderboardPage(MainActivity a, String routeId) { super(a); this.routeId = routeId; }
    @Override public String title() { return "路线榜单"; }
    @Override public boolean hasBack() { return true; }
    @Override public View onCreate() {
        Data.Route route = Data.routeById(routeId);
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(dp(16), dp(6), dp(16), dp(24));
        // An unknown route id gives an empty, unscrolled page.
        if (route == null) return root;
        root.addView(Ui.tv(c, route.name, 18, Ui.TXT, true));
        // The count adds the preset leaderboard rows, including any flagged isMe, to this route's
        // locally stored laps.
        int laps = Data.leaderboard(route).size() + RideDb.get(c).lapCount(route.id);
        TextView sub = Ui.tv(c, String.format("%.1fkm · 落差 %dm · 共 %d 条成绩", route.distanceKm, route.elevGain, laps), 12.5f, Ui.TXT3);
        sub.setPadding(0, dp(5), 0, dp(12));
        root.addView(sub);

        // Best lap in milliseconds; 0 or less means there is none, so "暂无" is shown and no local
        // row is added.
        double pb = RideDb.get(c).bestLapMs(route.id);
        LinearLayout mine = Ui.card(c, 12);
        mine.setPadding(dp(14), dp(12), dp(14), dp(12));
        mine.setBackground(Ui.cardBg(Ui.argb(Ui.GREEN, 18), dp(12), Ui.argb(Ui.GREEN, 51)));
        LinearLayout x = Ui.row(c);
        x.addView(Ui.tv(c, "我的最佳成绩 PB", 13, Ui.GREEN, true));
        x.addView(new View(c), Ui.lpW(1, 1));
        x.addView(Ui.tv(c, pb > 0 ? Data.fmtTime((long) pb) : "暂无", 20, pb > 0 ? Ui.GREEN : Ui.TXT3, true));
        mine.addView(x);
        root.addView(mine);

        TextView h = Ui.tv(c, "总榜", 15, Ui.TXT, true);
        h.setPadding(0, dp(18), 0, dp(8));
        root.addView(h);
        List<Object[]> table = new ArrayList<>();
        // Preset isMe rows are dropped so the local best lap is the only row marked as mine.
        for (Data.LeaderRow r : Data.leaderboard(route))
            if (!r.isMe) table.add(new Object[]{r.user, r.time, r.avgSpeed, false});
        // Speed is km over hours: 10 km with pb 1200000 ms (0.333 h) gives 30.0 km/h.
        if (pb > 0) table.add(new Object[]{"我（本机）", Data.fmtTime((long) pb), (route.distanceKm) / (pb / 3600000.0), true});
        // Sorts ascending by parsed time, so the fastest row ranks first and unparseable times go
        // last.
        table.sort(new Comparator<Object[]>() {
            @Override public int compare(Object[] a, Object[] b) {
                return Long.compare(parseTime((String) a[1]), parseTime((String) b[1]));
            }
        });
        for (int i = 0; i < table.size(); i++) {
            Object[] r = table.get(i);
            // r[3] was stored as a boxed Boolean and is unboxed here to pick highlight colours.
            final boolean isMe = (boolean) r[3];
            LinearLayout row = Ui.card(c, 12);
            row.setPadding(dp(13), dp(11), dp(13), dp(11));
            if (isMe) row.setBackground(Ui.cardBg(Ui.argb(Ui.GREEN, 20), dp(12), Ui.argb(Ui.GREEN, 68)));
            LinearLayout rr = Ui.row(c);
            // Rank is the row's position after sorting; the top three are drawn in gold.
            TextView rk = Ui.tv(c, String.valueOf(i + 1), 15, i < 3 ? Ui.GOLD : Ui.TXT3, true);
            rk.setWidth(dp(28));
            rr.addView(rk);
            rr.addView(Ui.tv(c, (String) r[0], 14, isMe ? Ui.GREEN : Ui.TXT, isMe));
            rr.addView(new View(c), Ui.lpW(1, 1));
            // Index 2 is cast to Double, so every row must store its speed as a Double.
            rr.addView(Ui.tv(c, String.format("%.1f km/h", (Double) r[2]), 12, Ui.TXT3));
            rr.addView(Ui.tv(c, "   " + r[1], 14, isMe ? Ui.GREEN : Ui.TXT, true));
            row.addView(rr);
            LinearLayout.LayoutParams rp = Ui.lp(-1, -2);
            rp.topMargin = dp(7);
            row.setLayoutParams(rp);
            root.addView(row);
        }
        TextView foot = Ui.tv(c, "榜单为本地演示数据，联网后将同步服务端实时榜单", 11.5f, Ui.TXT3);
        foot.setPadding(0, dp(16), 0, 0);
        root.addView(foot);
        return Ui.scroll(c, root);
    }
    /**
     * Reads "h:mm:ss" or "mm:ss" into milliseconds: "1:02:03" gives 3723000 and "5:30" gives
     * 330000. Any other shape, a non-numeric part or null gives Long.MAX_VALUE.
     */
    private static long parseTime(String s) {
        try {
            String[] p = s.split(":");
            if (p.length == 3) return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2])) * 1000;
            if (p.length == 2) return (Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 1000;
        } catch (Exception e) { }
        return Long.MAX_VALUE;
    }
}
