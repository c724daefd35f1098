/*
 * Draws a horizontal progress bar: the whole view is filled dark gray, then a lighter bar runs
 * from the left edge across the fraction of the width given to setProgress.
 */
package com.vallevio.athanasios.CryptoChat.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.vallevio.athanasios.CryptoChat.CryptoStorage;

public class CustomView4 extends View {

    private boolean disabled = false;
    private int lightColor, darkColor;
    private int viewWidth, viewHeight;
    private Paint paint;
    private RectF topRect;
    private RectF progressRect;

    private CryptoStorage comm;

    public CustomView4(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    private void init(Context context) {
        context.getResources();
        float density = context.getResources().getDisplayMetrics().density;
        darkColor = Color.parseColor("#555555");
        lightColor = Color.parseColor("#9999dd");

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        topRect = new RectF();
        progressRect = new RectF();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // topRect covers the whole view and is painted first as the background.
        topRect.left = 0;
        topRect.right = w;
        topRect.top = 0;
        topRect.bottom = h;
        // progressRect starts with zero width, so every size change empties the bar until
        // setProgress is called again.
        progressRect.left = 0;
        progressRect.right = 0;
        progressRect.top = 0;
        progressRect.bottom = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (disabled) return;
        super.onDraw(canvas);
        paint.setColor(darkColor);
        canvas.drawRect(topRect, paint);
        paint.setColor(lightColor);
        canvas.drawRect(progressRect, paint);
    }

    public void setComm(CryptoStorage comm) {
        this.comm = comm;
    }

    public void setOrientation(int orientation) {

    }

    /**
     * p is the fraction of the width: 0.5 on a 300 pixel view puts the right edge at 150. p is not
     * clamped, and before the first onSizeChanged viewWidth is 0, so the bar stays empty.
     */
    public void setProgress(float p) {
        progressRect.right = p * viewWidth;
        invalidate();
    }
}
