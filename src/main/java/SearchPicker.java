import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The search picker opened from the home menu. It is a FilterPicker, so the browser's putPair(12)
 * takes it as its filter; Back returns to the home menu.
 */
public class SearchPicker extends FilterPicker {

  public SearchPicker(ClipBrowserScreen browser, Command command, Displayable returnTo) {
    super(browser, command, returnTo);
  }
}
