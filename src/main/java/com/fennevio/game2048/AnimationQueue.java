/*
 * Keeps timed animation entries for each board cell, plus one list for entries placed at row -1,
 * column -1. addEntry files a TimedTile in its list and counts it. tick advances every entry by
 * the elapsed time, drops the expired ones and lowers the count. consumePending tells whether a
 * frame still has animation to draw, and clearAll empties every list and resets the count.
 */
package com.fennevio.game2048;

import java.util.ArrayList;

/**
 * Represents the animation queues of each matrix cell, plus an special bucket
 * for global entries with no particular position.
 *
 */
public class AnimationQueue {
    /**
     * Indexed [row][col] by a tile's row and column.
     */
    public ArrayList<TimedTile>[][] buckets;
    /**
     * Holds the entries added at row -1 and column -1, which belong to no cell.
     */
    public ArrayList<TimedTile> unboundEntries;
    /**
     * Number of live tiles across all buckets; addEntry raises it and tick lowers it.
     */
    int count = 0;
    /**
     * Set by consumePending while entries remain, so that one more call reports true after the
     * count reaches zero.
     */
    boolean pending = false;

    public AnimationQueue(int rows, int cols) {
        unboundEntries = new ArrayList<TimedTile>();
        // Java cannot create a generic array, so a raw ArrayList array is made and every slot is
        // filled below; no slot stays null.
        buckets = new ArrayList[rows][cols];
        for (int x = 0; x < rows; x++) {
            for (int y = 0; y < cols; y++) {
                buckets[x][y] = new ArrayList<TimedTile>();
            }
        }
    }

    public ArrayList<TimedTile> getBucket(int row, int col) {
        return buckets[row][col];
    }

    public void clearAll() {
        for (ArrayList<TimedTile>[] row : buckets) {
            for (ArrayList<TimedTile> col : row) {
                col.clear();
            }
        }
        unboundEntries.clear();
        count = 0;
    }

    public void addEntry(int row, int col, int value, long duration,
            long delay, int[] cellIndices) {
        TimedTile entry = new TimedTile(row, col, value, duration, delay, cellIndices);

        // Only the exact pair -1, -1 goes to the unbound list; any other position outside the grid
        // throws ArrayIndexOutOfBoundsException.
        if (row == -1 && col == -1) {
            unboundEntries.add(entry);
        } else {
            buckets[row][col].add(entry);
        }

        count++;
    }

    public void tick(long timeElapsed) {
        // Expired entries are gathered first and removed after the loops, because removing from a
        // list inside its for-each loop throws ConcurrentModificationException.
        ArrayList<TimedTile> discardedList = new ArrayList<TimedTile>();
        for (TimedTile entry : unboundEntries) {
            entry.advance(timeElapsed);
            if (entry.isExpired()) {
                discardedList.add(entry);
                count--;
            }
        }
        for (ArrayList<TimedTile>[] row : buckets) {
            for (ArrayList<TimedTile> col : row) {
                for (TimedTile entry : col) {
                    entry.advance(timeElapsed);
                    if (entry.isExpired()) {
                        discardedList.add(entry);
                        count--;
                    }
                }
            }
        }
        for (TimedTile entry : discardedList) {
            removeEntry(entry);
        }
    }

    public void removeEntry(TimedTile entry) {
        if (entry.getRow() == -1 && entry.getColumn() == -1) {
            unboundEntries.remove(entry);
        } else {
            buckets[entry.getRow()][entry.getColumn()].remove(entry);
        }
    }

    /**
     * Example: with two entries live, it returns true and sets pending. After tick expires both,
     * the next call returns true and clears pending, and the call after that returns false.
     */
    public boolean consumePending() {
        if (count != 0) {
            pending = true;
            return true;
        } else if (pending) {
            pending = false;
            return true;
        }
        return false;
    }
}
