/*
 * Builds the route list screen: a search box and four single-choice chip rows set the filter
 * fields, and every change calls render. render filters Data.routes() into full, sorts it, and
 * rebuilds the list from scratch. Cards are added twenty at a time by appendPage, and loadMore
 * adds the next batch from the footer button or when scrolling nears the bottom. The chip-row
 * index (0 city, 1 type, 2 length, 3 sort) is shared by sel, setSel and rebuild. render writes
 * into list and cnt, which onCreate creates.
 */
package com.brirovo.ride;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** 路线库：搜索 / 城市&类型&长度&排序 筛选 / 带图卡片 / 温柔引导开启定位 / 渐进加载 */
public class PageRoutes extends Page {
    /**
     * Cards added per batch: with 45 matches the list shows 20, then 40, then 45.
     */
    private static final int PAGE = 20;

    /**
     * Current filter choices. "全部" for city, type or length means no filter, and kw is the trimmed
     * search text, where empty means no keyword test.
     */
    private String city = "全部", type = "全部", lenF = "全部", sort = "最近", kw = "";
    private final String[] CITIES = Data.cities();
    private final String[] TYPES = {"全部", "闭环刷圈", "长途点到点", "通勤"};
    private final String[] LENS = {"全部", "<10", "10-30", "30-60", "60-100", "100-300", ">300"};
    private final String[] SORTS = {"最近", "最热", "里程短"};
    /**
     * Chip rows stored under the same 0–3 index that sel and setSel use.
     */
    private final LinearLayout[] rows = new LinearLayout[4];
    private LinearLayout list;
    private TextView cnt, footer;
    private ScrollView scroller;
    /**
     * Location snapshot read at the start of each render. It is null when the activity has none,
     * which turns off distance sorting and the distance labels.
     */
    private double[] meGcj;

    /**
     * Filtered and sorted result of the last render; shown counts how many of its items, from the
     * front, already have cards.
     */
    private final List<Data.Route> full = new ArrayList<>();
    private int shown = 0;

    PageRoutes(MainActivity a) { super(a); }

    @Override
    public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(Ui.BG);
        LinearLayout head = Ui.row(c);
        head.setPadding(dp(16), dp(16), dp(16), dp(10));
        head.addView(Ui.tv(c, "路线", 26, Ui.TXT, true));
        head.addView(new View(c), Ui.lpW(1, 1));
        root.addView(head);

        /* 搜索框 */
        EditText search = new EditText(c);
        search.setHint("搜索路线 / 城市 / 关键词");
        search.setHintTextColor(Ui.TXT3);
        search.setTextColor(Ui.TXT);
        search.setTextSize(13);
        search.setSingleLine();
        search.setBackground(Ui.cardBg(Ui.ELEV, dp(20), Ui.DIVIDER));
        search.setPadding(dp(14), dp(9), dp(14), dp(9));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c2) {}
            // Every keystroke rebuilds the whole list, and the match is a plain substring test.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c2) { kw = s.toString().trim(); render(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        LinearLayout.LayoutParams sp = Ui.lp(-1, -2);
        sp.setMargins(dp(16), 0, dp(16), dp(10));
        root.addView(search, sp);

        root.addView(chipRow(CITIES, 0));
        root.addView(chipRow(TYPES, 1));
        root.addView(chipRow(LENS, 2));
        root.addView(chipRow(SORTS, 3));

        cnt = Ui.tv(c, "", 12, Ui.TXT3);
        cnt.setPadding(dp(16), dp(10), dp(16), dp(6));
        root.addView(cnt);

        list = Ui.col(c);
        list.setPadding(dp(16), 0, dp(16), dp(96));
        root.addView(list);

        /* 温柔引导开启定位 */
        if (!act.hasLocation()) act.requestLocationIfNeeded();

        ScrollView sv = Ui.scroll(c, root);
        scroller = sv;
        sv.setOnScrollChangeListener(new android.view.View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(android.view.View v, int sx, int sy, int sox, int soy) {
                // Once every match has a card, further scrolling does nothing.
                if (shown >= full.size()) return;
                // Fires when the viewport bottom is within 80dp of the content end: with 3000px
                // content, an 1800px viewport and 240px for 80dp, it triggers at sy 960 or more.
                if (sy + scroller.getHeight() >= scroller.getChildAt(0).getHeight() - dp(80)) loadMore();
            }
        });
        return sv;
    }

    /** 筛选 chip 行：可横滑、点击后单选并重渲 */
    private HorizontalScrollView chipRow(final String[] items, final int idx) {
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        final LinearLayout row = Ui.row(c);
        row.setPadding(dp(16), dp(2), dp(16), dp(8));
        for (final String t : items) {
            boolean on = sel(idx).equals(t);
            View ch = Ui.chip(c, t, on ? Ui.GREEN : Ui.TXT2, on);
            ch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is stored first so rebuild highlights the new chip, and render
                    // then applies it.
                    setSel(idx, t);
                    rebuild(row, idx);
                    render();
                }
            });
            row.addView(ch);
            row.addView(Ui.spacer(c, dp(7)));
        }
        hs.addView(row);
        rows[idx] = row;
        return hs;
    }

    private String sel(int i) {
        return i == 0 ? city : i == 1 ? type : i == 2 ? lenF : sort;
    }

    private void setSel(int i, String v) {
        if (i == 0) city = v; else if (i == 1) type = v; else if (i == 2) lenF = v; else sort = v;
    }

    /**
     * The highlight is fixed when a chip is made, so a tap recreates the whole row. Each new chip
     * gets the same listener so later taps keep working.
     */
    private void rebuild(LinearLayout row, int idx) {
        String[] items = idx == 0 ? CITIES : idx == 1 ? TYPES : idx == 2 ? LENS : SORTS;
        row.removeAllViews();
        for (final String t : items) {
            boolean on = sel(idx).equals(t);
            final View ch = Ui.chip(c, t, on ? Ui.GREEN : Ui.TXT2, on);
            ch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSel(idx, t);
                    rebuild(row, idx);
                    render();
                }
            });
            row.addView(ch);
            row.addView(Ui.spacer(c, dp(7)));
        }
    }

    @Override public void onShow() { render(); }

    private double distTo(Data.Route r) {
        // -1 marks an unknown distance; fmtDist turns it into "--" and routeCard hides the
        // distance label.
        if (meGcj == null) return -1;
        return OsmMapView.haversineKm(meGcj[0], meGcj[1], r.refLat, r.refLng);
    }

    /**
     * Whole kilometres: 0.4 gives "<1", 12.6 gives "13", and any negative value gives "--".
     */
    static String fmtDist(double km) {
        if (km < 0) return "--";
        if (km < 1) return "<1";
        return String.format("%.0f", km);
    }

    /**
     * Each bucket includes its lower bound and excludes its upper one, so a 30.0 km route matches
     * "30-60" but not "10-30". An unknown label lets every route through.
     */
    private boolean lenOk(Data.Route r) {
        if (lenF.equals("全部")) return true;
        double d = r.distanceKm;
        if (lenF.equals("<10"))    return d < 10;
        if (lenF.equals("10-30"))  return d >= 10 && d < 30;
        if (lenF.equals("30-60"))  return d >= 30 && d < 60;
        if (lenF.equals("60-100")) return d >= 60 && d < 100;
        if (lenF.equals("100-300")) return d >= 100 && d < 300;
        if (lenF.equals(">300"))   return d >= 300;
        return true;
    }

    private void render() {
        meGcj = act.getLastLoc();

        full.clear();
        for (Data.Route r : Data.routes()) {
            if (!city.equals("全部") && !r.city.equals(city)) continue;
            if (!type.equals("全部") && !r.typeName.equals(type)) continue;
            if (!lenOk(r)) continue;
            // A route passes when the keyword occurs in any one of name, city, region, type or
            // surface.
            if (kw.length() > 0
                    && !r.name.contains(kw) && !r.city.contains(kw)
                    && !r.region.contains(kw) && !r.typeName.contains(kw)
                    && !r.surface.contains(kw)) continue;
            full.add(r);
        }
        // Distance sorting needs a location. With "最近" chosen and no location, the else branch
        // sorts by route length, the same as "里程短".
        if (sort.equals("最近") && meGcj != null) {
            full.sort(new Comparator<Data.Route>() {
                public int compare(Data.Route a, Data.Route b) { return Double.compare(distTo(a), distTo(b)); }
            });
        } else if (sort.equals("最热")) {
            full.sort(new Comparator<Data.Route>() {
                // Descending hot count, so the busiest routes come first.
                public int compare(Data.Route a, Data.Route b) { return Integer.compare(b.hot, a.hot); }
            });
        } else {
            full.sort(new Comparator<Data.Route>() {
                public int compare(Data.Route a, Data.Route b) { return Double.compare(a.distanceKm, b.distanceKm); }
            });
        }

        // Paging restarts at the first batch on every render, dropping cards loaded earlier.
        shown = 0;
        list.removeAllViews();
        if (meGcj != null && sort.equals("最近")) {
            // minD is the distance of the first route in the distance order. An empty result shows
            // 0 here.
            double minD = full.isEmpty() ? 0 : distTo(full.get(0));
            cnt.setText("共 " + full.size() + " 条 · 已按距您距离排序（最近 " + fmtDist(minD) + " km）");
        } else {
            cnt.setText("共 " + full.size() + " 条" + (sort.equals("最近") ? " · 开启定位后自动按就近排序" : ""));
        }
        // With no matches an empty-state card is shown and no footer is added; loadMore then
        // returns early because shown and full.size() are both 0.
        if (full.isEmpty()) {
            LinearLayout e = Ui.card(c, 12);
            e.setPadding(dp(16), dp(30), dp(16), dp(30));
            TextView et = Ui.tv(c, "没有符合条件的路线\n试试切换城市或长度", 13, Ui.TXT3);
            et.setGravity(Gravity.CENTER);
            e.addView(et);
            list.addView(e);
            return;
        }
        appendPage();
        footer = makeFooter();
        list.addView(footer);
    }

    private void appendPage() {
        // Adds up to PAGE cards after those already shown: with shown 40 and 45 matches, end is 45
        // and five cards are added.
        int end = Math.min(shown + PAGE, full.size());
        for (int i = shown; i < end; i++) list.addView(routeCard(full.get(i)));
        shown = end;
    }

    private void loadMore() {
        if (shown >= full.size() || footer == null) return;
        // The footer is the last child, so removing it, appending cards and then a new footer
        // keeps it at the bottom.
        int at = list.indexOfChild(footer);
        if (at >= 0) list.removeViewAt(at);
        appendPage();
        footer = makeFooter();
        list.addView(footer);
        // After the first extra load, the count line switches to shown/total and replaces the
        // summary that render set.
        cnt.setText("已显示 " + shown + " / 共 " + full.size() + " 条");
    }

    private TextView makeFooter() {
        // With items left, the footer is a button that calls loadMore. With none left, it is a
        // plain end label showing the total.
        int rest = full.size() - shown;
        if (rest <= 0) {
            TextView f = Ui.tv(c, "已经到底啦 · 共 " + full.size() + " 条", 12, Ui.TXT3);
            f.setGravity(Gravity.CENTER);
            f.setPadding(dp(8), dp(18), dp(8), dp(8));
            return f;
        }
        TextView f = Ui.ghostButton(c, "加载更多（还剩 " + rest + " 条）", Ui.GREEN);
        LinearLayout.LayoutParams fp = Ui.lp(-1, dp(44));
        fp.setMargins(dp(8), dp(14), dp(8), dp(4));
        f.setLayoutParams(fp);
        f.setGravity(Gravity.CENTER);
        f.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { loadMore(); } });
        return f;
    }

    /** 带图路线卡片：缩略图 + 距离/落差/补给/热度 + PB */
    private View routeCard(final Data.Route r) {
        LinearLayout card = Ui.clickCard(c, 14, new View.OnClickListener() {
            @Override
            public void onClick(View v) { act.push(new RouteDetailPage(act, r.id)); }
        });

        final RouteThumbView thumb = new RouteThumbView(c);
        card.addView(thumb, Ui.lp(-1, dp(140)));
        thumb.setRoute(r.lat, r.lng, r.isLoop);

        LinearLayout body = Ui.col(c);
        body.setPadding(dp(13), dp(11), dp(13), dp(12));

        LinearLayout top = Ui.row(c);
        top.addView(Ui.tv(c, r.name, 15, Ui.TXT, true));
        if (r.isOfficial) {
            TextView o = Ui.tv(c, "官方", 9.5f, Color.BLACK, true);
            o.setBackgroundColor(Ui.GREEN);
            o.setPadding(dp(5), dp(1), dp(5), dp(1));
            LinearLayout.LayoutParams op = Ui.lp(-2, -2); op.leftMargin = dp(6);
            top.addView(o, op);
        }
        top.addView(new View(c), Ui.lpW(1, 1));
        top.addView(Ui.chip(c, r.difficultyName(), r.difficultyColor(), true));
        body.addView(top);

        // Uses the meGcj snapshot from the last render, so batches added by loadMore share the
        // first batch's location.
        double dd = distTo(r);
        TextView stats = Ui.tv(c, (dd >= 0 ? "距您 " + fmtDist(dd) + " km · " : "") + "骑行 "
                + String.format("%.1f", r.distanceKm) + " km", 12.5f, dd >= 0 ? Ui.GREEN : Ui.TXT3, true);
        stats.setPadding(0, dp(6), 0, 0);
        body.addView(stats);

        TextView stats2 = Ui.tv(c, String.format("落差 %dm · %s · %d 处补给", r.elevGain, r.surface, r.supplyCount), 12, Ui.TXT3);
        stats2.setPadding(0, dp(3), 0, 0);
        body.addView(stats2);

        LinearLayout foot = Ui.row(c);
        foot.setPadding(0, dp(9), 0, 0);
        foot.addView(Ui.tv(c, r.city + " · " + r.typeName, 12, Ui.TXT2));
        foot.addView(new View(c), Ui.lpW(1, 1));
        // A positive best lap from the local ride database is shown in green as the personal best.
        // Otherwise the card shows the route's hot count.
        double pb = RideDb.get(c).bestLapMs(r.id);
        foot.addView(Ui.tv(c, pb > 0 ? "我的 PB " + Data.fmtTime((long) pb) : "本周 " + r.hot + " 人刷圈",
                12, pb > 0 ? Ui.GREEN : Ui.TXT3, true));
        body.addView(foot);

        card.addView(body);
        LinearLayout.LayoutParams cp = Ui.lp(-1, -2);
        cp.topMargin = dp(12);
        card.setLayoutParams(cp);
        return card;
    }
}
