/*
 * Runs the game as a MIDlet: startApp fills GameStorage with images, cell size, settings and
 * highscores before showing the menu, pauseApp quits any running game, and destroyApp saves an
 * unfinished board. A static instance lets other classes reach the MIDlet for the Display and for
 * exit.
 */
package com.brirenor.games.snakeme;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SnakeME extends MIDlet {
    private static SnakeME instance;
    private MainMenu menu = new MainMenu();
    
    public SnakeME()
    {
        instance = this;
    }
    
    public void startApp()
    {
        GameStorage.loadImages();
        // The cell size comes from the loaded empty image, so loadImages must run first.
        GameStorage.cellWidth = GameStorage.emptyImage.getWidth();
        GameStorage.cellHeight = GameStorage.emptyImage.getHeight();
        GameStorage.loadSettings();
        GameStorage.loadHighscores();
        Display.getDisplay(this).setCurrent(menu);
    }
    
    public void pauseApp()
    {
        if (menu.gameCanvas != null) {
            menu.gameCanvas.quitGame();
        }
    }
    
    public void destroyApp(boolean unconditional)
    {
        // A game is saved only if one exists, is not over and still has a board.
        if (menu.gameCanvas != null && menu.gameCanvas.gameOver == false && menu.gameCanvas.board != null ) {
            menu.gameCanvas.board.saveState();
        }
    }
    
    public static void exit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // After exit, getInstance returns null.
        instance = null;
    }
    
    public static MIDlet getInstance()
    {
        return instance;
    }
}
