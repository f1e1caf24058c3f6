/*
 * One piece of the snake: a grid position, a direction byte and a time.
 */
package com.brirenor.games.snakeme;

public class SnakeSegment {

	int[] position = new int[2];
	byte direction;
	long time;

	public SnakeSegment() {
	}

	public SnakeSegment(int[] position, byte direction, long time) {
		this.setTime(time);
		this.setDirection(direction);
		this.setPosition(position);
	}

	/**
	 * Copies both values into this segment's own array, so the caller may reuse its array.
	 * getPosition returns that internal array, so writing to it changes the segment.
	 */
	public void setPosition(int[] position) {
		this.position[0] = position[0];
		this.position[1] = position[1];
	}

	public void setPosition(int x, int y) {
		this.position[0] = x;
		this.position[1] = y;
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int[] getPosition() {
		return this.position;
	}

	public int getX() {
		return this.position[0];
	}

	public int getY() {
		return this.position[1];
	}

	public byte getDirection() {
		return this.direction;
	}

	public long getTime() {
		return this.time;
	}
}
