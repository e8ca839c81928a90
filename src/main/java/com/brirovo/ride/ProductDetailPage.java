/*
 * Builds a scrolling product screen from one Data.Product: a gradient placeholder image, the
 * price, the name, a spec/category/sales line, three fixed service chips, a parameter card and two
 * purchase buttons. Both buttons add the product to the shared Store cart by its name. The buy
 * button then pushes the cart page onto the activity's page stack.
 */
package com.brirovo.ride;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 商品详情页 */
class ProductDetailPage extends Page {
    private final Data.Product p;

    ProductDetailPage(MainActivity a, Data.Product p) { super(a); this.p = p; }

    @Override public String title() { return "商品详情"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(0xff0e1014);
        root.setPadding(dp(16), dp(6), dp(16), dp(24));

        View img = new View(c);
        GradientDrawable ig = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{p.gradientStart, p.gradientEnd});
        ig.setCornerRadius(dp(14));
        img.setBackground(ig);
        root.addView(img, Ui.lp(-1, dp(220)));

        // %.0f rounds to a whole number, so a price of 129.5 shows as "¥ 130" and 99.4 as "¥ 99".
        TextView price = Ui.tv(c, "¥ " + String.format("%.0f", p.price), 28, 0xffff6b2c, true);
        price.setPadding(0, dp(14), 0, 0);
        root.addView(price);
        TextView nm = Ui.tv(c, p.name, 17, 0xffeaeff5, true);
        nm.setPadding(0, dp(6), 0, 0);
        root.addView(nm);
        TextView sub = Ui.tv(c, p.spec + "  ·  " + p.cat + "  ·  已售 " + p.sales, 12.5f, 0xff6c7787);
        sub.setPadding(0, dp(5), 0, 0);
        root.addView(sub);

        LinearLayout chips = Ui.row(c);
        chips.setPadding(0, dp(12), 0, 0);
        chips.addView(Ui.chip(c, "自营正品", 0xffc3ff3d, true));
        chips.addView(Ui.spacer(c, dp(7)));
        chips.addView(Ui.chip(c, "七天无理由", 0xffc3ff3d, true));
        chips.addView(Ui.spacer(c, dp(7)));
        chips.addView(Ui.chip(c, "顺丰包邮", 0xffc3ff3d, true));
        root.addView(chips);

        LinearLayout spec = Ui.card(c, 12);
        spec.setPadding(dp(14), dp(12), dp(14), dp(12));
        spec.addView(Ui.tv(c, "商品参数", 13.5f, 0xffeaeff5, true));
        // A divider separates each key/value row from the next; only category and spec come from
        // the product, while the shipping and after-sales rows are fixed text.
        spec.addView(Ui.kvRow(c, "类目", p.cat, 0xff9ca7b6));
        spec.addView(Ui.divider(c));
        spec.addView(Ui.kvRow(c, "规格", p.spec, 0xff9ca7b6));
        spec.addView(Ui.divider(c));
        spec.addView(Ui.kvRow(c, "发货", "自营仓，48 小时内发出", 0xff9ca7b6));
        spec.addView(Ui.divider(c));
        spec.addView(Ui.kvRow(c, "售后", "七天无理由退换，15 天质量问题换新", 0xff9ca7b6));
        LinearLayout.LayoutParams slp = Ui.lp(-1, -2);
        slp.topMargin = dp(16);
        root.addView(spec, slp);

        TextView desc = Ui.tv(c, "按骑行场景推荐：本商品常用于夜骑与通勤场景。", 12.5f, 0xff6c7787);
        desc.setPadding(0, dp(14), 0, 0);
        root.addView(desc);

        LinearLayout bottom = Ui.row(c);
        bottom.setPadding(0, dp(18), 0, 0);
        TextView add = Ui.ghostButton(c, "加入购物车", 0xffc3ff3d);
        // The add and buy buttons get identical layout parameters, so they size the same way
        // within the row.
        add.setLayoutParams(Ui.lpW(dp(46), 1));
        add.setOnClickListener(v -> {
            // The cart entry is keyed by the product name alone; spec and price are not passed.
            Store.get(c).cartAdd(p.name);
            Toast.makeText(c, "已加入购物车", Toast.LENGTH_SHORT).show();
        });
        bottom.addView(add);
        bottom.addView(Ui.spacer(c, dp(10)));
        TextView buy = Ui.primaryButton(c, "立即购买");
        buy.setLayoutParams(Ui.lpW(dp(46), 1));
        buy.setOnClickListener(v -> {
            // The add happens before the push, so the item is already in the Store when the cart
            // page is built.
            Store.get(c).cartAdd(p.name);
            Toast.makeText(c, "已加入购物车", Toast.LENGTH_SHORT).show();
            act.push(new CartPage(act));
        });
        bottom.addView(buy);
        root.addView(bottom);

        return Ui.scroll(c, root);
    }
}
