/*
 * Lists the routes from Data.routes() that have a recorded best lap or at least one lap in RideDb.
 * They appear as clickable cards that push RouteDetailPage for that route, and a hint text is
 * shown when no route qualifies.
 */
package com.brirovo.ride;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class MyRoutesPage extends Page {

    MyRoutesPage(MainActivity act) { super(act); }

    @Override public String title() { return "我的路线与 PB"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        LinearLayout col = Ui.col(c);
        col.setBackgroundColor(0xFF0E1014);
        col.setPadding(dp(16), dp(6), dp(16), dp(24));

        // Becomes true once a card is added; it decides whether the empty hint is appended after
        // the loop.
        boolean any = false;
        for (Data.Route r : Data.routes()) {
            double pb = RideDb.get(c).bestLapMs(r.id);
            int loops = RideDb.get(c).lapCount(r.id);
            // A route is skipped only when it has neither a positive best time nor any laps, so a
            // route with laps but no valid best still appears, showing 暂无有效成绩.
            if (pb <= 0 && loops == 0) continue;
            any = true;
            LinearLayout card = Ui.clickCard(c, 12,
                    v -> act.push(new RouteDetailPage(act, r.id)));
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            LinearLayout top = Ui.row(c);
            top.addView(Ui.tv(c, r.name, 14.5f, 0xFFEAEFF5, true));
            top.addView(new View(c), Ui.lpW(1, 1));
            // The best time is cast to long before formatting, which drops any fractional part:
            // 83456.7 becomes 83456.
            top.addView(Ui.tv(c, pb > 0 ? Data.fmtTime((long) pb) : "暂无有效成绩", 17f,
                    pb > 0 ? 0xFFC3FF3D : 0xFF6C7787, true));
            card.addView(top);
            TextView sub = Ui.tv(c, r.city + " · " + r.typeName + " · 累计 " + loops + " 次",
                    12f, 0xFF6C7787);
            sub.setPadding(0, dp(5), 0, 0);
            card.addView(sub);
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(10);
            card.setLayoutParams(lp);
            col.addView(card);
        }
        if (!any) {
            TextView e = Ui.tv(c, "还没有刷圈记录\n去「路线」选一条闭环路线开始刷圈", 13.5f, 0xFF6C7787);
            e.setGravity(Gravity.CENTER_HORIZONTAL); e.setPadding(0, dp(50), 0, 0);
            col.addView(e);
        }
        return Ui.scroll(c, col);
    }
}
