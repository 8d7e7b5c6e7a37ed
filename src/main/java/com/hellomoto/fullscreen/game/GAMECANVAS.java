package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas base class of the game screen: the phone's game canvas, reduced to what
 * the game uses of it.
 */
public abstract class GAMECANVAS extends Canvas {

	protected GAMECANVAS() {
		setFullScreenMode(true);
	}
}
