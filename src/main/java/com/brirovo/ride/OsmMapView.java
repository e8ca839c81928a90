/*
 * Draws a map without tiles on a Canvas: each frame projects the route, the track and the position
 * markers into Web Mercator world pixels at the current zoom and subtracts the world position of
 * the view's top-left corner, so everything shares one frame with the grid. State is a centre
 * latitude and longitude plus a zoom level. setRoute fits centre and zoom to the route, deferring
 * the fit until the view has a size; setTrack with follow on keeps the last track point centred; a
 * drag pans the centre and turns follow off. Static helpers give haversine distance and a WGS-84
 * to GCJ-02 conversion that MainActivity.getLastLoc uses.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * 画布地图：Web 墨卡托投影，以中心点 + 缩放级别定位；暗色底 + 网格（无瓦片），
 * 绘制路线、实时轨迹与当前位置。未锁定时可拖动平移，拖动会关闭跟随。
 */
public class OsmMapView extends View {
    /**
     * Pixels per tile edge at zoom 0; the world is TILE × 2^zoom pixels wide, e.g. 256 × 8192 =
     * 2,097,152 at zoom 13.
     */
    private static final double TILE = 256;
    /**
     * Bounds for the zoom buttons; fitRoute caps itself two levels below the maximum.
     */
    private static final double MIN_ZOOM = 3, MAX_ZOOM = 19;

    private double cLat = 31.2304, cLng = 121.4737, zoom = 13;
    private double[] routeLat, routeLng;
    /**
     * Held by reference, so points the caller adds to the same list show on the next draw.
     */
    private List<double[]> track;
    /** A live track shows the current position and can be followed; a raw track is finished. */
    private boolean liveTrack, follow, locked, fitPending;
    /**
     * Touch position of the previous event; each move pans by the difference from it.
     */
    private float lastX, lastY;

    private final Paint grid = new Paint();
    private final Paint route = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One Path reused for the route and then the track, reset before each.
     */
    private final Path path = new Path();

    public OsmMapView(Context c) {
        super(c);
        // Alpha 0x14 makes the grid lines faint over the dark background.
        grid.setColor(0x14FFFFFF); grid.setStrokeWidth(1);
        route.setStyle(Paint.Style.STROKE); route.setStrokeWidth(Ui.dp(c, 4));
        route.setStrokeJoin(Paint.Join.ROUND); route.setStrokeCap(Paint.Cap.ROUND);
        route.setColor(0xCC22C55E);
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(Ui.dp(c, 3));
        line.setStrokeJoin(Paint.Join.ROUND); line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(Ui.GREEN);
    }

    /** Draws the route and fits centre and zoom to it. */
    public void setRoute(double[] lat, double[] lng) {
        setRouteOverlay(lat, lng);
        // Set before fitRoute: without a size fitRoute returns early and leaves it set, so
        // onSizeChanged fits later.
        fitPending = true;
        fitRoute();
    }

    /** Draws the route without moving the view. */
    public void setRouteOverlay(double[] lat, double[] lng) {
        // Leaves fitPending alone, so a fit still pending from setRoute still happens.
        routeLat = lat; routeLng = lng; invalidate();
    }

    /** The live track; with follow on, its last point stays centred. */
    public void setTrack(List<double[]> pts) {
        track = pts; liveTrack = true;
        // Recentring happens only here, not in onDraw, so a caller must call setTrack again for
        // the centre to follow new points.
        followLast();
        invalidate();
    }

    /** A finished track: drawn whole, without the current position. */
    public void setTrackRaw(List<double[]> pts) {
        // follow keeps its value, but followLast requires liveTrack, so a raw track is never
        // followed.
        track = pts; liveTrack = false; invalidate();
    }

    public void setFollow(boolean on) { follow = on; followLast(); invalidate(); }
    /**
     * A locked map refuses every touch, leaving gestures to its parent.
     */
    public void setLocked(boolean on) { locked = on; }
    /**
     * Zoom moves in whole steps, clamped to 3..19.
     */
    public void zoomIn() { zoom = Math.min(MAX_ZOOM, zoom + 1); invalidate(); }
    public void zoomOut() { zoom = Math.max(MIN_ZOOM, zoom - 1); invalidate(); }
    public void recenter(double lat, double lng) { cLat = lat; cLng = lng; invalidate(); }

    private void followLast() {
        if (follow && liveTrack && track != null && !track.isEmpty()) {
            double[] p = track.get(track.size() - 1);
            cLat = p[0]; cLng = p[1];
        }
    }

    /** Picks the largest zoom level at which the route's bounds fit inside the padded view. */
    private void fitRoute() {
        int w = getWidth(), h = getHeight();
        // Without points or a size nothing is fitted and fitPending stays as set, so onSizeChanged
        // retries.
        if (routeLat == null || routeLat.length == 0 || w == 0 || h == 0) return;
        fitPending = false;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < routeLat.length; i++) {
            // Bounds are taken at zoom 0 (256 px world); at zoom z they scale by 2^z.
            double x = worldX(routeLng[i], 0), y = worldY(routeLat[i], 0);
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        // The centre is the midpoint of projected bounds, not the mean latitude, because Mercator
        // y is not linear in latitude.
        cLng = lngOf((minX + maxX) / 2, 0); cLat = latOf((minY + maxY) / 2, 0);
        double pad = Ui.dp(getContext(), 24);
        // fit is the scale from zoom-0 pixels to the padded view; the 1e-9 floor keeps a single
        // point or a flat route from dividing by zero.
        double fit = Math.min((w - 2 * pad) / Math.max(maxX - minX, 1e-9), (h - 2 * pad) / Math.max(maxY - minY, 1e-9));
        // Floored log2 of fit is the largest zoom whose 2^z scale still fits: a route 0.02 zoom-0
        // px wide in 312 px of padded width gives fit 15600, log2 ≈ 13.93, zoom 13, then clamped
        // to 3..17.
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM - 2, Math.floor(Math.log(fit) / Math.log(2))));
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Runs the fit setRoute deferred because the view had no size then.
        if (fitPending) fitRoute();
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (locked) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX(); lastY = ev.getY();
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The centre moves opposite to the finger so the map follows it: a 10 px drag
                // right moves the centre 10 world px west.
                double cx = worldX(cLng, zoom) - (ev.getX() - lastX), cy = worldY(cLat, zoom) - (ev.getY() - lastY);
                cLng = lngOf(cx, zoom); cLat = latOf(cy, zoom);
                lastX = ev.getX(); lastY = ev.getY();
                // Any drag turns following off; setFollow(true) turns it back on.
                follow = false;
                invalidate();
                return true;
            default:
                // Up and cancel are consumed with no further work.
                return true;
        }
    }

    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        float w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        cv.drawColor(0xFF12161D);
        // The grid follows the tile edges, so it moves with the map while panning.
        double ox = worldX(cLng, zoom) - w / 2, oy = worldY(cLat, zoom) - h / 2;
        // Lines start at the first tile edge at or after ox and repeat every quarter tile, 64 px:
        // ox = 300 gives a first line at 512 − 300 = 212 px.
        for (double x = Math.ceil(ox / TILE) * TILE - ox; x < w; x += TILE / 4) cv.drawLine((float) x, 0, (float) x, h, grid);
        for (double y = Math.ceil(oy / TILE) * TILE - oy; y < h; y += TILE / 4) cv.drawLine(0, (float) y, w, (float) y, grid);

        // A route needs two points to be drawn; a single point shows nothing, not even its start
        // marker.
        if (routeLat != null && routeLat.length > 1) {
            path.reset();
            for (int i = 0; i < routeLat.length; i++) {
                float x = (float) (worldX(routeLng[i], zoom) - ox), y = (float) (worldY(routeLat[i], zoom) - oy);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            cv.drawPath(path, route);
            marker(cv, routeLat[0], routeLng[0], ox, oy, 0xFF9CA7B6, 5);
        }
        if (track != null && !track.isEmpty()) {
            path.reset();
            for (int i = 0; i < track.size(); i++) {
                double[] p = track.get(i);
                float x = (float) (worldX(p[1], zoom) - ox), y = (float) (worldY(p[0], zoom) - oy);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            // A one-point track draws no line but still gets its markers, first and last being the
            // same point.
            if (track.size() > 1) cv.drawPath(path, line);
            double[] first = track.get(0), last = track.get(track.size() - 1);
            marker(cv, first[0], first[1], ox, oy, 0xFF9CA7B6, 4);
            if (liveTrack) {
                // A live position is a translucent halo under a solid blue dot; a finished track
                // ends in a green dot.
                marker(cv, last[0], last[1], ox, oy, 0x554DA3FF, 11);
                marker(cv, last[0], last[1], ox, oy, Ui.BLUE, 6);
            } else {
                marker(cv, last[0], last[1], ox, oy, Ui.GREEN, 5);
            }
        }
    }

    private void marker(Canvas cv, double lat, double lng, double ox, double oy, int color, float rDp) {
        dot.setColor(color);
        // The radius is in dp and converted on each draw.
        cv.drawCircle((float) (worldX(lng, zoom) - ox), (float) (worldY(lat, zoom) - oy), Ui.dp(getContext(), rDp), dot);
    }

    // Web Mercator: world pixel coordinates at a zoom level, 256 px per tile.
    private static double worldX(double lng, double z) { return (lng + 180) / 360 * TILE * Math.pow(2, z); }
    private static double worldY(double lat, double z) {
        // Latitude is clamped to ±85.0511°, where the projection's y reaches the world's top and
        // bottom edges; log((1+s)/(1−s))/2 is the inverse hyperbolic tangent of sin(lat).
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE * Math.pow(2, z);
    }
    /**
     * Inverse of worldX.
     */
    private static double lngOf(double x, double z) { return x / (TILE * Math.pow(2, z)) * 360 - 180; }
    private static double latOf(double y, double z) {
        // Inverse of worldY: n runs from π at the world's top edge to −π at the bottom, and
        // atan(sinh(n)) turns it back into latitude.
        double n = Math.PI - 2 * Math.PI * y / (TILE * Math.pow(2, z));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** Great-circle distance in km (haversine, mean earth radius 6371 km). */
    public static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The atan2 form stays accurate when a is near 0 or 1.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** WGS-84 → GCJ-02 by the public offset formula; points outside China are returned unchanged. */
    public static double[] wgs84ToGcj02(double lat, double lng) {
        // Outside this bounding box the same coordinates come back in a new array.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{lat, lng};
        // Semi-major axis in metres and eccentricity squared of the formula's ellipsoid.
        final double a = 6378245.0, ee = 0.00669342162296594323;
        // The offset polynomials and sine terms are taken relative to 105°E, 35°N.
        double x = lng - 105.0, y = lat - 35.0;
        double common = (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
                + (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3
                + (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
        double dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
                + (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3
                + (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
        double radLat = Math.toRadians(lat);
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat), sqrtMagic = Math.sqrt(magic);
        // The metre-scale offsets become degrees through the meridian radius here, and through the
        // parallel's radius, scaled by cos(lat), for longitude.
        dLat = dLat * 180 / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = dLng * 180 / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }
}
