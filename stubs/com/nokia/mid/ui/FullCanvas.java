package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI class, which no registry serves: a Canvas that takes the
 * whole screen, soft key area included.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
