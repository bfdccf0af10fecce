/*
 * Drives the 2048 game under Robolectric through GameLogic moves, synthesized touches and menu
 * clicks, then checks cells, score, empty-cell counts, game state and dialogs. Each test lays out
 * a board with setBoard and reads it back with row. Tests that need the view or dialogs start
 * MainActivity through startGame, which turns off the first-start instructions. The rest use a
 * bare GameLogic from plainGame. Persistence tests save and load through the default
 * SharedPreferences, whose keys differ per board size.
 */
package com.fennevio.game2048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GameTest extends GameTestBase {
    /**
     * Builds a game of the given size on the application context with null as the second argument,
     * so moves, save and load can be tested without an activity.
     */
    private GameLogic plainGame(int size) {
        return new GameLogic(RuntimeEnvironment.getApplication(), null, size);
    }

    @Test
    public void swipeMovesAndMergesEachTileOncePerMoveAndScores() {
        MainActivity activity = startGame();
        GameLogic game = MainActivity.gameView.board;
        // Each tile merges at most once per move: row 0 (2,2,2,2) becomes 4,4 rather than 8, and
        // row 1 (4,_,4,8) becomes 8,8 rather than 16.
        setBoard(game, new int[][]{{2, 2, 2, 2}, {4, 0, 4, 8}, {0, 0, 0, 0}, {0, 0, 0, 2}});
        long now = android.os.SystemClock.uptimeMillis();
        // Action 0 is a press at (200,200) and action 1 a release at (20,210), so dx is -180
        // against dy 10, which reads as a left swipe.
        MainActivity.gameView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, 200, 200, 0));
        MainActivity.gameView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 1, 20, 210, 0));
        assertEquals(4, row(game, 0)[0]);
        assertEquals(4, row(game, 0)[1]);
        assertEquals(8, row(game, 1)[0]);
        assertEquals(8, row(game, 1)[1]);
        assertEquals(2, row(game, 3)[0]);
        // The score is the sum of the merged values, 4 + 4 + 8 = 16, and the high score follows
        // because it started at zero.
        assertEquals(16, game.score);
        assertEquals(16, game.highScore);
        // After the move, five tiles remain and one new tile spawns, which leaves 16 - 6 = 10
        // empty cells.
        assertEquals(10, game.grid.getEmptyPositions().size());
        assertTrue(game.canUndo);
    }

    @Test
    public void moveThatChangesNothingAddsNoTile() {
        GameLogic game = plainGame(4);
        setBoard(game, new int[][]{{2, 4, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        // Both tiles already touch the left and top edges, and 2 and 4 cannot merge, so LEFT and
        // UP change nothing. No tile spawns, 14 cells stay empty and no undo state is recorded.
        game.move(GameLogic.LEFT);
        game.move(GameLogic.UP);
        assertEquals(14, game.grid.getEmptyPositions().size());
        assertFalse(game.canUndo);
        // DOWN does move both tiles to row 3, so exactly one tile spawns: 16 - 3 = 13 empty cells.
        game.move(GameLogic.DOWN);
        assertEquals(2, row(game, 3)[0]);
        assertEquals(4, row(game, 3)[1]);
        assertEquals(13, game.grid.getEmptyPositions().size());
    }

    @Test
    public void reaching2048ShowsWinAlertAndContinueGoesOn() {
        MainActivity activity = startGame();
        GameLogic game = MainActivity.gameView.board;
        // Merging the two 1024 tiles makes 2048, which switches the game into GAME_WIN and posts
        // the win dialog that idle() then shows.
        setBoard(game, new int[][]{{1024, 1024, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        game.move(GameLogic.LEFT);
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(GameLogic.GAME_WIN, game.gameState);
        // While the state is GAME_WIN, a move must leave the board alone, so the 2048 tile stays
        // in column 0.
        game.move(GameLogic.RIGHT);
        assertEquals(2048, row(game, 0)[0]);
        // The positive button moves the game to GAME_CONTINUED, after which moves work again: the
        // lone 2048 slides to column 3.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(GameLogic.GAME_CONTINUED, game.gameState);
        setBoard(game, new int[][]{{2048, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        game.move(GameLogic.RIGHT);
        assertEquals(2048, row(game, 0)[3]);
    }

    @Test
    public void noMoveLeftShowsGameOverAndUndoRestoresTheMove() {
        MainActivity activity = startGame();
        GameLogic game = MainActivity.gameView.board;
        // The only empty cell is row 3, column 1, and no two neighbours are equal. After LEFT and
        // the spawned tile, the test expects no move left.
        setBoard(game, new int[][]{{8, 16, 8, 16}, {16, 8, 16, 8}, {8, 16, 8, 16}, {32, 0, 64, 128}});
        game.score = 100;
        game.move(GameLogic.LEFT);
        idle();
        assertEquals(GameLogic.GAME_LOST, game.gameState);
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("Undo", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Undo restores the board and the score from before the losing move, and returns the state
        // to GAME_NORMAL. Only one step is kept, so canUndo is false afterwards.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(new int[]{32, 0, 64, 128}, row(game, 3));
        assertEquals(GameLogic.GAME_NORMAL, game.gameState);
        assertEquals(100, game.score);
        assertFalse(game.canUndo);
    }

    @Test
    public void newGameFromMenuAfterConfirmation() {
        MainActivity activity = startGame();
        GameLogic game = MainActivity.gameView.board;
        setBoard(game, new int[][]{{2, 4, 8, 16}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        game.score = 50;
        shadowOf(activity).clickMenuItem(R.id.menu_new_game);
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The negative button cancels the confirmation, so the board and the score of 50 stay as
        // they were.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(50, game.score);
        shadowOf(activity).clickMenuItem(R.id.menu_new_game);
        idle();
        // Confirming resets the score and deals a new board of two tiles: 16 - 2 = 14 empty cells.
        click((AlertDialog) latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, game.score);
        assertEquals(14, game.grid.getEmptyPositions().size());
    }

    @Test
    public void eachBoardSizeKeepsItsOwnSavedGame() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        GameLogic four = plainGame(4);
        setBoard(four, new int[][]{{2, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 4}});
        four.score = 12;
        four.save();
        GameLogic five = plainGame(5);
        setBoard(five, new int[][]{{0, 8, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 16}});
        five.score = 40;
        five.save();
        // Keys show the per-size scheme: size 4 stores cell (0,0) as "0 0" with no suffix, while
        // size 5 stores cell (4,4) as "4 4 5" and its score as "score 5".
        assertEquals(2, prefs.getInt("0 0", 0));
        assertEquals(16, prefs.getInt("4 4 5", 0));
        assertEquals(40, prefs.getLong("score 5", 0));

        GameLogic loadedFour = plainGame(4);
        loadedFour.load();
        GameLogic loadedFive = plainGame(5);
        loadedFive.load();
        assertArrayEquals(new int[]{2, 0, 0, 0}, row(loadedFour, 0));
        assertEquals(12, loadedFour.score);
        assertArrayEquals(new int[]{0, 8, 0, 0, 0}, row(loadedFive, 0));
        assertEquals(40, loadedFive.score);
        // The last game loaded was the size-5 one, so the current-size preference reads "5".
        assertEquals("5", prefs.getString("pref_tile_size_current", null));
    }

    @Test
    public void gameIsSavedOnPauseAndLoadedOnStart() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_instructions_on_init", false).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        setBoard(MainActivity.gameView.board, new int[][]{{0, 0, 0, 0}, {0, 64, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        // Pausing saves the board. The next activity loads it with the 64 tile and 15 empty cells,
        // so loading adds no new tile.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertArrayEquals(new int[]{0, 64, 0, 0}, row(MainActivity.gameView.board, 1));
        assertEquals(15, MainActivity.gameView.board.grid.getEmptyPositions().size());
    }

    @Test
    public void instructionsShowOnFirstStartOnly() {
        // The instructions preference is left unset here, so the first start shows the
        // instructions dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Only after the positive button is the dialog gone, and the preference is stored as false
        // so later starts skip it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_show_instructions_on_init", true));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The second start shows no new dialog; the latest dialog is still the first one.
        assertSame(dialog, latestDialog());
        // The menu entry still opens the instructions on demand.
        shadowOf(activity).clickMenuItem(R.id.menu_instructions);
        idle();
        assertTrue(latestDialog().isShowing());
    }
}
