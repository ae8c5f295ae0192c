/*
 * A single custom view runs either a 4x4 tile-merging game or a 3x3 noughts-and-crosses game
 * against a simple computer player, chosen by the numbers flag. D-pad arrows and swipes go to
 * move(), while centre, Enter, the A button and taps go to performClick(). Both modes share the
 * cells array, the outcome code and the cursor. reset(), move() and playTurn() end with
 * invalidate(), and onDraw repaints everything from that state. onDraw also computes the board
 * geometry that touch hit-testing reuses. The best merge score is kept in the supplied
 * preferences.
 */
package net.pelvario.plazatv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Random;

final class GameBoard extends View {
    /**
     * Index triples for the three rows, three columns and two diagonals of the 3x3 grid.
     */
    private static final int[][] LINES = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6},
            {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}
    };
    /**
     * Fill colour indexed by tile level; level 7 is redirected to the last entry in onDraw.
     */
    private static final int[] TILES = {
            0xff253951, 0xff314f69, 0xff3b6881, 0xff497b8a, 0xff886647,
            0xffa47748, 0xffbd8b4f, 0xffcb9a52, 0xffd5a763, 0xffe3b56d, 0xfff3c47c
    };
    private static final int WHITE = 0xfff9f6ef;
    private static final int GOLD = 0xfff3c47c;

    /**
     * True selects the 4x4 merge game, false selects noughts and crosses.
     */
    private final boolean numbers;
    private final int side;
    /**
     * In merge mode each entry is a tile level, with 0 meaning empty. In tic mode 0 is empty, 1 is
     * the player's X and 2 is the computer's O.
     */
    private final int[] cells;
    private final Random random = new Random();
    private final SharedPreferences prefs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int best;
    private int score;
    /**
     * 0 while playing. In merge mode, 1 means won and 3 means no moves left. In tic mode it holds
     * winner(): 1 player, 2 computer, 3 draw.
     */
    private int outcome;
    /**
     * Cursor cell used only in tic mode; starts at 4, the centre.
     */
    private int selected;
    /**
     * cellSize, boardLeft and boardTop are set in onDraw. Before the first draw cellSize is 0, so
     * every tap misses the board.
     */
    private float cellSize;
    private float boardLeft;
    private float boardTop;
    private float touchX;
    private float touchY;

    GameBoard(Context context, boolean numbers, SharedPreferences prefs) {
        super(context);
        this.numbers = numbers;
        this.prefs = prefs;
        side = numbers ? 4 : 3;
        cells = new int[side * side];
        best = prefs.getInt("best_spoj_7", 0);
        setFocusableInTouchMode(true);
        setClickable(true);
        setContentDescription(getContext().getString(numbers
                ? R.string.merge_accessibility : R.string.tic_accessibility));
        reset();
    }

    /**
     * Clears the board. Merge mode starts with two spawned tiles.
     */
    private void reset() {
        for (int i = 0; i < cells.length; ++i) cells[i] = 0;
        selected = 4;
        score = 0;
        outcome = 0;
        if (numbers) {
            spawn();
            spawn();
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = getResources().getDisplayMetrics().density;
        // Keeps a 40dp strip for the status text. The board is the smaller of width minus 16dp and
        // the remaining height, centred horizontally.
        boardTop = 40 * scale;
        float margin = 8 * scale;
        float usableHeight = getHeight() - boardTop - margin * 0.75f;
        float boardSize = Math.min(getWidth() - 16 * scale, usableHeight);
        boardLeft = (getWidth() - boardSize) / 2;
        cellSize = boardSize / side;
        String status = numbers ? getContext().getString(R.string.game_score, score, best)
                : getContext().getString(R.string.tic_side);
        if (outcome != 0) {
            int ending = numbers ? (outcome == 1 ? R.string.merge_won : R.string.game_over) :
                    outcome == 1 ? R.string.tic_win : outcome == 2
                    ? R.string.tic_loss : R.string.tic_draw;
            status = getContext().getString(ending);
            status = numbers ? getContext().getString(R.string.game_end_score, status, score)
                    : getContext().getString(R.string.game_restart, status);
        }
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(17 * scale);
        paint.setColor(WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(status, getWidth() / 2f, 25 * scale, paint);
        for (int i = 0; i < cells.length; ++i) {
            // Each cell is inset 3dp on every side, leaving a 6dp gap between neighbours.
            float left = boardLeft + (i % side) * cellSize + 3 * scale;
            float top = boardTop + (i / side) * cellSize + 3 * scale;
            rect.set(left, top, left + cellSize - 6 * scale, top + cellSize - 6 * scale);
            // A winning tile (exponent 7) uses the last, gold tile colour.
            int colorIndex = cells[i] == 7 ? TILES.length - 1 : cells[i];
            paint.setColor(numbers ? TILES[colorIndex] : 0xff253951);
            canvas.drawRoundRect(rect, 8 * scale, 8 * scale, paint);
            if (!numbers && i == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * scale);
                paint.setColor(GOLD);
                canvas.drawRoundRect(rect, 8 * scale, 8 * scale, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (cells[i] != 0) {
                // Level 7 and above get dark text on the gold tile.
                paint.setColor(numbers && colorIndex >= 7 ? 0xff14263b : WHITE);
                paint.setTextSize((numbers ? 19 : 34) * scale);
                String value = numbers ? Integer.toString(cells[i]) : cells[i] == 1 ? "X" : "O";
                // Offsetting by half of ascent plus descent centres the glyphs vertically on the
                // cell.
                canvas.drawText(value, rect.centerX(), rect.centerY() -
                        (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // Repeat count 0 ignores auto-repeat from a held key, so each press acts once.
            if (event.getRepeatCount() == 0) performClick();
            return true;
        }
        // Relies on DPAD_UP, DOWN, LEFT and RIGHT being the consecutive key codes 19 to 22.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getRepeatCount() == 0) move(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (numbers) {
                float deltaX = event.getX() - touchX;
                float deltaY = event.getY() - touchY;
                // A swipe counts only past 18 raw pixels on its dominant axis. For example, dx=40
                // and dy=-25 give RIGHT.
                if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) > 18f) {
                    move(Math.abs(deltaX) > Math.abs(deltaY)
                            ? (deltaX > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT)
                            : (deltaY > 0 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP));
                }
            } else if (event.getX() >= boardLeft && event.getX() < boardLeft + cellSize * side &&
                    event.getY() >= boardTop && event.getY() < boardTop + cellSize * side) {
                // Turns the tap into row * side + column.
                selected = (int) ((event.getY() - boardTop) / cellSize) * side +
                        (int) ((event.getX() - boardLeft) / cellSize);
                performClick();
            }
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        // Merge mode restarts on any click. Tic mode restarts after a finished game, otherwise
        // plays on the selected cell only if it is empty.
        if (numbers || outcome != 0) reset();
        else if (cells[selected] == 0) playTurn();
        return true;
    }

    private void move(int direction) {
        if (outcome != 0) return;
        if (numbers) moveNumbers(direction);
        else {
            // Cursor moves stop at the grid edges instead of wrapping.
            int x = selected % side;
            int y = selected / side;
            if (direction == KeyEvent.KEYCODE_DPAD_LEFT && x > 0) --selected;
            else if (direction == KeyEvent.KEYCODE_DPAD_RIGHT && x < side - 1) ++selected;
            else if (direction == KeyEvent.KEYCODE_DPAD_UP && y > 0) selected -= side;
            else if (direction == KeyEvent.KEYCODE_DPAD_DOWN && y < side - 1) selected += side;
        }
        invalidate();
    }

    /**
     * For each line, tiles are read from the edge they move toward, gaps are squeezed out, and
     * equal neighbours merge into level + 1. For example, moving left turns [1,1,1,0] into
     * [2,1,0,0]. Each merge adds the new level to the score. A new tile spawns only if the board
     * changed.
     */
    private void moveNumbers(int direction) {
        int[] original = cells.clone();
        for (int line = 0; line < side; ++line) {
            int[] compact = new int[side];
            int count = 0;
            for (int i = 0; i < side; ++i) {
                int value = cells[position(direction, line, i)];
                if (value != 0) compact[count++] = value;
            }
            int write = 0;
            for (int read = 0; read < count; ++read) {
                int value = compact[read];
                // ++read skips the merged partner, so a tile merges at most once per move.
                if (read + 1 < count && compact[read + 1] == value) {
                    value += 1;
                    score += value;
                    if (value == 7) outcome = 1;
                    ++read;
                }
                cells[position(direction, line, write++)] = value;
            }
            while (write < side) cells[position(direction, line, write++)] = 0;
        }
        if (!Arrays.equals(original, cells)) spawn();
        if (score > best) {
            best = score;
            prefs.edit().putInt("best_spoj_7", best).apply();
        }
        // Checked after the spawn, so a board that was just filled ends the game when no
        // neighbours match.
        if (outcome == 0 && !hasMove()) outcome = 3;
    }

    private int position(int direction, int line, int index) {
        if (direction == KeyEvent.KEYCODE_DPAD_UP) return index * side + line;
        if (direction == KeyEvent.KEYCODE_DPAD_DOWN) return (side - 1 - index) * side + line;
        if (direction == KeyEvent.KEYCODE_DPAD_LEFT) return line * side + index;
        return line * side + side - 1 - index;
    }

    private void spawn() {
        int[] free = new int[cells.length];
        int count = 0;
        for (int i = 0; i < cells.length; ++i) if (cells[i] == 0) free[count++] = i;
        // nextInt(5) == 0 spawns level 2 about one time in five, and level 1 otherwise.
        if (count > 0) cells[free[random.nextInt(count)]] = random.nextInt(5) == 0 ? 2 : 1;
    }

    private boolean hasMove() {
        for (int i = 0; i < cells.length; ++i) {
            // Checking only the right and lower neighbours still covers every adjacent pair.
            if (cells[i] == 0 || i % side < side - 1 && cells[i] == cells[i + 1] ||
                    i / side < side - 1 && cells[i] == cells[i + side]) return true;
        }
        return false;
    }

    private void playTurn() {
        cells[selected] = 1;
        outcome = winner();
        if (outcome != 0) {
            invalidate();
            return;
        }
        // The computer first takes a winning cell, then blocks the player's winning cell, then
        // takes the centre, then picks a random empty cell. The loop ends because winner()
        // returned 0, which means an empty cell remains.
        int move = winningMove(2);
        if (move < 0) move = winningMove(1);
        if (move < 0 && cells[4] == 0) move = 4;
        if (move < 0) {
            do move = random.nextInt(cells.length); while (cells[move] != 0);
        }
        cells[move] = 2;
        outcome = winner();
        invalidate();
    }

    /**
     * Places the player's mark in each empty cell in turn and restores it before testing the next.
     */
    private int winningMove(int player) {
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i] != 0) continue;
            cells[i] = player;
            int result = winner();
            cells[i] = 0;
            if (result == player) return i;
        }
        return -1;
    }

    /**
     * Lines are checked before fullness, so a full board with a line returns the winner rather
     * than 3.
     */
    private int winner() {
        for (int[] line : LINES) {
            if (cells[line[0]] != 0 && cells[line[0]] == cells[line[1]] &&
                    cells[line[0]] == cells[line[2]]) return cells[line[0]];
        }
        for (int cell : cells) if (cell == 0) return 0;
        return 3;
    }
}
