/*
 * Checks that chosen settings are stored, come back after a restart, show again in the settings
 * form and steer the next game, and that Help and About open from the menu and return to it with
 * Back. The restart resets the static settings first, so every value read afterwards has come from
 * storage.
 */
package com.brirenor.games.snakeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 12 and 13: Settings, Help and About. */
public class MenuTest {

    @Test
    public void settingsAreSavedAndSteerTheNextGameAfterARestart() {
        // Level 7, maze 1, sound index 1, which the asserts below read back as sound off.
        Phone.settings(Phone.start(), 7, 1, 1);
        MainMenu menu = Phone.restart();
        assertEquals(7, GameStorage.level);
        assertEquals(1, GameStorage.mazeIndex);
        assertFalse(GameStorage.soundOn);

        menu.keyPressed(Canvas.KEY_NUM3);
        SettingsForm form = Phone.await(SettingsForm.class);
        assertEquals(7, form.levelGauge.getValue());
        assertEquals(1, form.mazeChoice.getSelectedIndex());
        assertEquals(1, form.soundChoice.getSelectedIndex());
        Phone.press(form, "Back");

        // The game is started from the menu that Back returned to, so it uses the stored settings.
        SnakeBoard b = Phone.play(Phone.await(MainMenu.class)).board;
        assertEquals(7, b.level);
        // Counting over the whole board shows the walls are exactly the border; corners are shared
        // by two sides, so e.g. a 20 by 10 board has 40 + 20 - 4 = 56 walls.
        assertEquals(2 * b.width + 2 * b.height - 4, Phone.count(b, SnakeBoard.WALL, false));
        assertEquals(SnakeBoard.WALL, b.cellAt(b.width - 1, b.height - 1)); // Maze 1 walls the border
    }

    @Test
    public void helpAndAboutShowAndBackReturnsToTheMenu() {
        MainMenu menu = Phone.start();
        // Key 4 opens Help; About has no key here and is reached only through its command.
        menu.keyPressed(Canvas.KEY_NUM4);
        Form help = Phone.await(Form.class);
        assertEquals("Help", help.getTitle());
        assertEquals(4, help.size());
        Phone.press(help, "Back");
        Phone.await(MainMenu.class);

        Phone.press(menu, "About");
        Form about = Phone.await(Form.class);
        assertEquals("About Snake ME", about.getTitle());
        Phone.press(about, "Back");
        Phone.await(MainMenu.class);
    }
}
