/*
 * Shows the orders returned by Store as cards inside a scroll view, followed by a footer note.
 * Each card holds the order date, the joined item lines, an optional address, the total and a
 * logistics chip. With an empty list it returns the bare column holding only a hint, so neither
 * the footer nor the scroll wrapper is added.
 */
package com.brirovo.ride;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

class OrdersPage extends Page {

    OrdersPage(MainActivity act) { super(act); }

    @Override public String title() { return "我的订单"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        LinearLayout col = Ui.col(c);
        col.setBackgroundColor(0xFF0E1014);
        col.setPadding(dp(16), dp(6), dp(16), dp(24));

        List<Store.Order> orders = Store.get(c).orders();
        if (orders.isEmpty()) {
            TextView e = Ui.tv(c, "还没有订单\n去商城逛逛，提交第一单吧", 14f, 0xFF6C7787);
            e.setGravity(Gravity.CENTER_HORIZONTAL); e.setPadding(0, dp(50), 0, 0);
            col.addView(e);
            return col;
        }
        for (Store.Order o : orders) {
            LinearLayout card = Ui.card(c, 12);
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            LinearLayout top = Ui.row(c);
            top.addView(Ui.tv(c, Data.fmtDate(o.time), 11.5f, 0xFF6C7787));
            top.addView(new View(c), Ui.lpW(1, 1));
            // The status label is the same fixed text for every order.
            top.addView(Ui.tv(c, "已提交", 12f, 0xFFFF6B2C, true));
            card.addView(top);
            StringBuilder items = new StringBuilder();
            // Lines are joined with a full-width semicolon and no trailing separator, so lines A
            // and B give "A；B"; an order with no lines yields empty text.
            for (int i = 0; i < o.lines.size(); i++) {
                if (i > 0) items.append("；");
                items.append(o.lines.get(i));
            }
            TextView its = Ui.tv(c, items.toString(), 14f, 0xFFEAEFF5, true);
            its.setPadding(0, dp(8), 0, 0);
            its.setLineSpacing(dp(3), 1.15f);
            card.addView(its);
            // The address row is added only when the address is non-empty.
            if (o.addr.length() > 0) {
                TextView ad = Ui.tv(c, "收货：" + o.addr, 11.5f, 0xFF6C7787);
                ad.setPadding(0, dp(5), 0, 0); card.addView(ad);
            }
            LinearLayout bot = Ui.row(c); bot.setPadding(0, dp(9), 0, 0);
            // %.0f rounds the total to a whole number, so 299.6 shows as ¥300.
            bot.addView(Ui.tv(c, "实付 ¥" + String.format("%.0f", o.total), 13.5f,
                    0xFFFF6B2C, true));
            bot.addView(new View(c), Ui.lpW(1, 1));
            TextView trk = Ui.chip(c, "查看物流", 0xFF9CA7B6, false);
            // The chip only shows a toast; no lookup is performed.
            trk.setOnClickListener(v -> Toast.makeText(c, "物流查询需接入快递鸟服务",
                    Toast.LENGTH_SHORT).show());
            bot.addView(trk);
            card.addView(bot);
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(10);
            card.setLayoutParams(lp);
            col.addView(card);
        }

        TextView foot = Ui.tv(c,
                "订单为本地演示数据。真实交易与物流需接入微信/支付宝商户号与电商服务端。",
                12f, 0xFF6C7787);
        foot.setPadding(0, dp(18), 0, 0);
        col.addView(foot);
        return Ui.scroll(c, col);
    }
}
