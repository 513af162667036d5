package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The canvas the game draws on: the whole screen, without a title or soft-key bar.
 */
public abstract class BaseCanvas extends Canvas
{
    protected BaseCanvas()
    {
        // This is set in the constructor, before the canvas is shown, so it never appears with a
        // title or soft-key bar.
        this.setFullScreenMode(true);
    }
}
