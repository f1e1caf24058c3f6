package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI class, which no registry serves. GameScreen uses nothing
 * beyond what Canvas holds, so this is a plain Canvas with no full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
}
