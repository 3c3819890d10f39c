// Stand-in for Nokia UI API's DirectGraphics (not the vendor's code): only drawImage with the
// flips, drawn through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
   private final Graphics g;

   DirectGraphics(Graphics g) {
      this.g = g;
   }

   /**
    * Draws the whole image with its top-left corner at x, y (anchor 0). manipulation: 0 none,
    * 8192 flip horizontal, 16384 flip vertical, 24576 both.
    */
   public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
      int t = Sprite.TRANS_NONE;
      switch (manipulation & 24576) {
      case 8192:
         t = Sprite.TRANS_MIRROR;
         break;
      case 16384:
         t = Sprite.TRANS_MIRROR_ROT180;
         break;
      case 24576:
         t = Sprite.TRANS_ROT180;
         break;
      }
      // The anchor is ignored and the image is always placed top-left, whereas Nokia's
      // DirectGraphics applies the anchor.
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
