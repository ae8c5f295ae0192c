/*
 * Drives the board games directly, without an activity, by writing cell values into each board's
 * live arrays, sending key events or clicks, and reading private fields back through
 * AppDriver.get. A GameBoard built with true holds 16 cells and plays the merging game; built with
 * false it holds nine cells and plays against the computer. OfflineGameBoard covers its memory,
 * maze and odd-tile games. The tests rely on the arrays staying the same objects across moves, so
 * arrays fetched earlier keep showing each move.
 */
package net.pelvario.plazatv;

import static android.view.KeyEvent.*;
import static net.pelvario.plazatv.AppDriver.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The merging game records its best score in this store, and the assertions read it back under
     * its own key.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("games", Context.MODE_PRIVATE);

    /**
     * Writes a private field by reflection. getDeclaredField only finds fields declared on the
     * board's own class, not inherited ones.
     */
    private static void set(Object board, String name, Object value) throws Exception {
        Field field = board.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(board, value);
    }

    /**
     * Sends only the key-down half, which is enough for the boards to act.
     */
    private static void key(View board, int code) {
        board.onKeyDown(code, new KeyEvent(ACTION_DOWN, code));
    }

    /**
     * Overwrites the first values.length cells in place and returns that same array, so later
     * moves show up in it. Cells beyond the given values keep whatever the board already held.
     */
    private static int[] board(GameBoard game, int... values) throws Exception {
        int[] cells = get(game, "cells");
        System.arraycopy(values, 0, cells, 0, values.length);
        return cells;
    }

    @Test
    public void mergeMovesMergeOncePerTileSpawnOnlyOnChangeAndKeepBest() throws Exception {
        GameBoard game = new GameBoard(context, true, prefs);
        int[] cells = board(game, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        key(game, KEYCODE_DPAD_LEFT);
        // Each tile merges at most once, so 1,1,1,1 becomes 2,2 rather than a single 3.
        assertArrayEquals(new int[] {2, 2}, Arrays.copyOf(cells, 2));
        // Exactly one new tile, a 1 or a 2, appears in the other fourteen cells, because the move
        // changed the board.
        assertEquals(1, Arrays.stream(cells, 2, 16).filter(v -> v == 1 || v == 2).count());
        assertEquals(0, Arrays.stream(cells, 2, 16).filter(v -> v > 2).count());
        assertEquals(4, (int) get(game, "score"));
        // The stored best follows the score: 4 here after two merges into 2, and 7 in the next
        // test after one merge into 7.
        assertEquals(4, prefs.getInt("best_spoj_7", 0));
        // Every tile already sits at the top and no column has equal neighbours (2 over 3 in the
        // first one). Moving up therefore changes nothing and spawns no tile.
        board(game, 2, 2, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        int[] before = cells.clone();
        key(game, KEYCODE_DPAD_UP);
        assertArrayEquals(before, cells);
    }

    @Test
    public void sevenWinsEvenWithNoMoveLeftAndAFullStuckBoardEnds() throws Exception {
        GameBoard game = new GameBoard(context, true, prefs);
        // Only the leading 6,6 pair can merge; no other row or column holds equal neighbours.
        int[] cells = board(game, 6, 6, 3, 5, 4, 5, 4, 3, 5, 4, 3, 4, 4, 3, 4, 3);
        key(game, KEYCODE_DPAD_LEFT);
        assertArrayEquals(new int[] {7, 3, 5}, Arrays.copyOf(cells, 3));
        // Outcome 1 marks the win on reaching 7.
        assertEquals(1, (int) get(game, "outcome"));
        assertEquals(7, prefs.getInt("best_spoj_7", 0));
        game = new GameBoard(context, true, prefs);
        // A full board with no equal neighbours in any row or column, so no move is possible.
        board(game, 1, 2, 1, 2, 4, 5, 4, 3, 5, 4, 3, 4, 4, 3, 4, 3);
        key(game, KEYCODE_DPAD_LEFT);
        // Outcome 3 marks the ended game, even though the key press changed nothing.
        assertEquals(3, (int) get(game, "outcome"));
        // A click on an ended game starts a new one with two tiles, leaving 14 empty cells.
        game.performClick();
        assertEquals(0, (int) get(game, "outcome"));
        assertEquals(14, Arrays.stream((int[]) get(game, "cells")).filter(v -> v == 0).count());
    }

    @Test
    public void computerWinsElseBlocksElseTakesCentre() throws Exception {
        // The selection starts on centre cell 4, so up then left lands on cell 0.
        GameBoard game = new GameBoard(context, false, prefs);
        key(game, KEYCODE_DPAD_UP);
        key(game, KEYCODE_DPAD_LEFT);
        key(game, KEYCODE_DPAD_CENTER);
        int[] cells = get(game, "cells");
        // The player's mark is 1, and the computer answered with 2 on the free centre.
        assertArrayEquals(new int[] {1, 0, 0, 0, 2, 0, 0, 0, 0}, cells);
        set(game, "selected", 1);
        // The player now holds 0 and 1, so the computer blocks the top row at cell 2.
        game.performClick();
        assertEquals(2, cells[2]);
        // The computer holds 3 and 4, and the player threatens 0,1,2 once cell 1 is played.
        board(game, 1, 0, 0, 2, 2, 0, 0, 0, 1);
        set(game, "selected", 1);
        game.performClick();
        // The computer completes its own row at 5 instead of blocking at 2, so winning comes
        // before blocking.
        assertArrayEquals(new int[] {1, 1, 0, 2, 2, 2, 0, 0, 1}, cells);
        // Outcome 2 marks a computer win, and the next click clears all nine cells.
        assertEquals(2, (int) get(game, "outcome"));
        game.performClick();
        assertArrayEquals(new int[9], cells);
        assertEquals(0, (int) get(game, "outcome"));
    }

    @Test
    public void playerMovesOnlyOnEmptyCellsAndCanWin() throws Exception {
        GameBoard game = new GameBoard(context, false, prefs);
        key(game, KEYCODE_ENTER);
        int[] cells = get(game, "cells");
        // Enter places the player's 1 on the selected centre cell, and the computer answers with
        // exactly one 2.
        assertEquals(1, cells[4]);
        assertEquals(1, Arrays.stream(cells).filter(v -> v == 2).count());
        int[] before = cells.clone();
        // Clicking the already filled centre again leaves the board unchanged.
        game.performClick();
        assertArrayEquals(before, cells);
        board(game, 1, 1, 0, 2, 0, 2, 0, 0, 0);
        set(game, "selected", 2);
        game.performClick();
        // Filling cell 2 completes the top row, so outcome 1 marks the player's win.
        assertArrayEquals(new int[] {1, 1, 1, 2, 0, 2, 0, 0, 0}, cells);
        assertEquals(1, (int) get(game, "outcome"));
    }

    @Test
    public void memoryKeepsPairsHidesMismatchesAndWinsWithEightPairs() throws Exception {
        OfflineGameBoard game = new OfflineGameBoard(context, OfflineGameBoard.Game.MEMORY);
        // Attaching the board to an activity window lets its delayed hiding of a mismatched pair
        // run on the main looper that the test advances.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(game);
        int[] tiles = get(game, "tiles");
        // Each value appears on two tiles, so if tile 1 matches tile 0 then tile 2 cannot.
        int other = tiles[1] != tiles[0] ? 1 : 2;
        // The cursor starts on tile 0, so this click opens the first pick.
        game.performClick();
        set(game, "cursor", other);
        game.performClick();
        assertEquals(other, (int) get(game, "second"));
        set(game, "cursor", 3);
        // While a mismatched pair is showing, a third click does not start a new pick.
        game.performClick();
        assertEquals(0, (int) get(game, "first"));
        // The mismatch stays visible at 849 ms, and both picks reset to -1 at 850 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(849));
        assertEquals(other, (int) get(game, "second"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(-1, (int) get(game, "first"));
        assertEquals(-1, (int) get(game, "second"));
        // Clicking both tiles of each value in turn matches all eight pairs, one point each.
        for (int value = 1; value <= 8; value++)
            for (int i = 0; i < 16; i++)
                if (tiles[i] == value) {
                    set(game, "cursor", i);
                    game.performClick();
                }
        assertEquals(8, (int) get(game, "score"));
        assertTrue(get(game, "won"));
        // A click after the win starts a new round with the score back at 0.
        game.performClick();
        assertEquals(0, (int) get(game, "score"));
    }

    @Test
    public void mazeMovesOnlyOntoOpenTilesAndExitWins() throws Exception {
        OfflineGameBoard game = new OfflineGameBoard(context, OfflineGameBoard.Game.MAZE);
        // The maze is eleven tiles wide, so a vertical step moves 11 indices, and value 1 marks an
        // open tile.
        int[] tiles = get(game, "tiles");
        // Start tile 12 (row 1, column 1) is walled on its left and above, so neither move goes
        // anywhere or scores.
        key(game, KEYCODE_DPAD_LEFT);
        key(game, KEYCODE_DPAD_UP);
        assertEquals(12, (int) get(game, "cursor"));
        assertEquals(0, (int) get(game, "score"));
        // The exit is the second-last tile of the second-last row. It is entered from above when
        // that tile is open, otherwise from the left.
        int exit = tiles.length - 11 - 2;
        boolean fromAbove = tiles[exit - 11] == 1;
        set(game, "cursor", fromAbove ? exit - 11 : exit - 1);
        key(game, fromAbove ? KEYCODE_DPAD_DOWN : KEYCODE_DPAD_RIGHT);
        assertEquals(exit, (int) get(game, "cursor"));
        // Reaching the exit scores 1 and wins, and after that moves leave the cursor where it is.
        assertEquals(1, (int) get(game, "score"));
        assertTrue(get(game, "won"));
        key(game, KEYCODE_DPAD_LEFT);
        assertEquals(exit, (int) get(game, "cursor"));
    }

    @Test
    public void oddTileHitScoresAndMovesElsewhereMissCounts() throws Exception {
        OfflineGameBoard game = new OfflineGameBoard(context, OfflineGameBoard.Game.ODD);
        int odd = get(game, "oddTile");
        set(game, "cursor", odd);
        // The A button selects like a click. A hit scores and moves the odd tile to another index.
        key(game, KEYCODE_BUTTON_A);
        assertEquals(1, (int) get(game, "score"));
        assertNotEquals(odd, (int) get(game, "oddTile"));
        // The cursor still sits on the old index, which is no longer odd, so this click counts a
        // miss and the score stays at 1.
        game.performClick();
        assertEquals(1, (int) get(game, "misses"));
        assertEquals(1, (int) get(game, "score"));
    }
}
