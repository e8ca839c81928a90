/*
 * Draws one of the badge icons as vector shapes on a Canvas, picked by an integer kind and painted
 * in one color. set stores the kind and color and invalidates the view. onDraw then centers a
 * square of side u, the shorter view edge, resets the shared Paint's style, caps, joins and color,
 * and hands off to one drawing helper. Every helper gives its coordinates as fractions of u, so
 * the icon fits any view size. The helpers share one Paint, so each sets the stroke width, style
 * or text settings it needs, while style and color left over from an earlier draw are reset at the
 * start of onDraw.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** 成就徽章图标, 用 Canvas 矢量绘制. kind = Data.BADGES 里的下标. */
public class BadgeIconView extends View {
    /** 图标种类数. */
    public static final int N = 22;

    /**
     * Index of the icon to draw; 0 to 20 pick their own shapes, and any other value, negatives
     * included, draws the rank trophy labelled 10.
     */
    private int kind = 0;
    /**
     * ARGB drawing color; starts as the same gray BadgesPage passes for locked badges.
     */
    private int color = 0xFF6C7787;
    /**
     * Reused by every helper, and its settings persist between helpers and between frames.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BadgeIconView(Context c) { super(c); setLayerType(LAYER_TYPE_SOFTWARE, null); }

    /**
     * Replaces both values and invalidates, so the change appears on the next draw pass.
     */
    public void set(int kind, int color) {
        this.kind = kind;
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Example: a 100 by 60 view gives u = 60 and a shift of (20, 0), so the icon sits in a
        // centered 60 by 60 square.
        float u = Math.min(w, h);
        canvas.save();
        canvas.translate((w - u) / 2f, (h - u) / 2f);
        // Style must be reset here because several helpers switch to FILL, and the Paint would
        // otherwise keep FILL into the next frame.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        // Cases match Data.BADGES indexes, since BadgesPage passes the badge index as kind.
        switch (kind) {
            case 0: drawFlag(canvas, u); break;
            case 1: drawTextBadge(canvas, u, "100"); break;
            case 2: drawTextBadge(canvas, u, "500"); break;
            case 3: drawTextBadge(canvas, u, "千里"); break;
            case 4: drawTextBadge(canvas, u, "1万"); break;
            case 5: drawBolt(canvas, u); break;
            case 6: drawLoop(canvas, u); break;
            case 7: drawWeek(canvas, u); break;
            case 8: drawMoon(canvas, u); break;
            case 9: drawMountain(canvas, u); break;
            case 10: drawMedal(canvas, u); break;
            case 11: drawBag(canvas, u); break;
            case 12: drawRank(canvas, u, "1"); break;
            case 13: drawRank(canvas, u, "2"); break;
            case 14: drawRank(canvas, u, "3"); break;
            case 15: drawRank(canvas, u, "4"); break;
            case 16: drawRank(canvas, u, "5"); break;
            case 17: drawRank(canvas, u, "6"); break;
            case 18: drawRank(canvas, u, "7"); break;
            case 19: drawRank(canvas, u, "8"); break;
            case 20: drawRank(canvas, u, "9"); break;
            default: drawRank(canvas, u, "10"); break;
        }
        canvas.restore();
    }

    /** 旗帜. */
    private void drawFlag(Canvas c, float u) {
        // The mast is stroked with the STROKE style set in onDraw; the pennant triangle is then
        // filled.
        paint.setStrokeWidth(u * 0.09f);
        c.drawLine(u * 0.32f, u * 0.18f, u * 0.32f, u * 0.82f, paint);
        paint.setStyle(Paint.Style.FILL);
        Path f = new Path();
        f.moveTo(u * 0.32f, u * 0.18f);
        f.lineTo(u * 0.72f, u * 0.30f);
        f.lineTo(u * 0.32f, u * 0.42f);
        f.close();
        c.drawPath(f, paint);
    }

    /** 地图定位针. */
    private void drawPin(Canvas c, float u) {
        paint.setStrokeWidth(u * 0.08f);
        c.drawCircle(u * 0.5f, u * 0.38f, u * 0.18f, paint);
        paint.setStyle(Paint.Style.FILL);
        Path p = new Path();
        p.moveTo(u * 0.30f, u * 0.56f);
        p.lineTo(u * 0.70f, u * 0.56f);
        p.lineTo(u * 0.50f, u * 0.86f);
        p.close();
        c.drawPath(p, paint);
    }

    /** 地球网格. */
    private void drawGlobe(Canvas c, float u) {
        paint.setStrokeWidth(u * 0.07f);
        c.drawCircle(u * 0.5f, u * 0.5f, u * 0.34f, paint);
        c.drawLine(u * 0.16f, u * 0.5f, u * 0.84f, u * 0.5f, paint);
        c.drawLine(u * 0.5f, u * 0.16f, u * 0.5f, u * 0.84f, paint);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(u * 0.5f, u * 0.5f, u * 0.05f, paint);
    }

    /** 闪电. */
    private void drawBolt(Canvas c, float u) {
        paint.setStyle(Paint.Style.FILL);
        Path b = new Path();
        b.moveTo(u * 0.56f, u * 0.16f);
        b.lineTo(u * 0.30f, u * 0.56f);
        b.lineTo(u * 0.48f, u * 0.56f);
        b.lineTo(u * 0.42f, u * 0.86f);
        b.lineTo(u * 0.72f, u * 0.42f);
        b.lineTo(u * 0.52f, u * 0.42f);
        b.close();
        c.drawPath(b, paint);
    }

    /** 循环箭头. */
    private void drawLoop(Canvas c, float u) {
        paint.setStrokeWidth(u * 0.08f);
        // 用 arcTo 画回圈, 0° 在右侧, 顺时针
        Path arc = new Path();
        // A 250 degree sweep from 200 degrees ends at 450, which is 90 degrees in Canvas angles,
        // the bottom of the oval since y points down; with forceMoveTo false the empty path simply
        // starts at the arc's first point.
        arc.arcTo(u * 0.24f, u * 0.24f, u * 0.76f, u * 0.76f, 200f, 250f, false);
        c.drawPath(arc, paint);
        // The arrowhead is a separate filled triangle, so the style switches after the arc is
        // stroked.
        paint.setStyle(Paint.Style.FILL);
        Path tip = new Path();
        tip.moveTo(u * 0.70f, u * 0.26f);
        tip.lineTo(u * 0.84f, u * 0.30f);
        tip.lineTo(u * 0.74f, u * 0.42f);
        tip.close();
        c.drawPath(tip, paint);
    }

    /** 日历. */
    private void drawWeek(Canvas c, float u) {
        paint.setStrokeWidth(u * 0.07f);
        // STROKE is set explicitly for the frame, the header line and the three ring tabs.
        paint.setStyle(Paint.Style.STROKE);
        c.drawRoundRect(u * 0.22f, u * 0.20f, u * 0.78f, u * 0.80f, u * 0.10f, u * 0.10f, paint);
        c.drawLine(u * 0.22f, u * 0.36f, u * 0.78f, u * 0.36f, paint);
        c.drawLine(u * 0.36f, u * 0.20f, u * 0.36f, u * 0.30f, paint);
        c.drawLine(u * 0.52f, u * 0.20f, u * 0.52f, u * 0.30f, paint);
        c.drawLine(u * 0.68f, u * 0.20f, u * 0.68f, u * 0.30f, paint);
    }

    /** 新月: 用底色圆遮出月牙. */
    private void drawMoon(Canvas c, float u) {
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(u * 0.45f, u * 0.50f, u * 0.30f, paint);
        // The second, offset circle is painted in a fixed dark color to cut the crescent out of
        // the first, then the badge color is put back so later drawing is not dark.
        paint.setColor(0xFF12161D);
        c.drawCircle(u * 0.58f, u * 0.42f, u * 0.26f, paint);
        paint.setColor(color);
    }

    /** 山. */
    private void drawMountain(Canvas c, float u) {
        paint.setStrokeWidth(u * 0.08f);
        paint.setStyle(Paint.Style.STROKE);
        Path m = new Path();
        m.moveTo(u * 0.18f, u * 0.78f);
        m.lineTo(u * 0.42f, u * 0.34f);
        m.lineTo(u * 0.58f, u * 0.58f);
        m.lineTo(u * 0.68f, u * 0.42f);
        m.lineTo(u * 0.84f, u * 0.78f);
        c.drawPath(m, paint);
        paint.setStyle(Paint.Style.FILL);
        // A filled dot marks the higher peak at (0.42u, 0.34u).
        c.drawCircle(u * 0.42f, u * 0.34f, u * 0.045f, paint);
    }

    /** 奖牌. */
    private void drawMedal(Canvas c, float u) {
        paint.setStrokeWidth(u * 0.07f);
        paint.setStyle(Paint.Style.STROKE);
        c.drawCircle(u * 0.5f, u * 0.54f, u * 0.22f, paint);
        c.drawLine(u * 0.40f, u * 0.20f, u * 0.5f, u * 0.34f, paint);
        c.drawLine(u * 0.60f, u * 0.20f, u * 0.5f, u * 0.34f, paint);
        paint.setStyle(Paint.Style.FILL);
        // Five-point star with tip radius 0.10u and valley radius 0.045u, centered in the medal
        // ring.
        c.drawPath(star(u * 0.5f, u * 0.54f, u * 0.10f, u * 0.045f, 5), paint);
    }

    /** 购物袋. */
    private void drawBag(Canvas c, float u) {
        paint.setStrokeWidth(u * 0.075f);
        paint.setStyle(Paint.Style.STROKE);
        c.drawLine(u * 0.20f, u * 0.34f, u * 0.80f, u * 0.34f, paint);
        c.drawRoundRect(u * 0.20f, u * 0.34f, u * 0.80f, u * 0.80f, u * 0.08f, u * 0.08f, paint);
        // A 180 degree sweep starting at 180 draws the upper half of the oval, forming the handle
        // above the bag's top line.
        c.drawArc(u * 0.34f, u * 0.12f, u * 0.66f, u * 0.52f, 180f, 180f, false, paint);
    }

    /** 文字徽章: 居中粗体数字或文字. */
    private void drawTextBadge(Canvas c, float u, String text) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(u * 0.38f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean puts the middle of
        // the glyph box on u/2; e.g. ascent -30 and descent 8 put the baseline at u/2 + 11.
        c.drawText(text, u / 2f, u / 2f - (fm.ascent + fm.descent) / 2f, paint);
        // Fake bold is switched off again because the Paint is shared with the other helpers.
        paint.setFakeBoldText(false);
    }

    /** 奖杯 + 序号. */
    private void drawRank(Canvas c, float u, String text) {
        paint.setStrokeWidth(u * 0.06f);
        paint.setStyle(Paint.Style.STROKE);
        Path cup = new Path();
        cup.moveTo(u * 0.28f, u * 0.18f);
        cup.lineTo(u * 0.72f, u * 0.18f);
        cup.lineTo(u * 0.72f, u * 0.52f);
        // The two quadratic curves round the cup's sides down to a point at (0.5u, 0.86u).
        cup.quadTo(u * 0.72f, u * 0.78f, u * 0.50f, u * 0.86f);
        cup.quadTo(u * 0.28f, u * 0.78f, u * 0.28f, u * 0.52f);
        cup.close();
        c.drawPath(cup, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(u * 0.32f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Same centering as drawTextBadge, but around 0.52u so the number sits inside the cup.
        c.drawText(text, u / 2f, u * 0.52f - (fm.ascent + fm.descent) / 2f, paint);
        paint.setFakeBoldText(false);
    }

    /** n 角星, pointyR 尖端半径, inR 谷半径. */
    private Path star(float cx, float cy, float pointyR, float inR, int n) {
        Path p = new Path();
        // Walks 2n vertices, alternating tip and valley radius, each pi/n apart and starting
        // straight up at -pi/2; for n = 5 that is a vertex every 36 degrees, with tips on even i.
        for (int i = 0; i < n * 2; i++) {
            float r = (i % 2 == 0) ? pointyR : inR;
            double a = -Math.PI / 2 + i * Math.PI / n;
            float x = cx + (float) (r * Math.cos(a));
            float y = cy + (float) (r * Math.sin(a));
            if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
        }
        p.close();
        return p;
    }
}
