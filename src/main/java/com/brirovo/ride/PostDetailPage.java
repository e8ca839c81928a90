/*
 * Renders one post as a vertical scrolling detail screen: a gradient cover from the post's two
 * colours, the title, an author row with a follow toggle, the body text, a topic and city line, a
 * card of related content and a row of actions. Follow, like and collect state is read from and
 * written to the shared Store, keyed by author name or post key, so other pages reading the same
 * Store see the change. The follow chip updates itself in place, while the like and collect
 * handlers write to the Store and then ask the activity to refresh the current tab.
 */
package com.brirovo.ride;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 内容详情页（帖子/图文占位） */
class PostDetailPage extends Page {
    /**
     * The post being shown; every text, colour and Store key on the page comes from it.
     */
    private final Data.Post p;

    PostDetailPage(MainActivity a, Data.Post p) { super(a); this.p = p; }

    @Override public String title() { return "内容详情"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(0xff0e1014);
        root.setPadding(dp(16), dp(6), dp(16), dp(26));

        View cover = new View(c);
        // TL_BR runs the gradient from the top-left to the bottom-right corner, from gradientStart
        // to gradientEnd.
        GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{p.gradientStart, p.gradientEnd});
        cg.setCornerRadius(dp(14));
        cover.setBackground(cg);
        root.addView(cover, Ui.lp(-1, dp(210)));

        TextView tt = Ui.tv(c, p.title, 19, 0xffeaeff5, true);
        tt.setPadding(0, dp(14), 0, 0);
        tt.setLineSpacing(dp(3), 1.15f);
        root.addView(tt);

        LinearLayout ar = Ui.row(c);
        ar.setPadding(0, dp(10), 0, 0);
        TextView av = new TextView(c);
        av.setText("骑");
        av.setGravity(Gravity.CENTER);
        av.setTextColor(0xff000000);
        av.setTextSize(13);
        GradientDrawable ad = new GradientDrawable();
        ad.setShape(GradientDrawable.OVAL);
        ad.setColor(0xffc3ff3d);
        av.setBackground(ad);
        ar.addView(av, Ui.lp(dp(30), dp(30)));
        ar.addView(Ui.tv(c, "  " + p.author, 13.5f, 0xffeaeff5, true));
        ar.addView(new View(c), Ui.lpW(1, 1));
        // Label and colour are both chosen from the Store at build time; the two calls read the
        // same author key, so they agree.
        TextView follow = Ui.chip(c, Store.get(c).isFollowed(p.author) ? "已关注" : "+ 关注",
                Store.get(c).isFollowed(p.author) ? 0xff6c7787 : 0xffc3ff3d, true);
        follow.setOnClickListener(v -> {
            // The new value is the inverse of what the Store holds now, not of the chip's label.
            boolean nv = !Store.get(c).isFollowed(p.author);
            Store.get(c).setFollowed(p.author, nv);
            // Only this chip's text and colour change; the page is not rebuilt, so the rest of the
            // screen stays as it was.
            follow.setText(nv ? "已关注" : "+ 关注");
            follow.setTextColor(nv ? 0xff6c7787 : 0xffc3ff3d);
        });
        ar.addView(follow);
        root.addView(ar);

        // A user's post shows the text written for it. For the others, every '#' in the topic is
        // removed before it goes into the body, so "#上海骑行" reads as "上海骑行". The meta line
        // below keeps the raw topic.
        TextView body = Ui.tv(c, p.isUser ? p.body :
                "今天天气不错，" + p.topic.replace("#", "") + "的路线跑了一趟。\n\n"
                        + "全程路况良好，前半段车少可以放开骑，后半段路口多一些要注意减速。\n"
                        + "装备方面这次带了新买的码表和两个水壶，续航没问题。\n\n"
                        + "有没有同城的车友，下次一起刷圈？", 14, 0xff9ca7b6);
        body.setLineSpacing(dp(4), 1.25f);
        body.setPadding(0, dp(14), 0, 0);
        root.addView(body);

        TextView meta = Ui.tv(c, p.topic + "  ·  " + p.city, 12.5f, 0xffc3ff3d);
        meta.setPadding(0, dp(12), 0, 0);
        root.addView(meta);

        // 关联内容：匹配城市的路线 / 同款装备
        LinearLayout assoc = Ui.card(c, 12);
        assoc.setPadding(dp(13), dp(12), dp(13), dp(12));
        assoc.addView(Ui.tv(c, "关联内容", 13.5f, 0xffeaeff5, true));

        // The result is captured by the click handler below, which opens that route's detail page
        // by its id.
        Data.Route matched = routeMatch();
        if (matched != null) {
            LinearLayout r1 = Ui.row(c);
            r1.setPadding(0, dp(9), 0, 0);
            r1.addView(Ui.tv(c, "路线 · " + matched.name, 13f, 0xff9ca7b6));
            r1.addView(new View(c), Ui.lpW(1, 1));
            TextView r1go = Ui.tv(c, "查看 ›", 12.5f, 0xffc3ff3d, true);
            r1go.setOnClickListener(v -> act.push(new RouteDetailPage(act, matched.id)));
            r1.addView(r1go);
            assoc.addView(r1);
        }
        LinearLayout r2 = Ui.row(c);
        r2.setPadding(0, dp(9), 0, 0);
        r2.addView(Ui.tv(c, "同款装备 · 前灯 1200 流明", 13f, 0xff9ca7b6));
        r2.addView(new View(c), Ui.lpW(1, 1));
        TextView shop = Ui.tv(c, "去商城 ›", 12.5f, 0xffff6b2c, true);
        shop.setOnClickListener(v -> {
            // Switches the activity to tab index 3 before showing the toast.
            act.goTab(3);
            Toast.makeText(c, "已跳转到商城", Toast.LENGTH_SHORT).show();
        });
        r2.addView(shop);
        assoc.addView(r2);
        LinearLayout.LayoutParams aplp = Ui.lp(-1, -2);
        aplp.topMargin = dp(16);
        root.addView(assoc, aplp);

        LinearLayout actions = Ui.row(c);
        actions.setPadding(0, dp(16), 0, 0);
        boolean liked = Store.get(c).isLiked(p.key);
        // A stored like adds one to the post's base count rather than replacing it: with p.likes
        // 12 and a stored like the label reads "赞 13", without it "赞 12".
        int likesCount = p.likes + (liked ? 1 : 0);
        boolean collected = Store.get(c).isCollected(p.key);
        actions.addView(actionTv("赞 " + likesCount, liked ? 0xffc3ff3d : 0xff9ca7b6, v -> {
            // This row's label and colour are not touched here; any change on screen depends on
            // refreshCurrentTab.
            boolean nl = !Store.get(c).isLiked(p.key);
            Store.get(c).setLiked(p.key, nl);
            act.refreshCurrentTab();
        }), Ui.lpW(-2, 1));
        actions.addView(actionTv("收藏", collected ? 0xffffc53d : 0xff9ca7b6, v -> {
            boolean nv = !Store.get(c).isCollected(p.key);
            Store.get(c).setCollected(p.key, nv);
            Toast.makeText(c, nv ? "已收藏" : "已取消收藏", Toast.LENGTH_SHORT).show();
            act.refreshCurrentTab();
        }), Ui.lpW(-2, 1));
        // The comment count is shown as the post gives it and is not tied to the Store.
        actions.addView(actionTv("评论 " + p.comments, 0xff9ca7b6,
                v -> Toast.makeText(c, "评论功能需联网后开放", Toast.LENGTH_SHORT).show()), Ui.lpW(-2, 1));
        actions.addView(actionTv("分享", 0xff9ca7b6,
                v -> Toast.makeText(c, "分享功能需联网后开放", Toast.LENGTH_SHORT).show()), Ui.lpW(-2, 1));
        root.addView(actions);

        return Ui.scroll(c, root);
    }

    /** 简易匹配：同城环线优先，否则取第一条路线 */
    private Data.Route routeMatch() {
        // Returns the first route, in list order, whose city equals the post's city exactly and
        // which is a loop.
        for (Data.Route r : Data.routes()) {
            if (r.city.equals(p.city) && r.isLoop) return r;
        }
        // Fallback when no same-city loop exists: the first route in the list, whatever its city.
        return Data.routes().get(0);
    }

    /**
     * Shared builder for the action row: bold, centred 13sp text in the given colour with the
     * given click handler attached.
     */
    private TextView actionTv(String text, int color, View.OnClickListener l) {
        TextView t = Ui.tv(c, text, 13f, color, true);
        t.setGravity(Gravity.CENTER);
        t.setOnClickListener(l);
        return t;
    }
}
