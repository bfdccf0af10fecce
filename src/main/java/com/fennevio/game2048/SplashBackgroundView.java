/*
 * Draws a splash background: a black canvas tiled with rounded square cells in random colors from
 * a darkened palette. init converts the sizes from dp to pixels and shades the palette once.
 * onSizeChanged computes an offset that centres the cell columns, and onDraw fills the view row by
 * row, then schedules its own redraw. The random generator is reseeded from the frame time, so the
 * colors stay the same between redraws until frameDelay has passed, then change.
 */
package com.fennevio.game2048;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

public class SplashBackgroundView extends View {
    int viewWidth = 0;
    int viewHeight = 0;
    Random random;
    float cellSize;
    float gap;
    float cornerRadius;
    float offsetX;
    float cellStep;
    Paint paint;
    long frameDelay = 150;
    /**
     * Zero means no frame drawn yet; onDraw then takes the current time.
     */
    long lastFrameTime = 0;
    int[] colors;
    int colorCount;

    public SplashBackgroundView(Context context) {
        super(context);
        init(context);
    }

    public SplashBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SplashBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SplashBackgroundView(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void drawCell(Canvas canvas, int color, float x, float y) {
        paint.setColor(color);
        RectF cellBox = new RectF(x, y, x + cellSize, y + cellSize);
        canvas.drawRoundRect(cellBox, cornerRadius, cornerRadius, paint);
    }

    public void init(Context context) {
        try {
            random = new Random();
            paint = new Paint(Paint.ANTI_ALIAS_FLAG); // Antialias
            paint.setStyle(Paint.Style.FILL); // Default: FILL
            Resources r = this.getResources();
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    r.getDisplayMetrics());
            cellSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    r.getDisplayMetrics());
            gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            // Shade color palette
            float brightness = 0.7f;
            try {
                // A percentage in 0–100 becomes the brightness, e.g. 40 gives 0.4. Values out of
                // range, or an exception, keep 0.7.
                int percentage = StartupAlerts.getSplashLuminosityPercentage();
                if (percentage >= 0 && percentage <= 100)
                    brightness = percentage / 100f;
            } catch (Exception e) {
                Log.e("2048GAME", "Error", e);
            }
            colorCount = HashUtil.COLOR_PALETTE.length;
            colors = new int[colorCount];
            int index = 0;
            for (int color : HashUtil.COLOR_PALETTE) {
                colors[index++] = ThemeColors.shadeColor(color, brightness);
            }
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            canvas.drawColor(Color.BLACK);
            long currentTime = System.currentTimeMillis();
            // The frame time only advances once more than frameDelay has passed. Extra redraws in
            // between reuse the old seed and repeat the same colors.
            if (lastFrameTime == 0 || currentTime - lastFrameTime > frameDelay) {
                lastFrameTime = currentTime;
            }
            long seed = lastFrameTime;
            // Reseeding makes the sequence of nextInt calls, and so every cell color, depend only
            // on lastFrameTime.
            random.setSeed(seed);
            // Starts one full step to the left of the centred grid, so there is an extra partly
            // visible column on the left edge. y uses the same offset but no extra row.
            float x = gap - offsetX - cellStep;
            float y = gap - offsetX;
            // Do-while loops draw at least one cell even when the width or height is still 0.
            do {
                float saveX = x;
                do {
                    drawCell(canvas, colors[random.nextInt(colorCount)], x, y);
                    x += cellSize + gap;
                } while (x < viewWidth);
                x = saveX;
                y += cellSize + gap;
            } while (y < viewHeight);
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        // Keeps the animation going by asking for a redraw every frameDelay (150 ms).
        postInvalidateDelayed(frameDelay);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        try {
            cellStep = cellSize + gap;
            // Worked example at a density of 1: step = 50 + 5 = 55 px, and a width of 320 gives
            // 5.818 columns. The fraction 0.818 × 55 = 45 px is left over, and half of it, 22.5
            // px, becomes offsetX so the spare space is split between both sides.
            double cellColumnCount = w / cellStep;
            double floorColumnCount = Math.floor(cellColumnCount);
            cellColumnCount -= floorColumnCount;
            offsetX = (float)(cellColumnCount * cellStep) / 2f;
        } catch (Exception e) {
            Log.e("2048GAME", "Error", e);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
