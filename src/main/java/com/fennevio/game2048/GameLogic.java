package com.fennevio.game2048;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The rules of the game on one board: moves, merges, score, undo, win and game over, and the saved
 * game of each board size in the default preferences.
 */
public class GameLogic {
    public static final int GAME_NORMAL = 0;
    public static final int GAME_WIN = 1;
    public static final int GAME_LOST = 2;
    public static final int GAME_CONTINUED = 3;

    public static final int UP = 0;
    public static final int RIGHT = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;

    static final long MOVE_MILLIS = 100;
    static final long SPAWN_MILLIS = 200;
    static final int WINNING_VALUE = 2048;

    private final Context context;
    private final GameView view;
    public final int size;
    public final GameBoard grid;
    public final AnimationQueue animations;
    public long score;
    public long highScore;
    long undoScore;
    public int gameState = GAME_NORMAL;
    int undoGameState = GAME_NORMAL;
    public boolean canUndo;

    public GameLogic(Context context, GameView view, int size) {
        this.context = context;
        this.view = view;
        this.size = size;
        grid = new GameBoard(size, size);
        animations = new AnimationQueue(size, size);
    }

    public void newGame() {
        grid.clearCells();
        grid.clearUndo();
        animations.clearAll();
        score = 0;
        gameState = GAME_NORMAL;
        canUndo = false;
        addRandomTile();
        addRandomTile();
        refresh();
    }

    public void continueGame() {
        gameState = GAME_CONTINUED;
        refresh();
    }

    public void undo() {
        if (!canUndo) {
            return;
        }
        grid.restoreSnapshot();
        animations.clearAll();
        score = undoScore;
        gameState = undoGameState;
        canUndo = false;
        refresh();
    }

    private void addRandomTile() {
        Position cell = grid.randomEmptyPosition();
        if (cell != null) {
            Tile tile = new Tile(cell, Math.random() < 0.9 ? 2 : 4);
            grid.placeCell(tile);
            animations.addEntry(tile.getRow(), tile.getColumn(), tile.getValue(), SPAWN_MILLIS, MOVE_MILLIS, null);
        }
    }

    /**
     * Moves every tile as far as it goes in the direction; two equal tiles merge once per move.
     */
    public void move(int direction) {
        if (gameState == GAME_WIN || gameState == GAME_LOST) {
            return;
        }
        animations.clearAll();
        grid.snapshot();
        long scoreBefore = score;
        int stateBefore = gameState;
        int dRow = direction == UP ? -1 : direction == DOWN ? 1 : 0;
        int dCol = direction == LEFT ? -1 : direction == RIGHT ? 1 : 0;
        boolean moved = false;
        Tile[][] merged = new Tile[size][size];
        for (int i = 0; i < size; i++) {
            int row = dRow > 0 ? size - 1 - i : i;
            for (int j = 0; j < size; j++) {
                int col = dCol > 0 ? size - 1 - j : j;
                Tile tile = grid.getCell(row, col);
                if (tile == null) {
                    continue;
                }
                int toRow = row;
                int toCol = col;
                while (grid.isInside(toRow + dRow, toCol + dCol) && grid.getCell(toRow + dRow, toCol + dCol) == null) {
                    toRow += dRow;
                    toCol += dCol;
                }
                Tile next = grid.getCell(toRow + dRow, toCol + dCol);
                if (next != null && next.getValue() == tile.getValue() && merged[next.getRow()][next.getColumn()] == null) {
                    Tile sum = new Tile(next, tile.getValue() * 2);
                    sum.setMergedFrom(new Tile[]{tile, next});
                    grid.removeCell(tile);
                    grid.placeCell(sum);
                    merged[sum.getRow()][sum.getColumn()] = sum;
                    animations.addEntry(sum.getRow(), sum.getColumn(), tile.getValue(), MOVE_MILLIS, 0, new int[]{row, col});
                    animations.addEntry(sum.getRow(), sum.getColumn(), sum.getValue(), SPAWN_MILLIS, MOVE_MILLIS, null);
                    score += sum.getValue();
                    highScore = Math.max(highScore, score);
                    if (sum.getValue() == WINNING_VALUE && gameState == GAME_NORMAL) {
                        gameState = GAME_WIN;
                    }
                    moved = true;
                } else if (toRow != row || toCol != col) {
                    grid.removeCell(tile);
                    tile.setPosition(new Position(toRow, toCol));
                    grid.placeCell(tile);
                    animations.addEntry(toRow, toCol, tile.getValue(), MOVE_MILLIS, 0, new int[]{row, col});
                    moved = true;
                }
            }
        }
        if (!moved) {
            return;
        }
        grid.stashSnapshot();
        undoScore = scoreBefore;
        undoGameState = stateBefore;
        canUndo = true;
        addRandomTile();
        if (gameState == GAME_WIN) {
            DialogHelper.showWinAlert(context, movesAvailable());
        } else if (!movesAvailable()) {
            gameState = GAME_LOST;
            DialogHelper.showGameOver(context);
        }
        refresh();
    }

    public boolean movesAvailable() {
        if (grid.hasEmptyCell()) {
            return true;
        }
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int value = grid.getCell(row, col).getValue();
                Tile right = grid.getCell(row, col + 1);
                Tile down = grid.getCell(row + 1, col);
                if ((right != null && right.getValue() == value) || (down != null && down.getValue() == value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void refresh() {
        if (view != null) {
            view.startAnimations();
        }
    }

    /**
     * The 4x4 board's keys have no suffix, every other size's end in " N".
     */
    static String suffix(int size) {
        return size == 4 ? "" : " " + size;
    }

    public void save() {
        String s = suffix(size);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                String key = row + " " + col + s;
                putCell(editor, key, grid.cells[row][col]);
                putCell(editor, "undo" + key, grid.undoCells[row][col]);
            }
        }
        editor.putLong("score" + s, score);
        editor.putLong("high score temp" + s, highScore);
        editor.putLong("undo score" + s, undoScore);
        editor.putBoolean("can undo" + s, canUndo);
        editor.putInt("game state" + s, gameState);
        editor.putInt("undo game state" + s, undoGameState);
        editor.commit();
    }

    private static void putCell(SharedPreferences.Editor editor, String key, Tile tile) {
        if (tile == null) {
            editor.remove(key);
        } else {
            editor.putInt(key, tile.getValue());
        }
    }

    /**
     * Loads the saved game of this board size, or starts a new one when none is saved.
     */
    public void load() {
        String s = suffix(size);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_tile_size_current", String.valueOf(size)).commit();
        grid.clearCells();
        grid.clearUndo();
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                String key = row + " " + col + s;
                int value = prefs.getInt(key, 0);
                if (value > 0) {
                    grid.placeCell(new Tile(row, col, value));
                }
                value = prefs.getInt("undo" + key, 0);
                if (value > 0) {
                    grid.undoCells[row][col] = new Tile(row, col, value);
                }
            }
        }
        score = prefs.getLong("score" + s, 0);
        highScore = prefs.getLong("high score temp" + s, 0);
        undoScore = prefs.getLong("undo score" + s, 0);
        canUndo = prefs.getBoolean("can undo" + s, false);
        gameState = prefs.getInt("game state" + s, GAME_NORMAL);
        undoGameState = prefs.getInt("undo game state" + s, GAME_NORMAL);
        if (grid.getEmptyPositions().size() == size * size) {
            newGame();
        } else if (gameState == GAME_WIN) {
            DialogHelper.showWinAlert(context, movesAvailable());
        } else if (gameState == GAME_LOST) {
            DialogHelper.showGameOver(context);
        }
    }
}
