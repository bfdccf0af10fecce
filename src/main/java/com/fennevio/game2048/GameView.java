package com.fennevio.game2048;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the board, its tiles and the scores, and turns swipes into moves.
 */
public class GameView extends View {
    private static final int[] TILE_DRAWABLES = {
            R.drawable.cell_rectangle_2, R.drawable.cell_rectangle_4, R.drawable.cell_rectangle_8,
            R.drawable.cell_rectangle_16, R.drawable.cell_rectangle_32, R.drawable.cell_rectangle_64,
            R.drawable.cell_rectangle_128, R.drawable.cell_rectangle_256, R.drawable.cell_rectangle_512,
            R.drawable.cell_rectangle_1024, R.drawable.cell_rectangle_2048
    };

    public GameLogic board;
    private final ThemeColors theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dontDraw;
    private long lastFrameTime;
    private float cellSize;
    private float gap;
    private float left;
    private float top;
    private float downX;
    private float downY;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        theme = new ThemeColors(context);
        paint.setTextAlign(Paint.Align.CENTER);
        int size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_tile_size", "4"));
        board = new GameLogic(context, this, size);
        board.load();
    }

    public void setDontDraw(boolean dontDraw) {
        this.dontDraw = dontDraw;
        if (!dontDraw) {
            invalidate();
        }
    }

    /**
     * Animations count their time from now.
     */
    void startAnimations() {
        lastFrameTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float scoreHeight = Math.min(w, h) / 6f;
        float boardSize = Math.min(w, h - scoreHeight);
        gap = boardSize / (board.size * 8 + 1);
        cellSize = (boardSize - gap * (board.size + 1)) / board.size;
        left = (w - boardSize) / 2 + gap;
        top = scoreHeight + (h - scoreHeight - boardSize) / 2 + gap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dontDraw) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        board.animations.tick(now - lastFrameTime);
        lastFrameTime = now;
        canvas.drawColor(theme.backgroundColor());
        paint.setColor(theme.contrastingTextColor());
        drawScore(canvas, getContext().getString(R.string.score) + ": " + board.score, getWidth() / 4f);
        drawScore(canvas, getContext().getString(R.string.high_score) + ": " + board.highScore, getWidth() * 3 / 4f);
        for (int row = 0; row < board.size; row++) {
            for (int col = 0; col < board.size; col++) {
                drawCell(canvas, theme.getCellDrawable(R.drawable.cell_rectangle), row, col, 1, 0);
            }
        }
        for (int row = 0; row < board.size; row++) {
            for (int col = 0; col < board.size; col++) {
                ArrayList<TimedTile> entries = board.animations.getBucket(row, col);
                if (entries.isEmpty()) {
                    Tile tile = board.grid.getCell(row, col);
                    if (tile != null) {
                        drawTile(canvas, tile.getValue(), row, col, 1);
                    }
                }
                for (TimedTile entry : entries) {
                    if (!entry.hasStarted()) {
                        continue;
                    }
                    float progress = (float) Math.min(1, entry.getProgress());
                    if (entry.cellIndices == null) {
                        drawTile(canvas, entry.getValue(), row, col, progress);
                    } else {
                        drawTile(canvas, entry.getValue(),
                                entry.cellIndices[0] + (row - entry.cellIndices[0]) * progress,
                                entry.cellIndices[1] + (col - entry.cellIndices[1]) * progress, 1);
                    }
                }
            }
        }
        if (board.animations.consumePending()) {
            invalidate();
        }
    }

    /**
     * Draws a score text centred at x, smaller where it would not fit its half of the width, less a
     * tenth kept clear.
     */
    private void drawScore(Canvas canvas, String text, float x) {
        paint.setTextSize(top / 4);
        float room = getWidth() * 0.45f;
        float width = paint.measureText(text);
        if (width > room) {
            paint.setTextSize(top / 4 * room / width);
        }
        canvas.drawText(text, x, top / 2, paint);
    }

    private void drawTile(Canvas canvas, int value, float row, float col, float scale) {
        int index = Math.min(TILE_DRAWABLES.length, Integer.numberOfTrailingZeros(value)) - 1;
        drawCell(canvas, theme.getCellDrawable(TILE_DRAWABLES[index]), row, col, scale, value);
    }

    private void drawCell(Canvas canvas, Drawable drawable, float row, float col, float scale, int value) {
        float x = left + col * (cellSize + gap) + cellSize / 2;
        float y = top + row * (cellSize + gap) + cellSize / 2;
        float half = cellSize * scale / 2;
        drawable.setBounds((int) (x - half), (int) (y - half), (int) (x + half), (int) (y + half));
        drawable.draw(canvas);
        if (value > 0) {
            paint.setColor(value <= 4 ? theme.primaryTextColor() : theme.lightTextColor());
            paint.setTextSize(cellSize * scale / (value < 100 ? 2 : value < 1000 ? 2.6f : 3.3f));
            canvas.drawText(String.valueOf(value), x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (Math.max(Math.abs(dx), Math.abs(dy)) > cellSize / 3) {
                if (Math.abs(dx) > Math.abs(dy)) {
                    board.move(dx > 0 ? GameLogic.RIGHT : GameLogic.LEFT);
                } else {
                    board.move(dy > 0 ? GameLogic.DOWN : GameLogic.UP);
                }
            }
        }
        return true;
    }
}
