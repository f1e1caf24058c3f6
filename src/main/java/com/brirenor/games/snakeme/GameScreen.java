package com.brirenor.games.snakeme;

import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class GameScreen extends FullCanvas implements CommandListener {
    MainMenu returnScreen;
    SnakeBoard board;
    Timer timer;
    boolean redrawPending = false;
    boolean growPending = false;
    int growCount = 0;
    boolean tongueRequested = false;
    boolean gameOver = false;
    boolean blinkPhase = false;
    long gameOverTick = 0;
    boolean paused = false;
    
    // canvas size and position of the board on the canvas
    int canvasWidth;
    int canvasHeight;
    int boardOffsetX;
    int boardOffsetY;
    
    Font scoreFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // counter to keep track of ticks in the game, also used to time the blinking after game over
    long tickCount = 0;

    Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    Command continueCommand = new Command("Continue", Command.SCREEN, 1);
    
    // constructor to create a new game with the walls of the selected maze
    public GameScreen(MainMenu returnScreen) {
        
        SnakeBoard b = null;
        // cellWidth and cellHeight are the cell size in pixels. The
        // margins leave room for the border and the score line. Example: width 128 and
        // cellWidth 6 give (128-6)/6 = 20 columns.
        int cw = ((getWidth() - 6) / GameStorage.cellWidth);
        int ch = ((getHeight() - 8 - scoreFont.getHeight()) / GameStorage.cellHeight);
        b = new SnakeBoard(cw, ch);
        b.level = GameStorage.level;
        
        // Any other mazeIndex gives a board with no walls. The snake and food are placed after the
        // walls.
        if (GameStorage.mazeIndex == 1) {
            b.drawWall(2,  0,  0, 3, 100);
            b.drawWall(2,  0,  0, 5, 100);
            b.drawWall(4,  0,  0, 5, 100);
            b.drawWall(3,  0,  0, 3, 100);
        } else if (GameStorage.mazeIndex == 2) {
            b.drawWall(2,  0,  0, 3, 20);
            b.drawWall(2,  0,  0, 5, 20);
            b.drawWall(4,  0,  0, 2, 20);
            b.drawWall(4,  0,  0, 5, 20);
            b.drawWall(3,  0,  0, 3, 20);
            b.drawWall(3,  0,  0, 4, 20);
            b.drawWall(5,  0,  0, 2, 20);
            b.drawWall(5,  0,  0, 4, 20);
            b.drawWall(2, 35, 40, 3, 30);
            b.drawWall(5, 35, 40, 2, 30);
        } else if (GameStorage.mazeIndex == 3) {
            b.drawWall(3,  0, 30, 3, 50);
            b.drawWall(2, 30,  0, 5, 50);
            b.drawWall(4,  0, 30, 2, 50);
            b.drawWall(5, 30,  0, 4, 50);
        } else if (GameStorage.mazeIndex == 4) {
            b.drawWall(2,  0,  0, 3, 100);
            b.drawWall(3,  0,  0, 3, 100);
            b.drawWall(2,  0,  0, 5,  45);
            b.drawWall(3,  0,  0, 4,  45);
            b.drawWall(4,  0,  0, 5,  45);
            b.drawWall(5,  0,  0, 4,  45);
            b.drawWall(2, 35, 30, 5,  40);
            b.drawWall(5, 35, 30, 4,  40);
        }
        
        b.spawnSnake(2, 2);
        b.placeFood();
        
        setup(returnScreen, b);
    }

    // constructor to re-create the Screen from a persistent SnakeBoard
    public GameScreen(MainMenu returnScreen, SnakeBoard b) {
        setup(returnScreen, b);
    }
    
    public void setup(MainMenu returnScreen, SnakeBoard b) {
        this.returnScreen = returnScreen;
        
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        this.board = b;
        
        // Centres the board horizontally: (128 - 20*6)/2 = 4. Vertically the board is centred
        // below the score band. Example: height 128, font height 13, cell height 6 and 17 rows
        // give (128-2-13-102)/2 + 13 + 2 = 20.
        boardOffsetX = (canvasWidth - (this.board.width * GameStorage.cellWidth)) / 2;
        boardOffsetY = (canvasHeight - 2 - scoreFont.getHeight() - (this.board.height * GameStorage.cellHeight)) / 2 + scoreFont.getHeight() + 2;
        
        try {
        	addCommands();
        } catch (Exception e) { 
            // ignored
        }
        
        // The first tick comes after one second. After that, ticks repeat at the interval for the
        // board's level.
        schedule(1000, GameStorage.SPEEDS[board.level]);
    }
    
    private void addCommands() throws Exception {
    	// setup the callbacks for the game
        setCommandListener(this);
        addCommand(pauseCommand);
        addCommand(new Command("Exit", Command.EXIT, 2));
    }
    
	// handle the commands of the game screen and of the name entry box
	public void commandAction(Command c, Displayable s) {
        // The SCREEN command on the TextBox is "Done". On the canvas, SCREEN is Pause or Continue,
        // both of which toggle the pause state.
        if (s instanceof TextBox) {
            // record a highscore when the onscreen textbox gets entered
            if (c.getCommandType() == Command.SCREEN) {
                TextBox tb = (TextBox) s;
            
                // Replaces the record for the current maze with the entered name and the final
                // score. An empty name is stored as given.
                Highscore h = new Highscore(tb.getString(), board.score);
                GameStorage.highscores[GameStorage.mazeIndex] = h;
                GameStorage.saveHighscores();
            
                // return to the main menu screen
                Display.getDisplay(SnakeME.getInstance()).setCurrent(returnScreen);
            }
        } else {
            if (c.getCommandType() == Command.SCREEN) {
                togglePause();
            } else if (c.getCommandType() == Command.EXIT) {
                quitGame();
            }
        }
    }

    // handle keypresses to steer the game, other keys pause
    protected void keyPressed(int keyCode) {
    	if (keyCode > 0) {
            // this keyCode represents a number as text character
            switch (keyCode) {
            case KEY_NUM2: // up
                board.turn(SnakeBoard.DIR_UP);
                break;
            case KEY_NUM4: // left
                board.turn(SnakeBoard.DIR_LEFT);
                break;
            case KEY_NUM5: // fire
                tongueRequested = true;
                break;
            case KEY_NUM6: // right
                board.turn(SnakeBoard.DIR_RIGHT);
                break;
            case KEY_NUM8: // down
                board.turn(SnakeBoard.DIR_DOWN);
                break;
            case KEY_NUM1:
                board.chooseDirection(SnakeBoard.DIR_UP, SnakeBoard.DIR_LEFT);
                break;
            case KEY_NUM3:
                board.chooseDirection(SnakeBoard.DIR_UP, SnakeBoard.DIR_RIGHT);
                break;
            case KEY_NUM7:
                board.chooseDirection(SnakeBoard.DIR_DOWN, SnakeBoard.DIR_LEFT);
                break;
            case KEY_NUM9:
                board.chooseDirection(SnakeBoard.DIR_DOWN, SnakeBoard.DIR_RIGHT);
                break;
            case KEY_POUND:
                board.rotateDirection();
                break;
            case KEY_STAR:
                board.counterRotateDirection();
                break;
            default: // pause
                togglePause();
                break;
        	}
    	} else {
            // this keyCode was a special action, like an arrow key
            switch (getGameAction(keyCode)) {
                case UP: 
                    board.turn(SnakeBoard.DIR_UP);
                    break;
                case DOWN:
                    board.turn(SnakeBoard.DIR_DOWN);
                    break;
                case LEFT:
                    board.turn(SnakeBoard.DIR_LEFT);
                    break;
                case RIGHT:
                    board.turn(SnakeBoard.DIR_RIGHT);
                    break;
                case FIRE:
                case GAME_A:
                    tongueRequested = true;
                    break;
                default:
                    togglePause();
                    break;
            }
        }
    }

    /**
     * Handle user tapping on the screen. 
     */
    protected void pointerPressed(int x, int y) {
    	// Java division truncates toward zero. A tap less than one cell left of or above the board
    	// still gives 0 and counts as inside.
    	int px = (x - boardOffsetX) / GameStorage.cellWidth;
    	int py = (y - boardOffsetY) / GameStorage.cellHeight;
        if (px < 0 || px >= board.width || py < 0 || py >= board.height) {
            // pressed outside the field - interpret this as menu invocation
            togglePause();
        } else {
            // The tap is compared with board.headX/headY across the current direction of travel. A
            // tap in line with it acts like the fire key.
            switch (board.headDirection) {
            case SnakeBoard.DIR_LEFT:
            case SnakeBoard.DIR_RIGHT:
                // pressed above or below the snake? If on the same row then fire...
                if (py < board.headY) board.turn(SnakeBoard.DIR_UP);
                else if (py > board.headY) board.turn(SnakeBoard.DIR_DOWN);
                else tongueRequested = true;
                break;
            case SnakeBoard.DIR_UP:
            case SnakeBoard.DIR_DOWN:
                // pressed left or right of the snake? If in the same column then fire...
                if (px < board.headX) board.turn(SnakeBoard.DIR_LEFT);
                else if (px > board.headX) board.turn(SnakeBoard.DIR_RIGHT);
                else tongueRequested = true;
                break;
            }
        }
    }

    // called by the timer for every tick - advance the game and request a repaint
    synchronized void tick() {
        if (paused || board == null) return; // stop when paused or quit

        if (gameOver) {
            // delay grows by one per paint. With the 200 ms blink timer, the alert appears after
            // about 7 paints, roughly 1.4 s. Odd values of delay show empty cells and even values
            // show the real cells.
            long delay = tickCount - gameOverTick;
            if (delay >= 7) {
                // switch to a Textbox for entering the name when this is a highscore
                timer.cancel(); // stop the regular tick routine
                returnScreen.gameCanvas = null;
                
                // Highscores are kept per maze. Only a score strictly above the stored one asks
                // for a name, and equalling the record does not.
                int previousHighScore = GameStorage.highscores[GameStorage.mazeIndex].getScore();
                if (board.score > previousHighScore) {
                    TextBox tb = new TextBox("Write your name", null, 32, TextField.ANY);
                    tb.addCommand(new Command("Done", Command.SCREEN, 1));
                    tb.setCommandListener(this);

                    // The alert has no timeout, so the user must dismiss it before the name box or
                    // menu appears.
                    Display.getDisplay(SnakeME.getInstance()).setCurrent(buildGameOverAlert(), tb);
                } else {
                    // not a new highscore, just show the game-over message
                    Display.getDisplay(SnakeME.getInstance()).setCurrent(buildGameOverAlert(), returnScreen);
                }
            } else {
                // Every occupied cell is added to path, so paint blinks the whole board content,
                // not only the cells changed by the last step.
                for (int y = 0; y < board.height; y++) {
                    for (int x = 0; x < board.width; x++) {
                        if (board.isOccupied(x, y)) {
                            int[] pos = new int[] { x, y };
                            board.path.addElement(pos);
                        }
                    }
                }
                
                if (delay % 2 == 0) {
                    blinkPhase = false;
                } else {
                    blinkPhase = true;
                }
            }
        } else if (tickCount >= board.tick) {
            // move the snake one step
            int result = board.step();
            if (result == 1) {
                // collision, GAME OVER
                returnScreen.stopGame();
                timer.cancel(); // cancel the regular tick
                
                // This must come before gameOver is set. tick() is synchronized, so the new
                // timer's first run waits until this call returns and then sees gameOver already
                // true.
                schedule(0, 200); // sub-second blinking of the screen
                gameOver = true;
                gameOverTick = tickCount;

                if (GameStorage.soundOn) {
                    AlertType.WARNING.playSound(Display.getDisplay(SnakeME.getInstance()));
                }
                return;
            } else if (result == 2) {
                if (GameStorage.soundOn) {
                    AlertType.CONFIRMATION.playSound(Display.getDisplay(SnakeME.getInstance()));
                }
            }
            
            // Checked after the step, so a score of exactly 100 keeps playing. The first step past
            // 100 ends the game.
            if (board.score > 100) { // score limit of the trial version
                returnScreen.stopGame();
                
                // fake a collision, to let the snake blink anyway
                gameOver = true;
                // With gameOverTick at 0, delay equals tickCount. Once tickCount is 7 or more, the
                // next run ends the game at once. The regular timer is not cancelled here, so that
                // run comes at the game speed.
                gameOverTick = 0;
                
                if (GameStorage.soundOn) {
                    AlertType.WARNING.playSound(Display.getDisplay(SnakeME.getInstance()));
                }
                return;
            }
            
            // handle user input
            if (tongueRequested) {
                // useTongue's result is how many cells paint should draw as growth. The growth
                // cells are added to path, so the next incremental redraw replaces them with the
                // real cell images.
                growCount = board.useTongue();
                if (board.tongueAte) {
                    if (GameStorage.soundOn) {
                        AlertType.CONFIRMATION.playSound(Display.getDisplay(SnakeME.getInstance()));
                    }
                }
                if (growCount > 0) {
                    growPending = true;
                }
                tongueRequested = false;
            }
            redrawPending = true; // draw the graphics in the next paint request
        }
        repaint();
    }

    // this method gets calls for repainting the game board
    protected void paint(Graphics g) {
        if (board == null) {
            return;
        }
        
        // While paused, clearing the flag sends paint to the full-redraw branch. The board is
        // fully repainted when the pause alert is dismissed.
        if (paused) redrawPending = false;

        // tickCount counts paints, not timer runs. A step happens in tick() only once tickCount
        // reaches board.tick, and incremental drawing happens only when the two are equal.
        tickCount++;

        if (gameOver) { // blink the snake to show the collision
            Enumeration e = board.path.elements();
            while (e.hasMoreElements()) {
                int[] pos = (int[]) e.nextElement();
                if (blinkPhase) {
            	// blink with the empty cell image
                    drawCellImage(g, pos, 0);
                } else {
                    drawCell(g, pos);
                }
            }
        } else if (redrawPending && tickCount == board.tick) {
        	// only redraw the cells on the path that changed
            Enumeration e = board.path.elements();
            while (e.hasMoreElements()) {
                int[] pos = (int[]) e.nextElement();
                drawCell(g, pos);
            }
            
            // cleanup the path for the next step
            board.path.removeAllElements();
            
            // redraw score because this has changed as result of eating food
            if (board.grown) {
            	drawScore(g);
            }
           
            redrawPending = false;
        } else {
        	// draw all the cells
            g.setColor(0xffffff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            
            g.setColor(0x000000);
            g.drawRect(boardOffsetX - 2, boardOffsetY - 2, 
            		board.width * GameStorage.cellWidth + 3, board.height * GameStorage.cellHeight + 3);
            
            int[] pos = new int[] { 0, 0 };
            for (int x = 0; x < board.width; x++) {
                pos[0] = x;
                for (int y = 0; y < board.height; y++) {
                    pos[1] = y;
                    drawCell(g, pos);
                }
            }

            drawScore(g);
            // A full redraw resets tickCount to board.tick, so the step check in tick() passes
            // again on the next timer run.
            tickCount = board.tick;
        }

        if (growPending) {
            // quickly draw the growth
            int[] pos = new int[] { 0, 0 };
            int d = board.headCellDirection();
            pos[0] = board.headX;
            pos[1] = board.headY;

            switch (d) {
            case SnakeBoard.DIR_LEFT:
                drawCellImage(g, pos, 35);
                break;
            case SnakeBoard.DIR_RIGHT:
                drawCellImage(g, pos, 36);
                break;
            case SnakeBoard.DIR_UP:
                drawCellImage(g, pos, 37);
                break;
            case SnakeBoard.DIR_DOWN:
                drawCellImage(g, pos, 38);
                break;
            }

            // This loop consumes growCount. The last cell gets an end image (41-44) and the ones
            // before it get a straight image (39/40).
            for (; growCount > 0; growCount--) {
                pos = board.neighbour(pos, d);
                board.path.addElement(pos);
                if (growCount > 1) {
                    switch (d) {
                    case SnakeBoard.DIR_LEFT:
                    case SnakeBoard.DIR_RIGHT:
                        drawCellImage(g, pos, 39);
                        break;
                    default:
                        drawCellImage(g, pos, 40);
                        break;
                    }
                } else {
                    switch (d) {
                    case SnakeBoard.DIR_LEFT:
                        drawCellImage(g, pos, 41);
                        break;
                    case SnakeBoard.DIR_RIGHT:
                        drawCellImage(g, pos, 42);
                        break;
                    case SnakeBoard.DIR_UP:
                        drawCellImage(g, pos, 43);
                        break;
                    case SnakeBoard.DIR_DOWN:
                        drawCellImage(g, pos, 44);
                        break;
                    }
                }
            }
            growPending = false;
        }
    }

    void togglePause() {
        if (board == null) {
            // no game running
            return;
        }
        
        // Pause cannot be toggled during the game-over blink, because that timer must keep running
        // to reach the name entry.
        if (gameOver) {
            return;
        }
        
        if (!paused) {
            try {
                removeCommand(pauseCommand);
                addCommand(continueCommand);
            } catch (Exception e) {
                // ignored
            }
            
            paused = true;
            // The command swap happens before the alert is shown, so the Continue command is
            // already in place when the alert returns to this canvas.
            Display.getDisplay(SnakeME.getInstance()).setCurrent(buildPausedAlert());
        } else {
            try {
                removeCommand(continueCommand);
                addCommand(pauseCommand);
            } catch (Exception e) {
                // ignored
            }
            
            paused = false;
        }
    }
    
    synchronized void quitGame() {
        if (board == null) {
            // no game running
            return;
        }
        
        if (gameOver) {
            return;
        }

        // store the state of this game in its own object
        
        timer.cancel();
        board.saveState();
        returnScreen.loadSavedGame();
        board = null;
        Display.getDisplay(SnakeME.getInstance()).setCurrent(returnScreen);
    }

    Alert buildGameOverAlert() {
        String plural = "s";
        if (board.score == 1) {
            plural = "";
        }
        String title = "Game Over";
        String msg = "You got " + board.score + " point" + plural;
        // This runs before the new record is stored, so a higher score still compares against the
        // old record here.
        if (board.score > GameStorage.highscores[GameStorage.mazeIndex].getScore()) {
            msg = msg + ". Congratulations, new record!!!";
            title = "New Record!";
        }
        // Above the limit, the trial message replaces both the title and the message.
        if (board.score > 100) { // score limit of the trial version
            title = "Limit reached";
            msg = "This is a trial version. You've reached " + board.score + " point" + plural + ", while the maximum is " + 100 + ".";
        }
        Alert alert = new Alert(title, msg, null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        return alert;
    }
    
    Alert buildPausedAlert() {
        return new Alert("Game Paused", "You have paused the game", null, AlertType.CONFIRMATION);
    }

    // method to refresh a single cell, use the position in the array to determine what to paint.
    void drawCell(Graphics g, int[] pos) {
        // paint a single cell
        drawCellImage(g, pos, board.cellAt(pos));
    }
    
    // draw an image in the cell specified
    void drawCellImage(Graphics g, int[] pos, int index) {
    	int x = pos[0] * GameStorage.cellWidth + boardOffsetX;
    	int y = pos[1] * GameStorage.cellHeight + boardOffsetY;
        
    	Image i = getImage(index);
    	g.drawImage(i, x, y, 0);
    }

    // draw the score at the top of the window.
    void drawScore(Graphics g) {
        // draw the score at the top of the screen, which is the top-area of the screen not used by the field
    	int top = (boardOffsetY - 2 - scoreFont.getHeight()) / 2;
        g.setColor(0xffffff);
        // Only the left half is cleared, which is enough for the score text drawn at x = 1.
        g.fillRect(0, top, canvasWidth / 2, top + scoreFont.getHeight());
        g.setColor(0x000000);
        g.setFont(scoreFont);
        StringBuffer score = new StringBuffer(Integer.toString(board.score));
        // Pads to four digits, so 7 shows as "0007". Scores of five or more digits are drawn
        // unpadded.
        while (score.length() < 4) {
            // make sure there are some 0's at the start
            score.insert(0, '0');
        }
        g.drawString(score.toString(), 1, top, Graphics.TOP|Graphics.LEFT);
    }

    // map a cell code to its image
    Image getImage(int index) {
        // convert a cell code to a fixed Image
        switch (index) {
        // Only the listed codes have an image. Any other code, such as 17 or 19, returns null.
        case 0: return GameStorage.emptyImage;
        case 12: return GameStorage.headImages[0];
        case 13: return GameStorage.headImages[1];
        case 14: return GameStorage.headImages[2];
        case 15: return GameStorage.headImages[3];
        case 16: return GameStorage.bodyImages[0];
        case 18: return GameStorage.bodyImages[1];
        case 20: return GameStorage.bodyImages[2];
        case 21: return GameStorage.bodyImages[3];
        case 22: return GameStorage.bodyImages[4];
        case 23: return GameStorage.bodyImages[5];
        case 24: return GameStorage.tailImages[0];
        case 25: return GameStorage.tailImages[1];
        case 26: return GameStorage.tailImages[2];
        case 27: return GameStorage.tailImages[3];
        case 28: return GameStorage.brickImage;
        case 29: return GameStorage.obstacleImages[0];
        case 30: return GameStorage.obstacleImages[1];
        case 31: return GameStorage.obstacleImages[2];
        case 32: return GameStorage.obstacleImages[3];
        case 33: return GameStorage.obstacleImages[4];
        case 34: return GameStorage.obstacleImages[5];
        case 35: return GameStorage.headAltImages[0];
        case 36: return GameStorage.headAltImages[1];
        case 37: return GameStorage.headAltImages[2];
        case 38: return GameStorage.headAltImages[3];
        case 39: return GameStorage.bodyAltImages[0];
        case 40: return GameStorage.bodyAltImages[1];
        case 41: return GameStorage.bodyAltImages[2];
        case 42: return GameStorage.bodyAltImages[3];
        case 43: return GameStorage.bodyAltImages[4];
        case 44: return GameStorage.bodyAltImages[5];
        case 45: return GameStorage.eggImage;
        case 46: return GameStorage.ratImages[0];
        case 47: return GameStorage.ratImages[1];
        case 48: return GameStorage.turtleImages[0];
        case 49: return GameStorage.turtleImages[1];
        case 50: return GameStorage.snailImages[0];
        case 51: return GameStorage.snailImages[1];
        }

        // unknown cell code
        return null;
    }

    // scheduling method, schedule after delay, repeat after interval
    void schedule(int delay, int interval) {
        // initialize and start the timer
        timer = new Timer();
        // A cancelled Timer cannot be scheduled again, so each call makes a new Timer. The
        // game-over path depends on this: it cancels the game timer and then calls schedule(0,
        // 200).
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, delay, interval);
    }

}
