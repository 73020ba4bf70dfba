import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that shows a scrolling list of Actions in the colours of a five-colour theme (text,
 * background, selected text, selection bar, border). Up and down move the selection; fire or the
 * Select command hands the selected entry on. Screens that keep a UiListener in owner get the
 * Select command in their commandAction; the others get the entry in its owner's handleAction.
 */
public class BaseScreen extends Canvas implements CommandListener, FrameTask {
    public static boolean exitOnInterrupt = false;
    protected FrameTimer timer;
    protected UiListener owner;
    public Displayable screen;
    protected Command selectCommand = new Command("Select", Command.ITEM, 1);
    protected Command backCommand = new Command("Back", Command.BACK, 1);
    protected Command homeCommand = new Command("Home", Command.SCREEN, 1);
    protected Command navBackCommand = new Command("Back", Command.BACK, 1);
    protected Command closeCommand = new Command("Close", Command.BACK, 1);
    private CommandListener commandListener;
    private Vector items = new Vector();
    private int selected = -1;
    private int top = 0;
    private int[] theme;
    private Image logo;
    private boolean busy;
    private int tick;

    public BaseScreen(ListItem item, String title, Image image, int[] theme) {
        setTitle(title);
        this.logo = image;
        this.theme = theme;
        addCommand(selectCommand);
        setCommandListener(this);
    }

    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }

    /**
     * Makes d this screen's screen (the one MainMidlet.setAnimatedTitle knows it by), its command
     * listener and the target of its frame timer.
     */
    public void showScreen(Displayable d) {
        screen = d;
        setCommandListener((CommandListener) d);
        if (null != timer) {
            timer.setTarget((FrameTask) d, 0, 0, getWidth(), getHeight());
        }
    }

    public void addAction(Action a) {
        items.addElement(a);
        if (-1 == selected) {
            selected = 0;
        }
    }

    public void clearMenu() {
        items.removeAllElements();
        selected = -1;
        top = 0;
    }

    public void layoutItems() {
        if (selected >= items.size()) {
            selected = items.size() - 1;
        }
        scrollToSelection();
        repaint();
    }

    public int getSelectedIndex() {
        return selected;
    }

    public String getItemLabel(int i) {
        return ((Action) items.elementAt(i)).getLabel();
    }

    public void setTheme(int[] t) {
        theme = t;
        repaint();
    }

    /**
     * Moves the selection one entry down.
     */
    public void selectNext() {
        if (selected < items.size() - 1) {
            selected++;
            scrollToSelection();
            repaint();
        }
    }

    public void setBusy(boolean b) {
        busy = b;
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == selectCommand) {
            handOn();
        }
    }

    private void handOn() {
        if (selected >= 0 && selected < items.size()) {
            Action a = (Action) items.elementAt(selected);
            a.owner.handleAction(a);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == UP && selected > 0) {
            selected--;
        } else if (action == DOWN) {
            selectNext();
        } else if (action == FIRE && selected >= 0) {
            if (null != owner) {
                commandListener.commandAction(selectCommand, this);
            } else {
                handOn();
            }
        }
        scrollToSelection();
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * The emulator draws no title for a Canvas, so the screen draws its own; a title set while
     * the screen is shown (a progress count) is drawn at once.
     */
    public void setTitle(String s) {
        super.setTitle(s);
        repaint();
    }

    /** A row is one text line high, or as tall as its icon. */
    private int rowHeight(int i) {
        Image icon = ((Action) items.elementAt(i)).icon;
        return Math.max(Math.max(Font.getDefaultFont().getHeight(), 18), null == icon ? 0 : icon.getHeight()) + 2;
    }

    private void scrollToSelection() {
        if (selected < top) {
            top = Math.max(0, selected);
        }
        int room = getHeight() - headerHeight();
        for (int y = rowsHeight(top, selected); top < selected && y > room; top++) {
            y -= rowHeight(top);
        }
    }

    /** The height of the rows from first to last, both included. */
    private int rowsHeight(int first, int last) {
        int y = 0;
        for (int i = first; i <= last && i < items.size(); i++) {
            y += rowHeight(i);
        }
        return y;
    }

    /** The title line and the logo above the entries. */
    private int headerHeight() {
        return titleHeight() + (null == logo ? 0 : logo.getHeight());
    }

    private int titleHeight() {
        return null == getTitle() ? 0 : Font.getDefaultFont().getHeight() + 2;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(theme[1]);
        g.fillRect(0, 0, w, h);
        int y = titleHeight();
        if (y > 0) {
            g.setColor(theme[0]);
            g.drawString(getTitle(), 2, 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(theme[4]);
            g.drawLine(0, y - 1, w, y - 1);
        }
        if (null != logo) {
            g.drawImage(logo, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += logo.getHeight();
        }
        for (int i = top; i < items.size() && y < h; i++) {
            Action a = (Action) items.elementAt(i);
            int rh = rowHeight(i);
            int text = i == selected ? theme[2] : (a.color != -1 ? a.color : theme[0]);
            if (i == selected) {
                g.setColor(theme[3]);
                g.fillRect(0, y, w, rh);
                g.setColor(theme[4]);
                g.drawRect(0, y, w - 1, rh - 1);
            }
            int x = 2;
            if (null != a.icon) {
                g.drawImage(a.icon, x, y + rh / 2, Graphics.LEFT | Graphics.VCENTER);
                x += a.icon.getWidth() + 2;
            }
            g.setColor(text);
            g.drawString(a.getLabel(), x, y + (rh - Font.getDefaultFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            y += rh;
        }
        if (busy) {
            g.setColor(theme[2]);
            g.fillArc(w - 14, h - 14, 12, 12, tick * 45, 90);
        }
    }

    public void step() {
        tick++;
    }

    public void render(int x, int y, int width, int height) {
        if (busy) {
            repaint(x, y, width, height);
        }
    }

    public boolean isActive() {
        return isShown();
    }

    public void cancel() {
    }
}
