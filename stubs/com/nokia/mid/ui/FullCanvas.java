/*
 * Stand-in for the device maker's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * a full-screen Canvas on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
