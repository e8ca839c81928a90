/*
 * Draws a map-free preview of a route: a vertical dark gradient, an 8-by-10 grid, then the track
 * scaled uniformly into a padded box with start and end dots. setRoute stores the caller's arrays
 * and invalidates; onDraw recomputes bounds and path from them on every pass, and shows a
 * placeholder text when fewer than two points are set.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/**
 * 简化路线缩略图：渐变暗色背景 + 网格 + 绿色路线 + 起终点。
 * 不依赖真实地图瓦片。setRoute(lat[], lng[], isLoop) 用法。
 */
public class RouteThumbView extends View {
    /**
     * Its shader is replaced in each onDraw because the gradient depends on the current height.
     */
    private final Paint bgP = new Paint();
    private final Paint grid = new Paint();
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint();
    private final Paint dotS = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotE = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tip = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Held by reference from setRoute; lng is read with lat's indices, so it must be at least as
     * long.
     */
    private double[] lat, lng;
    private boolean isLoop;

    public RouteThumbView(Context c) {
        super(c);
        grid.setColor(0x12FFFFFF); grid.setStrokeWidth(1);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeWidth(Ui.dp(c, 7));
        halo.setStrokeJoin(Paint.Join.ROUND); halo.setStrokeCap(Paint.Cap.ROUND);
        halo.setColor(0x33FFFFFF);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Ui.dp(c, 3.5f));
        line.setStrokeJoin(Paint.Join.ROUND); line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(0xFF22C55E);
        fill.setStyle(Paint.Style.FILL); fill.setColor(0x1A22C55E);
        dotS.setColor(0xFF9CA7B6);
        dotE.setColor(0xFFC3FF3D);
        tip.setColor(0x88EAEFF5); tip.setTextSize(Ui.dp(c, 12)); tip.setTextAlign(Paint.Align.CENTER);
    }

    public void setRoute(double[] lat, double[] lng, boolean isLoop) {
        this.lat = lat; this.lng = lng; this.isLoop = isLoop;
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        float w = getWidth(), h = getHeight();
        // Nothing is drawn before the view has a size.
        if (w == 0 || h == 0) return;
        bgP.setShader(new LinearGradient(0, 0, 0, h, 0xFF0E1218, 0xFF1A2230, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, bgP);
        for (int i = 1; i < 8; i++) cv.drawLine(w / 8f * i, 0, w / 8f * i, h, grid);
        for (int i = 1; i < 10; i++) cv.drawLine(0, h / 10f * i, w, h / 10f * i, grid);
        if (lat == null || lng == null || lat.length < 2) {
            cv.drawText("暂无路线预览", w / 2, h / 2, tip);
            return;
        }
        double minLa = 90, maxLa = -90, minLo = 180, maxLo = -180;
        for (int i = 0; i < lat.length; i++) {
            minLa = Math.min(minLa, lat[i]); maxLa = Math.max(maxLa, lat[i]);
            minLo = Math.min(minLo, lng[i]); maxLo = Math.max(maxLo, lng[i]);
        }
        float pad = Ui.dp(getContext(), 14);
        // The 1e-5 floor avoids dividing by zero when all points share a latitude or longitude.
        // Taking the smaller scale keeps proportions: at 300x200 px with pad 14, dLo 0.02 and dLa
        // 0.01 give sx 13600 and sy 17200, so s is 13600, the track is 136 px tall and oy centres
        // it at 32.
        double dLa = Math.max(maxLa - minLa, 1e-5), dLo = Math.max(maxLo - minLo, 1e-5);
        double sx = (w - pad * 2) / dLo, sy = (h - pad * 2) / dLa;
        double s = Math.min(sx, sy);
        // 在去掉边距后的区域内居中
        float ox = (float) ((w - pad * 2 - dLo * s) / 2) + pad, oy = (float) ((h - pad * 2 - dLa * s) / 2) + pad;
        Path p = new Path();
        float startX = 0, startY = 0;
        float endX = 0, endY = 0;
        for (int i = 0; i < lat.length; i++) {
            float x = (float) ((lng[i] - minLo) * s) + ox;
            // Latitude is flipped because screen y grows downward.
            float y = h - (float) ((lat[i] - minLa) * s) - oy;
            endX = x; endY = y;
            if (i == 0) { p.moveTo(x, y); startX = x; startY = y; }
            else p.lineTo(x, y);
        }
        // close() adds the closing segment to the path, so the halo and line drawn next include
        // it; the fill goes first so the strokes sit on top.
        if (isLoop) { p.close(); cv.drawPath(p, fill); }
        cv.drawPath(p, halo);
        cv.drawPath(p, line);
        // The end dot is drawn after, and larger than, the start dot, so on a loop it covers the
        // start.
        cv.drawCircle(startX, startY, Ui.dp(getContext(), 4), dotS);
        cv.drawCircle(endX, endY, Ui.dp(getContext(), 5), dotE);
    }
}
