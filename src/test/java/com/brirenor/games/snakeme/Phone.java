package com.brirenor.games.snakeme;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Drives the real MIDlet in MicroEmulator's headless host, as the phone would: the host starts it,
 * keys and commands go to the current screen, and the game advances by its own tick.
 */
class Phone {
    static SnakeME midlet;

    /** A new phone: an empty memory record store and the settings a fresh start has. */
    static MainMenu start() {
        System.setProperty("java.awt.headless", "true");
        if (SnakeME.getInstance() != null) {
            // the host destroys a running MIDlet when it starts the next one: end it on its own phone
            midlet.notifyDestroyed();
        }
        freshStatics();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", SnakeME.class.getName()});
        midlet = (SnakeME) SnakeME.getInstance();
        return await(MainMenu.class);
    }

    /** Starts the MIDlet again in the same emulator, which keeps the record store. */
    static MainMenu restart() {
        freshStatics();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (SnakeME) SnakeME.getInstance();
        return await(MainMenu.class);
    }

    private static void freshStatics() {
        GameStorage.level = GameStorage.DEFAULT_LEVEL;
        GameStorage.mazeIndex = 0;
        GameStorage.soundOn = true;
        GameStorage.highscores = new Highscore[GameStorage.HIGHSCORE_MAX_INDEX + 1];
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The host carries out setCurrent on its own thread: wait until it shows a screen of this type. */
    static <T> T await(Class<T> type) {
        for (int i = 0; i < 1000 && !type.isInstance(current()); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!type.isInstance(current())) {
            throw new AssertionError("expected a " + type.getSimpleName() + " on screen, got " + current());
        }
        return type.cast(current());
    }

    /** Key 1 on the menu; the game's timer is stopped so that the test steps it. */
    static GameScreen play(MainMenu menu) {
        menu.keyPressed(Canvas.KEY_NUM1);
        GameScreen screen = menu.gameCanvas;
        screen.timer.cancel();
        await(GameScreen.class);
        return screen;
    }

    /** One run of the game's timer, with the repaint it asks for. */
    static void tick(GameScreen screen) {
        screen.tick();
        screen.timer.cancel();
        screen.serviceRepaints();
    }

    /** Puts a cell of this kind in front of the snake and steps onto it. */
    static void meet(GameScreen screen, byte cell) {
        SnakeBoard b = screen.board;
        b.setCell(b.neighbourCell(b.headX, b.headY, b.headDirection), cell);
        tick(screen);
    }

    /** The colour that the phone's screen shows in the middle of this board cell. */
    static int shown(GameScreen screen, int x, int y) {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle r = d.getDisplayPaintable();
        BufferedImage shot = (BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage();
        return shot.getRGB(r.x + screen.boardOffsetX + x * 6 + 3, r.y + screen.boardOffsetY + y * 6 + 3) & 0xffffff;
    }

    /** How many cells of the board hold this code; with clear, they are emptied too. */
    static int count(SnakeBoard b, int code, boolean clear) {
        int n = 0;
        for (int x = 0; x < b.width; x++) {
            for (int y = 0; y < b.height; y++) {
                if (b.cellAt(x, y) == code) {
                    n++;
                    if (clear) {
                        b.setCell(x, y, SnakeBoard.EMPTY);
                    }
                }
            }
        }
        return n;
    }

    /** Key 3 on the menu, then the settings chosen and Back. */
    static void settings(MainMenu menu, int level, int maze, int sound) {
        menu.keyPressed(Canvas.KEY_NUM3);
        SettingsForm form = await(SettingsForm.class);
        form.levelGauge.setValue(level);
        form.mazeChoice.setSelectedIndex(maze, true);
        form.soundChoice.setSelectedIndex(sound, true);
        press(form, "Back");
        await(MainMenu.class);
    }

    /** Steps a game that is over through its blinking, until it shows the game-over alert. */
    static Alert end(GameScreen screen) {
        for (int i = 0; i < 20 && screen.returnScreen.gameCanvas == screen; i++) {
            tick(screen);
        }
        return await(Alert.class);
    }

    /** Calls one of the host's package-private Displayable methods. */
    private static Object host(Displayable d, String method) {
        try {
            Method m = Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The command with this label on the screen's soft keys, or null. */
    private static Command command(Displayable d, String label) {
        Vector all = (Vector) host(d, "getCommands");
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    static boolean has(Displayable d, String label) {
        return command(d, label) != null;
    }

    /** Presses the soft key with this label, as the user would. */
    static void press(Displayable d, String label) {
        Command c = command(d, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        ((CommandListener) host(d, "getCommandListener")).commandAction(c, d);
    }
}
