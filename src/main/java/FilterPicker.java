import java.util.Enumeration;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Picks the search filter. Done calls the browser's putPair(12, command, this), so
 * SessionManager.buildMessageRequest can read getKinds, getCategory, getPublicity and getSetName.
 * Back calls putPair(12, command, null) when opened from the browser, else shows returnTo.
 */
public class FilterPicker extends Form implements CommandListener {

  private Command backCommand = new Command("Back", Command.BACK, 0);
  private Command doneCommand = new Command("Done", Command.ITEM, 1);

  private ClipBrowserScreen browser;
  private Command command;
  private Displayable returnTo;

  private ChoiceGroup kindGroup = null;
  private ChoiceGroup categoryGroup = null;
  private ChoiceGroup visibilityGroup = null;
  private TextField nameField = null;

  public FilterPicker(ClipBrowserScreen browser, Command command, Displayable returnTo) {
    super(command.getLabel());
    this.browser = browser;
    this.command = command;
    this.returnTo = returnTo;

    String[] kinds = {"Video", "Photo"};
    kindGroup = new ChoiceGroup("Type:", ChoiceGroup.EXCLUSIVE, kinds, null);

    // The first entry leaves the category out of the request; the others are categoryMap's names.
    categoryGroup = new ChoiceGroup("Category:", ChoiceGroup.POPUP);
    categoryGroup.append("All", null);
    Enumeration names = ClipBrowserScreen.categoryMap.keys();
    while (names.hasMoreElements()) {
      categoryGroup.append((String) names.nextElement(), null);
    }

    String[] options = {"Public", "Private"};
    visibilityGroup = new ChoiceGroup("Visibility:", ChoiceGroup.EXCLUSIVE, options, null);
    nameField = new TextField("Name:", "", 100, TextField.ANY);

    append(kindGroup);
    append(categoryGroup);
    append(visibilityGroup);
    append(nameField);

    addCommand(backCommand);
    addCommand(doneCommand);
    setCommandListener(this);
  }

  /** The kinds asked for, as buildPostRequest writes them: "rev" for video, "jpg;png" for photo. */
  public String getKinds() {
    if (1 == kindGroup.getSelectedIndex()) {
      return "jpg" + ";" + "png";
    }
    return "rev";
  }

  /** The chosen category's bucket from categoryMap, or "" for all. */
  public String getCategory() {
    int i = categoryGroup.getSelectedIndex();
    if (i <= 0) {
      return "";
    }
    return (String) ClipBrowserScreen.categoryMap.get(categoryGroup.getString(i));
  }

  /** "pub" or "pri", the values EditChannelForm.getVisibility gives. */
  public String getPublicity() {
    if (1 == visibilityGroup.getSelectedIndex()) {
      return "pri";
    }
    return "pub";
  }

  /** The name typed, or null when blank. */
  public String getSetName() {
    String name = nameField.getString();
    if (null == name || name.trim().equals("")) {
      return null;
    }
    return name.trim();
  }

  public void commandAction(Command c, Displayable d) {
    if (doneCommand == c) {
      browser.putPair(12, command, this);
      return;
    }
    if (backCommand == c) {
      if (returnTo == browser) {
        browser.putPair(12, command, null);
        return;
      }
      Display.getDisplay(MainMidlet.getInstance()).setCurrent(returnTo);
    }
  }
}
