/*
 * Checks that a game ending above the chosen maze's record asks for a name and keeps the record
 * across a restart, and that the highscore alert follows the maze set in Settings. The helpers
 * drive everything through Phone: one game eats once and crashes, and the name box and the
 * highscore alert are each answered and closed. Each helper waits until the menu is current again,
 * so the next key press reaches the menu.
 */
package com.brirenor.games.snakeme;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Jobs 6 and 11: a new record is stored for the maze, and Highscore shows the chosen maze's. */
public class HighscoreTest {

    /** Plays a game that eats once and hits a wall; returns the game-over alert. */
    static Alert eatOnceAndCrash(MainMenu menu) {
        // Phone.play cancels the game's timer, so from here each tick is one step the test takes.
        GameScreen screen = Phone.play(menu);
        Phone.meet(screen, SnakeBoard.FOOD);
        // Meeting the wall is one blocked step, and the tick after it is a second blocked step in
        // a row, which ends the game.
        Phone.meet(screen, SnakeBoard.WALL);
        Phone.tick(screen);
        return Phone.end(screen);
    }

    /**
     * Fills in the name box that follows a record alert and confirms it with Done; an empty name
     * is stored as Anonymous, as the second test shows.
     */
    static void writeName(String name) {
        TextBox box = Phone.await(TextBox.class);
        assertEquals("Write your name", box.getTitle());
        box.setString(name);
        Phone.press(box, "Done");
        Phone.await(MainMenu.class);
    }

    /**
     * Key 2 opens the record alert; title and text are joined, e.g. "Highscore without maze" and
     * "Ann, 5 points".
     */
    static String highscore(MainMenu menu) {
        menu.keyPressed(Canvas.KEY_NUM2);
        Alert alert = Phone.await(Alert.class);
        Phone.press(alert, "OK");
        Phone.await(MainMenu.class);
        return alert.getTitle() + ": " + alert.getString();
    }

    @Test
    public void aScoreAboveTheRecordAsksForTheNameAndStoresIt() {
        MainMenu menu = Phone.start();
        Alert alert = eatOnceAndCrash(menu);
        assertEquals("New Record!", alert.getTitle());
        Phone.press(alert, "OK");
        writeName("Ann");

        // Restart resets the static settings and records, so the record read next must come back
        // from storage.
        menu = Phone.restart(); // the record comes back from the record store
        assertEquals("Highscore without maze: Ann, 5 points", highscore(menu));

        // One food at the default level is 5 points again, equal to the record and not above it,
        // so no name box follows.
        alert = eatOnceAndCrash(menu); // equals the record: no name asked
        assertEquals("Game Over", alert.getTitle());
        Phone.press(alert, "OK");
        Phone.await(MainMenu.class);
        assertEquals("Ann", GameStorage.highscores[0].getName());
    }

    @Test
    public void highscoreShowsTheRecordOfTheMazeChosenInSettings() {
        MainMenu menu = Phone.start();
        assertEquals("Highscore without maze: No highscore yet", highscore(menu));

        // Level 0, maze 1, sound index 0; at level 0 one food is worth 0 + 1 = 1 point.
        Phone.settings(menu, 0, 1, 0);
        Phone.press(eatOnceAndCrash(menu), "OK");
        writeName("");
        assertEquals("Highscore for maze 1: Anonymous, 1 point", highscore(menu));

        // Maze 0 still has no record, so records are kept per maze.
        Phone.settings(menu, 0, 0, 0);
        assertEquals("Highscore without maze: No highscore yet", highscore(menu));
    }
}
