/*
 * Draws a message icon whose right edge sits on the view's horizontal centre, with a bold count
 * placed just past that centre line. onSizeChanged sets the text size and measures sample digits,
 * then posts the icon decoding; that task places the icon and the text from the measurement and
 * redraws. setMessages only stores the count and redraws. Clicks go to comm, which setComm must
 * have set before the first click.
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
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.vallevio.athanasios.CryptoChat.CryptoStorage;
import com.vallevio.athanasios.CryptoChat.R;

/**
 * Shows a message icon and, when the count is positive, the message count in yellow beside it.
 * Clicking opens the outbox.
 */
public class CustomView3 extends View implements View.OnClickListener {

    private boolean disabled = false;
    private Resources resources;
    private int yellowColor;
    private int viewWidth, viewHeight;
    /**
     * 80% of the smaller side rather than half of it; it is the unit for both text size and icon
     * size.
     */
    private float radius;
    private Paint paint;
    private Rect textBounds;
    private int centerX, centerY;

    private Bitmap bitmap;

    private Matrix matrix;
    private RectF rect;
    private Paint textPaint;
    private float textY, textX;
    private Typeface typeface;

    private int messageCount = 0;
    private CryptoStorage comm;
    private float bitmapY;
    private float bitmapX;

    public CustomView3(Context context, AttributeSet set) {
        super(context, set);
        init(context);
    }

    private void init(Context context) {
        resources = context.getResources();
        float density = context.getResources().getDisplayMetrics().density;
        yellowColor = Color.parseColor("#cccc00");
        Color.parseColor("#333333");
        setOnClickListener(this);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTypeface(typeface);

        matrix = new Matrix();
        rect = new RectF();
        textBounds = new Rect();
    }

    private void loadBitmap(final int bw, final int bh) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap mb = BitmapFactory.decodeResource(resources, R.drawable.message_128);
                bitmap = Bitmap.createScaledBitmap(mb, bw, bh, false);
                mb.recycle();

                // Example with w 120 and h 50: radius 40 gives a 46 by 34 icon at (14, 8), and the
                // count starts at 64.6, a tenth of the icon's width past its right edge.
                bitmapX = centerX - bitmap.getWidth() * 1.0f;
                bitmapY = centerY - bitmap.getHeight() * 0.5f;
                textX = bitmapX + bitmap.getWidth() * 1.1f;
                // textBounds was measured on "222" before this task was posted, so the baseline
                // lies 1.3 digit heights below the top whatever the icon's size.
                textY = textBounds.height() * 1.3f;

                // The icon only exists after the layout pass that caused the first draw, so a
                // redraw is needed to show it.
                invalidate();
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
        radius = (int) (Math.min(h, w) * 0.8f);
        rect.left = centerX - radius;
        rect.right = centerX + radius;
        rect.top = centerY - radius;
        rect.bottom = centerY + radius;

        // With radius 40 the text size is 24.8.
        textPaint.setTextSize(radius * 0.62f);
        textPaint.getTextBounds("222", 0, 3, textBounds);

        loadBitmap((int) (radius * 1.15f), (int) (radius * 0.85f));
    }

    /**
     * A count of zero or less leaves only the icon on screen.
     */
    public void setMessages(int c) {
        messageCount = c;
        invalidate();
    }

    private void drawCount(Canvas canvas) {
        String count = String.valueOf(messageCount);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(yellowColor);
        canvas.drawText(count, textX, textY, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (disabled) return;
        super.onDraw(canvas);

        if (bitmap != null) {
            matrix.reset();
            // The icon was already scaled when decoded, so only a translate is applied.
            matrix.postTranslate(bitmapX, bitmapY);
            canvas.drawBitmap(bitmap, matrix, null);
        }

        if (messageCount > 0) drawCount(canvas);

    }

    @Override
    public void onClick(View v) {
        comm.openOutbox();
    }

    public void setOrientation(int orientation) {

    }

    public void setComm(CryptoStorage comm) {
        this.comm = comm;
    }
}
