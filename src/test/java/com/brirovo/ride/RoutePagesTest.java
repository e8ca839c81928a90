/*
 * Drives the routes tab, route detail, leaderboard and my-routes pages through MainActivity. It
 * compares what they show with the route list in Data and the laps stored in RideDb. Expected
 * counts and orders are recomputed from Data.routes() with the same filters, distances or sort
 * keys. On-screen order is read from each text view's vertical position in the window. Location
 * cases seed a last known fix before launch, and the navigation case registers a map activity in
 * the package manager shadow to switch from the web intent to the app intent.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Jobs 10, 11, 14 and 22: the routes tab, route detail, the leaderboard and my routes. */
public class RoutePagesTest extends AppHarness {


    /**
     * Applies the predicate to the full route list, giving the expected total for a combination of
     * chips.
     */
    private static long count(java.util.function.Predicate<Data.Route> p) {
        return Data.routes().stream().filter(p).count();
    }


    @Test
    public void routesTabSearchesFiltersPagesAndSorts() {
        MainActivity a = launchMain();
        click(a, "路线");
        // Cards come 20 at a time. Load more adds 20, and scrolling the list to its bottom loads a
        // third page, making 60.
        int all = Data.routes().size();
        assertTrue(shows(a, "共 " + all + " 条 · 开启定位后自动按就近排序"));
        assertEquals(20, all(root(a), RouteThumbView.class).size());
        click(a, "加载更多（还剩 " + (all - 20) + " 条）");
        assertEquals(40, all(root(a), RouteThumbView.class).size());
        assertTrue(shows(a, "已显示 40 / 共 " + all + " 条"));
        ScrollView sv = null;
        // Walks up the ancestors of the count label until it reaches the enclosing ScrollView.
        for (View v = find(root(a), "已显示"); sv == null; v = (View) v.getParent()) if (v instanceof ScrollView) sv = (ScrollView) v;
        sv.scrollTo(0, sv.getChildAt(0).getHeight());
        idle();
        assertEquals(60, all(root(a), RouteThumbView.class).size());

        // City, type and length chips combine, each tap narrowing the list. The 10-30 chip is
        // checked as the half-open range 10 ≤ km < 30.
        click(a, "上海");
        long sh = count(r -> r.city.equals("上海"));
        assertTrue(shows(a, "共 " + sh + " 条"));
        click(a, "闭环刷圈");
        long shLoops = count(r -> r.city.equals("上海") && r.isLoop);
        assertTrue(shows(a, "共 " + shLoops + " 条"));
        click(a, "10-30");
        long shLoopsMid = count(r -> r.city.equals("上海") && r.isLoop && r.distanceKm >= 10 && r.distanceKm < 30);
        assertTrue(shows(a, "共 " + shLoopsMid + " 条"));
        assertEquals(shLoopsMid, all(root(a), RouteThumbView.class).size());
        click(a, ">300");
        assertTrue(shows(a, "共 0 条") && shows(a, "没有符合条件的路线\n试试切换城市或长度"));
        click(a, "全部");   // city back to all; type and length stay
        edit(root(a), "搜索路线 / 城市 / 关键词").setText("环线");
        // The keyword matches any of name, city, region, type name or surface, while the loop type
        // and the 300 km and longer length stay applied.
        long kw = count(r -> r.isLoop && r.distanceKm >= 300 && (r.name.contains("环线") || r.city.contains("环线")
                || r.region.contains("环线") || r.typeName.contains("环线") || r.surface.contains("环线")));
        assertTrue(shows(a, "共 " + kw + " 条"));
    }

    @Test
    public void routesSortNearestFirstAndByLengthOrHeat() {
        grantLocation();
        Data.Route near = Data.routeById("sh05");
        // With the last location at sh05's reference point, the route nearest by haversine
        // distance must head the list, and the header shows that distance.
        lastKnown(near.refLat, near.refLng);
        MainActivity a = launchMain();
        click(a, "路线");
        double[] me = a.getLastLoc();
        double d = OsmMapView.haversineKm(me[0], me[1], near.refLat, near.refLng);
        assertTrue(shows(a, "已按距您距离排序（最近 " + PageRoutes.fmtDist(d) + " km）"));
        List<String> order = names(root(a));
        Data.Route best = null;
        for (Data.Route r : Data.routes()) {
            if (best == null || OsmMapView.haversineKm(me[0], me[1], r.refLat, r.refLng)
                    < OsmMapView.haversineKm(me[0], me[1], best.refLat, best.refLng)) best = r;
        }
        assertEquals(best.name, order.get(0));
        assertTrue(shows(a, "距您 " + PageRoutes.fmtDist(d)));

        // The short sort must show the smallest distance. The hot sort must put the highest hot
        // value first, the earliest in Data order winning a tie because of the strict comparison.
        click(a, "里程短");
        double shortest = Double.MAX_VALUE;
        for (Data.Route r : Data.routes()) shortest = Math.min(shortest, r.distanceKm);
        assertTrue(shows(a, String.format("骑行 %.1f km", shortest)));
        click(a, "最热");
        Data.Route hottest = Data.routes().get(0);
        for (Data.Route r : Data.routes()) if (r.hot > hottest.hot) hottest = r;
        assertEquals(hottest.name, names(root(a)).get(0));
    }

    /** Route names in the order the cards show them. */
    private static List<String> names(View root) {
        // Collects every route name found on screen, then orders them by the vertical position of
        // their text. Names not shown are left out.
        List<String> out = new ArrayList<>();
        for (Data.Route r : Data.routes()) if (shows(root, r.name)) out.add(r.name);
        out.sort((x, y) -> Integer.compare(top(find(root, x)), top(find(root, y))));
        return out;
    }

    private static int top(View v) {
        // Returns the view's y coordinate in the window, the sort key for on-screen order.
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy[1];
    }

    @Test
    public void routeDetailNavigatesRefusesASecondRideAndOpensBoardAndMap() throws Exception {
        grantLocation();
        Data.Route r = Data.routeById("sh01");
        lastKnown(r.refLat, r.refLng);
        MainActivity a = launchMain();
        a.push(new RouteDetailPage(a, r.id));
        idle();
        // With the location at the route's reference point, the header reads under 1 km away.
        for (String s : new String[]{r.name, "距您约 <1 km · 实际骑行 12.4 km", "海拔剖面", "路书说明", "注意事项",
                "开始导航（高德地图）", "开始刷圈", "榜单", "地图", "模拟一次完赛（演示）"}) {
            assertTrue(s, shows(a, s));
        }
        OsmMapView preview = all(root(a), OsmMapView.class).get(0);
        // The preview map is locked and holds the route's own latitude array, the same reference.
        assertTrue((boolean) field(preview, "locked") && field(preview, "routeLat") == r.lat);

        // With no map app installed, navigation opens a web URL and explains so in a toast. Once
        // an activity for the custom scheme is registered, the same tap targets that package with
        // a route-plan URI.
        click(a, "开始导航（高德地图）");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertTrue(web.getDataString().startsWith("https://uri.amap.com/navigation?from="));
        assertEquals("未检测到高德地图，已打开网页版骑行导航", toast());

        ComponentName amap = new ComponentName("com.autonavi.minimap", "com.autonavi.minimap.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(amap);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("amapuri");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(amap, f);
        click(a, "开始导航（高德地图）");
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertTrue(nav.getDataString().startsWith("amapuri://route/plan/?sourceApplication=Qitu"));
        assertTrue(nav.getDataString().contains("&t=3&vian=12&"));

        click(a, "榜单");
        assertTrue(shows(a, "路线榜单") && shows(a, "总榜"));
        a.onBackPressed();
        click(a, "地图");
        assertTrue(shows(a, "路线地图") && shows(a, "路线预览"));
        // The full map page zooms in past level 10 to frame the route.
        assertTrue((double) field(all(root(a), OsmMapView.class).get(0), "zoom") > 10);
        a.onBackPressed();
        idle();

        // startRide starts a free ride directly. While it is active, both lap start and the
        // simulated finish only toast, leaving the mode free and the detail page open.
        a.startRide(0, "", "");
        a.push(new RouteDetailPage(a, r.id));
        idle();
        click(a, "开始刷圈");
        assertEquals("已有骑行在进行中", toast());
        click(a, "模拟一次完赛（演示）");
        assertEquals("已有骑行在进行中", toast());
        assertEquals(RideEngine.MODE_FREE, RideEngine.get().mode);
        assertTrue(shows(a, "路线详情"));
    }

    @Test
    public void leaderboardPlacesYourBestGreenLapByTime() {
        Data.Route r = Data.routeById("bj01");
        List<Data.LeaderRow> demo = Data.leaderboard(r);
        // A green lap halfway between the third and fourth demo times should rank fourth. The
        // faster red lap must not place.
        long third = timeMs(demo.get(2).time), fourth = timeMs(demo.get(3).time);
        RideDb db = RideDb.get(app);
        db.addLap(r.id, (third + fourth) / 2, 29, 30200, 1, "绿码");
        db.addLap(r.id, 1000, 99, 30200, 0.5, "红码");   // faster, but not a valid result
        MainActivity a = launchMain();
        a.push(new LeaderboardPage(a, r.id));
        idle();
        assertTrue(shows(a, "共 21 条成绩") && shows(a, Data.fmtTime((third + fourth) / 2)));
        List<String> rows = new ArrayList<>();
        for (Data.LeaderRow row : demo) if (!row.isMe) rows.add(row.user);
        rows.add("我（本机）");
        // Demo users plus my row are sorted by on-screen position, so index 3 is the fourth row
        // shown.
        rows.sort((x, y) -> Integer.compare(top(find(root(a), x)), top(find(root(a), y))));
        assertEquals("我（本机）", rows.get(3));
        assertEquals(demo.get(2).user, rows.get(2));
    }

    private static long timeMs(String t) {
        // Each colon-separated part shifts the total by 60, so "1:02:03" gives (1 × 60 + 2) × 60 +
        // 3 = 3723 s, or 3,723,000 ms.
        String[] p = t.split(":");
        long s = 0;
        for (String x : p) s = s * 60 + Long.parseLong(x);
        return s * 1000;
    }

    @Test
    public void myRoutesListsLappedRoutesWithBestOrPlaceholder() {
        MainActivity a = launchMain();
        a.push(new MyRoutesPage(a));
        idle();
        // With no laps stored the page shows its empty hint.
        assertTrue(shows(a, "还没有刷圈记录\n去「路线」选一条闭环路线开始刷圈"));

        RideDb.get(app).addLap("bj01", 3600_000, 30.2, 30200, 1, "绿码");
        RideDb.get(app).addLap("sh01", 1500_000, 30, 12400, 0.5, "红码");
        // After a green lap on bj01 and a red one on sh01, the refresh shows bj01's best 3,600,000
        // ms as 1:00:00. sh01 has no valid result but still counts its one lap, and tapping it
        // opens route detail.
        a.refreshCurrentTab();
        idle();
        assertTrue(shows(a, "长安街 - 首钢园") && shows(a, "1:00:00"));
        assertTrue(shows(a, "滨江风华刷圈") && shows(a, "暂无有效成绩") && shows(a, "上海 · 闭环刷圈 · 累计 1 次"));
        assertFalse(shows(a, "还没有刷圈记录"));
        click(a, "滨江风华刷圈");
        assertNotNull(find(root(a), "路线详情"));
    }
}
