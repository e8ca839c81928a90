/*
 * Builds a map page around OsmMapView in one of three modes fixed by the constructor: a preview of
 * a route looked up by id, a preview of a supplied point list, or a live track fed by RideEngine.
 * onCreate lays the map under a top status bar and a bottom-end button column, and in the two
 * preview modes draws the line once through a posted task. In live mode, onShow and onHide add and
 * remove the page as a RideEngine listener. While the page is shown, onTick redraws the engine's
 * track and status text, and onStateChanged recenters on the newest point.
 */
package com.brirovo.ride;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 地图页：模式A=路线预览（静态折线） / 模式B=实时轨迹（随定位刷新） */
public class MapPage extends Page implements RideEngine.Listener {

    /**
     * Read only by the preview path in onCreate, and only when no usable static track was given;
     * the other two constructors set it to an empty string.
     */
    private final String routeId;   // 模式A
    private final boolean live;     // 模式B
    /**
     * Points as {latitude, longitude} pairs, index 0 and 1 as fitTrack reads them; set only by the
     * list constructor and null otherwise.
     */
    private List<double[]> staticTrack;

    private OsmMapView map;
    private TextView status;

    MapPage(MainActivity act, String routeId) {
        super(act);
        this.routeId = routeId;
        this.live = false;
    }

    MapPage(MainActivity act) {
        super(act);
        this.routeId = "";
        this.live = true;
    }

    MapPage(MainActivity act, List<double[]> track) {
        super(act);
        this.routeId = "";
        this.live = false;
        this.staticTrack = track;
    }

    @Override public String title() { return live ? "实时轨迹" : "路线地图"; }
    @Override public boolean hasBack() { return true; }

    @Override
    public View onCreate() {
        FrameLayout wrap = new FrameLayout(c);
        wrap.setBackgroundColor(0xFF0E1014);

        map = new OsmMapView(c);
        // In FrameLayout params -1 is MATCH_PARENT, so the map fills the frame and the bar and
        // button column added later are drawn on top of it.
        wrap.addView(map, new FrameLayout.LayoutParams(-1, -1));

        // 顶部状态条
        LinearLayout bar = Ui.row(c);
        bar.setPadding(dp(12), dp(10), dp(12), dp(10));
        bar.setBackgroundColor(0xCC0E1014);
        status = Ui.tv(c, live ? "等待 GPS 定位…" : "路线预览", 12.5f, 0xFF9CA7B6);
        bar.addView(status);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -2);
        bp.gravity = Gravity.TOP;
        wrap.addView(bar, bp);

        // 右侧缩放按钮
        LinearLayout zoom = Ui.col(c);
        zoom.setPadding(dp(10), dp(10), dp(10), dp(10));
        TextView zin = Ui.tv(c, "＋", 22f, 0xFFEAEFF5, true);
        zin.setGravity(Gravity.CENTER); zin.setBackgroundColor(0xCC1A1F26);
        zin.setPadding(dp(10), dp(6), dp(10), dp(6));
        zin.setOnClickListener(v -> map.zoomIn());
        TextView zout = Ui.tv(c, "－", 22f, 0xFFEAEFF5, true);
        zout.setGravity(Gravity.CENTER); zout.setBackgroundColor(0xCC1A1F26);
        zout.setPadding(dp(10), dp(6), dp(10), dp(6));
        zout.setOnClickListener(v -> map.zoomOut());
        TextView rec = Ui.tv(c, "◎", 20f, 0xFFEAEFF5, true);
        rec.setGravity(Gravity.CENTER); rec.setBackgroundColor(0xCC1A1F26);
        rec.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Acts only in live mode with at least one recorded point; in the preview modes the button
        // does nothing.
        rec.setOnClickListener(v -> {
            if (live && !RideEngine.get().track.isEmpty()) {
                double[] last = RideEngine.get().track.get(RideEngine.get().track.size() - 1);
                map.recenter(last[0], last[1]); map.setFollow(true);
            }
        });
        LinearLayout.LayoutParams zb = Ui.lp(dp(44), -2); zb.bottomMargin = dp(6);
        zoom.addView(zin, zb); zoom.addView(zout, zb); zoom.addView(rec, zb);
        FrameLayout.LayoutParams zp = new FrameLayout.LayoutParams(-2, -2);
        zp.gravity = Gravity.END | Gravity.BOTTOM;
        wrap.addView(zoom, zp);

        // 模式A：画路线
        if (!live) {
            // Posted so it runs later on the UI thread, after the map has been added. A supplied
            // track needs at least two points to be drawn and fitted; otherwise it falls back to
            // the route id, and an unknown id leaves the map without a line.
            map.post(() -> {
                if (staticTrack != null && staticTrack.size() > 1) {
                    map.setTrackRaw(staticTrack); fitTrack();
                } else {
                    Data.Route r = Data.routeById(routeId);
                    if (r != null) map.setRoute(r.lat, r.lng);
                }
            });
        }
        return wrap;
    }

    /** 粗略把视图对准轨迹：这里用中心，简化处理 */
    private void fitTrack() {
        if (staticTrack == null || staticTrack.size() < 2) return;
        // The start values are the ends of the coordinate ranges, so any in-range point replaces
        // them. The view centers on the box midpoint: points (30.0, 120.0) and (30.4, 120.2) give
        // a center of (30.2, 120.1).
        double minLa=90,maxLa=-90,minLo=180,maxLo=-180;
        for (double[] p : staticTrack) {
            minLa = Math.min(minLa, p[0]); maxLa = Math.max(maxLa, p[0]);
            minLo = Math.min(minLo, p[1]); maxLo = Math.max(maxLo, p[1]);
        }
        map.recenter((minLa + maxLa) / 2, (minLo + maxLo) / 2);
        map.zoomOut(); // 一次缩小以容纳整段
    }

    @Override public void onShow() {
        if (live) {
            // Paired with the removal in onHide, so engine callbacks reach this page only while it
            // is shown; the recenter also puts the newest point in view each time the page
            // reappears.
            RideEngine.get().addListener(this);
            if (!RideEngine.get().track.isEmpty()) {
                double[] last = RideEngine.get().track.get(RideEngine.get().track.size() - 1);
                map.recenter(last[0], last[1]); map.setFollow(true);
            }
        }
    }

    @Override public void onHide() {
        if (live) RideEngine.get().removeListener(this);
    }

    @Override public void onTick() {
        if (!live) return;
        RideEngine e = RideEngine.get();
        // The full engine track is passed on every tick rather than only the new points.
        map.setTrack(e.track);
        map.setFollow(true);
        if (e.isActive()) {
            // distanceM is in metres, so 12340 m shows as 12.34km; the point count is the size of
            // the whole track.
            status.setText(String.format("时速 %.1f · 距离 %.2fkm · 轨迹 %d 点",
                    e.curSpeed, e.distanceM / 1000.0, e.track.size()));
        } else {
            status.setText("未在记录中 · 共 " + e.track.size() + " 个轨迹点");
        }
    }

    /**
     * The state value is not inspected; any state change recenters on the latest point, the same
     * as the ◎ button.
     */
    @Override public void onStateChanged(int state) {
        if (live && !RideEngine.get().track.isEmpty()) {
            double[] last = RideEngine.get().track.get(RideEngine.get().track.size() - 1);
            map.recenter(last[0], last[1]); map.setFollow(true);
        }
    }
}
