/*
 * Holds the game's shared static state (resource paths, menu ids, speed table, board size, current
 * settings, highscores and loaded images) and saves and loads it through MIDP record stores. Each
 * save method writes fields into an in-memory buffer with DataOutputStream and passes it to
 * writeRecord, which deletes the named store and recreates it holding that one record. Each load
 * method reads the first record through readRecord and must read fields back in exactly the order
 * the matching save wrote them. Exceptions are swallowed throughout, so a failed read or write
 * leaves the static fields as they were, or partly updated if a read stops midway.
 */
package com.brirenor.games.snakeme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameStorage {

	static final boolean DEBUG_LOGGING = false;
	static final boolean SOUND_DEFAULT_ENABLED = true;
	static final int MAX_VALUE = 100;

	static final String APP_NAME = "Snake ME";
	static final String VERSION = "1.0";
	static final String EXIT_LABEL = "Exit";
	
	static final String IMAGE_PATH = "/img/";	
	static final String PORTRAIT_IMAGE = IMAGE_PATH + "portrait.png";

	static final String HEAD_LEFT_IMAGE = IMAGE_PATH + "h-l.png";
	static final String HEAD_RIGHT_IMAGE = IMAGE_PATH + "h-r.png";
	static final String HEAD_UP_IMAGE = IMAGE_PATH + "h-u.png";
	static final String HEAD_DOWN_IMAGE = IMAGE_PATH + "h-d.png";

	static final String TAIL_LEFT_IMAGE = IMAGE_PATH + "t-l.png";
	static final String TAIL_RIGHT_IMAGE = IMAGE_PATH + "t-r.png";
	static final String TAIL_UP_IMAGE = IMAGE_PATH + "t-u.png";
	static final String TAIL_DOWN_IMAGE = IMAGE_PATH + "t-d.png";
	
	static final String BODY_HORIZONTAL_IMAGE = IMAGE_PATH + "b-h.png";
	static final String BODY_VERTICAL_IMAGE = IMAGE_PATH + "b-v.png";
	static final String BODY_LEFT_UP_IMAGE = IMAGE_PATH + "b-l-u.png";
	static final String BODY_LEFT_DOWN_IMAGE = IMAGE_PATH + "b-l-d.png";
	static final String BODY_RIGHT_UP_IMAGE = IMAGE_PATH + "b-r-u.png";
	static final String BODY_RIGHT_DOWN_IMAGE = IMAGE_PATH + "b-r-d.png";
	
	static final String BODY_ALT_HORIZONTAL_IMAGE = IMAGE_PATH + "ba-h.png";
	static final String BODY_ALT_VERTICAL_IMAGE = IMAGE_PATH + "ba-v.png";
	static final String BODY_ALT_LEFT_UP_IMAGE = IMAGE_PATH + "ba-l-u.png";
	static final String BODY_ALT_LEFT_DOWN_IMAGE = IMAGE_PATH + "ba-l-d.png";
	static final String BODY_ALT_RIGHT_UP_IMAGE = IMAGE_PATH + "ba-r-u.png";
	static final String BODY_ALT_RIGHT_DOWN_IMAGE = IMAGE_PATH + "ba-r-d.png";
	
	static final String HEAD_ALT_LEFT_IMAGE = IMAGE_PATH + "ha-l.png";
	static final String HEAD_ALT_RIGHT_IMAGE = IMAGE_PATH + "ha-r.png";
	static final String HEAD_ALT_UP_IMAGE = IMAGE_PATH + "ha-u.png";
	static final String HEAD_ALT_DOWN_IMAGE =IMAGE_PATH + "ha-d.png";
	
	static final String EGG_IMAGE = IMAGE_PATH + "egg.png";	
	static final String EMPTY_IMAGE = IMAGE_PATH + "empty.png";
	static final String BRICK_IMAGE = IMAGE_PATH + "brick.png";

	static final String OBSTACLE_HORIZONTAL_IMAGE = IMAGE_PATH + "to-h.png";
	static final String OBSTACLE_VERTICAL_IMAGE = IMAGE_PATH + "to-v.png";
	static final String OBSTACLE_LEFT_IMAGE = IMAGE_PATH + "to-l.png";
	static final String OBSTACLE_RIGHT_IMAGE = IMAGE_PATH + "to-r.png";
	static final String OBSTACLE_UP_IMAGE = IMAGE_PATH + "to-u.png";
	static final String OBSTACLE_DOWN_IMAGE = IMAGE_PATH + "to-d.png";		

	static final String RAT_LEFT_IMAGE = IMAGE_PATH + "rat-l.png";
	static final String RAT_RIGHT_IMAGE = IMAGE_PATH + "rat-r.png";
	
	static final String TURTLE_LEFT_IMAGE = IMAGE_PATH + "turtle-l.png";
	static final String TURTLE_RIGHT_IMAGE = IMAGE_PATH + "turtle-r.png";
	
	static final String SNAIL_LEFT_IMAGE = IMAGE_PATH + "snail-l.png";
	static final String SNAIL_RIGHT_IMAGE = IMAGE_PATH + "snail-r.png";
	
	static final String ICON_IMAGE = "/icons/icon.png";
	
	static final String CONTINUE_LABEL = "Continue";
	/**
	 * Menu ids are consecutive from 1 to 7, and MENU_COUNT below equals this count.
	 */
	static final int MENU_CONTINUE = 1;
	static final String NEW_GAME_LABEL = "New game";
	static final int MENU_NEW_GAME = 2;
	static final String HIGHSCORE_LABEL = "Highscore";
	static final int MENU_HIGHSCORE = 3;
	static final String SETTINGS_LABEL = "Settings";
	static final int MENU_SETTINGS = 4;
	static final String HELP_LABEL = "Help";
	static final int MENU_HELP = 5;
	static final String ABOUT_LABEL = "About";
	static final int MENU_ABOUT = 6;
	static final int MENU_EXIT = 7;
	
	static int cellWidth;

	static int cellHeight;
	
	static final int DEFAULT_LEVEL = 4; // (0-indexed)

	static final String CONFIG_STORE_NAME = "configuration";
	static final String LAST_GAME_STORE_NAME = "lastgame";	
	static final String MAZES_STORE_NAME = "mazes";	
	static final String HIGHSCORES_STORE_NAME = "highscores";	
	
	/**
	 * Inclusive upper index, so the loops below use <= and handle five highscore slots, 0 to 4.
	 */
	static final int HIGHSCORE_MAX_INDEX = 4;

	/**
	 * Index into the maze choice built by SettingsForm, where 0 is "No maze" and 1 is "Maze 1".
	 */
	static int mazeIndex = 0;
	/**
	 * Slots are null until loadHighscores or saveHighscores fills them.
	 */
	static Highscore[] highscores = new Highscore[HIGHSCORE_MAX_INDEX + 1];
	static boolean soundOn = SOUND_DEFAULT_ENABLED;
	
	/**
	 * Ten entries, and the settings gauge's maximum is SPEEDS.length - 1, so a level set there
	 * stays within 0 to 9.
	 */
	static final int[] SPEEDS = { 400, 350, 300, 250, 225, 200, 175, 150, 125, 100 };
	/**
	 * Both board dimensions start at 10, and the setters store any value unchecked.
	 */
	private static int boardHeight = 10;
	
	private static int boardWidth = 10;

	/**
	 * @param boardHeight the boardHeight to set
	 */
	public static void setBoardHeight(int boardHeight) {
		GameStorage.boardHeight = boardHeight;
	}

	/**
	 * @return the boardHeight
	 */
	public static int getBoardHeight() {
		return boardHeight;
	}

	/**
	 * @param boardWidth the boardWidth to set
	 */
	public static void setBoardWidth(int boardWidth) {
		GameStorage.boardWidth = boardWidth;
	}

	/**
	 * @return the boardWidth
	 */
	public static int getBoardWidth() {
		return boardWidth;
	}
	
	static Image portraitImage;
	
	/**
	 * Direction arrays are indexed left, right, up, down (0 to 3), and the body arrays horizontal,
	 * vertical, left-up, left-down, right-up, right-down. All image fields stay null until
	 * loadImages runs.
	 */
	static Image[] headImages;
	static Image[] bodyImages;
	static Image[] tailImages;
	
	static Image[] bodyAltImages;
	static Image[] headAltImages;
	
	static Image[] obstacleImages;
	
	static Image eggImage;
	static Image brickImage;
	static Image emptyImage;
	
	static Image[] ratImages;
	static Image[] turtleImages;
	static Image[] snailImages;
	
	static Image iconImage;
	
	static int level = DEFAULT_LEVEL; // default
	
	static final int MENU_COUNT = 7;
			
	/**
	 * Reads level, mazeIndex and soundOn in the order saveSettings writes them. When no record
	 * exists yet, readRecord returns null and the current values (the defaults on first run) are
	 * written out.
	 */
	static public void loadSettings() {
		// read record from store
		DataInputStream dis = readRecord(CONFIG_STORE_NAME);
		if (dis != null) {
			try {
				level = dis.readInt();
				mazeIndex = dis.readInt();
				soundOn = dis.readBoolean();
			} catch (Exception e) {
			}
		} else {
			saveSettings();
		}
	}

	/**
	 * Record layout is int, int, boolean, 9 bytes in all: 4 for level, 4 for mazeIndex and 1 for
	 * soundOn.
	 */
	static public void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(level);
			dos.writeInt(mazeIndex);
			dos.writeBoolean(soundOn);
		} catch (Exception e) {
		}
		writeRecord(CONFIG_STORE_NAME, baos);
	}
	
	/**
	 * Returns null when there is no saved game or when any read or the board construction fails.
	 * Segment times come back as the offsets saveLastGame wrote, not as absolute times.
	 */
	static public SnakeBoard loadLastGame() {
		SnakeBoard sb = null;
		DataInputStream dis = readRecord(LAST_GAME_STORE_NAME);
		if (dis != null) {
			try {
				int savedScore = dis.readInt();
				int savedSkipMoves = dis.readInt();
				int savedLevel = dis.readInt();
				boolean savedGrown = dis.readBoolean();
				
				int savedX = dis.readInt();
				int savedY = dis.readInt();
				// The board is indexed [x][y] but read with y in the outer loop, matching the
				// write order, so a 10 by 10 board takes the 100 bytes after the two size ints.
				byte[][] savedBoard = new byte[savedX][savedY];
				for (int y = 0; y < savedY; y++) {
					for (int x = 0; x < savedX; x++) {
						savedBoard[x][y] = dis.readByte();
					}
				}

				int snakeSize = dis.readInt();
				Vector savedEvents = new Vector();
				// One array serves every segment because SnakeSegment.setPosition copies both
				// values into the segment's own array.
				int[] simplePosition = new int[2];
				
				for (int i = 0; i < snakeSize; i++) {
					simplePosition[0] = dis.readInt();
					simplePosition[1] = dis.readInt();
					byte direction = dis.readByte();
					long time = dis.readLong();
					savedEvents.addElement(new SnakeSegment(simplePosition, direction, time));
				}
				
				int savedEaten = dis.readInt();
				
				sb = new SnakeBoard(savedBoard, savedX, savedY, savedScore, savedSkipMoves, savedLevel, savedGrown, savedEvents, savedEaten);
			} catch (Exception e) {
			}
		}
		return sb;
	}
	
	/**
	 * The stream order is score, skipped moves, level, which is not the parameter order;
	 * loadLastGame follows the stream. The board is written row by row, x varying fastest.
	 */
	static public void saveLastGame(byte[][] savedBoard, int savedSizeX, int savedSizeY, int savedLevel, int savedSkipMoves, int score, boolean savedGrown, Vector savedEvents, long firstTime, int savedEaten) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(score);
			dos.writeInt(savedSkipMoves);
			dos.writeInt(savedLevel);
			dos.writeBoolean(savedGrown);
			
			dos.writeInt(savedSizeX);
			dos.writeInt(savedSizeY);
			for (int y = 0; y < savedSizeY; y++) {
				for (int x = 0; x < savedSizeX; x++) {
					dos.writeByte(savedBoard[x][y]);
				}
			}
			
			// After the count, each segment takes 17 bytes (two 4-byte ints, one direction byte
			// and an 8-byte time), so 3 segments add 4 + 51 bytes.
			dos.writeInt(savedEvents.size());
			SnakeSegment segment;
			for (Enumeration e = savedEvents.elements(); e.hasMoreElements(); ) {
				segment = (SnakeSegment) e.nextElement();
				dos.writeInt(segment.getX());
				dos.writeInt(segment.getY());
				dos.writeByte(segment.getDirection());
				// Times are stored relative to firstTime, so a segment at 5200 with firstTime 5000
				// is stored as 200.
				dos.writeLong(segment.getTime() - firstTime);
			}
			
			dos.writeInt(savedEaten);
		} catch (Exception e) {
		}
		writeRecord(LAST_GAME_STORE_NAME, baos);
	}
	
	/**
	 * After this, readRecord finds no record and loadLastGame returns null.
	 */
	static public void deleteLastGame() {
		deleteRecordStore(LAST_GAME_STORE_NAME);
	}
	
	/**
	 * Each slot gets a fresh Highscore before its fields are read, so a read failing at slot i
	 * leaves slots before i loaded, slot i new and only partly set, and later slots as they were.
	 * A missing record makes saveHighscores write the current slots instead.
	 */
	static public void loadHighscores() {
		// read record from store
		DataInputStream dis = readRecord(HIGHSCORES_STORE_NAME);
		if (dis != null) {
			try {
				for (int i = 0; i <= HIGHSCORE_MAX_INDEX; i++) {
					highscores[i] = new Highscore();
					highscores[i].setName(dis.readUTF());
					highscores[i].setScore(dis.readInt());
				}
			} catch (Exception e) {
			}
		} else {
			saveHighscores();
		}
	}

	static public void saveHighscores() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i <= HIGHSCORE_MAX_INDEX; i++) {
				// Null slots become an empty name with score 0, so every one of the five slots has
				// an entry to write and the record always holds five name and score pairs.
				if (highscores[i] == null) {
					highscores[i] = new Highscore("", 0);
				}
				dos.writeUTF(highscores[i].getName());
				dos.writeInt(highscores[i].getScore());
			}
		} catch (Exception e) {
		}
		writeRecord(HIGHSCORES_STORE_NAME, baos);
	}	

	/**
	 * Every error is ignored, including a store that does not exist.
	 */
	static public void deleteRecordStore(String rsName) {
		try {
			RecordStore.deleteRecordStore(rsName);
		} catch (Exception e) {
		}
	}

	/**
	 * Deleting first leaves the store holding only this one record, which is the one readRecord
	 * returns. A failure after the delete leaves the store empty or absent, and the next load then
	 * treats it as having no saved data.
	 */
	static public void writeRecord(String rsName, ByteArrayOutputStream baos) {
		RecordStore rs = null;
		byte[] data = baos.toByteArray();
		try {
			// delete and recreate
			deleteRecordStore(rsName);
			rs = RecordStore.openRecordStore(rsName, true);
			rs.addRecord(data, 0, data.length);
			
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The store is opened with create set to true, so a missing store is created empty and the
	 * result is null. The store is closed before the stream is returned, because the bytes are
	 * already held in memory.
	 */
	static public DataInputStream readRecord(String rsName) {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		try {
			rs = RecordStore.openRecordStore(rsName, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// only the first record is used
			if (re.hasNextElement()) {
				int id = re.nextRecordId();
				bais = new ByteArrayInputStream(rs.getRecord(id));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		if (bais != null) {
			return new DataInputStream(bais);
		}
		return null;
	}

	/**
	 * Indexes follow the order described at the image fields. A missing resource throws, which
	 * stops loading, so every image after it stays null.
	 */
	static void loadImages() {
		try {
			headImages = new Image[4];
			headImages[0] = Image.createImage(HEAD_LEFT_IMAGE);
			headImages[1] = Image.createImage(HEAD_RIGHT_IMAGE);
			headImages[2] = Image.createImage(HEAD_UP_IMAGE);
			headImages[3] = Image.createImage(HEAD_DOWN_IMAGE);

			bodyImages = new Image[6];
			bodyImages[0] = Image.createImage(BODY_HORIZONTAL_IMAGE);
			bodyImages[1] = Image.createImage(BODY_VERTICAL_IMAGE);
			bodyImages[2] = Image.createImage(BODY_LEFT_UP_IMAGE);
			bodyImages[3] = Image.createImage(BODY_LEFT_DOWN_IMAGE);
			bodyImages[4] = Image.createImage(BODY_RIGHT_UP_IMAGE);
			bodyImages[5] = Image.createImage(BODY_RIGHT_DOWN_IMAGE);

			tailImages = new Image[4];
			tailImages[0] = Image.createImage(TAIL_LEFT_IMAGE);
			tailImages[1] = Image.createImage(TAIL_RIGHT_IMAGE);
			tailImages[2] = Image.createImage(TAIL_UP_IMAGE);
			tailImages[3] = Image.createImage(TAIL_DOWN_IMAGE);

			bodyAltImages = new Image[6];
			bodyAltImages[0] = Image.createImage(BODY_ALT_HORIZONTAL_IMAGE);
			bodyAltImages[1] = Image.createImage(BODY_ALT_VERTICAL_IMAGE);
			bodyAltImages[2] = Image.createImage(BODY_ALT_LEFT_UP_IMAGE);
			bodyAltImages[3] = Image.createImage(BODY_ALT_LEFT_DOWN_IMAGE);
			bodyAltImages[4] = Image.createImage(BODY_ALT_RIGHT_UP_IMAGE);
			bodyAltImages[5] = Image.createImage(BODY_ALT_RIGHT_DOWN_IMAGE);

			headAltImages = new Image[4];
			headAltImages[0] = Image.createImage(HEAD_ALT_LEFT_IMAGE);
			headAltImages[1] = Image.createImage(HEAD_ALT_RIGHT_IMAGE);
			headAltImages[2] = Image.createImage(HEAD_ALT_UP_IMAGE);
			headAltImages[3] = Image.createImage(HEAD_ALT_DOWN_IMAGE);

			obstacleImages = new Image[6];
			obstacleImages[0] = Image.createImage(OBSTACLE_HORIZONTAL_IMAGE);
			obstacleImages[1] = Image.createImage(OBSTACLE_VERTICAL_IMAGE);
			obstacleImages[2] = Image.createImage(OBSTACLE_LEFT_IMAGE);
			obstacleImages[3] = Image.createImage(OBSTACLE_RIGHT_IMAGE);
			obstacleImages[4] = Image.createImage(OBSTACLE_UP_IMAGE);
			obstacleImages[5] = Image.createImage(OBSTACLE_DOWN_IMAGE);
			
			eggImage = Image.createImage(EGG_IMAGE);
			brickImage = Image.createImage(BRICK_IMAGE);
			emptyImage = Image.createImage(EMPTY_IMAGE);
			
			ratImages = new Image[2];
			ratImages[0] = Image.createImage(RAT_LEFT_IMAGE);
			ratImages[1] = Image.createImage(RAT_RIGHT_IMAGE);
			
			turtleImages = new Image[2];
			turtleImages[0] = Image.createImage(TURTLE_LEFT_IMAGE);
			turtleImages[1] = Image.createImage(TURTLE_RIGHT_IMAGE);
			
			snailImages = new Image[2];
			snailImages[0] = Image.createImage(SNAIL_LEFT_IMAGE);
			snailImages[1] = Image.createImage(SNAIL_RIGHT_IMAGE);
			
			iconImage = Image.createImage(ICON_IMAGE);
			portraitImage = Image.createImage(PORTRAIT_IMAGE);
		} catch (Exception e) {
		}
	}
}
