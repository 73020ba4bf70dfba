// Stand-in for MIDP 2.0's StringItem, put before microemu-midp on the class path: the host's items
// never take the focus, so a link could not be reached by keys. Here an item with a default command
// or item commands takes the focus and shows it inverted, and FIRE presses its default command (the
// host's Form calls select() on the focused item); a plain item is drawn as before.
package javax.microedition.lcdui;

public class StringItem extends Item {

    private final StringComponent text;

    public StringItem(String label, String text) {
        this(label, text, PLAIN);
    }

    public StringItem(String label, String text, int appearanceMode) {
        super(label);
        this.text = new StringComponent(text);
    }

    /** The host draws every text in its one font. */
    public void setFont(Font font) {
    }

    public String getText() {
        return text.getText();
    }

    boolean isFocusable() {
        return isLink(this);
    }

    int getHeight() {
        return super.getHeight() + text.getHeight();
    }

    int paint(Graphics g) {
        paintContent(g);
        int labelHeight = super.getHeight();
        g.translate(0, labelHeight);
        text.invertPaint(hasFocus());
        text.paint(g);
        g.translate(0, -labelHeight);
        return getHeight();
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return scroll(gameKeyCode, top, bottom, getHeight());
    }

    /** An item is a link when it has a default command or item commands. */
    static boolean isLink(Item item) {
        return item.defaultCommand != null || !item.commands.isEmpty();
    }

    /**
     * Scrolls through an item a line at a time, top and bottom being the view's edges in the item;
     * once the item's edge is in view the key leaves it (the Form then moves the focus on).
     */
    static int scroll(int gameKeyCode, int top, int bottom, int height) {
        int line = Font.getDefaultFont().getHeight();
        if (gameKeyCode == Canvas.UP) {
            return top > 0 ? -Math.min(line, top) : OUTOFITEM;
        }
        if (gameKeyCode == Canvas.DOWN) {
            return bottom < height ? Math.min(line, height - bottom) : OUTOFITEM;
        }
        return 0;
    }
}
