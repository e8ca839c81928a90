/*
 * Builds the "me" tab root as one scrollable column. Its sections depend on the login state from
 * Prefs, the ride totals and lap count from RideDb, the order count from Store and the badge
 * unlock checks in BadgesPage. Each tap pushes another page onto MainActivity or shows a toast.
 * Logging out clears the login flag and phone, then asks the activity to refresh the current tab.
 * All values are read once while onCreate runs, so they show the state at build time.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 我的（标签根页面） */
public class PageMe extends Page {
    PageMe(MainActivity a) { super(a); }

    @Override public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(0xFF0E1014);
        root.setPadding(dp(16), dp(18), dp(16), dp(96));

        // li is read once. The same value decides the login bar, the shown name, the profile
        // button label and where that button leads.
        boolean li = Prefs.loggedIn(c);
        if (!li) {
            // 未登录提示条
            LinearLayout loginBar = Ui.card(c, 14);
            loginBar.setPadding(dp(14), dp(13), dp(14), dp(13));
            // The accent colour is used twice: as a faint fill at alpha 18 and as a stronger
            // border at alpha 58.
            loginBar.setBackground(Ui.cardBg(Ui.argb(0xFFC3FF3D, 18), dp(14), Ui.argb(0xFFC3FF3D, 58)));
            LinearLayout lb = Ui.row(c);
            lb.addView(Ui.tv(c, "未登录", 16f, 0xFFEAEFF5, true));
            lb.addView(new View(c), Ui.lpW(1, 1));
            TextView lbtn = Ui.primaryButton(c, "登录 / 注册");
            lbtn.setPadding(dp(16), dp(9), dp(16), dp(9));
            lbtn.setOnClickListener(v -> act.push(new LoginPage(act)));
            lb.addView(lbtn);
            loginBar.addView(lb);
            TextView lh = Ui.tv(c, "登录后体验骑友社区、商城下单与刷圈榜单", 12f, 0xFF6C7787);
            lh.setPadding(0, dp(7), 0, 0);
            loginBar.addView(lh);
            LinearLayout.LayoutParams lbp = Ui.lp(-1, -2); lbp.topMargin = dp(10);
            root.addView(loginBar, lbp);
        }

        // 个人资料
        LinearLayout prof = Ui.card(c, 14);
        prof.setPadding(dp(14), dp(13), dp(14), dp(13));
        LinearLayout pr = Ui.row(c);
        TextView av = Ui.tv(c, "骑", 17f, Color.BLACK, true);
        av.setGravity(Gravity.CENTER);
        GradientDrawable avBg = new GradientDrawable();
        avBg.setShape(GradientDrawable.OVAL); avBg.setColor(0xFFC3FF3D);
        av.setBackground(avBg);
        pr.addView(av, Ui.lp(dp(48), dp(48)));
        LinearLayout pc = Ui.col(c); pc.setPadding(dp(12), 0, 0, 0);
        pc.addView(Ui.tv(c, li ? Prefs.nickname(c) : "骑途车友（未登录）", 16f, 0xFFEAEFF5, true));
        // The four values are used as follows. [0] is divided by 1000 to show km, [1] is divided
        // by 3600000 to show hours, [2] is shown as metres of climb, and [3] is cast to int as the
        // ride count.
        double[] totals = RideDb.get(c).allTotals();
        // %.0f drops the decimals. For example, totals[0] = 12400 becomes "累计 12 km".
        pc.addView(Ui.tv(c, String.format("骑行 %d 次 · 累计 %.0f km", (int)totals[3], totals[0] / 1000d), 12f, 0xFF6C7787));
        pr.addView(pc);
        pr.addView(new View(c), Ui.lpW(1, 1));
        TextView btn = Ui.chip(c, li ? "编辑资料" : "登录", 0xFFFF6B2C, true);
        // The lambda captures li from build time, so the target page matches the label shown even
        // if the login state changes later.
        btn.setOnClickListener(v -> act.push(li ? new SettingsPage(act) : new LoginPage(act)));
        pr.addView(btn);
        prof.addView(pr);

        LinearLayout stats = Ui.row(c);
        stats.setPadding(0, dp(14), 0, dp(2));
        // 4 项本地累计统计
        stats.addView(Ui.statCell(c, String.format("%.0f", totals[0] / 1000d), "总里程 km", 0xFFC3FF3D), Ui.lpW(-2, 1));
        // One decimal place: for example, 5400000 / 3600000 = 1.5, shown as "1.5".
        stats.addView(Ui.statCell(c, String.format("%.1f", totals[1] / 3600000d), "总时长 h", 0xFFEAEFF5), Ui.lpW(-2, 1));
        stats.addView(Ui.statCell(c, String.format("%.0f", totals[2]), "总爬升 m", 0xFFFF6B2C), Ui.lpW(-2, 1));
        // The lap count comes from a separate RideDb query, not from the totals array.
        stats.addView(Ui.statCell(c, String.valueOf(RideDb.get(c).lapCount()), "有效刷圈", 0xFFEAEFF5), Ui.lpW(-2, 1));
        prof.addView(stats);
        root.addView(prof);

        // PRO 会员条
        LinearLayout pro = Ui.card(c, 12);
        pro.setPadding(dp(14), dp(12), dp(14), dp(12));
        pro.setBackground(Ui.cardBg(Ui.argb(0xFFC3FF3D, 16), dp(12), Ui.argb(0xFFC3FF3D, 51)));
        LinearLayout prr = Ui.row(c);
        LinearLayout pt = Ui.col(c);
        pt.addView(Ui.tv(c, "骑途 PRO 会员", 14f, 0xFFC3FF3D, true));
        TextView psub = Ui.tv(c, "高级数据分析 · 离线地图 · 轨迹导出", 11.5f, 0xFF6C7787);
        psub.setPadding(0, dp(3), 0, 0);
        pt.addView(psub);
        prr.addView(pt);
        prr.addView(new View(c), Ui.lpW(1, 1));
        TextView pb = Ui.chip(c, "¥128/年", 0xFFC3FF3D, true);
        pb.setOnClickListener(v -> Toast.makeText(c, "会员支付需接入支付渠道，当前为演示模式", Toast.LENGTH_SHORT).show());
        prr.addView(pb);
        pro.addView(prr);
        LinearLayout.LayoutParams plp = Ui.lp(-1, -2); plp.topMargin = dp(12);
        root.addView(pro, plp);

        // 我的徽章
        LinearLayout bh = Ui.row(c);
        bh.setPadding(0, dp(20), 0, dp(9));
        bh.addView(Ui.tv(c, "我的徽章", 15f, 0xFFEAEFF5, true));
        bh.addView(new View(c), Ui.lpW(1, 1));
        TextView ba = Ui.tv(c, "全部 ›", 12.5f, 0xFF6C7787);
        ba.setOnClickListener(v -> act.push(new BadgesPage(act)));
        bh.addView(ba);
        root.addView(bh);
        LinearLayout badgeRow = Ui.row(c);
        // Exactly four badges, indexes 0 to 3, are shown. Each unlock check gets the total
        // distance in km, and weight 1 splits the row width evenly among them.
        for (int i = 0; i < 4; i++) badgeRow.addView(badgeBox(i, BadgesPage.unlocked(c, i, totals[0] / 1000d)), Ui.lpW(-2, 1));
        root.addView(badgeRow);

        // 列表入口：骑行记录/路线与PB/订单/消息中心
        LinearLayout card = Ui.card(c, 14);
        card.addView(rowItem(c, "我的骑行记录", "全部 ›", v -> act.push(new HistoryPage(act))));
        card.addView(Ui.divider(c));
        card.addView(rowItem(c, "我的路线与 PB", "查看 ›", v -> act.push(new MyRoutesPage(act))));
        card.addView(Ui.divider(c));
        card.addView(rowItem(c, "我的订单", Store.get(c).orderCount() + " 笔 ›", v -> act.push(new OrdersPage(act))));
        card.addView(Ui.divider(c));
        card.addView(rowItem(c, "消息中心", "3 条 ›", v -> act.push(new MessagesPage(act))));
        card.addView(Ui.divider(c));
        // The logout row and its divider are added only while logged in, so the list keeps an even
        // row-and-divider pattern either way.
        if (Prefs.loggedIn(c)) {
            card.addView(rowItem(c, "退出登录", "", v -> {
                // The flag is cleared before the refresh, so the rebuilt tab reads the logged-out
                // state.
                Prefs.loggedIn(c, false); Prefs.phone(c, "");
                Toast.makeText(c, "已退出登录", Toast.LENGTH_SHORT).show();
                act.refreshCurrentTab();
            }));
            card.addView(Ui.divider(c));
        }
        card.addView(rowItem(c, "设置", "›", v -> act.push(new SettingsPage(act))));
        LinearLayout.LayoutParams cp = Ui.lp(-1, -2); cp.topMargin = dp(20);
        root.addView(card, cp);

        TextView ver = Ui.tv(c, "骑途 v0.3.31（安卓预览版）\n本地优先 · 无网络也能记录骑行", 11.5f, 0xFF6C7787);
        ver.setGravity(Gravity.CENTER_HORIZONTAL); ver.setPadding(0, dp(22), 0, 0);
        root.addView(ver);
        // The whole column is wrapped so the page scrolls; the wrapper, not root, is returned as
        // the page view.
        return Ui.scroll(c, root);
    }

    /**
     * idx picks both the icon drawn by BadgeIconView and the name in Data.BADGES[idx][0]. ok
     * switches the colours between the accent and grey.
     */
    private View badgeBox(int idx, boolean ok) {
        LinearLayout box = Ui.col(c); box.setGravity(Gravity.CENTER_HORIZONTAL);
        // 徽章图标，按解锁状态着色
        FrameLayout ic = new FrameLayout(c);
        GradientDrawable b = new GradientDrawable();
        b.setShape(GradientDrawable.OVAL);
        // An unlocked badge gets an accent fill at alpha 51 and a stroke at alpha 136; a locked
        // one gets fixed dark greys.
        b.setColor(ok ? Ui.argb(0xFFC3FF3D, 51) : 0xFF212832);
        b.setStroke(1, ok ? Ui.argb(0xFFC3FF3D, 136) : 0xFF2B323D);
        ic.setBackground(b);
        BadgeIconView bi = new BadgeIconView(c);
        bi.set(idx, ok ? 0xFFC3FF3D : 0xFF6C7787);
        ic.addView(bi, new FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER));
        box.addView(ic, Ui.lp(dp(52), dp(52)));
        TextView n = Ui.tv(c, Data.BADGES[idx][0], 11f, ok ? 0xFF9CA7B6 : 0xFF6C7787);
        n.setGravity(Gravity.CENTER_HORIZONTAL); n.setPadding(0, dp(6), 0, 0);
        box.addView(n);
        return box;
    }

    /**
     * Static and context-only, so any caller can build the same row. The weight-1 spacer pushes
     * the value text to the right edge, and the listener covers the whole row.
     */
    static View rowItem(Context c, String title, String value, View.OnClickListener l) {
        LinearLayout r = Ui.row(c);
        r.setPadding(Ui.dp(c, 15), Ui.dp(c, 14), Ui.dp(c, 15), Ui.dp(c, 14));
        r.addView(Ui.tv(c, title, 14f, 0xFFEAEFF5));
        r.addView(new View(c), Ui.lpW(1, 1));
        r.addView(Ui.tv(c, value, 12.5f, 0xFF6C7787));
        r.setOnClickListener(l);
        return r;
    }
}
