package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Asks a canvas for a repaint; the caller services it (see GameScreen.repaintNow).
 */
public final class Repainter
{
    public static void request(Canvas canvas)
    {
        // Canvas.repaint only queues a paint and returns at once; the paint happens later unless
        // serviceRepaints is called.
        canvas.repaint();
    }
}
