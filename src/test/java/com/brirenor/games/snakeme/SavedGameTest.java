/*
 * Checks that leaving a game by Exit, by ending the MIDlet or by the phone pausing it saves the
 * game, and that Continue brings back its board, score, level and pending creature. New game drops
 * the save, and a stored record too short to read loads as no game at all. Most tests start from a
 * game quit at 5 points by the shared helper.
 */
package com.brirenor.games.snakeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 9, 10, 14 and 15: a game that is left is saved, and Continue brings it back. */
public class SavedGameTest {

    /** Starts a game, eats once (5 points at the default level) and quits it with Exit. */
    static MainMenu quitAGameOfFivePoints() {
        MainMenu menu = Phone.start();
        GameScreen screen = Phone.play(menu);
        Phone.meet(screen, SnakeBoard.FOOD);
        Phone.press(screen, "Exit");
        return Phone.await(MainMenu.class);
    }

    @Test
    public void aQuitGameContinuesWithItsBoardScoreLevelAndCreature() {
        MainMenu menu = Phone.start();
        GameScreen screen = Phone.play(menu);
        for (int i = 0; i < 5; i++) {
            Phone.meet(screen, SnakeBoard.FOOD);
        }
        SnakeBoard before = screen.board;
        // Five meets are steps 1 to 5; the creature is due to leave at step 20.
        assertEquals(2, before.events.size()); // the creature the fifth food brought, due at step 20
        Phone.press(screen, "Exit");
        assertTrue(Phone.has(Phone.await(MainMenu.class), "Continue"));

        screen = Phone.play(menu);
        SnakeBoard after = screen.board;
        // deepEquals compares the whole cell grid, walls, snake, food and creature, row by row.
        assertTrue(Arrays.deepEquals(before.cells, after.cells));
        assertEquals(25, after.score);
        assertEquals(GameStorage.DEFAULT_LEVEL, after.level);
        SnakeSegment part = (SnakeSegment) after.events.elementAt(0);
        int creature = after.cellAt(part.getPosition());
        // Turning up keeps the snake off the creature's row, so it cannot eat it before step 20.
        if (part.getY() == after.headY) {
            screen.keyPressed(Canvas.KEY_NUM2); // keep the snake off the creature's row
        }
        // These ticks are steps 6 to 19, so the creature must still be there afterwards.
        for (int step = 6; step < 20; step++) {
            Phone.tick(screen);
        }
        assertEquals(creature, after.cellAt(part.getPosition()));
        // This tick is step 20, which removes the creature.
        Phone.tick(screen);
        assertEquals(SnakeBoard.EMPTY, after.cellAt(part.getPosition()));
    }

    @Test
    public void exitOnTheMenuEndsTheMidletAndKeepsTheUnfinishedGame() {
        MainMenu menu = quitAGameOfFivePoints();
        // Key 6 exits the MIDlet, leaving no running instance.
        menu.keyPressed(Canvas.KEY_NUM6);
        assertNull(SnakeME.getInstance());

        menu = Phone.restart();
        assertTrue(Phone.has(menu, "Continue"));
        assertEquals(5, menu.savedGame.score);
    }

    @Test
    public void thePhoneInterruptingAContinuedGameQuitsAndSavesIt() {
        MainMenu menu = quitAGameOfFivePoints();
        // The continued game eats once more, raising 5 to 10 before the phone pauses the MIDlet.
        Phone.meet(Phone.play(menu), SnakeBoard.FOOD);
        Phone.midlet.pauseApp();
        Phone.await(MainMenu.class);
        assertEquals(10, Phone.restart().savedGame.score);
    }

    @Test
    public void newGameDropsTheSavedGameAndABrokenRecordIsNoGame() {
        MainMenu menu = quitAGameOfFivePoints();
        Phone.press(menu, "New game");
        assertFalse(Phone.has(menu, "Continue"));
        assertNull(GameStorage.loadLastGame());

        // A one-byte record is too short to hold a game, so loading it yields null.
        ByteArrayOutputStream shortRecord = new ByteArrayOutputStream();
        shortRecord.write(7);
        GameStorage.writeRecord(GameStorage.LAST_GAME_STORE_NAME, shortRecord);
        assertNull(GameStorage.loadLastGame());
    }
}
