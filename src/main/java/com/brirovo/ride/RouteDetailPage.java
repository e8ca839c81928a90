/*
 * Builds the scrollable detail screen for one route looked up by id: a locked map preview, an info
 * card that can show the distance from the user's last known location, an elevation profile, the
 * roadbook and notes, then the action buttons. The navigate button converts each track point,
 * packs the start, end and sampled waypoints into a URI and launches the external map app, falling
 * back to a web page when that app does not resolve. Both ride buttons check the shared RideEngine
 * first and refuse to start while a ride is active. Loop routes also get a demo button that
 * records a simulated lap through RideDb and opens the result page.
 */
package com.brirovo.ride;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** 路线详情 */
class RouteDetailPage extends Page {
    /**
     * Resolved with Data.routeById each time onCreate runs; the page keeps no Route object between
     * builds.
     */
    private final String routeId;

    RouteDetailPage(MainActivity a, String routeId) { super(a); this.routeId = routeId; }

    @Override public String title() { return "路线详情"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        // An unknown id yields a page with only a message and no buttons, so every later step may
        // assume r is non-null.
        final Data.Route r = Data.routeById(routeId);
        LinearLayout col = Ui.col(c); col.setBackgroundColor(0xFF0E1014);
        if (r == null) { col.addView(Ui.tv(c, "路线不存在", 15, 0xFF9CA7B6)); return col; }

        // 地图预览
        OsmMapView pv = new OsmMapView(c);
        pv.setLocked(true);
        LinearLayout.LayoutParams pl = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(180));
        pl.setMargins(dp(16), dp(4), dp(16), dp(12));
        col.addView(pv, pl);
        // 等首帧布局完成再设置路线
        pv.post(() -> pv.setRoute(r.lat, r.lng));

        // 信息卡
        LinearLayout info = Ui.card(c, 14); info.setPadding(dp(14), dp(13), dp(14), dp(13));
        LinearLayout.LayoutParams li = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        li.setMargins(dp(16), 0, dp(16), dp(12));
        LinearLayout t = Ui.row(c);
        t.addView(Ui.tv(c, r.name, 19, 0xFFEAEFF5, true));
        t.addView(new View(c), Ui.lpW(1, 1));
        t.addView(Ui.chip(c, r.difficultyName(), r.difficultyColor(), true));
        info.addView(t);
        info.addView(Ui.tv(c, r.city + " · " + r.typeName + (r.isOfficial ? " · 官方认证" : " · 用户上传"),
                12.5f, 0xFF6C7787));
        // 显示用户到路线参考点的距离
        double[] lastLoc = act.getLastLoc();
        // getLastLoc gives null until a position is known, and then the distance line is left out;
        // toStart is measured to the route's reference point rather than its first track point.
        if (lastLoc != null) {
            double toStart = OsmMapView.haversineKm(lastLoc[0], lastLoc[1], r.refLat, r.refLng);
            TextView tDist = Ui.tv(c, "距您约 " + PageRoutes.fmtDist(toStart) + " km · 实际骑行 "
                    + String.format("%.1f", r.distanceKm) + " km", 13, 0xFFC3FF3D, true);
            tDist.setPadding(0, dp(8), 0, 0);
            info.addView(tDist);
        }

        LinearLayout stats = Ui.row(c); stats.setPadding(0, dp(12), 0, dp(4));
        stats.addView(Ui.statCell(c, String.format("%.1f", r.distanceKm), "骑行 km", 0xFFEAEFF5), Ui.lpW(ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(Ui.statCell(c, r.elevGain + "", "落差 m", 0xFFFF6B2C), Ui.lpW(ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(Ui.statCell(c, r.supplyCount + "", "补给点", 0xFFEAEFF5), Ui.lpW(ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stats.addView(Ui.statCell(c, r.hot + "", "本周刷圈", 0xFFC3FF3D), Ui.lpW(ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        info.addView(stats);
        col.addView(info, li);

        // 海拔剖面
        LinearLayout el = Ui.card(c, 14); el.setPadding(dp(14), dp(12), dp(14), dp(12));
        el.addView(Ui.tv(c, "海拔剖面", 14, 0xFFEAEFF5, true));
        TrackView tv = new TrackView(c).mode(TrackView.MODE_PROFILE);
        tv.setProfile(r.profile);
        LinearLayout.LayoutParams tp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(90)); tp.topMargin = dp(9);
        el.addView(tv, tp);
        LinearLayout.LayoutParams ep = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ep.setMargins(dp(16), 0, dp(16), dp(12));
        col.addView(el, ep);

        // 路书
        LinearLayout rb = Ui.card(c, 14); rb.setPadding(dp(14), dp(12), dp(14), dp(12));
        rb.addView(Ui.tv(c, "路书说明", 14, 0xFFEAEFF5, true));
        TextView rt = Ui.tv(c, r.roadbook, 13, 0xFF9CA7B6);
        rt.setLineSpacing(dp(3), 1.15f); rt.setPadding(0, dp(8), 0, 0);
        rb.addView(rt);
        rb.addView(Ui.divider(c));
        rb.addView(Ui.tv(c, "注意事项", 14, 0xFFEAEFF5, true));
        TextView nt = Ui.tv(c, r.note, 13, 0xFF9CA7B6);
        nt.setLineSpacing(dp(3), 1.15f); nt.setPadding(0, dp(8), 0, 0);
        rb.addView(nt);
        LinearLayout.LayoutParams rp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.setMargins(dp(16), 0, dp(16), dp(12));
        col.addView(rb, rp);

        // 调起高德地图骑行导航
        TextView nav = Ui.primaryButton(c, "开始导航（高德地图）");
        LinearLayout.LayoutParams navLp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        navLp.setMargins(dp(16), 0, dp(16), dp(10));
        nav.setOnClickListener(v -> startAmapNav(r));
        col.addView(nav, navLp);

        // 操作按钮
        LinearLayout ops = Ui.row(c); ops.setPadding(dp(16), dp(4), dp(16), dp(30));
        // Loop routes start the ride in lap mode and other routes in free mode. Any ride already active
        // blocks the start.
        TextView go = Ui.primaryButton(c, r.isLoop ? "开始刷圈" : "沿此路线骑行");
        go.setLayoutParams(Ui.lpW(dp(48), 1));
        go.setOnClickListener(v -> {
            RideEngine e = RideEngine.get();
            if (e.isActive()) { Toast.makeText(c, "已有骑行在进行中", Toast.LENGTH_SHORT).show(); return; }
            act.push(new RouteDetailPage(act, r.id));
            act.startRide(r.isLoop ? RideEngine.MODE_LAP : RideEngine.MODE_FREE, r.id, r.name);
        });
        ops.addView(go);
        ops.addView(Ui.spacer(c, dp(10)));
        TextView lb = Ui.ghostButton(c, "榜单", 0xFF9CA7B6);
        lb.setLayoutParams(Ui.lp(dp(84), dp(48)));
        lb.setOnClickListener(v -> act.push(new LeaderboardPage(act, r.id)));
        ops.addView(lb);
        ops.addView(Ui.spacer(c, dp(10)));
        TextView mp = Ui.ghostButton(c, "地图", 0xFFC3FF3D);
        mp.setLayoutParams(Ui.lp(dp(72), dp(48)));
        mp.setOnClickListener(v -> act.push(new MapPage(act, r.id)));
        ops.addView(mp);
        col.addView(ops);

        // 演示：模拟一圈（仅刷圈路线）
        if (r.isLoop) {
            TextView sim = Ui.ghostButton(c, "模拟一次完赛（演示）", 0xFFFFC53D);
            LinearLayout.LayoutParams sp2 = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
            sp2.setMargins(dp(16), 0, dp(16), dp(30));
            sim.setOnClickListener(v -> {
                RideEngine e = RideEngine.get();
                if (e.isActive()) { Toast.makeText(c, "已有骑行在进行中", Toast.LENGTH_SHORT).show(); return; }
                // The ride row is opened first so its id can be set on the engine before the
                // simulated lap is generated and saved against it.
                long rid = RideDb.get(c).startRide(System.currentTimeMillis(), r.id, r.name);
                e.rideId = rid;
                e.simulateLap(r, 30.5);
                // The verdict supplies the code, reason, coverage and maximum deviation that are
                // stored with the lap and passed to the result page.
                RideEngine.Verdict vv = e.evaluateLap();
                RideDb db = RideDb.get(c);
                // All engine statistics are read into the database here, before e.finish() is
                // called at the end of the handler.
                db.finishRide(rid, System.currentTimeMillis(), e.durationMs, e.movingMs,
                        e.distanceM, e.avgSpeed, e.maxSpeed, e.elevGain, e.calories, e.calTotal,
                        e.kmSpeedsString(), e.polyString());
                db.addLap(r.id, e.lastLapMs, e.avgSpeed, e.distanceM, vv.coverage, vv.code);
                e.finish();
                act.push(new RideResultPage(act, rid, vv.code, vv.reason, vv.coverage, vv.maxDev));
            });
            col.addView(sim, sp2);
        }
        return Ui.scroll(c, col);
    }

    /** 用 WGS-84 的 lat/lng[] 数组合成 GCJ-02 路线 URI，调起高德地图骑行导航。
     *  策略：
     *   1. 数组首尾相同（闭环）→ 去掉末尾重复点
     *   2. t=3 骑行模式
     *   3. dev=0 坐标已是 GCJ-02
     *   4. 中间途经点最多 12 个，均匀抽样
     */
    private void startAmapNav(Data.Route r) {
        double[] lats = r.lat, lngs = r.lng;
        // With fewer than two points there is no separate start and end, so the user gets a toast
        // and no intent is built.
        if (lats == null || lngs == null || lats.length < 2) {
            Toast.makeText(c, "路线几何数据不足，无法导航", Toast.LENGTH_SHORT).show();
            return;
        }
        // 闭环去掉末尾重复点
        boolean isClosed = lats.length >= 2
                && Math.abs(lats[0] - lats[lats.length - 1]) < 3e-4
                && Math.abs(lngs[0] - lngs[lats.length - 1]) < 3e-4;
        // For a 41-point loop whose last point repeats the first, n is 40 and the copies hold
        // indices 0 to 39.
        int n = isClosed ? lats.length - 1 : lats.length;
        double[] latArr = new double[n], lngArr = new double[n];
        System.arraycopy(lats, 0, latArr, 0, n);
        System.arraycopy(lngs, 0, lngArr, 0, n);

        // WGS-84 → GCJ-02
        double[] gcjLat = new double[latArr.length], gcjLng = new double[lngArr.length];
        for (int i = 0; i < latArr.length; i++) {
            // wgs84ToGcj02 returns {lat, lng}; the converted values feed both the app URI, which
            // sends dev=0, and the web fallback, which sends coordinate=gaode.
            double[] g = OsmMapView.wgs84ToGcj02(latArr[i], lngArr[i]);
            gcjLat[i] = g[0]; gcjLng[i] = g[1];
        }
        double sLat = gcjLat[0], sLng = gcjLng[0];
        double dLat = gcjLat[gcjLat.length-1], dLng = gcjLng[gcjLng.length-1];

        StringBuilder vLat = new StringBuilder(), vLng = new StringBuilder(), vName = new StringBuilder();
        int total = 0;
        // Waypoints are taken every step indices strictly between start and end, stopping at 12.
        // With 40 points, step is (40-2)/12 = 3, giving indices 3, 6, ..., 36, exactly 12; with 5
        // points, step is max(1, 0) = 1 and indices 1 to 3 give 3.
        int step = Math.max(1, (gcjLat.length - 2) / 12);
        for (int i = step; i < gcjLat.length-1 && total < 12; i += step) {
            if (total > 0) { vLat.append('|'); vLng.append('|'); vName.append('|'); }
            // Locale.US keeps a '.' decimal separator whatever the device locale, so each value is
            // six-decimal text the URI can carry; entries are joined with '|'.
            vLat.append(String.format(Locale.US, "%.6f", gcjLat[i]));
            vLng.append(String.format(Locale.US, "%.6f", gcjLng[i]));
            vName.append("途经点").append(++total);
        }
        try {
            String sName = Uri.encode(r.name + " 起点");
            String eName = Uri.encode(r.name + " 终点");
            // Coordinates are appended in Double's default string form, while names are
            // URI-encoded because route names may hold spaces and non-ASCII text.
            String uri = "amapuri://route/plan/?sourceApplication=Qitu"
                    + "&sid=&slat=" + sLat + "&slon=" + sLng + "&sname=" + sName
                    + "&did=&dlat=" + dLat + "&dlon=" + dLng + "&dname=" + eName
                    + "&dev=0&t=3";
            // The via parameters appear only when a waypoint was sampled, which never happens for
            // a two-point route.
            if (total > 0) {
                uri += "&vian=" + total + "&vialats=" + vLat + "&vialons=" + vLng
                        + "&vianames=" + Uri.encode(vName.toString());
            }
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            it.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the package limits the intent to that one app, so resolveActivity returns
            // null when it is absent and the web branch runs instead.
            it.setPackage("com.autonavi.minimap");
            if (it.resolveActivity(c.getPackageManager()) != null) {
                c.startActivity(it);
            } else {
                // 未装高德 → 网页版兜底（mode=ride）
                String web = "https://uri.amap.com/navigation?from=" + sLng + "," + sLat + "," + Uri.encode(r.name + " 起点")
                        + "&to=" + dLng + "," + dLat + "," + Uri.encode(r.name + " 终点")
                        + "&mode=ride&src=Qitu&coordinate=gaode&callnative=1";
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
                Toast.makeText(c, "未检测到高德地图，已打开网页版骑行导航", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(c, "调起导航失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
