/*
 * Builds the scrollable all-rides page: a totals card from RideDb.allTotals, then one tappable
 * card per stored ride, up to 100. Each card shows route name, start time, distance, duration,
 * speed, climb, heart rate and calories, and tapping it pushes a RideDetailPage for that ride's
 * id.
 */
package com.brirovo.ride;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** All rides page: stats + history list. */
class HistoryPage extends Page {
    HistoryPage(MainActivity a) { super(a); }
    @Override public String title() { return "我的骑行"; }
    @Override public boolean hasBack() { return true; }
    @Override public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(dp(16), dp(6), dp(16), dp(24));
        // The conversions below read the array as [0] metres, [1] milliseconds, [2] climb metres,
        // [3] ride count.
        double[] tot = RideDb.get(c).allTotals();
        LinearLayout st = Ui.card(c, 14);
        st.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout row = Ui.row(c);
        // %.0f rounds half up, so 123456 m gives "123" km and 5400000 ms (1.5 h) gives "2" h.
        row.addView(Ui.statCell(c, String.format("%.0f", tot[0] / 1000.0), "总里程 km", Ui.GREEN), Ui.lpW(-2, 1));
        row.addView(Ui.statCell(c, String.format("%.0f", tot[1] / 3600000.0), "总时长 h", Ui.TXT), Ui.lpW(-2, 1));
        row.addView(Ui.statCell(c, String.format("%.0f", tot[2]), "总爬升 m", Ui.ORANGE), Ui.lpW(-2, 1));
        row.addView(Ui.statCell(c, String.format("%.0f", tot[3]), "骑行次数", Ui.TXT), Ui.lpW(-2, 1));
        st.addView(row);
        root.addView(st);

        // At most 100 rides are loaded; their order is whatever RideDb returns.
        List<RideDb.Ride> rides = RideDb.get(c).rides(100);
        // With no rides, a centred notice is shown and the loop below adds nothing.
        if (rides.isEmpty()) {
            TextView no = Ui.tv(c, "暂无记录", 13, Ui.TXT3);
            no.setGravity(Gravity.CENTER_HORIZONTAL);
            no.setPadding(0, dp(30), 0, 0);
            root.addView(no);
        }
        // rd is final so each card's listener captures its own ride's id.
        for (final RideDb.Ride rd : rides) {
            LinearLayout card = Ui.clickCard(c, 12, new View.OnClickListener() {
                @Override public void onClick(View v) { act.push(new RideDetailPage(act, rd.id)); }
            });
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            LinearLayout h = Ui.row(c);
            // A null or empty route name falls back to a fixed label.
            h.addView(Ui.tv(c, (rd.routeName == null || rd.routeName.length() == 0) ? "自由骑行" : rd.routeName, 14.5f, Ui.TXT, true));
            // This weight-1 empty View fills the gap and pushes the date to the right edge.
            h.addView(new View(c), Ui.lpW(1, 1));
            // Shows month, day and time only, without the year.
            h.addView(Ui.tv(c, new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(rd.startMs)), 12, Ui.TXT3));
            card.addView(h);
            LinearLayout m = Ui.row(c);
            m.setPadding(0, dp(7), 0, 0);
            // Metres to km with two decimals, for example 12345 gives "12.35".
            m.addView(Ui.tv(c, String.format("%.2f", rd.distanceM / 1000.0), 19, Ui.GREEN, true));
            m.addView(Ui.tv(c, " km  ·  " + Data.fmtTime(rd.durationMs) + "  ·  "
                    + String.format("%.1f km/h", rd.avgSpeed) + "  ·  爬升 " + String.format("%.0f", rd.elevGain) + "m", 12.5f, Ui.TXT2));
            card.addView(m);
            LinearLayout de = Ui.row(c);
            de.setPadding(0, dp(9), 0, 0);
            de.setGravity(Gravity.CENTER_VERTICAL);
            // An avgHr of 0 or less shows the grey no-heart-rate chip instead of the avg/max
            // values.
            if (rd.avgHr > 0)
                de.addView(Ui.chip(c, "❤ " + rd.avgHr + " / " + rd.maxHr + " bpm", Ui.GREEN, true));
            else
                de.addView(Ui.chip(c, "未采集心率", Ui.TXT3, false));
            de.addView(new View(c), Ui.lpW(1, 1));
            de.addView(Ui.tv(c, String.format("总 %.0f kcal", rd.calTotal), 11.5f, Ui.TXT3));
            card.addView(de);
            LinearLayout.LayoutParams cp = Ui.lp(-1, -2);
            // The top margin spaces consecutive cards apart.
            cp.topMargin = dp(9);
            card.setLayoutParams(cp);
            root.addView(card);
        }
        return Ui.scroll(c, root);
    }
}
