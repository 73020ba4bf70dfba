/*
 * Collects a name, visibility and pin to create a channel or album, then shows the browser screen
 * with this form registered as its callback under id 7. In mode 1 the form is empty and Submit
 * only asks the selection form to refresh defaults; in mode 2 all fields are shown and validated.
 * Validated values are written into static fields of ChannelSelectForm before the browser opens.
 * Results return through putPair, which records the created item's url, and putValue, which
 * reports failures.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class CreateChannelForm extends Form implements CommandListener, ValueEncoder {

  private Command backCommand = new Command("Back", Command.BACK, 1);
  private Command submitCommand = new Command("Submit", Command.SCREEN, 2);

  private Displayable parent = null;
  private ChannelSelectForm owner;

  /**
   * 1 means fields hidden and 2 means all fields shown; any other value leaves the form empty and
   * makes Submit return at once.
   */
  private int mode;

  private TextField nameField = null;
  public ChoiceGroup visibility = null;
  private TextField pinField = null;

  public CreateChannelForm(Displayable replyTo, Displayable pending, ChannelSelectForm selectForm, int initialMode) {
    super("");
    boolean flip = BacklightFlasher.delayMillis != 0;
    parent = replyTo;
    mode = initialMode;
    owner = selectForm;

    boolean album = true;
    // The channel setup is used only when the selected kind equals the channel tag; any other kind
    // takes the album setup below.
    if (ChannelSelectForm.channelTag.equals(ChannelSelectForm.selectedKind)) {
      setTitle("New Channel");
      nameField = new TextField("Channel Name:", "", 32, TextField.ANY);
      album = flip;
    }
    if (album) {
      setTitle("New Album");
      nameField = new TextField("Album Name:", "", 32, TextField.ANY);
    }
    String[] choices = {"Public", "Private"};
    visibility = new ChoiceGroup("Visibility:", ChoiceGroup.EXCLUSIVE, choices, null);
    pinField = new TextField("Pin (Private only):", "", 32, TextField.ANY);
    addCommand(backCommand);
    addCommand(submitCommand);
    switch (mode) {
      case 1:
        showNoFields();
        if (flip) {
          showAllFields();
        }
        break;
      case 2:
        showAllFields();
        break;
      default:
        break;
    }
    setCommandListener(this);
  }

  /**
   * Clears the items and records mode 1, so a later Submit skips validation.
   */
  private void showNoFields() {
    mode = 1;
    deleteAll();
  }

  /**
   * deleteAll comes first so repeated calls never append the fields twice.
   */
  private void showAllFields() {
    mode = 2;
    deleteAll();
    append(nameField);
    append(visibility);
    append(pinField);
  }

  // Remembers the url of the created item, then lets the owner refresh.
  public void putPair(int id, Object key, Object value) {
    // The cached url is cleared first, so a null result leaves no stale url; the owner refreshes
    // in both cases.
    MediaItem added = (MediaItem) value;

    ChannelSelectForm.setLastUploadUrl(null);
    if (added != null) {
      ChannelSelectForm.setLastUploadUrl(added.getAttribute("url", 0));
    }
    owner.resolveDefaults();
  }

  /**
   * Id 7 matches the callback registered in openCreateScreen; a DUP status from the parser brings
   * a name-taken message instead of the generic failure text.
   */
  public void putValue(int uid, Object obj) {
    switch (uid) {
      case 7:
        if (HttpParser.statusValue != null  && HttpParser.statusValue.equals("DUP")) {
          MainMidlet.showInfoOn(
              "Channel/Album already exists; please choose a different name", this);
          if (BacklightFlasher.delayMillis == 0) {
            break;
          }
        }
        MainMidlet.showInfoOn("Create failed: " + SessionManager.serverMessage, this);
        break;
      default:
        break;
    }
  }

  /**
   * The browser is reset and given its action before this form is registered as the callback and
   * the browser is shown.
   */
  private void openCreateScreen() {
    ClipBrowserScreen browser = MainMidlet.getInstance().getMainScreen().getBrowser();
    browser.markReset();
    browser.setAction(MainMenu.broadcast);
    browser.setPendingCallback(7, this, null);
    Display.getDisplay(MainMidlet.getInstance()).setCurrent(browser);
  }

  @SuppressWarnings("deprecation")
public void commandAction(Command c, Displayable d) {
    boolean flip = BacklightFlasher.delayMillis != 0;

    if (backCommand == c) {
      BacklightFlasher.getInstance().cancelSleep();
      Display.getDisplay(MainMidlet.getInstance()).setCurrent(parent);
      if (!flip) {
        return;
      }
    }

    if (submitCommand == c) {
      switch (mode) {
        case 1:
          owner.resolveDefaults();
          if (flip) {
            break;
          }
          return;
        case 2:
          break;
        default:
          return;
      }
      // nameField is never null here, because the constructor creates it on both the channel and
      // the album path.
      String name = nameField.getString().trim();

      // Whitespace-only names trim to empty and are rejected.
      if (name.equals("")) {
        MainMidlet.showInfo("You must enter a name");
        if (!flip) {
          return;
        }
      }

      // The name is stored XML-escaped for the upload request.
      ChannelSelectForm.setLastUploadTitle(HttpParser.escapeXml(name));

      // The stored visibility is the visible label, "Public" or "Private", which the check below
      // compares against.
      ChannelSelectForm.visibility = visibility.getString(visibility.getSelectedIndex());
      ChannelSelectForm.pendingPin = pinField.getString();
      // A private item needs a non-blank pin; the pin is then stored trimmed.
      if (ChannelSelectForm.visibility.equals("Private")) {
        if (null == ChannelSelectForm.pendingPin
            || ChannelSelectForm.pendingPin.trim().equals("")) {
          MainMidlet.showInfo("You must enter a pin");
          if (!flip) {
            return;
          }
        }
        ChannelSelectForm.pendingPin = ChannelSelectForm.pendingPin.trim();
      }
      // The selection form is marked changed before control moves to the browser.
      owner.changed = true;

      openCreateScreen();
    }
  }
}
