/*
 * Draws the title screen and turns menu commands, number keys and screen taps into game actions.
 * The commands are built once in the constructor; Continue is shown only while a board loaded from
 * GameStorage is held in savedGame, and stopGame and loadSavedGame keep the two in step. New and
 * continued games run on a fresh GameScreen kept in gameCanvas, which SnakeME reads on pause and
 * destroy. Highscore appears as an Alert, and Help and About as Forms whose Back command comes
 * back here through commandAction.
 */
package com.brirenor.games.snakeme;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

public class MainMenu extends Canvas implements CommandListener {
    /**
     * Non-null exactly while Continue is on the menu; it decides whether key 1 or a tap continues
     * a game or starts a new one.
     */
    SnakeBoard savedGame;
    /**
     * The screen of the most recently started game; it stays set after returning to the menu, so
     * SnakeME can still pause or save it.
     */
    GameScreen gameCanvas = null;
    /**
     * Kept in a field, unlike the other commands, so it can be removed and added again as a saved
     * game appears or goes away.
     */
    Command continueCommand = null;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public MainMenu() {
        // initCommands declares Exception, so the call must be wrapped; a failure would leave only
        // the commands added before it.
        try {
            initCommands();
        } catch (Exception e) {
            // Should never happen ;-)
        }
    }
    
    private void initCommands() throws Exception {
        setCommandListener(this);
        // Created here but added to the menu only by loadSavedGame, when a saved game is found.
        continueCommand = new Command("Continue", Command.SCREEN, GameStorage.MENU_CONTINUE);
        addCommand(new Command("New game", Command.SCREEN, GameStorage.MENU_NEW_GAME));
        addCommand(new Command("Highscore", Command.SCREEN, GameStorage.MENU_HIGHSCORE));
        addCommand(new Command("Settings", Command.SCREEN, GameStorage.MENU_SETTINGS));
        addCommand(new Command("Help", Command.SCREEN, GameStorage.MENU_HELP));
        addCommand(new Command("About", Command.SCREEN, GameStorage.MENU_ABOUT));
        // Runs after the screen commands are added and before Exit is added.
        loadSavedGame();
        setCommandListener(this);
        addCommand(new Command("Exit", Command.EXIT, GameStorage.MENU_EXIT));
    }
    
    /**
     * Serves this canvas and also the Help and About forms, which register this object as their
     * listener; on a Form, only Back is handled, and it returns to this canvas.
     */
    public void commandAction(Command c, Displayable d) {
        if (d instanceof Form) {
            if (c.getCommandType() == Command.BACK) {
                Display.getDisplay(SnakeME.getInstance()).setCurrent(this);
            }
        } else if (c.getCommandType() == Command.EXIT) {
            // SnakeME.exit goes through destroyApp, which saves an unfinished game before the app
            // ends.
            SnakeME.exit();
        } else if (c.getCommandType() == Command.SCREEN) {
            // The menu commands are told apart by their priority
            switch (c.getPriority()) {
                case GameStorage.MENU_CONTINUE: continueGame(); break;
                case GameStorage.MENU_NEW_GAME: newGame(); break;
                case GameStorage.MENU_HIGHSCORE: showHighscore(); break;
                case GameStorage.MENU_SETTINGS: showSettings(); break;
                case GameStorage.MENU_HELP: showHelp(); break;
                case GameStorage.MENU_ABOUT: showAbout(); break;
            }
        }
    }
    
    /**
     * Discards any saved game first, deleting it from storage and removing Continue; with no saved
     * game, it just starts a new one.
     */
    void newGame() {
        stopGame();
        gameCanvas = new GameScreen(this);
        Display.getDisplay(SnakeME.getInstance()).setCurrent(gameCanvas);
    }
    
    void continueGame() {
        // savedGame is not cleared here, so Continue stays on the menu after a continued game.
        gameCanvas = new GameScreen(this, savedGame);
        Display.getDisplay(SnakeME.getInstance()).setCurrent(gameCanvas);
    }
    
    void showHighscore() {
        String title ="";
        
        // Example: mazeIndex 3 gives the title "Highscore for maze 3".
        if (GameStorage.mazeIndex == 0) {
            title = "Highscore without maze";
        } else {
            title = "Highscore for maze " + GameStorage.mazeIndex;
        }
        
        // mazeIndex, the maze chosen in Settings, indexes the table directly, 0 meaning no maze.
        Highscore best = GameStorage.highscores[GameStorage.mazeIndex];
        String message = "";
        // A missing entry and a score of zero both count as no highscore.
        if (best == null || best.getScore() == 0) {
            message = "No highscore yet";
        } else {
            String who = best.getName();
            // A null or empty name is shown as Anonymous.
            if (who == null || who.length() <= 0) {
                who = "Anonymous";
            }
            
            // A score of 1 gives "Anonymous, 1 point" and 12 gives "Anonymous, 12 points"; zero
            // never reaches here.
            message = who + ", " + best.getScore() + " point";
            if (best.getScore() != 1) {
                message += "s";
            }
        }
        
        Alert info = new Alert(title, message, null, AlertType.INFO);
        // The alert stays until dismissed, and then the menu canvas becomes current again.
        info.setTimeout(Alert.FOREVER);
        Display.getDisplay(SnakeME.getInstance()).setCurrent(info, this);
    }
    
    void showSettings() {
        Display.getDisplay(SnakeME.getInstance()).setCurrent(new SettingsForm(this));
    }
    
    /**
     * A new form is built on each visit; its Back command goes through commandAction, which
     * switches back to this canvas.
     */
    void showHelp() {
        Form help = new Form("Help");
        
        help.append(new StringItem("Basics", "Make the snake grow longer by directing it to the food. Try not ot hit the walls or the tail."));
        help.append(new StringItem("Controls", "Use the arrows or the keys <2>, <4>, <6> and <8> to set the snake's direction. You can also use the keys <1>, <3>, <7> and <9> to turn. <1> turns the snake up or left, <9> turns it down or right, etc. You cannot stop the snake or make it go backwards."));
        help.append(new StringItem("Tongue", "The snake has tongue. Use it to capture food from a distance. Press <Fire> or <5> to control to use it."));
        help.append(new StringItem("Mazes", "There are 5 different mazes (just 2 in the trial version). Each of the mazes has a different highscore, and you can select it from the 'Settings' screen."));
        help.addCommand(new Command("Back", Command.BACK, 1));
        help.setCommandListener(this);
        Display.getDisplay(SnakeME.getInstance()).setCurrent(help);
    }
    
    /**
     * Built and dismissed the same way as the Help form.
     */
    void showAbout() {
        Form about = new Form("About Snake ME");
        
        about.append(new StringItem("Version", "1.0"));
        about.append(new StringItem("Author", "Jordan Smith"));
        about.append(new StringItem("URL", "http://snake.example/"));
        about.addCommand(new Command("Back", Command.BACK, 1));
        about.setCommandListener(this);
        Display.getDisplay(SnakeME.getInstance()).setCurrent(about);
    }
    
    /**
     * Does nothing when no game is held; otherwise it clears the field, hides Continue and deletes
     * the stored game.
     */
    void stopGame() {
        if (savedGame != null) {
            savedGame = null;
            removeCommand(continueCommand);
            GameStorage.deleteLastGame();
        }
    }
    
    /**
     * Removes Continue before reloading so it is never added twice, then adds it only when storage
     * returns a board.
     */
    void loadSavedGame() {
        if (savedGame != null) {
            removeCommand(continueCommand);
        }
        
        savedGame = GameStorage.loadLastGame();
        if (savedGame != null) {
            addCommand(continueCommand);
        }
    }
    
    /**
     * Only positive key codes are matched, which covers the standard number keys; key 1 continues
     * a saved game or else starts a new one.
     */
    protected void keyPressed(int keyCode) {
        // Number keys act as shortcuts for the menu commands
        if (keyCode > 0) {
            switch (keyCode) {
                case KEY_NUM1: if (savedGame != null) continueGame(); else newGame(); break;
                case KEY_NUM2: showHighscore(); break;
                case KEY_NUM3: showSettings(); break;
                case KEY_NUM4: showHelp(); break;
                case KEY_NUM5: showAbout(); break;
                case KEY_NUM6: SnakeME.exit();
            }
        }
    }
    
    /**
     * A tap anywhere on the screen acts like key 1.
     */
    protected void pointerPressed(int x, int y) {
        if (savedGame != null) continueGame(); else newGame();
    }
    
    protected void paint(Graphics g) {
        // The background is orange on colour screens and white otherwise.
        if (Display.getDisplay(SnakeME.getInstance()).isColor()) {
            g.setColor(206, 152, 35);
        } else {
            g.setColor(255, 255, 255);
        }
        
        g.fillRect(0, 0, getWidth(), getHeight());
        // The icon is tiled over the background on colour screens only; each tile is the icon plus
        // a 10-pixel gap.
        if (GameStorage.iconImage != null && Display.getDisplay(SnakeME.getInstance()).isColor()) {
            int sw = GameStorage.iconImage.getWidth() + 10;
            int sh = GameStorage.iconImage.getHeight() + 10;
            // The loops run one past the number of tiles that fit, so partial tiles cover the
            // edges; for example, a 20-pixel icon on a 176-pixel width gives 30-pixel tiles and
            // 176/30+1 = 6 columns.
            for (int y = 0; y < getHeight()/sh + 1; y++) {
                int anchor = Graphics.VCENTER|Graphics.LEFT;
                // Odd rows are anchored at the horizontal centre instead of the left, which shifts
                // them half an icon to the left and staggers the pattern.
                if (y % 2 > 0) {
                    anchor = Graphics.VCENTER|Graphics.HCENTER;
                }
                for (int x = 0; x < getWidth()/sw +1; x++) {
                    g.drawImage(GameStorage.iconImage, x * sw + 5, y * sh + 5, anchor);
                }
            }
        }
        
        // The title baseline sits at mid-height, or on the bottom pixel row when a portrait fills
        // the centre.
        int y = getHeight() / 2;
        if (GameStorage.portraitImage != null) {
            g.drawImage(GameStorage.portraitImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER|Graphics.HCENTER);
            y = getHeight() - 1;
        }
        
        g.setFont(font);
        g.setColor(0, 0, 0);
        // The black title is drawn one pixel higher than the coloured copy, and the coloured copy
        // one pixel to the left, so the black one shows as a shadow.
        g.drawString("Snake ME", getWidth() / 2, y - 1, Graphics.BASELINE|Graphics.HCENTER);

        if (Display.getDisplay(SnakeME.getInstance()).isColor()) {
            g.setColor(0, 255, 0);
        } else if (Display.getDisplay(SnakeME.getInstance()).numColors() > 2) {
            g.setColor(170, 170, 170);
        } else {
            return;
        }

        g.drawString("Snake ME", getWidth() / 2 - 1, y, Graphics.BASELINE|Graphics.HCENTER);
    }
}
