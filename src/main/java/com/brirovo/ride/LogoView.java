/*
 * Draws the round brand mark: a filled lime circle with a white stroked bicycle on top. Every size
 * derives from R, 0.42 of the shorter side, so the mark scales with the view and stays centred.
 * One Paint is reused and switched from fill to stroke between the two stages, so the circle must
 * be drawn before the stroke settings are applied.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 骑途品牌标志：圆形底 + 白色线条绘制的自行车（两个车轮与车架）。
 *
 * 用 Canvas 矢量绘制，线条粗细与半径均按 View 边长的比例缩放。
 */
public class LogoView extends View {

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LogoView(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        int w = getWidth(), h = getHeight();
        // Skips drawing until layout has given the view a size.
        if (w == 0 || h == 0) return;

        float cx = w / 2f, cy = h / 2f;
        // A 100×80 view gives R = 33.6, leaving a margin inside the 80-pixel side.
        float R = Math.min(w, h) * 0.42f;      // 主圆半径（比例缩放）

        // ---- 主背景圆 ----
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFC3FF3D);
        cv.drawCircle(cx, cy, R, p);

        // ---- 白色描边与元素 ----
        p.setColor(0xFFFFFFFF);
        p.setStyle(Paint.Style.STROKE);
        float strokeBase = R * 0.06f;
        // A floor of 2 px keeps lines visible on small views; R = 33.6 gives 2.016, just above it.
        float stroke = Math.max(2f, strokeBase);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);

        // 两个车轮（空心圆）
        float wheelR = R * 0.27f;
        // Wheel centres sit 0.9R apart with radius 0.27R, so 0.36R separates the rims.
        float ox = R * 0.45f;
        float oy = R * 0.16f;
        float lx = cx - ox, rx = cx + ox, wheelY = cy + oy;
        cv.drawCircle(lx, wheelY, wheelR, p);
        cv.drawCircle(rx, wheelY, wheelR, p);

        // 车架：从中轴连向两轮、座管顶点与车把顶点
        float seatX = cx - strokeBase, seatY = cy - R * 0.30f;
        float barX = cx + R * 0.40f, barY = cy - R * 0.26f;
        Path path = new Path();
        // Each tube starts and ends at the bottom bracket (cx, wheelY), so the frame is one
        // continuous stroke; moveTo then starts the top tube separately.
        path.moveTo(lx, wheelY);
        path.lineTo(cx, wheelY);
        path.lineTo(rx, wheelY);
        path.lineTo(cx, wheelY);
        path.lineTo(seatX, seatY);
        path.lineTo(cx, wheelY);
        path.lineTo(barX, barY);
        path.lineTo(cx, wheelY);
        path.moveTo(seatX, seatY);
        path.lineTo(barX, barY);
        // 座管与车把的末端短线
        path.moveTo(seatX, seatY);
        path.lineTo(seatX, seatY - R * 0.07f);
        path.moveTo(barX, barY);
        path.lineTo(barX + R * 0.07f, barY - R * 0.05f);
        cv.drawPath(path, p);
    }
}
