import javax.microedition.lcdui.Image;

/**
 * One entry of a BaseScreen list: a label with an optional icon and colour. Selecting it hands it
 * to its owner's handleAction.
 */
public class Action {
    public final UiListener owner;
    private final String label;
    public final Image icon;
    public final int flags;
    public int color = -1;
    public boolean navigation;
    public String url;

    public Action(UiListener owner, String label) {
        this(owner, label, null, 0, -1);
    }

    public Action(UiListener owner, String label, Image icon) {
        this(owner, label, icon, 0, -1);
    }

    public Action(UiListener owner, String label, Image icon, int flags, int color) {
        this.owner = owner;
        this.label = label;
        this.icon = icon;
        this.flags = flags;
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int c) {
        color = c;
    }

    public void setNavigation(boolean b) {
        navigation = b;
    }
}
