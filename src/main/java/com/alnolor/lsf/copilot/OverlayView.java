/*
 * An image view that draws a scanning overlay: a map_shape bitmap stretched into a frame
 * rectangle, an optional bitmap scaled and shifted by setFit, and two centered lines of white
 * outlined text. Until setFrame gives fractions of the width and height, the frame is recomputed
 * from the view size on every draw. setBmp replaces the bitmap until setFinalBmp fixes it, because
 * setfinal is never cleared in this class.
 */
package com.alnolor.lsf.copilot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class OverlayView extends AppCompatImageView {
    /**
     * Frame edges in pixels, from onDraw's default or from setFrame.
     */
    float left;
    float right;
    float top;
    float bottom;

    /**
     * Scale factor and downward pixel offset, set by setFit.
     */
    float fitScale;
    float fitOffset;

    Bitmap bmp;
    /**
     * Once true, setBmp calls are ignored.
     */
    boolean setfinal = false;
    /** Set by setFrame; MapActivity.ShowScanner clears it so a new scan shows the square again. */
    boolean setframe = false;

    public OverlayView(Context context) {
        super(context);
    }
    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until setFrame gives a frame, every draw computes it from the view size.
        if(!setframe) {
            // The top and bottom taken here from 0.1 and 0.9 of the height are replaced by the
            // square frame just below.
            left = 0.1f*getWidth();
            top = 0.1f*getHeight();
            right= 0.9f*getWidth();
            bottom = 0.9f*getHeight();

            // Square frame, vertically centered
            top = (getHeight() - 0.8f*getWidth())/2;
            // Example: width 1000 and height 1600 give left 100, right 900, top (1600 - 800) / 2 =
            // 400 and bottom 1200, an 800 px square centered vertically.
            bottom = top + 0.8f*getWidth();
        }



        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.argb(255, 0, 255, 0));
        fillPaint.setStrokeWidth(2f);
        fillPaint.setStyle(Paint.Style.STROKE);

        final TextPaint textFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textFillPaint.setColor(Color.argb(230, 255, 255, 255));
        textFillPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setTextSize(24);
        textFillPaint.setStrokeWidth(0);
        textFillPaint.setStrokeCap(Paint.Cap.ROUND);

        final TextPaint textStrokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textStrokePaint.setColor(Color.argb(230, 255, 255, 255));
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setTextSize(24);
        textStrokePaint.setStrokeWidth(1);
        textStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.argb(255, 15, 97, 184));
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setTextSize(24);
        strokePaint.setStrokeWidth(1);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The null source rect stretches the whole decoded bitmap to fill the frame.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_shape, opt);
        canvas.drawBitmap(bitmap, null, new Rect((int)left, (int)top, (int)right, (int)bottom), null);

        // A bitmap from setBmp or setFinalBmp is drawn scaled by fitScale and moved down by
        // fitOffset, both from setFit.
        if(bmp != null) {
            // The scale is applied first and the translate after it, so fitOffset is in view
            // pixels and is not scaled.
            Matrix fit = new Matrix();
            fit.setScale(fitScale, fitScale);
            fit.postTranslate(0, fitOffset);
            canvas.drawBitmap(bmp, fit, null);
        }

        Rect bounds = new Rect();
        String text = "This is a prototype feature";
        strokePaint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, (getWidth()/2-bounds.width()/2), getHeight()/2-bounds.height()-10, textFillPaint);
        // Each line is drawn with the fill paint and then the 1 px stroke paint in the same color,
        // which thickens the glyphs.
        canvas.drawText(text, (getWidth()/2-bounds.width()/2), getHeight()/2-bounds.height()-10, textStrokePaint);

        Rect bounds2 = new Rect();
        String text2 = "A more accurate version will release very soon.";
        strokePaint.getTextBounds(text2, 0, text2.length(), bounds2);
        canvas.drawText(text2, (getWidth()/2-bounds2.width()/2), getHeight()/2+ 10, textFillPaint);
        canvas.drawText(text2, (getWidth()/2-bounds2.width()/2), getHeight()/2+ 10, textStrokePaint);
    }

    /**
     * Arguments are fractions of the view size: l = 0.25 on an 800 px wide view gives left 200.
     * The view must already be laid out, because getWidth() and getHeight() return 0 before that.
     */
    public void setFrame(float l, float t, float r, float b) {
        left = l * getWidth();
        top = t * getHeight();
        right = r * getWidth();
        bottom = b * getHeight();
        setframe = true;

        invalidate();
    }
    /**
     * o is a fraction of the height: 0.1 on a 1600 px view moves the bitmap 160 px down. This
     * method does not call invalidate, so the change shows on the next draw.
     */
    public void setFit(double s, double o ) {
        fitScale = (float)s;
        fitOffset = (float )o * getHeight();
    }
    public void setBmp(Bitmap b) {
        if(!setfinal) {
            bmp = b;
            invalidate();
        }
    }
    /**
     * Sets setfinal, so any later setBmp call leaves this bitmap in place.
     */
    public void setFinalBmp(Bitmap b) {
        setfinal = true;
        bmp = b;
        invalidate();
    }
}
