/*
 * Static helpers that build dark-themed views in code, without XML layouts. It holds the shared
 * color constants, dp and sp to pixel conversion, rounded-corner drawables, and factories for text
 * views, linear layouts, cards, chips, buttons, stat cells, a per-kilometre speed list and a
 * scroll wrapper. The larger builders are made from the smaller ones: cards from col and cardBg,
 * buttons and chips from tv, and rows from row and lpW. TrackView also reads the colors and dp
 * from here.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 全局 UI 工具 & 样式常量。
 */
public final class Ui {
    /**
     * Private constructor, so the class cannot be instantiated; every member is static.
     */
    private Ui() {}

    // ─── 颜色 ────────────────────────────────────────
    public static final int BG       = 0xFF0E1014;   // 页面底
    public static final int CARD     = 0xFF1A1F26;   // 卡片底
    public static final int ELEV     = 0xFF212832;   // 抬起一层
    public static final int DIVIDER  = 0xFF2B323D;
    public static final int TXT      = 0xFFEAEFF5;
    public static final int TXT2     = 0xFF9CA7B6;
    public static final int TXT3     = 0xFF6C7787;
    public static final int GREEN    = 0xFFC3FF3D;
    public static final int ORANGE   = 0xFFFF6B2C;
    public static final int RED      = 0xFFFF5252;
    public static final int BLUE     = 0xFF4DA3FF;
    public static final int GOLD     = 0xFFFFC53D;
    public static final int BLACK    = 0xFF000000;

    // ─── dp → px ────────────────────────────────────
    public static int dp(Context c, float dp) {
        // Rounds to the nearest pixel for positive input: 12 dp at density 2.75 is 33.0, plus 0.5
        // gives 33.5, which truncates to 33.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }
    public static int sp(Context c, float sp) {
        // Unlike dp, this also applies the user's font scale, and the float result is truncated
        // rather than rounded.
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_SP, sp,
                c.getResources().getDisplayMetrics());
    }

    // ─── 通用 Drawable & TextView ───────────────────
    public static android.graphics.drawable.GradientDrawable round(int color, float r, int stroke, int strokeW) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(color); g.setCornerRadius(r);
        // A non-positive width means no border, and the stroke color is then ignored.
        if (strokeW > 0) g.setStroke(strokeW, stroke);
        return g;
    }
    public static Drawable cardBg(int color, int radiusPx, int stroke) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(color); g.setCornerRadius(radiusPx);
        // A stroke color of 0 means no border. The width grows with the radius and has a floor of
        // 1 px: a radius of 33 px gives 1 px, and 50 px gives 2 px.
        if (stroke != 0) g.setStroke(Math.max(1, (int)(radiusPx*0.04)), stroke);
        return g;
    }
    public static Drawable pressBg(Context c, int base, int pressed, int radiusPx) {
        android.graphics.drawable.GradientDrawable n = new android.graphics.drawable.GradientDrawable();
        n.setColor(base); n.setCornerRadius(radiusPx);
        android.graphics.drawable.GradientDrawable p = new android.graphics.drawable.GradientDrawable();
        p.setColor(pressed); p.setCornerRadius(radiusPx);
        android.content.res.ColorStateList mask = new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{0x00FFFFFF, 0x00FFFFFF});
        android.content.res.ColorStateList ripple = android.content.res.ColorStateList.valueOf(0x33FFFFFF);
        // The second drawable is passed as the ripple's mask layer, so the ripple stays inside the
        // same rounded corners as the base.
        return new android.graphics.drawable.RippleDrawable(ripple, n, p);
    }

    public static TextView tv(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        // The size is given in sp, so it follows the system font scale.
        t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color);
        t.setTypeface(bold ? Typeface.create("sans-serif-medium", Typeface.BOLD)
                          : Typeface.create("sans-serif", Typeface.NORMAL));
        return t;
    }
    public static TextView tv(Context c, String s, float sp, int color) {
        return tv(c, s, sp, color, false);
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }
    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }
    /**
     * Width 0 with a weight makes a horizontal LinearLayout share its leftover space by weight.
     * kvRow and the km card title use an empty view with weight 1 to push the last child to the
     * right edge.
     */
    public static LinearLayout.LayoutParams lpW(int h, float weight) {
        return new LinearLayout.LayoutParams(0, h, weight);
    }
    public static View pad(View v, int l, int t, int r, int b) {
        v.setPadding(l, t, r, b); return v;
    }
    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(DIVIDER);
        // Exactly 1 px tall, not 1 dp, and sized with LinearLayout params for use inside col or
        // row containers.
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return v;
    }
    public static LinearLayout card(Context c, int radiusDp) {
        LinearLayout l = col(c);
        l.setBackground(cardBg(CARD, dp(c, radiusDp), DIVIDER));
        return l;
    }
    public static LinearLayout clickCard(Context c, int radiusDp, View.OnClickListener on) {
        LinearLayout l = card(c, radiusDp);
        // Replaces the static card background with the press ripple. The card's border is dropped.
        l.setBackground(pressBg(c, CARD, ELEV, dp(c, radiusDp)));
        // Set even when the listener is null, so the view still shows pressed states and ripples.
        l.setClickable(true);
        if (on != null) l.setOnClickListener(on);
        return l;
    }
    /** chip — 没选中时灰边框，选中时填充主色淡底 */
    public static TextView chip(Context c, String s, int color, boolean on) {
        TextView t = tv(c, s, 11.5f, on ? color : TXT2, true);
        int px = dp(c, 7); t.setPadding(dp(c,11), px, dp(c,11), px);
        applyChip(t, color, on);
        return t;
    }
    /**
     * Can be called again on an existing chip to toggle it; a new background is built each time.
     * When on, the given color is reused at alpha 0x22 for the fill and 0x55 for the border.
     */
    public static void applyChip(TextView t, int color, boolean on) {
        t.setTextColor(on ? color : TXT2);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(dp(t.getContext(), 20));
        if (on) { g.setColor(argb(color, 0x22)); g.setStroke(1, argb(color, 0x55)); }
        else    { g.setColor(ELEV); g.setStroke(1, DIVIDER); }
        t.setBackground(g);
    }

    public static int argb(int color, int alpha) {
        // Keeps the RGB bits and replaces the alpha byte: argb(GREEN, 0x22) gives 0x22C3FF3D.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    /** 主按钮：实心主色 */
    public static TextView primaryButton(Context c, String s) {
        TextView t = tv(c, s, 16, 0xFF000000, true);
        t.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(GREEN); g.setCornerRadius(dp(c, 12));
        // The press ripple becomes the background, so the solid green drawable built just above is
        // not used.
        t.setBackground(pressBg(c, GREEN, argb(GREEN, 0xDD), dp(c, 12)));
        int px = dp(c, 14); t.setPadding(dp(c,16), px, dp(c,16), px);
        return t;
    }
    /** 次按钮：描边 */
    public static TextView ghostButton(Context c, String s, int color) {
        TextView t = tv(c, s, 15, color, true);
        t.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(0x00000000); g.setCornerRadius(dp(c, 12));
        g.setStroke(1, DIVIDER);
        t.setBackground(g);
        int px = dp(c, 13); t.setPadding(dp(c,16), px, dp(c,16), px);
        return t;
    }

    /** 数据块：上数字 + 下标签 */
    public static LinearLayout statCell(Context c, String value, String label, int vc) {
        LinearLayout col = col(c); col.setGravity(Gravity.CENTER);
        TextView v = tv(c, value, 22, vc, true); v.setGravity(Gravity.CENTER);
        TextView l = tv(c, label, 11, TXT3); l.setGravity(Gravity.CENTER);
        col.addView(v); col.addView(l);
        return col;
    }

    /** 一行 K-V 卡片行 */
    public static LinearLayout kvRow(Context c, String k, String v, int vc) {
        LinearLayout row = row(c);
        row.addView(tv(c, k, 14, TXT2));
        // The weighted empty view pushes the value label to the right end, leaving the key on the
        // left.
        row.addView(new View(c), lpW(1, 1));
        row.addView(tv(c, v, 14, vc, true));
        row.setPadding(0, dp(c, 7), 0, dp(c, 7));
        return row;
    }

    /** 列出每公里均速的列表（最多最近 30 公里） */
    public static LinearLayout kmSpeedsCard(Context c, java.util.List<Double> speeds) {
        LinearLayout card = card(c, 12);
        card.setPadding(dp(c, 13), dp(c, 11), dp(c, 13), dp(c, 11));

        LinearLayout title = row(c);
        title.addView(tv(c, "每公里均速", 13.5f, TXT, true));
        title.addView(new View(c), lpW(1, 1));
        title.addView(tv(c, speeds.size() + " km", 12, TXT3));
        card.addView(title);

        // Only the last 30 entries are listed, but the km count in the title is the full list
        // size. With 45 speeds, start is 15 and the rows are labelled 16 through 45.
        int max = Math.min(speeds.size(), 30);
        int start = speeds.size() - max;
        // True only when entries were dropped; it adds the footer note below the list. An empty
        // list shows "0 km" and no rows.
        boolean trimmed = speeds.size() > max;
        LinearLayout body = col(c);
        body.setPadding(0, dp(c, 8), 0, 0);
        for (int i = start; i < speeds.size(); i++) {
            // Labels use i + 1, so numbering is 1-based and matches the absolute kilometre even
            // when the list is trimmed.
            TextView km = tv(c, "第 " + (i+1) + " km  ·  " + String.format("%.1f", speeds.get(i)) + " km/h", 12.5f, TXT2);
            km.setPadding(0, dp(c,2), 0, dp(c,2));
            body.addView(km);
        }
        card.addView(body);
        if (trimmed) {
            TextView more = tv(c, "仅显示最近 " + max + " 公里", 11, TXT3);
            more.setPadding(0, dp(c,6), 0, 0);
            card.addView(more);
        }
        return card;
    }

    /** 包一个 ScrollView */
    public static ScrollView scroll(Context c, View content) {
        ScrollView sv = new ScrollView(c);
        sv.setBackgroundColor(BG);
        // Stretches short content to at least the viewport height, so the background fills the
        // screen.
        sv.setFillViewport(true);
        // FrameLayout params are used because ScrollView is a FrameLayout and takes a single
        // child.
        sv.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    /** small spacer */
    public static ImageView spacer(Context c, int px) {
        ImageView s = new ImageView(c);
        // The width goes into the layout params as-is, with a height of 1 px.
        s.setLayoutParams(lp(px, 1));
        return s;
    }
}
