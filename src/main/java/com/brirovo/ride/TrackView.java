/*
 * Paints a dark gradient background with a sparse grid, then either a map-style track or a filled
 * elevation chart, depending on mode. Callers push data through setTrack, setRoute and setProfile
 * and switch the presentation with mode and showCurrent. Each setter only stores the reference and
 * calls invalidate, so all drawing happens later in onDraw. In track mode the preview route and
 * the live points share one bounding box, so both use the same projection. The Paint and Path
 * fields are reused by every drawing stage, so each stage sets the style, color and effects it
 * needs.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.List;

/**
 * 简单的路线/海拔可视化视图。
 *  - mode=track：把 (lat,lon) 投影到画布，绘制折线
 *  - mode=profile：把 (idx, elevation) 绘制为填充式海拔面积图
 */
public class TrackView extends View {

    public static final int MODE_TRACK   = 0;
    public static final int MODE_PROFILE = 1;

    /**
     * Any value other than MODE_PROFILE, including unknown ints, falls through to drawTrack in
     * onDraw.
     */
    private int mode = MODE_TRACK;
    /** 实时轨迹数据 (lat,lon) */
    private List<double[]> pts;
    /** 预览路线数据 (lat,lon) */
    private double[] routeLat, routeLng;

    /** 海拔数据 */
    private int[] profile;

    /**
     * Shared scratch paint for the background, grid, placeholder text, dashed route, markers and
     * labels; a stage that sets a shader or path effect clears it afterwards.
     */
    private final Paint paint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by both draw modes; it is reset before each new polyline or area is built.
     */
    private final Path   path    = new Path();

    /**
     * Inner margin for track mode, in dp; drawTrack converts it to pixels on every draw.
     */
    private int   pad = 8;
    private boolean showCurrent = true;

    public TrackView(Context ctx) { super(ctx); setLayerType(LAYER_TYPE_SOFTWARE, null); }

    /**
     * Fluent setters return this so calls can be chained after construction.
     */
    public TrackView mode(int m) { this.mode = m; invalidate(); return this; }
    public TrackView showCurrent(boolean v) { this.showCurrent = v; invalidate(); return this; }

    /**
     * Each element is read as {lat, lng}, index 0 then 1. The list is kept by reference, so later
     * changes to it appear on the next redraw.
     */
    public void setTrack(List<double[]> pts) { this.pts = pts; invalidate(); }

    /**
     * routeLng must be at least as long as routeLat, because drawTrack indexes both arrays with
     * the same loop counter.
     */
    public void setRoute(double[] lat, double[] lng) {
        this.routeLat = lat; this.routeLng = lng; invalidate();
    }

    public void setProfile(int[] ele) { this.profile = ele; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Skips drawing before layout has given the view a size.
        if (w <= 0 || h <= 0) return;

        // 背景暗色渐变
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new android.graphics.LinearGradient(0, 0, w, h,
                0xFF182030, 0xFF12161D, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // Clears the shader so later fills and strokes with this paint use a plain color instead
        // of the gradient.
        paint.setShader(null);

        // 网格（稀疏，作为视觉参考）
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(0x14FFFFFF);
        // Grid pitch in pixels, shared by both axes: w = 480 gives 40, while w = 200 gives the 24
        // px floor.
        float step = Math.max(24f, w / 12);
        for (float x = step; x < w; x += step) canvas.drawLine(x, 0, x, h, paint);
        for (float y = step; y < h; y += step) canvas.drawLine(0, y, w, y, paint);

        if (mode == MODE_PROFILE) drawProfile(canvas, w, h);
        else                      drawTrack(canvas, w, h);
    }

    private void drawTrack(Canvas c, float w, float h) {
        // 计算 lat/lng bounds — 同时考虑预览路线和实时轨迹
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        // Stays false only when there is no route with more than one point and no live point,
        // which selects the placeholder branch.
        boolean any = false;
        if (routeLat != null && routeLat.length > 1) {
            for (int i = 0; i < routeLat.length; i++) {
                minLat = Math.min(minLat, routeLat[i]); maxLat = Math.max(maxLat, routeLat[i]);
                minLng = Math.min(minLng, routeLng[i]); maxLng = Math.max(maxLng, routeLng[i]);
                any = true;
            }
        }
        if (pts != null && !pts.isEmpty()) {
            for (double[] p : pts) {
                minLat = Math.min(minLat, p[0]); maxLat = Math.max(maxLat, p[0]);
                minLng = Math.min(minLng, p[1]); maxLng = Math.max(maxLng, p[1]);
                any = true;
            }
        }
        if (!any) {
            paint.setColor(Ui.TXT3);
            paint.setTextSize(Ui.dp(getContext(), 12));
            paint.setStyle(Paint.Style.FILL);
            String msg = "等待 GPS 定位…";
            float tw = paint.measureText(msg);
            // Centers the text horizontally; h / 2 is used as the text baseline.
            c.drawText(msg, (w - tw) / 2, h / 2, paint);
            return;
        }

        // A single point or a straight north-south line gives a span of 0, and the 0.00025 degree
        // floor keeps the scale below finite.
        double latSpan = Math.max(maxLat - minLat, 0.00025);
        double lngSpan = Math.max(maxLng - minLng, 0.00025);
        float p = Ui.dp(getContext(), pad);
        float innerW = w - 2 * p, innerH = h - 2 * p;
        // 经纬度统一缩放，并在可用区域内居中
        double scale = Math.min(innerW / lngSpan, innerH / latSpan);
        // Centers the scaled box in the leftover room. In the example above the width is fully
        // used, so cx = p, while the height uses 150 of 200 px, so cy = p + 25.
        double cx = (innerW - lngSpan * scale) / 2 + p;
        double cy = p + (innerH - latSpan * scale) / 2;

        // ── 预览路线（灰色虚线） ────
        if (routeLat != null && routeLat.length > 1) {
            paint.setColor(0x66FFFFFF);
            paint.setStrokeWidth(Ui.dp(getContext(), 1.2f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new android.graphics.DashPathEffect(new float[]{8, 6}, 0));
            path.reset();
            for (int i = 0; i < routeLat.length; i++) {
                float x = (float) (cx + (routeLng[i] - minLng) * scale);
                // The y axis is flipped with maxLat minus lat, so higher latitudes are drawn
                // nearer the top and north points up.
                float y = (float) (cy + (maxLat - routeLat[i]) * scale);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            c.drawPath(path, paint);
            // Clears the dash effect so the markers and text drawn later with this paint are
            // solid.
            paint.setPathEffect(null);
        }

        // ── 实时轨迹主色折线 ──
        if (pts != null && pts.size() > 1) {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Ui.dp(getContext(), 2.6f));
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setColor(Ui.GREEN);
            path.reset();
            for (int i = 0; i < pts.size(); i++) {
                double[] pt = pts.get(i);
                float x = (float) (cx + (pt[1] - minLng) * scale);
                float y = (float) (cy + (maxLat - pt[0]) * scale);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            c.drawPath(path, linePaint);

            // 起点淡抹
            double[] start = pts.get(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.TXT2);
            c.drawCircle((float)(cx + (start[1]-minLng)*scale), (float)(cy + (maxLat-start[0])*scale),
                    Ui.dp(getContext(), 3), paint);

            // The current-position marker is a translucent halo of 8 dp behind a solid dot of 4
            // dp, both on the last point in the list.
            if (showCurrent) {
                double[] last = pts.get(pts.size()-1);
                float lx = (float) (cx + (last[1]-minLng)*scale);
                float ly = (float) (cy + (maxLat-last[0])*scale);
                paint.setColor(0x5516A34A);
                c.drawCircle(lx, ly, Ui.dp(getContext(), 8), paint);
                paint.setColor(0xFF16A34A);
                c.drawCircle(lx, ly, Ui.dp(getContext(), 4), paint);
            }
        }
    }

    private void drawProfile(Canvas c, float w, float h) {
        // Fewer than two samples would make the x step divide by zero (length - 1), so nothing is
        // drawn.
        if (profile == null || profile.length < 2) return;
        // Starting at 1 keeps the divisor in the y formula above zero even when all samples are 0.
        int eMax = 1;
        for (int v : profile) { eMax = Math.max(eMax, v); }
        float p = Ui.dp(getContext(), 6);
        float iw = w - 2 * p, ih = h - 2 * p;

        // 路径：底部先 fill
        path.reset();
        // The area starts at the bottom-left corner and ends at the bottom-right corner, so
        // closing the path fills down to the baseline.
        path.moveTo(p, h - p);
        for (int i = 0; i < profile.length; i++) {
            // Samples are spread evenly across the inner width: with 5 samples, i = 2 lands at p +
            // iw * 0.5.
            float x = p + iw * i / (profile.length - 1f);
            // The height is scaled against eMax only: a value equal to eMax reaches the top margin
            // p, and 0 reaches the bottom margin at h - p.
            float y = p + ih * (1f - profile[i] / (float) eMax);
            path.lineTo(x, y);
        }
        path.lineTo(w - p, h - p);
        path.close();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(new android.graphics.LinearGradient(0, p, 0, h,
                0x66FF6B2C, 0x05FF6B2C, android.graphics.Shader.TileMode.CLAMP));
        c.drawPath(path, fillPaint);
        fillPaint.setShader(null);

        // 描边折线（顶部）
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Ui.dp(getContext(), 2));
        linePaint.setColor(Ui.ORANGE);
        // A separate open path traces only the top edge, so the outline has no vertical or
        // baseline segments.
        Path topPath = new Path();
        for (int i = 0; i < profile.length; i++) {
            float x = p + iw * i / (profile.length - 1f);
            float y = p + ih * (1f - profile[i] / (float) eMax);
            if (i == 0) topPath.moveTo(x, y); else topPath.lineTo(x, y);
        }
        c.drawPath(topPath, linePaint);

        // 角标：落差
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.TXT3);
        paint.setTextSize(Ui.dp(getContext(), 10));
        // Shows the rise from the first sample to the highest one: profile {100, 250, 180} gives
        // 250 - 100 = 150 m.
        c.drawText("落差 " + (eMax - profile[0]) + "m", p + 4, p + Ui.dp(getContext(), 11), paint);
    }
}
