/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * MIDP 2.0 Canvas switched to full-screen mode, so the game's GameScreen runs on any MIDP 2.0
 * runtime such as MicroEmulator. Nothing more than GameScreen uses is provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this does not refuse addCommand.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
