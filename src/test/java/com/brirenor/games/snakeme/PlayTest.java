/*
 * Steps the game screen one tick at a time to check steering by keys, arrows and taps, the tongue,
 * eating and the creature, blocked steps and self-collision, the trial score limit and pause. Each
 * test starts a fresh phone with the snake's head at 3, 2 heading right, and game() removes the
 * food the board begins with, so nothing is eaten that a test did not place. Cells are placed
 * directly on the board and reached with Phone.meet, and the screen is read back pixel by pixel
 * through Phone.shown.
 */
package com.brirenor.games.snakeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 3 to 8 on the game screen: steering, the tongue, eating, collisions, the trial limit, pause. */
public class PlayTest {
    /**
     * Short names for the board's direction codes, which the asserts compare with headDirection.
     */
    static final int LEFT = SnakeBoard.DIR_LEFT, RIGHT = SnakeBoard.DIR_RIGHT;
    static final int UP = SnakeBoard.DIR_UP, DOWN = SnakeBoard.DIR_DOWN;

    /** A new game, its snake at 3, 2 heading right, with the board's food taken away. */
    static GameScreen game() {
        GameScreen screen = Phone.play(Phone.start());
        // Counting with clear set empties every food cell, so only food a test places can be
        // eaten.
        Phone.count(screen.board, SnakeBoard.FOOD, true);
        return screen;
    }

    static void key(GameScreen s, int keyCode, int direction) {
        s.keyPressed(keyCode);
        assertEquals(direction, s.board.headDirection);
    }

    static void tap(GameScreen s, int x, int y) {
        // Each cell is 6 pixels square and +3 aims at its middle, e.g. cell 4, 2 is tapped at
        // offset + 27, offset + 15.
        s.pointerPressed(s.boardOffsetX + x * 6 + 3, s.boardOffsetY + y * 6 + 3);
    }

    @Test
    public void keysArrowsAndTapsTurnTheSnakeOncePerStep() {
        GameScreen s = game();
        SnakeBoard b = s.board;
        // The snake heads right, so key 4 (left) would reverse it and is ignored.
        key(s, Canvas.KEY_NUM4, RIGHT); // a reversal is ignored
        key(s, Canvas.KEY_NUM2, UP);
        // A second turn in the step that already turned up is ignored.
        key(s, Canvas.KEY_NUM4, UP); // one turn per step
        // Pairs of a key code and the direction expected after it; the loop ticks before each key,
        // so every key is the first turn of its step.
        int[] keys = {Canvas.KEY_NUM4, LEFT, Canvas.KEY_NUM8, DOWN, Canvas.KEY_NUM6, RIGHT,
            s.getKeyCode(Canvas.UP), UP, s.getKeyCode(Canvas.RIGHT), RIGHT,
            s.getKeyCode(Canvas.DOWN), DOWN, s.getKeyCode(Canvas.LEFT), LEFT,
            Canvas.KEY_NUM1, UP, Canvas.KEY_NUM9, RIGHT, Canvas.KEY_NUM7, DOWN, Canvas.KEY_NUM3, RIGHT,
            Canvas.KEY_POUND, DOWN, Canvas.KEY_STAR, RIGHT};
        for (int i = 0; i < keys.length; i += 2) {
            Phone.tick(s);
            key(s, keys[i], keys[i + 1]);
        }
        Phone.tick(s);
        tap(s, b.headX, b.headY - 1);
        assertEquals(UP, b.headDirection);
        Phone.tick(s);
        tap(s, b.headX - 1, b.headY);
        assertEquals(LEFT, b.headDirection);

        // Heading left from x = 5, six ticks pass x = 4 down to 0 and one more, so the head comes
        // out at width - 1.
        for (int x = b.headX; x >= 0; x--) {
            Phone.tick(s);
        }
        assertEquals(b.width - 1, b.headX); // the board wraps at its edge
        assertFalse(s.gameOver);
    }

    @Test
    public void theTongueEatsFoodUpToThreeCellsAheadButNotInTheStepOfATurn() {
        GameScreen s = game();
        SnakeBoard b = s.board;
        Phone.tick(s); // the snake's head at 4, 2
        b.setCell(8, 2, SnakeBoard.FOOD);
        // A tap in line with the snake's heading puts out the tongue instead of turning.
        tap(s, 6, 2); // in line with the snake: the tongue
        // The head at 5, 2 is 8 - 5 = 3 cells from the food, within the tongue's reach; the score
        // becomes the 5 points of one food.
        Phone.tick(s); // the head at 5, 2: the food is three cells ahead
        assertEquals(5, b.score);
        assertEquals(SnakeBoard.EMPTY, b.cellAt(8, 2));
        assertEquals(0x78e678, Phone.shown(s, 8, 2)); // the growth is drawn over the eaten food

        Phone.tick(s);
        assertEquals(0xffffff, Phone.shown(s, 8, 2)); // and the next step shows the cell empty
        b.setCell(11, 2, SnakeBoard.FOOD);
        // The fire key puts out the tongue as well, but the food at 11, 2 is four cells from the
        // head at 7, 2, out of reach.
        s.keyPressed(s.getKeyCode(Canvas.FIRE));
        Phone.tick(s); // the head at 7, 2: four cells ahead
        assertEquals(SnakeBoard.FOOD, b.cellAt(11, 2));

        Phone.tick(s);
        b.setCell(8, 6, SnakeBoard.FOOD);
        s.keyPressed(Canvas.KEY_NUM8);
        // Key 5 puts out the tongue in the same step as the turn down, so nothing is eaten
        // although the food is three cells ahead.
        s.keyPressed(Canvas.KEY_NUM5);
        Phone.tick(s); // turned down to 8, 3: three cells above the food
        assertEquals(SnakeBoard.FOOD, b.cellAt(8, 6));
        assertEquals(5, b.score);
    }

    @Test
    public void foodScoresLevelPlusOneAndEveryFifthBringsACreatureWorthTwice() {
        GameScreen s = game();
        SnakeBoard b = s.board;
        Phone.meet(s, SnakeBoard.FOOD);
        assertEquals(GameStorage.DEFAULT_LEVEL + 1, b.score);
        assertEquals(1, Phone.count(b, SnakeBoard.FOOD, false)); // a new food
        // With these four the snake has eaten five foods, the fifth bringing a two-cell creature
        // whose parts lie side by side on one row.
        for (int i = 0; i < 4; i++) {
            Phone.meet(s, SnakeBoard.FOOD);
        }
        assertEquals(2, b.events.size());
        SnakeSegment left = (SnakeSegment) b.events.elementAt(0);
        SnakeSegment right = (SnakeSegment) b.events.elementAt(1);
        assertEquals(left.getX() + 1, right.getX());
        assertEquals(left.getY(), right.getY());
        assertEquals(left.getDirection(), b.cellAt(left.getPosition()));
        assertEquals(right.getDirection(), b.cellAt(right.getPosition()));

        int[] ahead = b.neighbourCell(b.headX, b.headY, b.headDirection);
        int[] partner = b.neighbour(ahead, b.headDirection);
        // The right part's code is put one cell beyond the cell ahead, and the snake then meets
        // the left part's code.
        b.setCell(partner, right.getDirection());
        Phone.meet(s, left.getDirection());
        // Five foods at 5 give 25, and the creature adds 10, twice a food.
        assertEquals(25 + 10, b.score);
        assertEquals(SnakeBoard.EMPTY, b.cellAt(partner));
    }

    @Test
    public void foodThatOnlyTheFullScanFindsIsShownInItsCell() {
        GameScreen s = game();
        SnakeBoard b = s.board;
        int freeX = b.width - 1, freeY = b.height / 2;
        // Walls fill every empty cell except freeX, freeY, which leaves it the only place a new
        // food can go.
        for (int x = 0; x < b.width; x++) {
            for (int y = 0; y < b.height; y++) {
                if (b.cellAt(x, y) == SnakeBoard.EMPTY && (x != freeX || y != freeY)) {
                    b.setCell(x, y, SnakeBoard.WALL);
                }
            }
        }
        Phone.meet(s, SnakeBoard.FOOD); // the snake still grows, so no cell frees up
        assertEquals(SnakeBoard.FOOD, b.cellAt(freeX, freeY));
        assertEquals(0xdc0000, Phone.shown(s, freeX, freeY)); // the food's art
    }

    @Test
    public void aBlockedStepStopsTheSnakeAndASecondInARowEndsTheGame() {
        MainMenu menu = Phone.start();
        Phone.press(Phone.play(menu), "Exit");
        // Exit saved the game, and playing from the menu continues it with the snake still at 3,
        // 2.
        GameScreen s = Phone.play(Phone.await(MainMenu.class)); // the saved game, continued
        SnakeBoard b = s.board;
        // A single blocked step only stops the snake: the head stays at x = 3 and the game goes
        // on.
        Phone.meet(s, SnakeBoard.WALL);
        assertEquals(3, b.headX);
        assertFalse(s.gameOver);
        s.keyPressed(Canvas.KEY_NUM2);
        // The turn up lets the step finish, moving the head from y = 2 to 1.
        Phone.tick(s); // turning away completes the step
        assertEquals(1, b.headY);

        Phone.meet(s, SnakeBoard.WALL);
        // The tick after the second wall is the second blocked step in a row, which ends the game.
        Phone.tick(s);
        assertEquals("Game Over", Phone.end(s).getTitle());
        // A lost game leaves nothing to continue, on the menu or in storage.
        assertFalse(Phone.has(menu, "Continue"));
        assertNull(GameStorage.loadLastGame());
    }

    @Test
    public void theSnakeMayFollowItsEndButRunningIntoItsBodyEndsTheGame() {
        GameScreen s = game();
        Phone.meet(s, SnakeBoard.FOOD);
        Phone.tick(s);
        Phone.tick(s);
        Phone.tick(s); // four cells long
        // Down, left, up, right make a 2 by 2 loop, so with four cells the head always enters the
        // cell the tail is leaving.
        int[] circle = {Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM6};
        for (int i = 0; i < 8; i++) {
            s.keyPressed(circle[i % 4]);
            Phone.tick(s); // into the cell its other end leaves
            assertFalse(s.board.stuck);
        }
        // Two more foods make the snake too long for the loop, so the head runs into its body.
        Phone.meet(s, SnakeBoard.FOOD);
        Phone.meet(s, SnakeBoard.FOOD);
        Phone.tick(s);
        for (int i = 0; i < 3; i++) {
            s.keyPressed(circle[i]);
            Phone.tick(s);
        }
        // The first hit only marks the snake stuck; the next blocked tick ends the game.
        assertTrue(s.board.stuck);
        assertFalse(s.gameOver);
        Phone.tick(s);
        assertTrue(s.gameOver);
    }

    @Test
    public void aScorePastTheTrialLimitOfOneHundredEndsTheGame() {
        GameScreen s = game();
        // At 95 one food at the default level reaches exactly 100, which is still allowed; the
        // next, 105, ends the game.
        s.board.score = 95;
        Phone.meet(s, SnakeBoard.FOOD);
        assertEquals(100, s.board.score);
        assertFalse(s.gameOver);
        Phone.meet(s, SnakeBoard.FOOD);
        assertTrue(s.gameOver);
        assertEquals("Limit reached", Phone.end(s).getTitle());
    }

    @Test
    public void pauseStandsTheSnakeUntilContinue() {
        GameScreen s = game();
        Phone.press(s, "Pause");
        assertEquals("Game Paused", Phone.await(Alert.class).getTitle());
        Phone.tick(s);
        assertEquals(3, s.board.headX);
        Phone.press(s, "Continue");
        Phone.tick(s);
        assertEquals(4, s.board.headX);

        // Key 0 pauses as well as the Pause command.
        s.keyPressed(Canvas.KEY_NUM0);
        assertTrue(s.paused);
        Phone.press(s, "Continue");
        // Continue came before this tap, so paused being true comes from the tap outside the
        // board.
        s.pointerPressed(0, 0); // outside the board
        assertTrue(s.paused);
    }
}
