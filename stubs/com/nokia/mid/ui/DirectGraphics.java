// Stand-in for the Nokia UI API (com.nokia.mid.ui), which is not available from a package registry
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // manipulation = 8192 (horizontal flip) plus a counter-clockwise rotation of 0, 90, 180 or 270
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int trans;
        switch (manipulation) {
            case 90: trans = Sprite.TRANS_ROT270; break;
            case 180: trans = Sprite.TRANS_ROT180; break;
            case 270: trans = Sprite.TRANS_ROT90; break;
            case 8192: trans = Sprite.TRANS_MIRROR; break;
            case 8282: trans = Sprite.TRANS_MIRROR_ROT90; break;
            case 8372: trans = Sprite.TRANS_MIRROR_ROT180; break;
            case 8462: trans = Sprite.TRANS_MIRROR_ROT270; break;
            default: trans = Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, anchor);
    }
}
