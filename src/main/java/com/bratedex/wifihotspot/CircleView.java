/*
 * Draws a single anti-aliased filled circle at a fixed size, and stores a position pair that it
 * never uses itself; only callers read disX and disY through the getters.
 */
package com.bratedex.wifihotspot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * One connected client: a filled circle of a small fixed size, placed by TRippleViewGroup at
 * (disX, disY), its top-left corner.
 */
public class CircleView extends View {
    private static final int SIZE_DP = 24;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float disX, disY;

    public CircleView(Context context) {
        super(context);
    }

    public void setPaintColor(int color){
        paint.setColor(color);
        invalidate();
    }

    public float getDisX(){
        return disX;
    }

    public void setDisX(float disX){
        this.disX = disX;
    }

    public float getDisY(){
        return disY;
    }

    public void setDisY(float disY){
        this.disY = disY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; density turns dp into pixels and the cast truncates, e.g.
        // 24 × 1.5 = 36 px, while 24 × 1.33 = 31.92 becomes 31 px.
        int size = (int)(SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
