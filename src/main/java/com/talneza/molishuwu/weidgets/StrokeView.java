/*
 * A finger drawing pad. Each touch gesture builds a Path that is drawn live over a bitmap of
 * finished strokes; when the finger lifts, the path is painted into the bitmap and cleared. The
 * bitmap only exists once onSizeChanged has given the view a non-zero size, while onDraw draws the
 * live path with or without it.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 书写板: the finger draws strokes on a transparent canvas the size of the view. reset() clears
 * it; onDestroy() frees the bitmap, after which the view draws nothing.
 */
public class StrokeView extends View {
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private float lastX, lastY;

    public StrokeView(Context context) {
        this(context, null);
    }

    public StrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 12 dp converted to pixels, for example 24 px at density 2.
        paint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero dimension keeps the current bitmap, since Bitmap.createBitmap rejects a width or
        // height of 0.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The strokes drawn so far are kept in the top left corner of the new canvas.
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
        if (old != null) {
            bitmapCanvas.drawBitmap(old, 0, 0, null);
            // The old bitmap is recycled only after its pixels are copied; when the new size is
            // smaller, strokes beyond its edges are cut off.
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move curves through the previous point and ends at the midpoint toward the
                // new one, which smooths the line. For example, last point (0,0) and new point
                // (10,20) end the segment at (5,10).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last quadTo stopped halfway, so this line reaches the lift point itself.
                path.lineTo(x, y);
                // Without a bitmap, before a size is known or after onDestroy, the finished stroke
                // is dropped on lift.
                if (bitmapCanvas != null) {
                    bitmapCanvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                // Other actions, such as a second pointer going down, are left unconsumed and do
                // not move lastX and lastY.
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /**
     * 清空书写板
     */
    public void reset() {
        path.reset();
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /**
     * 释放资源
     */
    public void onDestroy() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            bitmapCanvas = null;
        }
    }
}
