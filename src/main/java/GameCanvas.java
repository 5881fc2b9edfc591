import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    /**
     * Every new game, including the one the right soft key starts, begins with this bankroll. The
     * tests expect 500.
     */
    private static int              startingChips   = 500;

    public TextMetrics              metrics         = new TextMetrics();
    private PokerTable              table;

    public GameCanvas(Poker game)
    {
        // the table is laid out for the whole 240x320 screen and takes the soft keys itself
        setFullScreenMode(true);
        // The table keeps this canvas, so it must be built before startGame and before any paint
        // or key reaches it.
        table = new PokerTable(game, this);
        table.startGame(startingChips);
    }

    protected void paint(Graphics g)
    {
        table.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        table.handleKey(keyCode);
    }

    /**
     * Starts a new game with the starting bankroll and shows it at once.
     */
    public void reset()
    {
        table.startGame(startingChips);
        repaint();
    }

    /**
     * Draws text with its top-left corner at x, y in the current font and colour.
     */
    public void drawText(int unused, Graphics g, String text, int x, int y)
    {
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the width x height part of the image whose top-left corner is srcX, srcY at x, y. It
     * leaves the clip narrowed to that rectangle.
     */
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int width, int height,
            int srcX, int srcY)
    {
        // The image is drawn shifted by srcX, srcY so only the region lands inside the clip. With
        // srcX 20, the image starts at x - 20 and its column 20 falls at x.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }
}
