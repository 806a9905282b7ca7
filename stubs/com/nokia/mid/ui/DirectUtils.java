// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// hands out a DirectGraphics that draws through MIDP 2's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Only FLIP_HORIZONTAL is honoured here, whereas Nokia's DirectGraphics also
                // applies FLIP_VERTICAL and rotations.
                int transform = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
