package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone vendor's full screen canvas, which no registry serves. It is a plain
 * MIDP 2.0 canvas that takes the whole screen, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
