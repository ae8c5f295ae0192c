/*
 * Walks the games menu on the running app through AppDriver. Each board is opened from its menu
 * text, found as the focused view, and played with remote keys, plus a touch for the computer
 * game. Back leaves each board so the next menu entry can be clicked.
 */
package net.pelvario.plazatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;

public class GamesTest extends AppDriver {
    private View board() {
        // The board opened last takes focus, so the focused view is the board under test. The
        // assertion message names whatever had focus otherwise.
        View focused = app().getWindow().getDecorView().findFocus();
        assertTrue(String.valueOf(focused), focused instanceof GameBoard || focused instanceof OfflineGameBoard);
        return focused;
    }

    /**
     * A down and an up at the same point and time, which the board handles as a tap.
     */
    private static void tap(View board, float x, float y) {
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void gamesOpenFromTheMenuAndPlayByRemoteAndTouch() {
        grant();
        click(text(R.string.guest_entertainment));
        click(text(R.string.games));
        click(text(R.string.tic_game));
        View tic = board();
        press("ok");
        int[] cells = (int[]) get(tic, "cells");
        assertEquals(1, cells[4]);
        assertEquals(1, Arrays.stream(cells).filter(cell -> cell == 2).count());
        // The computer took exactly one cell. If it took cell 0, then cell 2, also in the top row,
        // is still free.
        int free = cells[0] == 0 ? 0 : 2;
        // Drawing once into an offscreen bitmap of the board's size sets the geometry fields that
        // are read next.
        tic.draw(new Canvas(Bitmap.createBitmap(tic.getWidth(), tic.getHeight(), Bitmap.Config.ARGB_8888)));
        float size = (float) get(tic, "cellSize");
        // Aims at column free%3 (0 or 2) of the top row. x is the board's left edge plus that
        // column and a half in cells, and y is half a cell below the top.
        tap(tic, (float) get(tic, "boardLeft") + (free % 3 + 0.5f) * size,
                (float) get(tic, "boardTop") + 0.5f * size);
        assertEquals(1, cells[free]);
        press("back");

        click(text(R.string.merge_game));
        View merge = board();
        int[] before = ((int[]) get(merge, "cells")).clone();
        // On a fresh board at least one of the four moves must shift a tile.
        press("left", "up", "right", "down");
        assertFalse(Arrays.equals(before, (int[]) get(merge, "cells")));
        press("back");

        for (OfflineGameBoard.Game game : OfflineGameBoard.Game.values()) {
            click(text(game.title));
            View offline = board();
            int cursor = (int) get(offline, "cursor");
            // After three moves the cursor must differ from its start. The maze opens with right
            // because its start tile is walled on the left and above.
            press(game == OfflineGameBoard.Game.MAZE ? "right" : "down", "down", "right");
            assertTrue(game + " cursor", cursor != (int) get(offline, "cursor"));
            press("back");
        }
    }
}
