/*
 * A focusable custom View that runs one of three D-pad games on a square grid. MEMORY is a 4×4
 * pairs game, MAZE an 11×11 maze, and ODD a 4×4 find-the-odd-tile game. tiles holds card values
 * for memory and 1 (path) or 0 (wall) for the maze. cursor is the selected cell index in row-major
 * order. onKeyDown moves the cursor. Select keys go through performClick, which applies the rule
 * of the current game, and onDraw paints everything from the fields. reset starts a new round and
 * must cancel any pending hidePair first.
 */
package net.pelvario.plazatv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

final class OfflineGameBoard extends View {
    private static final int GOLD = 0xFFF3C47C;

    enum Game {
        MEMORY(R.string.memory_game, R.string.memory_hint),
        MAZE(R.string.maze_game, R.string.maze_hint),
        ODD(R.string.odd_game, R.string.odd_hint);

        final int title;
        final int hint;

        Game(int title, int hint) {
            this.title = title;
            this.hint = hint;
        }
    }

    private final Game game;
    private final int side;
    private final int[] tiles;
    /**
     * Sized for the 16 memory cards. Only the memory game reads or writes this array.
     */
    private final boolean[] matched = new boolean[16];
    private final Random random = new Random();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Runs 850 ms after a mismatch to turn both cards back. While second is not -1, performClick
     * ignores further picks.
     */
    private final Runnable hidePair = () -> {
        first = -1;
        second = -1;
        invalidate();
    };
    private int first = -1;
    private int second = -1;
    private int cursor;
    private int score;
    private int misses;
    private int oddTile;
    private boolean won;

    /**
     * Indexed up, down, left, right. This matches KEYCODE_DPAD_UP through DPAD_RIGHT being
     * consecutive codes, so onKeyDown can index these arrays with keyCode minus DPAD_UP.
     */
    private static final int[] ROW_DELTA = {-1, 1, 0, 0};
    private static final int[] COL_DELTA = {0, 0, -1, 1};

    OfflineGameBoard(Context context, Game game) {
        super(context);
        this.game = game;
        // The maze needs an odd side so that rooms sit on odd coordinates inside a solid border.
        // The other games use a 4×4 grid.
        this.side = game == Game.MAZE ? 11 : 4;
        this.tiles = new int[side * side];
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setTypeface(Typeface.DEFAULT_BOLD);
        setFocusableInTouchMode(true);
        setClickable(true);
        setContentDescription(context.getString(game.hint));
        reset();
    }

    private void reset() {
        // Cancelling first stops a hide scheduled in the previous round from clearing a pick made
        // in the new one.
        removeCallbacks(hidePair);
        cursor = 0;
        score = 0;
        misses = 0;
        first = second = -1;
        won = false;
        if (game == Game.MEMORY) {
            ArrayList<Integer> values = new ArrayList<>();
            // i / 2 + 1 maps 0 and 1 to 1, and so on up to 14 and 15 mapping to 8. This gives
            // eight values, each appearing exactly twice.
            for (int i = 0; i < 16; i++) values.add(i / 2 + 1);
            Collections.shuffle(values, random);
            for (int i = 0; i < 16; i++) tiles[i] = values.get(i);
            Arrays.fill(matched, false);
        } else if (game == Game.MAZE) {
            makeMaze();
            // The player starts at row 1, column 1 (index 12 on the 11-wide grid). That is the
            // room where carving began.
            cursor = side + 1;
        } else {
            // For ODD the cursor starts at 0 like the other games; only the odd tile is random.
            oddTile = random.nextInt(16);
        }
        invalidate();
    }

    /**
     * Randomized depth-first carving. Rooms lie on odd rows and columns, and each step jumps two
     * cells and opens the wall between them at the midpoint index. For example, going from 12
     * (1,1) to 14 (1,3) opens 13, and going from 12 to 34 (3,1) opens 23 (2,1). The stack
     * backtracks until every reachable room is visited, so every room joins one connected maze.
     */
    private void makeMaze() {
        Arrays.fill(tiles, 0);
        final int start = side + 1;
        tiles[start] = 1;
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        stack.push(start);
        while (!stack.isEmpty()) {
            int current = stack.peek();
            ArrayList<Integer> options = new ArrayList<>(4);
            for (int i = 0; i < ROW_DELTA.length; i++) {
                int row = current / side + ROW_DELTA[i] * 2;
                int col = current % side + COL_DELTA[i] * 2;
                // Candidates on row or column 0 or side-1 are skipped, so the outer ring is never
                // carved.
                if (row <= 0 || row >= side - 1 || col <= 0 || col >= side - 1) continue;
                int next = row * side + col;
                if (tiles[next] == 0) options.add(next);
            }
            if (options.isEmpty()) {
                stack.pop();
                continue;
            }
            int next = options.get(random.nextInt(options.size()));
            tiles[(current + next) / 2] = 1;
            tiles[next] = 1;
            stack.push(next);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Non-direction keys give a direction outside 0 to 3 and fall through to the select and
        // default branches.
        int direction = keyCode - KeyEvent.KEYCODE_DPAD_UP;
        if (direction >= 0 && direction < ROW_DELTA.length) {
            // Key repeats are ignored, so holding a direction moves only one cell. A won board
            // does not move.
            if (!won && event.getRepeatCount() == 0) {
                int row = cursor / side + ROW_DELTA[direction];
                int col = cursor % side + COL_DELTA[direction];
                if (row >= 0 && col >= 0 && row < side && col < side) {
                    int next = row * side + col;
                    // In the maze the cursor may step only onto carved cells. The other games
                    // allow any cell in the grid.
                    if (game != Game.MAZE || tiles[next] == 1) {
                        cursor = next;
                        if (game == Game.MAZE) {
                            score++;
                            // The exit is tiles.length - side - 2 = 121 - 13 = 108, which is row
                            // 9, column 9: the bottom-right room. score counts the steps taken.
                            won = cursor == tiles.length - side - 2;
                        }
                        invalidate();
                    }
                }
            }
            // The direction key is consumed even when the move is blocked, so focus does not leave
            // the board.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            if (event.getRepeatCount() == 0) performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // In the maze, select always restarts with a new maze. In the other games it restarts only
        // after a win.
        if (won || game == Game.MAZE) {
            reset();
        } else if (game == Game.ODD) {
            if (cursor == oddTile) {
                score++;
                // Adding 1 to a random offset of 0 to 14, modulo 16, always moves the odd tile to
                // a different cell. For example, from 5 with an offset of 14 it goes to
                // (5+1+14)%16 = 4.
                oddTile = (oddTile + 1 + random.nextInt(tiles.length - 1)) % tiles.length;
            } else {
                misses++;
            }
        } else if (second == -1 && !matched[cursor] && cursor != first) {
            if (first == -1) first = cursor;
            else if (tiles[first] == tiles[cursor]) {
                matched[cursor] = true;
                matched[first] = true;
                first = -1;
                score++;
                // There are eight pairs, so the eighth match wins.
                won = score == 8;
            } else {
                second = cursor;
                // The mismatched card stays face up with first until hidePair clears both.
                postDelayed(hidePair, 850L);
            }
        }
        invalidate();
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        // This drops a pending hide so it does not run on a detached view.
        removeCallbacks(hidePair);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float top = 36f * density;
        // The board is the largest square that fits the width and the height below the 36 dp
        // header, less a 2 dp margin. It is clamped at 0 for views too small to fit it.
        float size = Math.max(0f, Math.min(getWidth(), getHeight() - top - 2f * density));
        float left = (getWidth() - size) / 2f;
        float cell = size / side;
        String message = won ? getContext().getString(R.string.game_restart,
                getContext().getString(R.string.tic_win))
                : game == Game.MEMORY ? getContext().getString(R.string.pairs_found, score)
                : game == Game.MAZE ? getContext().getString(R.string.maze_steps, score)
                : getContext().getString(R.string.odd_score, score, misses);
        ink.setColor(0xFFF9F6EF);
        ink.setTextSize(17f * density);
        canvas.drawText(message, getWidth() / 2f, 23f * density, ink);

        for (int i = 0; i < tiles.length; i++) {
            int col = i % side;
            int row = i / side;
            float l = left + col * cell;
            float t = top + row * cell;
            if (game == Game.MAZE) {
                // When the cursor sits on the exit, the exit colour takes precedence, so the
                // marker turns gold.
                boolean exit = i == tiles.length - side - 2;
                ink.setColor(tiles[i] == 1 ? 0xFF2B5068 : 0xFF132A40);
                canvas.drawRect(l, t, l + cell, t + cell, ink);
                if (i == cursor || exit) {
                    ink.setColor(exit ? GOLD : 0xFFC5F4FA);
                    canvas.drawCircle(l + cell / 2f, t + cell / 2f, cell / 3f, ink);
                }
            } else {
                // The inset is in raw pixels, not dp, leaving a 3 px gap around each rounded tile.
                rect.set(l + 3f, t + 3f, l + cell - 3f, t + cell - 3f);
                ink.setColor(game == Game.MEMORY && matched[i] ? 0xFF21584A : 0xFF223E57);
                canvas.drawRoundRect(rect, 8f, 8f, ink);
                if (i == cursor) {
                    ink.setColor(GOLD);
                    ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeWidth(3f * density);
                    canvas.drawRoundRect(rect, 8f, 8f, ink);
                    ink.setStyle(Paint.Style.FILL);
                }
                ink.setColor(0xFFF0F5F5);
                if (game == Game.MEMORY) {
                    // A card's value is drawn only when it is matched or is one of the current
                    // picks. All other cards show blank backs.
                    if (matched[i] || i == first || i == second) {
                        ink.setTextSize(cell * 0.42f);
                        // Offsetting by half of ascent plus descent centres the digit vertically
                        // on the tile.
                        canvas.drawText(String.valueOf(tiles[i]), rect.centerX(),
                                rect.centerY() - (ink.ascent() + ink.descent()) / 2f, ink);
                    }
                } else if (i == oddTile) {
                    float half = cell * 0.2f;
                    canvas.drawRect(rect.centerX() - half, rect.centerY() - half,
                            rect.centerX() + half, rect.centerY() + half, ink);
                } else {
                    canvas.drawCircle(rect.centerX(), rect.centerY(), cell * 0.22f, ink);
                }
            }
        }
    }
}
