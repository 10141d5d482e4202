/*
 * Signature pad: finger gestures build a path that is drawn live, and when the finger lifts the
 * path is painted into an offscreen bitmap the size of the view. onSizeChanged creates that
 * bitmap, onTouchEvent adds strokes, onDraw shows the bitmap with the stroke in progress on top,
 * and getBitmap and clear read or wipe the result.
 */
package Adapters;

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
 * Panel de firma: dibuja los trazos del dedo sobre un bitmap del tamaño de la vista.
 * getBitmap() devuelve lo dibujado (null si la vista aun no tiene tamaño) y clear() lo borra.
 */
public class PaintView extends View {
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath = new Path();
    private Paint mPaint = new Paint();

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Every new non-zero size replaces the bitmap, so strokes drawn before a resize are
            // lost. A zero width or height keeps the previous bitmap.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Committed strokes are drawn first so the path still being drawn appears above them.
        if (mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                // A stroke reaches the bitmap only on lift. Without a bitmap the path is still
                // reset, so that stroke is dropped.
                if (mCanvas != null) mCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                break;
            default:
                // Other actions, such as cancel, are reported as not consumed and trigger no
                // redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void clear() {
        mPath.reset();
        // Erasing to transparent means a cleared signature exports with no background.
        if (mBitmap != null) mBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }
}
