/*
 * Draws one of five stroked line icons for the bottom tab bar. The icon is chosen by set(kind,
 * color), which stores both values and triggers a redraw. onDraw centres a square whose side s is
 * the smaller view dimension, resets the paint to a rounded stroke in the current colour, and
 * calls the matching draw method. Each draw method places its shapes as fractions of s.
 */
package com.brirovo.ride;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 底栏自绘图标
 */
public class TabIconView extends View {

    public static final int RIDE = 0;
    public static final int ROUTE = 1;
    public static final int FEED = 2;
    public static final int SHOP = 3;
    public static final int ME = 4;

    /**
     * Any value other than RIDE, ROUTE, FEED or SHOP, including ME, draws the person icon through
     * the default branch.
     */
    private int kind = RIDE;
    private int color = 0xff6c7787;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TabIconView(Context c) {
        super(c);
        // 软件图层绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void set(int kind, int color) {
        this.kind = kind;
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 在居中的正方形里按边长比例作画
        float s = Math.min(getWidth(), getHeight());
        canvas.save();
        // For example, a 96×64 view gives s = 64 and shifts x by 16 and y by 0.
        canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        switch (kind) {
            case RIDE:
                drawBike(canvas, s);
                break;
            case ROUTE:
                drawRoute(canvas, s);
                break;
            case FEED:
                drawFeed(canvas, s);
                break;
            case SHOP:
                drawBag(canvas, s);
                break;
            default:
                drawMe(canvas, s);
        }
        canvas.restore();
    }

    /** 自行车：两个车轮加折线车架。 */
    private void drawBike(Canvas c, float s) {
        paint.setStrokeWidth(s * 0.085f);
        // For s = 48 the wheels are centred at x ≈ 11.5 and 36.5 and y ≈ 32.6, with radius ≈ 7.7.
        float r = s * 0.16f;
        float y = s * 0.68f;
        c.drawCircle(s * 0.24f, y, r, paint);
        c.drawCircle(s * 0.76f, y, r, paint);
        paint.setStrokeWidth(s * 0.075f);
        // 车架三角
        c.drawLine(s * 0.24f, y, s * 0.44f, s * 0.4f, paint);
        c.drawLine(s * 0.44f, s * 0.4f, s * 0.72f, s * 0.4f, paint);
        c.drawLine(s * 0.72f, s * 0.4f, s * 0.76f, y, paint);
        c.drawLine(s * 0.44f, s * 0.4f, s * 0.62f, y, paint);
        // 车把
        c.drawLine(s * 0.34f, s * 0.32f, s * 0.52f, s * 0.32f, paint);
        c.drawLine(s * 0.44f, s * 0.4f, s * 0.34f, s * 0.32f, paint);
    }

    private void drawRoute(Canvas c, float s) {
        // 起点 + 弯道虚线 + 终点
        paint.setStrokeWidth(s * 0.085f);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(s * 0.26f, s * 0.28f, s * 0.1f, paint);
        paint.setStyle(Paint.Style.STROKE);
        c.drawCircle(s * 0.74f, s * 0.72f, s * 0.1f, paint);
        Path path = new Path();
        path.moveTo(s * 0.34f, s * 0.36f);
        path.lineTo(s * 0.62f, s * 0.36f);
        path.quadTo(s * 0.74f, s * 0.36f, s * 0.7f, s * 0.56f);
        paint.setPathEffect(new DashPathEffect(
                new float[]{s * 0.1f, s * 0.08f}, 0));
        c.drawPath(path, paint);
        // The dash is cleared because the paint is shared and onDraw resets style, cap, join and
        // colour but not the path effect.
        paint.setPathEffect(null);
    }

    private void drawFeed(Canvas c, float s) {
        // 四格宫格，每格圆角
        paint.setStrokeWidth(s * 0.075f);
        float r = s * 0.09f;
        float a = s * 0.1f;
        // Each cell spans a to b or b to 2b − a on each axis; for s = 100 that is 10–42 and 42–74,
        // so neighbouring cells share an edge.
        float b = s * 0.42f;
        c.drawRoundRect(a, a, a + b - a, a + b - a, r, r, paint);
        c.drawRoundRect(b, a, b + b - a, a + b - a, r, r, paint);
        c.drawRoundRect(a, b, a + b - a, b + b - a, r, r, paint);
        c.drawRoundRect(b, b, b + b - a, b + b - a, r, r, paint);
    }

    private void drawBag(Canvas c, float s) {
        // 袋口、袋身和提手
        paint.setStrokeWidth(s * 0.08f);
        c.drawLine(s * 0.2f, s * 0.34f, s * 0.8f, s * 0.34f, paint);
        c.drawRoundRect(s * 0.2f, s * 0.34f, s * 0.8f, s * 0.8f, s * 0.08f, s * 0.08f, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The top half of the oval (start 180°, sweep 180°) forms the handle; its ends sit at
        // 0.31s, just above the bag mouth at 0.34s.
        c.drawArc(s * 0.34f, s * 0.12f, s * 0.66f, s * 0.5f, 180, 180, false, paint);
    }

    private void drawMe(Canvas c, float s) {
        // 头在上，肩在下
        paint.setStrokeWidth(s * 0.085f);
        c.drawCircle(s * 0.5f, s * 0.32f, s * 0.15f, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The upper half of the oval rises to 0.56s for the shoulders, just below the head
        // circle's bottom at 0.47s.
        c.drawArc(s * 0.2f, s * 0.56f, s * 0.8f, s * 1.0f, 180, 180, false, paint);
    }
}
