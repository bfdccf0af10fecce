/*
 * Animation entry for one board position. It carries a value, a start delay, a duration and an
 * optional array of cell indices, and it accumulates elapsed time through advance.
 */
package com.fennevio.game2048;

/**
 * Represents an object that should be displayed in a given position during a
 * time frame.
 *
 */
public class TimedTile extends Position {
    private long elapsedTime;
    private int value;
    private long duration;
    private long delay;
    public int[] cellIndices;

    public TimedTile(int row, int column, int value, long duration, long delay, int[] cellIndices) {
        super(row, column);
        this.value = value;
        this.duration = duration;
        this.delay = delay;
        this.cellIndices = cellIndices;
    }

    public void advance(long time) {
        elapsedTime += time;
    }

    public boolean isExpired() {
        // The comparison is strict: with delay 50 and duration 100, the entry expires only once
        // elapsed time passes 150.
        return duration + delay<elapsedTime;
    }

    public int getValue() {
        return value;
    }

    public double getProgress() {
        // Example: delay 50, duration 100 and elapsed 100 give 0.5. Before the delay ends the
        // result is clamped to 0, and past the end it exceeds 1.
        double progress = (elapsedTime-delay)*1.0 / duration;
        return Math.max(0, progress);
    }

    public boolean hasStarted() {
        return elapsedTime >= delay;
    }
}
