// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the extended drawing calls that the game makes on a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws an image turned by the given manipulation (FLIP_HORIZONTAL flips it horizontally).
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
