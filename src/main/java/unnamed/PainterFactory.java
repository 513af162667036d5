package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Gives the painter for turned and mirrored images on a Graphics.
 */
public final class PainterFactory
{
    public static ImagePainter create(Graphics graphics)
    {
        // Each call makes a new painter, which draws only on the Graphics it is given.
        return new ImagePainter(graphics);
    }
}
