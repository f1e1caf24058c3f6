/*
 * Checks that the host starts the MIDlet with its images and records loaded and the title menu
 * shown, and that New game lays out the board from the screen size and the 6-pixel cell. The menu
 * is painted into an off-screen image and sampled, and the board's first cells and first step are
 * checked.
 */
package com.brirenor.games.snakeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 1 and 2: the host starts the MIDlet, the title menu shows, New game sets up the board. */
public class StartTest {

    @Test
    public void startShowsTheTitleMenuOverTheTiledIcon() {
        MainMenu menu = Phone.start();
        assertNotNull(GameStorage.emptyImage);
        // Startup fills the record array up to its last index.
        assertNotNull(GameStorage.highscores[GameStorage.HIGHSCORE_MAX_INDEX]);
        String[] labels = {"New game", "Highscore", "Settings", "Help", "About", "Exit"};
        for (int i = 0; i < labels.length; i++) {
            assertTrue(labels[i], Phone.has(menu, labels[i]));
        }
        // A fresh phone has no saved game, so the menu offers no Continue.
        assertTrue(!Phone.has(menu, "Continue"));

        // Painting into an off-screen image lets single pixels be sampled.
        Image shot = Image.createImage(menu.getWidth(), menu.getHeight());
        menu.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(0x00a000, rgb[0] & 0xffffff); // the icon tile at 5, 5
        shot.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals(0xce9823, rgb[0] & 0xffffff); // the background around it
        // Counts pure green pixels in the bottom 20 rows; more than 20 shows the title was drawn
        // there.
        int title = 0;
        for (int x = 0; x < menu.getWidth(); x++) {
            for (int y = menu.getHeight() - 20; y < menu.getHeight(); y++) {
                shot.getRGB(rgb, 0, 1, x, y, 1, 1);
                if ((rgb[0] & 0xffffff) == 0x00ff00) {
                    title++;
                }
            }
        }
        assertTrue("title drawn", title > 20);
    }

    @Test
    public void newGameBuildsTheBoardFromTheCellImage() {
        GameScreen screen = Phone.play(Phone.start());
        SnakeBoard board = screen.board;
        // Six pixels are kept aside and the rest divided into 6-pixel cells, e.g. a width of 176
        // gives (176 - 6) / 6 = 28 cells.
        assertEquals((screen.getWidth() - 6) / 6, board.width);
        // The height also leaves 8 pixels and a line for the score font.
        assertEquals((screen.getHeight() - 8 - screen.scoreFont.getHeight()) / 6, board.height);
        assertTrue(Phone.has(screen, "Pause") && Phone.has(screen, "Exit"));
        assertEquals(1, Phone.count(board, SnakeBoard.FOOD, false));
        assertEquals(0, Phone.count(board, SnakeBoard.WALL, false));
        // The snake starts two cells long on row 2, tail at x = 2 and head at x = 3, heading
        // right.
        assertEquals(SnakeBoard.TAIL_DIR_1, board.cellAt(2, 2));
        assertEquals(SnakeBoard.HEAD_DIR_1, board.cellAt(3, 2));
        assertEquals(0, board.score);

        Phone.tick(screen);
        assertEquals(4, board.headX); // the head moved one cell
        assertEquals(2, board.headY);
    }
}
