/*
 * Builds a read-only screen of labelled text items and returns to the screen it was opened from
 * when Back is chosen. One constructor fills it with a logo, product name, version strings and a
 * license hyperlink; the other shows total memory and, when nonzero, free database memory. Both
 * ask the shared backlight helper to sleep on entry, and the Back handler cancels that request
 * before restoring the previous screen. Selecting the hyperlink opens a license form whose back
 * target is this form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

class AboutForm extends Form implements CommandListener, ItemCommandListener {
  private Command backCommand = new Command("Back", Command.BACK, 0);
  private Command viewCommand = new Command("View", Command.ITEM, 1);

  /**
   * Screen restored by Back; it is set from the constructor argument and not checked for null.
   */
  private Displayable previous = null;

  /**
   * The verbose flag picks the detailed version lines; the requestSleep call made here is paired
   * with cancelSleep in the Back handler.
   */
  @SuppressWarnings("deprecation")
public AboutForm(Displayable prev, boolean verbose) {
    super("About");
    previous = prev;
    deleteAll();
    appendVersionInfo(verbose);
    addCommand(backCommand);
    BacklightFlasher.getInstance().requestSleep();
    setCommandListener(this);
  }

  /**
   * Memory variant: the title changes, and no hyperlink item is added, so only the Back command
   * reaches this form.
   */
  @SuppressWarnings("deprecation")
public AboutForm(Displayable prev) {
    super("Memory");
    previous = prev;
    deleteAll();

    append(new StringItem("Total Memory: ", Log.totalMemory() + "\n"));
    // The free database line is left out when the stored value is zero.
    if (Storage.freeDbMemory != 0) {
      append(new StringItem("Free DB Memory: ", Storage.freeDbMemory + "\n"));
    }

    addCommand(backCommand);
    BacklightFlasher.getInstance().requestSleep();
    setCommandListener(this);
  }

  /**
   * Any exception, such as a missing logo resource, stops the method where it happened, so the
   * form keeps only the items appended up to that point.
   */
  private void appendVersionInfo(boolean verbose) {
    try {
      Image img = Image.createImage("/revnx.png");
      append(new ImageItem("", img, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, null));

      MainMidlet midlet = MainMidlet.getInstance();
      append(new StringItem("", "Acme Mobile Client\n"));

      // Verbose mode lists the midlet, client, protocol and database versions separately instead
      // of one combined version string.
      if (verbose) {
        append(new StringItem("Midlet Version: ",
            midlet.midletVersion + " " + MainMidlet.upgradeCode + MainMidlet.productVar));
        append(new StringItem("Client Version: ", "1.10"));
        append(new StringItem("Protocl Version: ", "1.0"));
        append(new StringItem("Database Version: ", "1.2"));
      }
      if (!verbose || BacklightFlasher.delayMillis != 0) {
        append(new StringItem("Version: ",
            "1.10" + MainMidlet.upgradeCode + MainMidlet.productVar));
        append(new StringItem("", "Copyright (c) 2008 Acme, Inc."));
      }

      append(new StringItem("", "This product is licensed under the terms of the "));
      // Hyperlink appearance with viewCommand as its default command, so activating it calls
      // commandAction(Command, Item) on this form.
      StringItem eulaItem = new StringItem("", "End-User License Agreement", Item.HYPERLINK);
      eulaItem.setDefaultCommand(viewCommand);
      eulaItem.setItemCommandListener(this);
      append(eulaItem);
    } catch (Exception e) {
      // ignore
    }
  }

  @SuppressWarnings("deprecation")
public void commandAction(Command c, Displayable d) {
    if (backCommand == c) {
      BacklightFlasher.getInstance().cancelSleep();
      Display.getDisplay(MainMidlet.getInstance()).setCurrent(previous);
    }
  }

  /**
   * Only viewCommand is handled; a failure while building the license form is swallowed and this
   * screen stays current.
   */
  @SuppressWarnings("deprecation")
public void commandAction(Command c, Item d) {
    try {
      if (viewCommand == c) {
        EulaForm eula = new EulaForm(this, true);
        Display.getDisplay(MainMidlet.getInstance()).setCurrent(eula);
      }
    } catch (Exception e) {
      // ignore
    }
  }
}
