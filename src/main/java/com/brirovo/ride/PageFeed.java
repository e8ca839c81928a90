/*
 * Builds the discover tab's page. onCreate returns a full-screen dark column holding one centered,
 * padded notice text. The class also holds a topic chip strip and a two-column post list. Tapping
 * a chip stores its topic, redraws the chips and calls render, which rebuilds both columns from
 * Store and Data. A post's like button toggles the flag in Store and calls render again, so the
 * topic and like state are read fresh on every redraw.
 */
package com.brirovo.ride;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 发现：社区信息流（当前页面仅显示社区功能暂不开放的提示） */
public class PageFeed extends Page {
    /**
     * The selected topic. "推荐" and "同城" let every post through render's filter; any other value
     * must equal a post's topic exactly.
     */
    private String topic = "推荐";
    /**
     * Array order is chip order. The first entry equals the initial topic, so that chip starts
     * highlighted.
     */
    private final String[] TOPICS = {"推荐", "同城", "#上海骑行", "#成都绿道", "#公路车改装",
            "#长途骑行", "#通勤日记", "#装备避坑"};
    private LinearLayout colA, colB;

    PageFeed(MainActivity a) { super(a); }

    @Override public View onCreate() {
        LinearLayout root = Ui.col(c); root.setBackgroundColor(0xFF0E1014);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView v = Ui.tv(c, "因有关认证要求，本平台暂不支持社区功能，敬请期待", 15f, 0xFF9CA7B6, true);
        v.setGravity(Gravity.CENTER); v.setPadding(dp(36), dp(20), dp(36), dp(20));
        // Full height lets the centered gravity put the notice in the middle of the page rather
        // than at the top.
        root.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    private void renderChips(LinearLayout chips) {
        // Clearing first keeps each redraw from appending a second set of chips after the first.
        chips.removeAllViews();
        for (final String t : TOPICS) {
            boolean on = t.equals(topic);
            TextView chip = Ui.chip(c, t, on ? 0xFFC3FF3D : 0xFF9CA7B6, on);
            // The lambda captures the same container, so a tap redraws the strip in place and
            // moves the highlight to the tapped chip before refreshing the posts.
            chip.setOnClickListener(v -> { topic = t; renderChips(chips); render(); });
            chips.addView(chip); chips.addView(Ui.spacer(c, dp(7)));
        }
    }

    private void render() {
        colA.removeAllViews(); colB.removeAllViews();
        // A new list is built so that addAll below changes only this copy. User posts are added
        // first, so they come before the built-in ones.
        List<Data.Post> all = new ArrayList<>(Store.get(c).userPosts()); // 用户发布的排最前
        all.addAll(Data.posts());
        List<Data.Post> show = new ArrayList<>();
        for (Data.Post p : all) {
            if (topic.equals("推荐") || topic.equals("同城")) show.add(p);
            else if (p.topic.equals(topic)) show.add(p);
        }
        // Even indexes go to colA and odd ones to colB. With five posts, indexes 0, 2 and 4 land
        // on the left and 1 and 3 on the right.
        for (int i = 0; i < show.size(); i++) (i % 2 == 0 ? colA : colB).addView(postCard(show.get(i)));
        // When nothing matches, the message goes in colA only, so colB stays empty.
        if (show.isEmpty()) {
            TextView e = Ui.tv(c, "该话题下暂无内容", 13f, 0xFF6C7787);
            e.setGravity(Gravity.CENTER_HORIZONTAL); e.setPadding(0, dp(30), 0, 0);
            colA.addView(e);
        }
    }

    private View postCard(final Data.Post p) {
        LinearLayout card = Ui.clickCard(c, 12, v -> act.push(new PostDetailPage(act, p)));
        View cover = new View(c);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{p.gradientStart, p.gradientEnd});
        gd.setCornerRadius(dp(11)); cover.setBackground(gd);
        card.addView(cover, Ui.lp(-1, dp(p.heightDp)));

        LinearLayout body = Ui.col(c); body.setPadding(dp(9), dp(8), dp(9), dp(10));
        TextView t = Ui.tv(c, p.title, 13f, 0xFFEAEFF5, true); t.setLineSpacing(dp(2), 1.1f);
        body.addView(t);
        TextView mark = Ui.tv(c, p.topic, 11f, 0xFFC3FF3D); mark.setPadding(0, dp(5), 0, 0);
        body.addView(mark);
        LinearLayout foot = Ui.row(c); foot.setPadding(0, dp(7), 0, 0);
        foot.addView(Ui.tv(c, p.author + (p.isUser ? " · 我" : ""), 11f, 0xFF6C7787));
        foot.addView(new View(c), Ui.lpW(1, 1));
        final boolean liked = Store.get(c).isLiked(p.key);
        // The shown count adds one when Store marks the post liked. For example, 41 stored likes
        // show as "已赞 42"; p.likes itself is never changed.
        int lc = p.likes + (liked ? 1 : 0);
        TextView heart = Ui.tv(c, (liked ? "已赞 " : "") + lc, 11f, liked ? 0xFFC3FF3D : 0xFF6C7787, liked);
        heart.setOnClickListener(v -> {
            // The flag is read again at click time instead of reusing the captured liked value, so
            // the toggle follows whatever Store holds now.
            boolean not = !Store.get(c).isLiked(p.key);
            Store.get(c).setLiked(p.key, not);
            // render rebuilds every card, which is how this card's count and colour change after
            // the tap.
            render();
            Toast.makeText(c, not ? "已点赞" : "已取消", Toast.LENGTH_SHORT).show();
        });
        foot.addView(heart);
        body.addView(foot);
        card.addView(body);
        LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(10); card.setLayoutParams(lp);
        return card;
    }
}
