// Stand-in for the phone maker's full-screen canvas (com.nokia.mid.ui.FullCanvas), which no
// registry serves: a MIDP Canvas in full-screen mode, so the whole display is the game's and the
// soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
