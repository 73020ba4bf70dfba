// Stand-in for MIDP 2.0's ImageItem, put before microemu-midp on the class path: the host's items
// never take the focus, so an image with a default command could not be pressed by keys. Here such
// an image takes the focus and shows it framed, and FIRE presses its default command (the host's
// Form calls select() on the focused item); a plain image is drawn as before.
package javax.microedition.lcdui;

public class ImageItem extends Item {

    private final Image image;

    public ImageItem(String label, Image img, int layout, String altText) {
        super(label);
        setLayout(layout);
        image = img;
    }

    boolean isFocusable() {
        return StringItem.isLink(this);
    }

    int getHeight() {
        return super.getHeight() + (null == image ? 0 : image.getHeight());
    }

    int paint(Graphics g) {
        paintContent(g);
        if (null != image) {
            int labelHeight = super.getHeight();
            g.drawImage(image, 0, labelHeight, Graphics.LEFT | Graphics.TOP);
            if (hasFocus()) {
                g.drawRect(0, labelHeight, image.getWidth() - 1, image.getHeight() - 1);
            }
        }
        return getHeight();
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        return StringItem.scroll(gameKeyCode, top, bottom, getHeight());
    }
}
