/*
 * Shows a single full-screen centered notice as the whole page. The other methods build a category
 * chip row and a two-column product grid. Tapping a chip stores it in cat, rebuilds the chips and
 * calls render, which fills grid from Data.productsByCat(cat). render writes into grid, so grid
 * must hold a row layout before render runs.
 */
package com.brirovo.ride;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 商城页：当前只显示暂不开放的提示 */
public class PageShop extends Page {
    /**
     * Selected category. Its chip is highlighted only when it equals an entry of Data.CATS.
     */
    private String cat = "骑行装备";
    private LinearLayout grid;
    private TextView cartChip;

    PageShop(MainActivity a) { super(a); }

    @Override
    public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(Ui.BG);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView tip = Ui.tv(c, "因有关认证要求，本平台暂不支持自营商城功能，第三方跳转平台即将上线，敬请期待", 14, Ui.TXT2, true);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(dp(32), dp(20), dp(32), dp(20));
        // The notice fills the full width and height, so its centered text sits in the middle of
        // the page.
        root.addView(tip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return root;
    }

    private void buildCats(final LinearLayout row) {
        row.removeAllViews();
        for (final String t : Data.CATS) {
            boolean on = t.equals(cat);
            View ch = Ui.chip(c, t, on ? Ui.GREEN : Ui.TXT2, on);
            ch.setOnClickListener(new View.OnClickListener() {
                // The tap stores the choice, redraws the chips so the highlight moves, and then
                // refills the grid.
                @Override public void onClick(View v) { cat = t; buildCats(row); render(); }
            });
            row.addView(ch);
            row.addView(Ui.spacer(c, dp(7)));
        }
    }

    private void render() {
        grid.removeAllViews();
        LinearLayout col1 = Ui.col(c), col2 = Ui.col(c);
        List<Data.Product> ps = Data.productsByCat(cat);
        // Products alternate between the two columns: indexes 0, 2 and 4 go left, and 1, 3 and 5
        // go right. With five products, the left column holds three.
        for (int i = 0; i < ps.size(); i++) (i % 2 == 0 ? col1 : col2).addView(productCard(ps.get(i)));
        // Zero width with weight 1 on both columns makes them equal width on either side of the
        // 10dp spacer.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        grid.addView(col1, cp);
        grid.addView(Ui.spacer(c, dp(10)));
        grid.addView(col2, cp);
    }

    private View productCard(final Data.Product p) {
        LinearLayout card = Ui.clickCard(c, 12, new View.OnClickListener() {
            @Override public void onClick(View v) { act.push(new ProductDetailPage(act, p)); }
        });
        View thumb = new View(c);
        // The thumbnail is a diagonal gradient between the product's two colors, not an image.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{p.gradientStart, p.gradientEnd});
        g.setCornerRadius(dp(11));
        thumb.setBackground(g);
        card.addView(thumb, Ui.lp(-1, dp(88)));

        LinearLayout body = Ui.col(c);
        body.setPadding(dp(10), dp(9), dp(10), dp(11));
        body.addView(Ui.tv(c, p.name, 12.5f, Ui.TXT, true));
        TextView sp = Ui.tv(c, p.spec, 11, Ui.TXT3);
        sp.setPadding(0, dp(3), 0, 0);
        body.addView(sp);

        LinearLayout price = Ui.row(c);
        price.setPadding(0, dp(7), 0, 0);
        // The price is rounded to whole yuan, so 129.5 shows as ¥130.
        price.addView(Ui.tv(c, "¥" + String.format("%.0f", p.price), 15, Ui.ORANGE, true));
        price.addView(new View(c), Ui.lpW(1, 1));
        price.addView(Ui.tv(c, p.sales + " 人已买", 10.5f, Ui.TXT3));
        body.addView(price);

        card.addView(body);
        LinearLayout.LayoutParams cp = Ui.lp(-1, -2);
        cp.topMargin = dp(10);
        card.setLayoutParams(cp);
        return card;
    }
}
