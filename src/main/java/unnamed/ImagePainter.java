/*
 * Maps a turn or mirror code onto a MIDP Sprite transform, then draws the whole image with
 * Graphics.drawRegion on the Graphics given when built, so the anchor places the turned image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws whole images turned or mirrored. The manipulation is 0, 90, 180 or 270 (degrees,
 * anticlockwise), 8192 (mirrored left-right) or 16384 (mirrored top-bottom).
 */
public final class ImagePainter
{
    private final Graphics graphics;

    ImagePainter(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch (manipulation)
        {
        // Sprite transforms turn clockwise, so an anticlockwise 90 is TRANS_ROT270 and 270 is
        // TRANS_ROT90; TRANS_MIRROR_ROT180 flips top to bottom.
        case 90:
            transform = Sprite.TRANS_ROT270;
            break;
        case 180:
            transform = Sprite.TRANS_ROT180;
            break;
        case 270:
            transform = Sprite.TRANS_ROT90;
            break;
        case 8192:
            transform = Sprite.TRANS_MIRROR;
            break;
        case 16384:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        // Any other code draws the image unchanged.
        default:
            transform = Sprite.TRANS_NONE;
        }
        this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
