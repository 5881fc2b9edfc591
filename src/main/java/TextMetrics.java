import javax.microedition.lcdui.Font;

/**
 * The metrics of the font that the table draws the button label in.
 */
public final class TextMetrics
{
    /**
     * All instances share one small system font, so every height field holds the same value.
     */
    private static Font             font            =
                                                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                                Font.SIZE_SMALL);

    public int                      height          = font.getHeight();

    public static int width(String text)
    {
        return font.stringWidth(text);
    }
}
