/*
 * Builds the cart screen from Store's current cart lines: one card per line with price, spec and
 * quantity controls, then an address field, a bill with a threshold discount and a submit button.
 * Every control writes to Store and then asks MainActivity to refresh the current tab, so the page
 * is rebuilt from Store rather than updated in place. Submitting saves the address, records an
 * order for the discounted amount, empties the cart and switches tabs.
 */
package com.brirovo.ride;

import android.view.View;

class CartPage extends Page {
    CartPage(MainActivity a){ super(a); }
    public String title(){ return "购物车"; }
    public boolean hasBack(){ return true; }
    public View onCreate(){
        android.widget.LinearLayout root=Ui.col(c);
        root.setBackgroundColor(Ui.BG); root.setPadding(dp(16),dp(6),dp(16),dp(24));
        java.util.List<com.brirovo.ride.Store.CartLine> lines=Store.get(c).cartLines();
        // An empty cart returns early with only a hint, so no address field, bill or submit button
        // is shown.
        if(lines.isEmpty()){ android.widget.TextView e=Ui.tv(c,"购物车是空的\n去逛逛商城吧",14,Ui.TXT3); e.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            e.setPadding(0,dp(60),0,0); root.addView(e); return root; }
        // q holds the quantity captured when the page was built; each tap writes q − 1 or q + 1 to
        // Store by product name, and the refresh then rebuilds the row from Store's value.
        for(final com.brirovo.ride.Store.CartLine l:lines){ final Data.Product p=l.p; final int[] q=new int[]{l.qty};
            android.widget.LinearLayout cd=Ui.card(c,12); cd.setPadding(dp(13),dp(11),dp(13),dp(11));
            android.widget.LinearLayout h=Ui.row(c); h.addView(Ui.tv(c,p.name,13.5f,Ui.TXT,true));
            h.addView(new android.view.View(c),Ui.lpW(1,1)); h.addView(Ui.tv(c,"¥"+String.format("%.0f",p.price),14,Ui.ORANGE,true)); cd.addView(h);
            android.widget.TextView spec=Ui.tv(c,p.spec,11.5f,Ui.TXT3); spec.setPadding(0,dp(2),0,0); cd.addView(spec);
            // 数量步进
            android.widget.LinearLayout qr=Ui.row(c); qr.setPadding(0,dp(8),0,0);
            android.widget.TextView m=Ui.chip(c,"−",Ui.TXT2,false); m.setPadding(dp(14),dp(4),dp(14),dp(4));
            m.setOnClickListener(v->{ q[0]=q[0]-1; Store.get(c).cartSet(p.name,q[0]); act.refreshCurrentTab(); });
            qr.addView(m); qr.addView(Ui.spacer(c,dp(10))); qr.addView(Ui.tv(c,"× "+q[0],14,Ui.TXT,true));
            qr.addView(Ui.spacer(c,dp(10))); android.widget.TextView pl=Ui.chip(c,"+",Ui.GREEN,true); pl.setPadding(dp(14),dp(4),dp(14),dp(4));
            pl.setOnClickListener(v->{ q[0]=q[0]+1; Store.get(c).cartSet(p.name,q[0]); act.refreshCurrentTab(); }); qr.addView(pl);
            qr.addView(new android.view.View(c),Ui.lpW(1,1)); android.widget.TextView rm=Ui.chip(c,"删除",Ui.RED,false);
            rm.setOnClickListener(v->{ Store.get(c).cartRemove(p.name); act.refreshCurrentTab(); }); qr.addView(rm); cd.addView(qr);
            android.widget.LinearLayout.LayoutParams cp=Ui.lp(-1,-2); cp.topMargin=dp(9); cd.setLayoutParams(cp); root.addView(cd); }
        // 地址
        android.widget.TextView ah=Ui.tv(c,"收货地址",13.5f,Ui.TXT,true); ah.setPadding(0,dp(16),0,dp(6)); root.addView(ah);
        final android.widget.EditText addr=new android.widget.EditText(c); addr.setHint("请输入收货人 / 电话 / 地址"); addr.setHintTextColor(Ui.TXT3);
        addr.setTextColor(Ui.TXT); addr.setTextSize(13.5f); addr.setBackground(Ui.cardBg(Ui.CARD,dp(12),Ui.DIVIDER)); addr.setPadding(dp(13),dp(12),dp(13),dp(12));
        addr.setText(Prefs.addr(c)); root.addView(addr,Ui.lp(-1,dp(46)));
        // 优惠（满199减30）
        final double total=Store.get(c).cartTotal(); final double disc=total>=199?30:0;
        android.widget.LinearLayout bill=Ui.card(c,12); bill.setPadding(dp(14),dp(12),dp(14),dp(12));
        bill.addView(Ui.kvRow(c,"商品合计","¥"+String.format("%.0f",total),Ui.TXT));
        if(disc>0){ bill.addView(Ui.divider(c)); bill.addView(Ui.kvRow(c,"新人满减","-¥"+String.format("%.0f",disc),Ui.GREEN)); }
        bill.addView(Ui.divider(c)); bill.addView(Ui.kvRow(c,"应付","¥"+String.format("%.0f",total-disc),Ui.ORANGE));
        android.widget.LinearLayout.LayoutParams bp=Ui.lp(-1,-2); bp.topMargin=dp(16); root.addView(bill,bp);
        android.widget.TextView pay=Ui.primaryButton(c,"提交订单（本地）"); android.widget.LinearLayout.LayoutParams pp=Ui.lp(-1,dp(48));
        // Submit uses the total and discount captured at build time, re-reads the cart lines from
        // Store for the order, and saves the trimmed address even when it is blank.
        pp.topMargin=dp(18); pay.setOnClickListener(v->{ String ad=addr.getText().toString().trim(); Prefs.addr(c,ad);
            Store.get(c).addOrder(ad,Store.get(c).cartLines(),total-disc); Store.get(c).cartClear();
            android.widget.Toast.makeText(c,"订单已提交（本地）。支付需接入商户号后自动打通",android.widget.Toast.LENGTH_LONG).show();
            act.goTab(4); }); root.addView(pay,pp);
        return Ui.scroll(c,root);
    }
}
