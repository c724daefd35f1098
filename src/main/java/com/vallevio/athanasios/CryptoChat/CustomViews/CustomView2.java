/*
 * Draws either a circular progress gauge with a percentage or, in its other mode, only a time
 * string, and separately plays a short message-icon animation. onSizeChanged derives every radius,
 * rectangle, text position and icon size from the view's size, then posts the icon decoding to the
 * main thread. setProgress, setTimeText and setFileImg update what onDraw paints. While the
 * animating flag set by startAnimation is on, onDraw paints only the icon and advances
 * stepAnimation by one step per call. When the icon has risen to the top, the flag is cleared and
 * comm, supplied through setComm, is called back.
 */
package com.vallevio.athanasios.CryptoChat.CustomViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.vallevio.athanasios.CryptoChat.Cancellable;
import com.vallevio.athanasios.CryptoChat.R;

import java.util.Locale;

public class CustomView2 extends View implements View.OnClickListener {

    private boolean disabled = false;
    private Resources resources;
    private int greenColor, redColor, textColor, blackColor, darkGrayColor;
    private int viewWidth, viewHeight;
    /**
     * Outer gauge radius, 35% of the smaller side; innerRadius is 80% of it, so the coloured arc
     * shows only as a ring in the outer fifth.
     */
    private float radius;
    private float innerRadius;
    /**
     * Used only as a size unit: a quarter of innerRadius, it sets the half-height of imageRect.
     */
    private float shadowOffset;
    private RectF outerRect;
    private RectF innerRect;
    private RectF fullRect;
    private RectF imageRect;
    private int centerX, centerY;
    private Paint circlePaint;
    private Paint arcPaint;
    private Paint timePaint;
    private Paint percentPaint;
    private Rect textBounds;

    private boolean toggled = true;
    /**
     * Degrees of the progress arc, 360 times the last progress fraction, drawn clockwise from the
     * 12 o'clock position (start angle 270).
     */
    private float sweepAngle = 0;

    private String timeText = "00:00";
    private String percentText = "0.00%";
    private float timeX, timeY;
    private float percentX, percentY;

    private Matrix matrix;

    private Bitmap fileBitmap;
    private Bitmap messageBitmap;
    private Bitmap message2Bitmap;
    /**
     * animating switches onDraw from the gauge to the icon animation; finishing marks the
     * hold-and-rise phase, and showFirst picks messageBitmap over the taller message2Bitmap.
     */
    private boolean animating = false;
    private boolean finishing;
    private boolean showFirst;
    private float startY;
    private float bitmapX, bitmapY;
    /**
     * Counts calls in the finishing phase; the first 12 hold the icon in place before it starts to
     * rise.
     */
    private int frameCount = 0;
    /**
     * scale is the icon's draw scale; step is how far the icon rises per call, 12% of radius.
     */
    private float scale, step;

    /**
     * True draws the gauge with its percentage; false draws only the time string.
     */
    private boolean circleMode = true;
    /**
     * Picks red for both the arc and the time text, otherwise green.
     */
    private boolean incoming;

    private Cancellable comm;

    public CustomView2(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    private void init(Context context) {
        resources = context.getResources();
        redColor = getResources().getColor(R.color.color_red);
        greenColor = getResources().getColor(R.color.color_green);
        blackColor = Color.parseColor("#111111");
        darkGrayColor = Color.parseColor("#222222");
        textColor = getResources().getColor(R.color.text_color1);
        setOnClickListener(this);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setDither(true);
        arcPaint.setStyle(Paint.Style.FILL);

        timePaint = new Paint();
        timePaint.setAntiAlias(true);
        timePaint.setDither(true);
        timePaint.setStyle(Paint.Style.FILL);

        percentPaint = new Paint();
        percentPaint.setAntiAlias(true);
        percentPaint.setDither(true);
        percentPaint.setStyle(Paint.Style.FILL);
        percentPaint.setColor(textColor);

        matrix = new Matrix();
        outerRect = new RectF();
        innerRect = new RectF();
        fullRect = new RectF();
        imageRect = new RectF();
        textBounds = new Rect();
    }

    /**
     * Decoding is posted to the main looper, so it runs after the current layout pass; until then
     * both icons are null and onDraw skips the animation drawing.
     */
    private void loadBitmaps(final int bw, final int bh) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap mb1 = BitmapFactory.decodeResource(resources, R.drawable.message_128);
                messageBitmap = Bitmap.createScaledBitmap(mb1, bw, bh, false);
                // The unscaled source is released once the scaled copy exists.
                mb1.recycle();
                Bitmap mb2 = BitmapFactory.decodeResource(resources, R.drawable.message2_128);
                message2Bitmap = Bitmap.createScaledBitmap(mb2, bw, (int) (bh * 1.3f), false);
                mb2.recycle();
                // The first icon is centred on the view; startAnimation resets bitmapY to startY,
                // so an animation started before this task runs begins from the earlier startY.
                bitmapX = centerX - messageBitmap.getWidth() * 0.5f;
                startY = centerY - messageBitmap.getHeight() * 0.5f;
                bitmapY = startY;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        centerX = (int) (w * 0.5f);
        centerY = (int) (h * 0.5f);
        // Example: w 400 and h 300 give centre (200, 150), radius (int) 105.0 = 105, innerRadius
        // 84 and shadowOffset 21.
        radius = (int) (Math.min(h, w) * 0.5f * 0.7f);
        innerRadius = radius * 0.8f;
        shadowOffset = innerRadius * 0.25f;
        outerRect.left = centerX - radius;
        outerRect.right = centerX + radius;
        outerRect.top = centerY - radius;
        outerRect.bottom = centerY + radius;
        innerRect.left = centerX - innerRadius;
        innerRect.right = centerX + innerRadius;
        innerRect.top = centerY - innerRadius;
        innerRect.bottom = centerY + innerRadius;
        float padding = radius * 0.02f;
        fullRect.left = padding;
        fullRect.right = viewWidth - padding;
        fullRect.top = padding;
        fullRect.bottom = viewHeight - padding;
        // The file image sits above centre: with centerY 150 its middle is at 120, and with
        // shadowOffset 21 imageRect spans 183.2 to 216.8 across and 99 to 141 down.
        float imageCenterY = centerY * 0.8f;
        imageRect.left = centerX - shadowOffset * 0.8f;
        imageRect.right = centerX + shadowOffset * 0.8f;
        imageRect.top = imageCenterY - shadowOffset;
        imageRect.bottom = imageCenterY + shadowOffset;

        // Text sizes scale with radius; the measured width centres the text, and the percentage
        // baseline sits three text heights below the image.
        percentPaint.setTextSize(radius * 0.2f);
        percentPaint.getTextBounds(percentText, 0, percentText.length(), textBounds);

        percentX = centerX - textBounds.width() * 0.5f;
        percentY = imageRect.bottom + textBounds.height() * 3;

        timePaint.setTextSize(radius * 0.3f);
        timePaint.getTextBounds(timeText, 0, timeText.length(), textBounds);

        timeX = centerX - textBounds.width() * 0.5f;
        // timeY is a baseline, so the time text sits just above the centre line.
        timeY = centerY;

        step = radius * 0.12f;

        // With radius 105 the first icon is 48 by 31 pixels and the second, 1.3 times taller, 48
        // by 40.
        loadBitmaps((int) (radius * 0.46f), (int) (radius * 0.3f));
    }

    // Grows the icon, holds it for a few frames, then moves it up while shrinking it
    private void stepAnimation() {
        // From startAnimation's 0.1, scale grows by 0.1 per call until it reaches 1; after that,
        // finishing stays set so later calls skip the growth branch even though scale falls again.
        if (animating) {
            if (finishing || scale >= 1) {
                finishing = true;
                showFirst = true;
                frameCount++;
                if (frameCount <= 12) return;
                // The icon rises by step per call while its top is below the view's top edge; with
                // startY 134.5 and step 12.6 that takes 11 calls, after which animating ends and
                // comm must be non-null for the callback.
                if (bitmapY > 0) {
                    bitmapY -= step;
                    scale -= 0.1f;
                } else {
                    animating = false;
                    comm.onAnimationFinished();
                }
            } else {
                scale += 0.1f;
            }
        }
    }

    /**
     * Resets every animation field, so a new run starts small, from startY, showing
     * message2Bitmap; no invalidate here, so the first step comes with the next draw.
     */
    public void startAnimation() {
        animating = true;
        showFirst = false;
        finishing = false;
        frameCount = 0;
        scale = 0.1f;
        bitmapY = startY;
    }

    /**
     * The image is scaled to imageRect when the posted task runs, so this needs onSizeChanged to
     * have run first, since createScaledBitmap rejects a zero width or height.
     */
    public void setFileImg(final int drawableId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap b = BitmapFactory.decodeResource(resources, drawableId);
                fileBitmap = Bitmap.createScaledBitmap(b, (int) imageRect.width(), (int) imageRect.height(), false);
                b.recycle();
            }
        });
    }

    public void setTimeText(String time, boolean isIncoming) {
        timeText = time;
        // The new text is measured again, so it stays centred.
        timePaint.getTextBounds(timeText, 0, timeText.length(), textBounds);
        timeX = centerX - textBounds.width() * 0.5f;
        incoming = isIncoming;
        invalidate();
    }

    /**
     * p is a fraction: 0.25 gives a 90 degree arc and the text "25.00%"; Locale.ENGLISH keeps a
     * dot as the decimal separator on any device locale.
     */
    public void setProgress(float p) {
        sweepAngle = 360f * p;
        String value = String.format(Locale.ENGLISH, "%.2f", p * 100f) + "%";
        percentPaint.getTextBounds(value, 0, value.length(), textBounds);
        percentX = centerX - textBounds.width() * 0.5f;
        percentText = value;
        invalidate();
    }

    /**
     * No invalidate here, so the new mode appears on the next redraw.
     */
    public void setMode(boolean circle) {
        circleMode = circle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (disabled) return;
        super.onDraw(canvas);
        String text;
        Paint tPaint;
        float tX, tY;
        // Both branches fill the same text, paint and position locals, so one drawText call serves
        // either mode.
        if (!animating) {
            if (circleMode) {
                // Painted in layers: a gray disc, the arc as a pie slice over it, then a black
                // disc that hides the slice's middle, leaving only a ring.
                circlePaint.setColor(darkGrayColor);
                canvas.drawCircle(centerX, centerY, radius, circlePaint);
                arcPaint.setColor(incoming ? redColor : greenColor);
                canvas.drawArc(outerRect, 270f, sweepAngle, true, arcPaint);
                circlePaint.setColor(blackColor);
                canvas.drawCircle(centerX, centerY, innerRadius, circlePaint);
                if (fileBitmap != null) canvas.drawBitmap(fileBitmap, null, imageRect, null);
                text = percentText;
                tPaint = percentPaint;
                tX = percentX;
                tY = percentY;
            } else {
                timePaint.setColor(incoming ? redColor : greenColor);
                text = timeText;
                tPaint = timePaint;
                tX = timeX;
                tY = timeY;
            }
            canvas.drawText(text, tX, tY, tPaint);
        } else {
            stepAnimation();
            if (messageBitmap != null && message2Bitmap != null) {
                matrix.reset();
                // Scaling is about the bitmap's top-left corner, and the translate then moves that
                // corner to (bitmapX, bitmapY), so the icon grows down and to the right from a
                // fixed corner.
                matrix.setScale(scale, scale);
                matrix.postTranslate(bitmapX, bitmapY);
                canvas.drawBitmap(showFirst ? messageBitmap : message2Bitmap, matrix, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        toggled = !toggled;
        invalidate();
    }

    public void setOrientation(int orientation) {

    }

    public void setComm(Cancellable comm) {
        this.comm = comm;
    }
}
