/*
 * Holds a wrapping grid of byte cell codes and runs one snake on it. step moves the head one cell
 * per tick and either advances or holds the tail, handling eating, blocking and death; turn and
 * the rotate methods allow at most one direction change between steps. The snake exists only in
 * the grid: a tail cell that points the way it moves next, shaped body cells, and a head cell, and
 * the tail reads the next body shape to learn its new direction. Pickups are food placed at random
 * and two-cell items whose removal sits in a time-ordered event list that step drains each tick.
 * Many changes also append their coordinates to path.
 */
package com.brirenor.games.snakeme;

import java.util.Random;
import java.util.Vector;

public class SnakeBoard {

	/**
	 * EMPTY is 0, so a freshly allocated grid, which Java fills with zeros, starts all empty.
	 */
	public static final byte EMPTY = 0;
	public static final byte SNAKE_SPARE_1 = 1;
	public static final byte SNAKE_SPARE_2 = 2;
	// Tail
	public static final byte TAIL_DIR_0 = 12;
	/**
	 * Suffix n in TAIL_DIR_n and HEAD_DIR_n is direction n as in the DIR constants (0 left, 1
	 * right, 2 up, 3 down); for the tail it is the way the tail moves next.
	 */
	public static final byte TAIL_DIR_1 = 13;
	public static final byte TAIL_DIR_2 = 14;
	public static final byte TAIL_DIR_3 = 15;
	// Turns
	public static final byte TURN_CELL_A = 16;
	public static final byte TURN_CELL_B = 18;
	public static final byte TURN_LEFT_CELL = 20;
	public static final byte TURN_RIGHT_CELL = 21;
	public static final byte TURN_UP_CELL = 22;
	public static final byte TURN_DOWN_CELL = 23;
	// Head
	public static final byte HEAD_DIR_0 = 24;
	public static final byte HEAD_DIR_1 = 25;
	public static final byte HEAD_DIR_2 = 26;
	public static final byte HEAD_DIR_3 = 27;

	/**
	 * Food and the six two-cell values from PLAYER_SPARE_7 on are the pickups accepted by
	 * isPickup.
	 */
	public static final byte FOOD = 28;
	/**
	 * Grown body shapes, one for each plain body shape in the same order; when the tail reaches
	 * one, step writes back the plain shape and holds the tail for that step.
	 */
	public static final byte POWER_A = 29;
	public static final byte POWER_B = 30;
	public static final byte POWER_C = 31;
	public static final byte POWER_D = 32;
	public static final byte POWER_E = 33;
	public static final byte POWER_F = 34;

	/**
	 * Head shapes used while a pickup lies in the cell straight ahead; restoring a game reads them
	 * like the plain head values.
	 */
	public static final byte HEAD_EATEN_DIR_0 = 35;
	public static final byte HEAD_EATEN_DIR_1 = 36;
	public static final byte HEAD_EATEN_DIR_2 = 37;
	public static final byte HEAD_EATEN_DIR_3 = 38;

	public static final byte PLAYER_SPARE_1 = 39;
	public static final byte PLAYER_SPARE_2 = 40;
	public static final byte PLAYER_SPARE_3 = 41;
	public static final byte PLAYER_SPARE_4 = 42;
	public static final byte PLAYER_SPARE_5 = 43;
	public static final byte PLAYER_SPARE_6 = 44;

	/**
	 * A wall is neither empty, a pickup nor a tail cell, so step treats it as blocking.
	 */
	public static final byte WALL = 45;
	/**
	 * Three two-cell pickups: 46, 48 and 50 sit on the left cell and 47, 49 and 51 on the right
	 * one, the order spawnCreature writes and partnerCell relies on.
	 */
	public static final byte PLAYER_SPARE_7 = 46;
	public static final byte PLAYER_SPARE_8 = 47;
	public static final byte PLAYER_SPARE_9 = 48;
	public static final byte PLAYER_SPARE_10 = 49;
	public static final byte PLAYER_SPARE_11 = 50;
	public static final byte PLAYER_SPARE_12 = 51;

	/**
	 * Grid positions of the two snake ends; spawnSnake or the restoring constructor must set them
	 * before step runs.
	 */
	int tailX;
	int tailY;
	int headX;
	int headY;
	/**
	 * Steps left in which the tail holds still; starting at 1 makes the first step grow a two-cell
	 * snake to three.
	 */
	int skipMoves = 1;
	/**
	 * Direction of the next step; after a turn it can differ from the direction drawn in the head
	 * cell until step runs.
	 */
	int headDirection = DIR_RIGHT;
	int score = 0;

	public static final int DIR_LEFT = 0;
	public static final int DIR_RIGHT = 1;
	public static final int DIR_UP = 2;
	public static final int DIR_DOWN = 3;

	public static final int MAX_MOVES = 99;
	public static final int MODE_A = 0;
	public static final int MODE_B = 1;
	public static final int MODE_C = 2;

	static final int TURN_NONE = 0;
	static final int TURN_ONE = 1;
	static final int TURN_TWO = 2;
	static final int TURN_THREE = 3;

	/**
	 * Indexed cells[x][y] with x below width and y below height; each byte is one of the cell
	 * constants above.
	 */
	byte[][] cells;
	int width;
	int height;
	/**
	 * Only scales the score; it stays 0 unless a saved game is restored.
	 */
	int level;

	/**
	 * Set once a direction change is accepted since the last step; it blocks further changes and
	 * useTongue until step clears it.
	 */
	boolean moved = false;

	boolean grown = false;
	/**
	 * True after one step in which the head was blocked; a second blocked step in a row is death.
	 */
	boolean stuck = false;
	/**
	 * Tick of the last turn or tongue use; useTongue does nothing while this is not below tick.
	 */
	long nextMoveTick = 0;
	boolean tongueAte = false;
	
	/**
	 * Count of step calls; scheduled events and nextMoveTick are measured in it.
	 */
	long tick = 0;
	/**
	 * Coordinate pairs of changed cells, appended in change order and never removed by this class.
	 */
	Vector path = new Vector();
	/**
	 * SnakeSegment events kept in ascending time order; each clears its cell once tick reaches its
	 * time.
	 */
	Vector events = new Vector();
	/**
	 * Food eaten since the last two-cell item was spawned; reaching 5 spawns one and resets it to
	 * 0.
	 */
	int eaten = 0;

	/**
	 * Also records the size in GameStorage; the grid starts empty, and spawnSnake must place the
	 * snake before step.
	 */
	public SnakeBoard(int boardWidth, int boardHeight) {
		GameStorage.setBoardWidth(boardWidth);
		GameStorage.setBoardHeight(boardHeight);
		width = boardWidth;
		height = boardHeight;
		cells = new byte[width][height];
	}

	/**
	 * Rebuilds a board from saved state; the snake ends are found by scanning the grid rather than
	 * passed in.
	 */
	public SnakeBoard(byte[][] savedCells, int boardWidth, int boardHeight,
			int savedScore, int skipped, int savedLevel, boolean justAte,
			Vector changes, int itemRate) {
		cells = savedCells;
		grown = justAte;
		skipMoves = skipped;
		level = savedLevel;
		score = savedScore;
		events = changes;
		height = boardHeight;
		width = boardWidth;

		// Find the head and tail
		for (int cellRefY = 0; cellRefY < height; cellRefY++) {
			for (int cellRefX = 0; cellRefX < width; cellRefX++) {
				switch (cells[cellRefX][cellRefY]) {
				case TAIL_DIR_0:
				case TAIL_DIR_1:
				case TAIL_DIR_2:
				case TAIL_DIR_3:
					tailX = cellRefX;
					tailY = cellRefY;
					break;
				case HEAD_DIR_0:
				case HEAD_EATEN_DIR_0:
					headDirection = DIR_LEFT;
					headX = cellRefX;
					headY = cellRefY;
					break;
				case HEAD_DIR_1:
				case HEAD_EATEN_DIR_1:
					headDirection = DIR_RIGHT;
					headX = cellRefX;
					headY = cellRefY;
					break;
				case HEAD_DIR_2:
				case HEAD_EATEN_DIR_2:
					headDirection = DIR_UP;
					headX = cellRefX;
					headY = cellRefY;
					break;
				case HEAD_DIR_3:
				case HEAD_EATEN_DIR_3:
					headDirection = DIR_DOWN;
					headX = cellRefX;
					headY = cellRefY;
					break;
				}
			}
		}
		// itemRate becomes the food counter toward the next two-cell item.
		eaten = itemRate;
	}

	public boolean spawnSnake(int xRef, int yRef) {
		// The cells are not checked for being empty.
		tailX = xRef;
		tailY = yRef;
		headX = xRef + 1;
		headY = yRef;
		headDirection = DIR_RIGHT;
		cells[tailX][tailY] = TAIL_DIR_1;
		cells[headX][headY] = HEAD_DIR_1;
		return true;
	}

	public void turn(int directionTo) {
		int requestDir = -1;
		// Only the first accepted change between two steps counts.
		if (moved) {
			return;
		}
		if (headDirection == directionTo) {
			return;
		}
		// requestDir becomes the opposite of the request, so a reversal is dropped: heading LEFT,
		// turn(DIR_RIGHT) gives requestDir LEFT, equal to headDirection, and nothing changes.
		switch (directionTo) {
		case DIR_LEFT:
			requestDir = DIR_RIGHT;
			break;
		case DIR_RIGHT:
			requestDir = DIR_LEFT;
			break;
		case DIR_UP:
			requestDir = DIR_DOWN;
			break;
		case DIR_DOWN:
			requestDir = DIR_UP;
			break;
		}
		if (headDirection != requestDir) {
			headDirection = directionTo;
			moved = true;
		}
	}

	/**
	 * counterRotateDirection cycles LEFT, DOWN, RIGHT, UP and rotateDirection runs that cycle
	 * backwards; each is a quarter turn, never a reversal.
	 */
	void counterRotateDirection() {
		if (moved) {
			return;
		}
		switch (headDirection) {
		case DIR_LEFT:
			headDirection = DIR_DOWN;
			break;
		case DIR_RIGHT:
			headDirection = DIR_UP;
			break;
		case DIR_UP:
			headDirection = DIR_LEFT;
			break;
		case DIR_DOWN:
			headDirection = DIR_RIGHT;
			break;
		}
		moved = true;
	}

	void rotateDirection() {
		if (moved) {
			return;
		}
		switch (headDirection) {
		case DIR_LEFT:
			headDirection = DIR_UP;
			break;
		case DIR_RIGHT:
			headDirection = DIR_DOWN;
			break;
		case DIR_UP:
			headDirection = DIR_RIGHT;
			break;
		case DIR_DOWN:
			headDirection = DIR_LEFT;
			break;
		}
		moved = true;
	}

	/**
	 * firstChoice applies while moving LEFT or RIGHT, secondChoice otherwise; reversal is not
	 * checked.
	 */
	void chooseDirection(int firstChoice, int secondChoice) {
		if (moved) {
			return;
		}
		switch (headDirection) {
		case DIR_LEFT:
		case DIR_RIGHT:
			headDirection = firstChoice;
			break;
		case DIR_UP:
		case DIR_DOWN:
			headDirection = secondChoice;
			break;
		}
		moved = true;
	}

	/**
	 * Moves the leading end (headX/headY) one cell. Unless moves are owed, it also moves the
	 * trailing end (tailX/tailY) one cell along the body.
	 */
	public synchronized int step() {
		int[] nextCell;
		int nextCellX;
		int nextCellY;
		boolean ate = false;
		// Returns 0 after a normal step or a first blocked step,
		// 1 when the snake died, 2 when a pickup was eaten.
		byte newTail;
		boolean doMove = true;
		boolean collideTail = false;
		// Remember the direction in case it changes at the end of the method.
		int walkDirection = headDirection;
		// tick advances before events run, so an event timed for tick t is cleared at the start of
		// the step that brings tick to t.
		tick++;
		processEvents();
		// A turn made since the last step is consumed here, and nextMoveTick keeps useTongue idle
		// for this tick.
		if (moved) {
			moved = false;
			nextMoveTick = tick;
		}
		// Eat or hit before growth.
		nextCell = neighbourCell(headX, headY, walkDirection);
		nextCellX = nextCell[0];
		nextCellY = nextCell[1];
		// An empty cell needs nothing, a pickup is eaten after the head moves, and a tail cell may
		// be safe because the tail can move away this step. Anything else blocks: the first
		// blocked call returns 0 without moving, leaving one step to turn away, and a second in a
		// row returns 1.
		if (isEmpty(nextCell)) {
		} else {
			if (isPickup(nextCell)) {
				ate = true;
			} else {
				if (cells[nextCellX][nextCellY] == TAIL_DIR_0
						|| cells[nextCellX][nextCellY] == TAIL_DIR_1
						|| cells[nextCellX][nextCellY] == TAIL_DIR_2
						|| cells[nextCellX][nextCellY] == TAIL_DIR_3) {
					collideTail = true;
				} else {
					if (!stuck) {
						stuck = true;
						return 0;
					} else {
						// Died
						return 1;
					}
				}
			}
		}

		// While moves are owed the tail stays, so each such step lengthens the snake by one cell.
		if (skipMoves > 0) {
			skipMoves--;
			doMove = false;
		}

		if (doMove) {
			int newDirection = 0;
			// Direction stored in the cell at tailX/tailY
			switch (cells[tailX][tailY]) {
			case TAIL_DIR_0:
				newDirection = DIR_LEFT;
				break;
			case TAIL_DIR_1:
				newDirection = DIR_RIGHT;
				break;
			case TAIL_DIR_2:
				newDirection = DIR_UP;
				break;
			case TAIL_DIR_3:
				newDirection = DIR_DOWN;
				break;
			}
			int newTailX;
			int newTailY;
			int[] newTailCell = neighbourCell(tailX, tailY, newDirection);
			newTailX = newTailCell[0];
			newTailY = newTailCell[1];
			newTail = EMPTY;
			// The new tail direction comes from the shape of the next body cell: a straight keeps
			// it, and a bend maps the arriving direction to the leaving one. E.g. a tail moving
			// right into TURN_LEFT_CELL becomes TAIL_DIR_2 (up); any other arrival there becomes
			// TAIL_DIR_0.
			switch (cells[newTailX][newTailY]) {
			case TURN_CELL_A:
			case TURN_CELL_B:
				newTail = cells[tailX][tailY];
				break;
			case TURN_LEFT_CELL:
				if (cells[tailX][tailY] == TAIL_DIR_1) {
					newTail = TAIL_DIR_2;
				} else {
					newTail = TAIL_DIR_0;
				}
				break;
			case TURN_RIGHT_CELL:
				if (cells[tailX][tailY] == TAIL_DIR_1) {
					newTail = TAIL_DIR_3;
				} else {
					newTail = TAIL_DIR_0;
				}
				break;
			case TURN_UP_CELL:
				if (cells[tailX][tailY] == TAIL_DIR_0) {
					newTail = TAIL_DIR_2;
				} else {
					newTail = TAIL_DIR_1;
				}
				break;
			case TURN_DOWN_CELL:
				if (cells[tailX][tailY] == TAIL_DIR_0) {
					newTail = TAIL_DIR_3;
				} else {
					newTail = TAIL_DIR_1;
				}
				break;
			// Here the old tail cell stays, and only the grown segment ahead of it is rewritten in
			// its plain shape.
			case POWER_A:
				doMove = false;
				newTail = TURN_CELL_A;
				break;
			case POWER_B:
				doMove = false;
				newTail = TURN_CELL_B;
				break;
			case POWER_C:
				doMove = false;
				newTail = TURN_LEFT_CELL;
				break;
			case POWER_D:
				doMove = false;
				newTail = TURN_RIGHT_CELL;
				break;
			case POWER_E:
				doMove = false;
				newTail = TURN_UP_CELL;
				break;
			case POWER_F:
				doMove = false;
				newTail = TURN_DOWN_CELL;
				break;
			}
			// While doMove is still true, this write makes the next body cell the new tail.
			cells[newTailX][newTailY] = newTail;

			// The old tail cell is cleared before the head's target is checked again below, which
			// lets the head follow right behind the tail.
			if (doMove) {
				cells[tailX][tailY] = EMPTY;
				int[] changeRef = { tailX, tailY };
				path.addElement(changeRef);
				tailX = newTailX;
				tailY = newTailY;
			}
			int[] changeRef = { newTailX, newTailY };
			path.addElement(changeRef);
		}

		// The head may enter the tail's cell only if the tail left it this step; if the tail held
		// still for owed moves or a grown segment, the cell is still filled and the snake dies.
		if (collideTail && cells[nextCellX][nextCellY] != EMPTY) {
			return 1;
		}

		// Turn the cell at headX/headY into a body segment
		switch (cells[headX][headY]) {
		case HEAD_DIR_0:
		case HEAD_EATEN_DIR_0:
			// The index passed to bodySprite comes from the direction drawn in the head cell and
			// the direction of this step. grown, set by onEat since the last step, picks the grown
			// variant.
			switch (walkDirection) {
			case DIR_LEFT:
				cells[headX][headY] = bodySprite(0, grown);
				break;
			case DIR_UP:
				cells[headX][headY] = bodySprite(4, grown);
				break;
			case DIR_DOWN:
				cells[headX][headY] = bodySprite(5, grown);
				break;
			}
			break;
		case HEAD_DIR_1:
		case HEAD_EATEN_DIR_1:
			switch (walkDirection) {
			case DIR_RIGHT:
				cells[headX][headY] = bodySprite(0, grown);
				break;
			case DIR_UP:
				cells[headX][headY] = bodySprite(2, grown);
				break;
			case DIR_DOWN:
				cells[headX][headY] = bodySprite(3, grown);
				break;
			}
			break;
		case HEAD_DIR_2:
		case HEAD_EATEN_DIR_2:
			switch (walkDirection) {
			case DIR_LEFT:
				cells[headX][headY] = bodySprite(3, grown);
				break;
			case DIR_RIGHT:
				cells[headX][headY] = bodySprite(5, grown);
				break;
			case DIR_UP:
				cells[headX][headY] = bodySprite(1, grown);
				break;
			}
			break;
		case HEAD_DIR_3:
		case HEAD_EATEN_DIR_3:
			switch (walkDirection) {
			case DIR_LEFT:
				cells[headX][headY] = bodySprite(2, grown);
				break;
			case DIR_RIGHT:
				cells[headX][headY] = bodySprite(4, grown);
				break;
			case DIR_DOWN:
				cells[headX][headY] = bodySprite(1, grown);
				break;
			}
			break;
		}

		// Both the old and new head positions are appended to path.
		int[] from = { headX, headY };
		int[] to = { nextCellX, nextCellY };
		path.addElement(from);
		path.addElement(to);
		headX = nextCellX;
		headY = nextCellY;
		// grown is cleared before onEat, so eating in this step sets it for the segment drawn on
		// the next step.
		grown = false;
		if (ate) {
			// onEat runs before the head shape is written, while the cell still holds the pickup
			// it must read; placeFood inside it also sees that cell as taken.
			onEat(nextCell);
		}
		boolean eatAfterGrowth = false;
		// Looking one cell past the new head picks the eaten head shape when a pickup lies
		// straight ahead.
		int[] headFuture = neighbourCell(headX, headY, walkDirection);
		if (isPickup(headFuture)) {
			eatAfterGrowth = true;
		}

		// Update head shape
		cells[headX][headY] = headSprite(walkDirection, eatAfterGrowth);
		stuck = false;
		if (ate) {
			return 2;
		} else {
			return 0;
		}

	}

	public void delayMoves(int movesToIgnore) {
		// Each added move holds the tail for one step, so delayMoves(3) with none owed makes each
		// of the next three moving steps add a cell.
		skipMoves += movesToIgnore;
	}

	/** Maps a segment index 0-5 to its body cell, or its grown variant. */
	public byte bodySprite(int direction, boolean grown) {
		// Index meaning as step uses it: 0 horizontal straight, 1 vertical straight, 2 right then
		// up or down then left, 3 right then down or up then left, 4 left then up or down then
		// right, 5 left then down or up then right.
		if (grown) {
			switch (direction) {
			case 0:
				return POWER_A;
			case 1:
				return POWER_B;
			case 2:
				return POWER_C;
			case 3:
				return POWER_D;
			case 4:
				return POWER_E;
			case 5:
				return POWER_F;
			}
		} else {
			switch (direction) {
			case 0:
				return TURN_CELL_A;
			case 1:
				return TURN_CELL_B;
			case 2:
				return TURN_LEFT_CELL;
			case 3:
				return TURN_RIGHT_CELL;
			case 4:
				return TURN_UP_CELL;
			case 5:
				return TURN_DOWN_CELL;
			}
		}
		// Out-of-range indexes fall back to the plain horizontal straight.
		return TURN_CELL_A;
	}

	/** Called when the head shape must be updated */
	public byte headSprite(int direction, boolean grown) {
		if (grown) {
			switch (direction) {
			case DIR_LEFT:
				return HEAD_EATEN_DIR_0;
			case DIR_RIGHT:
				return HEAD_EATEN_DIR_1;
			case DIR_UP:
				return HEAD_EATEN_DIR_2;
			case DIR_DOWN:
				return HEAD_EATEN_DIR_3;
			}
		} else {
			switch (direction) {
			case DIR_LEFT:
				return HEAD_DIR_0;
			case DIR_RIGHT:
				return HEAD_DIR_1;
			case DIR_UP:
				return HEAD_DIR_2;
			case DIR_DOWN:
				return HEAD_DIR_3;
			}
		}
		// An unknown direction falls back to TURN_CELL_A, a body value rather than a head.
		return TURN_CELL_A;
	}

	public int cellAt(int[] location) {
		// The byte is widened to int; positions outside the grid throw
		// ArrayIndexOutOfBoundsException, since nothing wraps here.
		return cells[location[0]][location[1]];
	}

	public int cellAt(int xRef, int yRef) {
		return cells[xRef][yRef];
	}

	public void setCell(int[] location, byte value) {
		setCell(location[0], location[1], value);
	}

	public void setCell(int xRef, int yRef, byte value) {
		cells[xRef][yRef] = value;
	}

	public void placeFood() {
		Random r = new Random();
		int loop = 0;
		int position[];
		position = new int[2];
		r.setSeed(System.currentTimeMillis());
		do {
			// The unsigned shift drops the sign bit, so the remainder falls in 0 to width - 1.
			position[0] = ((r.nextInt() >>> 1) % width);
			position[1] = ((r.nextInt() >>> 1) % height);
			loop++;
		} while (!isEmpty(position) && loop < (20));
		// Only a hit within the first 19 tries is used directly; otherwise the first empty cell in
		// row order is taken, and a full board gets no food.
		if (loop < 20) {
			setCell(position, FOOD);
			path.addElement(position);
		} else {
			// Time to search the whole board
			boolean placed = false;
			// The !placed test runs after the counters step, so both loops stop right after the
			// placement.
			for (position[1] = 0; position[1] < height && !placed; position[1]++) {
				for (position[0] = 0; position[0] < width && !placed; position[0]++) {
					if (isEmpty(position)) {
						setCell(position, FOOD);
						// A copy, since both loop counters still advance after placement.
						path.addElement(new int[] { position[0], position[1] });
						placed = true;
					}
				}
			}
		}
	}

	int[] neighbour(int[] from, int direction) {
		return neighbourCell(from[0], from[1], direction);
	}

	/**
	 * DIR_LEFT and DIR_RIGHT change the first index, DIR_UP and DIR_DOWN the second. Leaving an
	 * edge wraps to the opposite one, e.g. x = -1 becomes width - 1. Used for either end.
	 */
	int[] neighbourCell(int xRef, int yRef, int walkDirection) {
		int[] destination = new int[2];
		switch (walkDirection) {
		case DIR_LEFT:
			destination[0] = xRef - 1;
			destination[1] = yRef;
			break;
		case DIR_RIGHT:
			destination[0] = xRef + 1;
			destination[1] = yRef;
			break;
		case DIR_UP:
			destination[0] = xRef;
			destination[1] = yRef - 1;
			break;
		case DIR_DOWN:
			destination[0] = xRef;
			destination[1] = yRef + 1;
			break;
		}
		// Wrapping handles only one cell past an edge, all a single move from an in-grid cell can
		// produce; an unknown direction leaves {0, 0}.
		if (destination[0] >= width) {
			destination[0] = 0;
		} else if (destination[0] < 0) {
			destination[0] = width - 1;
		}
		if (destination[1] >= height) {
			destination[1] = 0;
		} else if (destination[1] < 0) {
			destination[1] = height - 1;
		}
		return destination;
	}

	public int headCellDirection() {
		switch (cellAt(headX, headY)) {
		case HEAD_DIR_0:
		case HEAD_EATEN_DIR_0:
			return DIR_LEFT;
		case HEAD_DIR_1:
		case HEAD_EATEN_DIR_1:
			return DIR_RIGHT;
		case HEAD_DIR_2:
		case HEAD_EATEN_DIR_2:
			return DIR_UP;
		case HEAD_DIR_3:
		case HEAD_EATEN_DIR_3:
			return DIR_DOWN;
		}
		// Falls back to DIR_RIGHT when the head cell holds no head value.
		return DIR_RIGHT;
	}

	void onEat(int[] cell) {
		switch (cellAt(cell)) {
		case FOOD:
			// Food is worth level + 1, e.g. 3 points at level 2; a two-cell item is worth twice
			// that.
			score = score + level + 1;
			placeFood();
			eaten++;
			if (eaten >= 5) {
				spawnCreature();
				eaten = 0;
			}
			break;
		case PLAYER_SPARE_7:
		case PLAYER_SPARE_8:
		case PLAYER_SPARE_9:
		case PLAYER_SPARE_10:
		case PLAYER_SPARE_11:
		case PLAYER_SPARE_12:
			score = score + (level + 1) * 2;
			// The partner is found before either cell is cleared, because partnerCell reads the
			// cell value to tell left from right; clearCell also drops each cell's pending expiry
			// event.
			int[] neighbour = partnerCell(cell);
			clearCell(cell);
			clearCell(neighbour);
			break;
		}
		// Set for any cell passed in, so the next step draws the old head cell as a grown segment.
		grown = true;
	}

	void saveState() {
		// Writes the grid and counters with the pending events and food count, the values the
		// restoring constructor takes.
		GameStorage.saveLastGame(cells, width, height, level, skipMoves, score,
				grown, events, tick, eaten);
	}

	void drawWall(int corner, int percentX, int percentY, int facing,
			int percentLength) {
		int length = 0;
		int baseX = 0;
		int baseY = 0;
		// corner picks the origin: 2 counts percentX from low x and percentY from low y, 3 from
		// low x and high y, 4 from high x and low y, 5 from high x and high y; other values draw
		// nothing. E.g. width 20, percentX 10 and corner 4 give baseX = 19 - 2 = 17.
		switch (corner) {
		case 2:
			baseX = width * percentX / 100;
			baseY = height * percentY / 100;
			break;
		case 3:
			baseX = width * percentX / 100;
			baseY = height - 1 - height * percentY / 100;
			break;
		case 4:
			baseX = width - 1 - width * percentX / 100;
			baseY = height * percentY / 100;
			break;
		case 5:
			baseX = width - 1 - width * percentX / 100;
			baseY = height - 1 - height * percentY / 100;
			break;
		default:
			return;
		}
		// facing 2 and 3 run toward lower and higher x for percentLength of the width, 4 and 5
		// toward lower and higher y for that share of the height; e.g. facing 2 at 50% of 20 fills
		// x = 17 down to 8. Nothing wraps, so the line must stay inside the grid.
		switch (facing) {
		case 2:
		case 3:
			length = width * percentLength / 100;
			break;
		case 4:
		case 5:
			length = height * percentLength / 100;
			break;
		default:
			return;
		}
		for (int i = 0; i < length; i++) {
			switch (facing) {
			case 2:
				setCell(baseX - i, baseY, WALL);
				break;
			case 3:
				setCell(baseX + i, baseY, WALL);
				break;
			case 4:
				setCell(baseX, baseY - i, WALL);
				break;
			case 5:
				setCell(baseX, baseY + i, WALL);
				break;
			default:
				break;
			}
		}
	}

	int useTongue() {
		tongueAte = false;
		// Idle on the tick of a turn or tongue use and the tick after: used at tick 10,
		// nextMoveTick becomes 11, so it stays idle after the step to 11 and works again at 12.
		if (nextMoveTick >= tick) {
			return 0;
		}
		if (moved) {
			return 0;
		}
		// Also idle while a meal since the last step still waits to be drawn as growth.
		if (grown) {
			return 0;
		}
		int maxPath = 3;
		int pathIndex = 0;
		int[] pos = new int[2];
		// Reach follows the drawn head direction; with moved false it matches headDirection.
		int direction = headCellDirection();
		pos[0] = headX;
		pos[1] = headY;
		boolean obstructed = false;
		// Scans up to three cells ahead, wrapping at edges. Each empty cell counts one; a pickup
		// counts one, is eaten and ends the scan; anything else ends it uncounted. E.g. empty,
		// empty, food returns 3, and a wall right ahead returns 0.
		while (pathIndex < maxPath && !obstructed) {
			pos = neighbour(pos, direction);
			cellAt(pos);
			if (!isEmpty(pos)) {
				if (isPickup(pos)) {
					pathIndex++;
					onEat(pos);
					// For food, placeFood inside onEat ran while this cell still held FOOD, so the
					// new food lands elsewhere before this cell is cleared.
					setCell(pos, EMPTY);
					tongueAte = true;
					obstructed = true;
				} else {
					obstructed = true;
				}
			} else {
				pathIndex++;
			}
		}
		nextMoveTick = tick + 1;
		return pathIndex;
	}

	boolean isOccupied(int xRef, int yRef) {
		int cellContent = cellAt(xRef, yRef);
		// True for every head, tail and body value, grown or not; empty cells, pickups and walls
		// give false.
		switch (cellContent) {
		case HEAD_DIR_0:
		case HEAD_DIR_1:
		case HEAD_DIR_2:
		case HEAD_DIR_3:

		case HEAD_EATEN_DIR_0:
		case HEAD_EATEN_DIR_1:
		case HEAD_EATEN_DIR_2:
		case HEAD_EATEN_DIR_3:

		case TAIL_DIR_0:
		case TAIL_DIR_1:
		case TAIL_DIR_2:
		case TAIL_DIR_3:

		case TURN_CELL_A:
		case TURN_CELL_B:
		case TURN_DOWN_CELL:
		case TURN_LEFT_CELL:
		case TURN_RIGHT_CELL:
		case TURN_UP_CELL:

		case POWER_A:
		case POWER_B:
		case POWER_C:
		case POWER_D:
		case POWER_E:
		case POWER_F:
			return true;
		}
		return false;
	}

	public synchronized void spawnCreature() {
		// step reaches this through onEat while holding the same lock; Java monitors are
		// reentrant, so the nested call proceeds.
		Random r = new Random();
		int loop = 0;
		int position[];
		position = new int[2];
		r.setSeed(System.currentTimeMillis());
		do {
			// x is drawn below width - 1 so the right-hand cell at x + 1 stays inside the grid
			// without wrapping.
			position[0] = ((r.nextInt() >>> 1) % (width - 1));
			position[1] = ((r.nextInt() >>> 1) % height);
			loop++;
		} while ((cells[position[0]][position[1]] != EMPTY
				|| cells[position[0] + 1][position[1]] != EMPTY) && loop < (20));
		// Unless a free pair turns up within 19 tries, no item is placed; unlike placeFood there
		// is no full-board search.
		if (loop < 20) {
			byte item1 = 0;
			byte item2 = 0;
			switch ((r.nextInt() >>> 1) % 3) {
			case 0:
				item1 = PLAYER_SPARE_7;
				item2 = PLAYER_SPARE_8;
				break;
			case 1:
				item1 = PLAYER_SPARE_9;
				item2 = PLAYER_SPARE_10;
				break;
			case 2:
				item1 = PLAYER_SPARE_11;
				item2 = PLAYER_SPARE_12;
				break;
			}
			// Two-cell item that is removed again after 15 ticks
			scheduleCell(position, item1, tick + 15);
			path.addElement(position);
			int[] partner = new int[2];
			partner[0] = position[0] + 1;
			partner[1] = position[1];
			scheduleCell(partner, item2, tick + 15);
			path.addElement(partner);
		}

	}

	boolean isPickup(int[] cell) {
		switch (cellAt(cell)) {
		case FOOD:
		case PLAYER_SPARE_7:
		case PLAYER_SPARE_8:
		case PLAYER_SPARE_9:
		case PLAYER_SPARE_10:
		case PLAYER_SPARE_11:
		case PLAYER_SPARE_12:
			return true;
		}
		return false;
	}

	int[] partnerCell(int[] cell) {
		int[] partner = new int[2];
		// Left-cell values point one x to the right and right-cell values one to the left, with no
		// wrapping; any other value gives null.
		switch (cellAt(cell)) {
		case PLAYER_SPARE_7:
		case PLAYER_SPARE_9:
		case PLAYER_SPARE_11:
			partner[0] = cell[0] + 1;
			partner[1] = cell[1];
			break;
		case PLAYER_SPARE_8:
		case PLAYER_SPARE_10:
		case PLAYER_SPARE_12:
			partner[0] = cell[0] - 1;
			partner[1] = cell[1];
			break;
		default:
			partner = null;
			break;
		}
		return partner;
	}

	boolean isEmpty(int[] curPos2) {
		if (cellAt(curPos2) == EMPTY) {
			return true;
		}
		return false;
	}

	void processEvents() {
		long eventTickRef;
		SnakeSegment evt;
		if (events.size() < 1) {
			return;
		}
		// Events are time-ordered, so only the front is checked: due events are removed one by one
		// and their cells cleared whatever they hold now, stopping at the first event not yet due.
		do {
			evt = (SnakeSegment) events.elementAt(0);
			eventTickRef = evt.getTime();
			if (eventTickRef <= tick) {
				events.removeElementAt(0);
				setCell(evt.getPosition(), EMPTY);
				path.addElement(evt.getPosition());
			}
		} while (eventTickRef <= tick && events.size() > 0);
	}

	void scheduleCell(int[] position, byte cell, long atTick) {
		// The cell is written at once; the event only records when to clear it.
		setCell(position, cell);
		SnakeSegment eventData = new SnakeSegment(position, cell, atTick);
		boolean saved = false;
		// Keep the events ordered by time
		for (int i = events.size() - 1; i > 0 && !saved; i--) {
			SnakeSegment ev = (SnakeSegment) events.elementAt(i);
			if (ev.getTime() <= eventData.getTime()) {
				events.insertElementAt(eventData, i + 1);
				saved = true;
			}
		}
		if (!saved) {
			events.addElement(eventData);
		}
	}

	/** Removes the first scheduled event at this position and clears the cell. */
	void clearCell(int[] position) {
		boolean completed = false;
		// Matches by coordinates only and removes at most one event; the cell is cleared even if
		// no event matched.
		for (int i = 0; i < events.size() && !completed; i++) {
			SnakeSegment event = (SnakeSegment) events.elementAt(i);
			if (event.getX() == position[0] && event.getY() == position[1]) {
				events.removeElementAt(i);
				completed = true;
			}
		}
		setCell(position, EMPTY);
		path.addElement(position);
	}
}
