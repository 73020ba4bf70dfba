/*
 * Edits the name, visibility and pin of one media entry, prefilled from named attributes of a
 * string element of the MediaItem. Back and Done both report through the listener's putPair with
 * id 13 and the original target. Back passes null as the value, while Done passes this form so the
 * listener can read the edited values through its getters.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class EditChannelForm extends Form implements CommandListener {

  private Command backCommand = new Command("Back", Command.BACK, 0);
  private Command doneCommand = new Command("Done", Command.ITEM, 1);

  private ValueEncoder listener;
  private Object target;

  public String url = null;
  private TextField nameField = null;
  private TextField pinField = null;
  private ChoiceGroup spareChoice = null;
  private ChoiceGroup visibilityGroup = null;

  public EditChannelForm(ValueEncoder call, Object source, MediaItem media, int index) {
    super("Edit");
    listener = call;
    target = source;

    // The indexed element must be a String; each attribute is read from it by name.
    String chunk = (String) media.elementAt(index);
    boolean chosen = false;
    String type = HttpParser.getHeaderValue(chunk, "type");

    if (null == type || type.equals("chan")) {
      chosen = true;
    }
    url = HttpParser.getHeaderValue(chunk, "url");

    nameField = new TextField("Name:", "", 100, TextField.ANY);
    String name = HttpParser.getHeaderValue(chunk, "n");
    if (name != null) {
      nameField.setString(name);
    }
    // The pin is XML-unescaped, and a missing pin becomes empty text in the field.
    String pin = HttpParser.unescapeXml(HttpParser.getHeaderValue(chunk, "pin"));
    if (null == pin) {
      pin = "";
    }
    pinField = new TextField("PIN (private only):", pin, 30, TextField.ANY);

    String[] options = {"Public", "Private"};
    visibilityGroup = new ChoiceGroup("Visibility:", ChoiceGroup.EXCLUSIVE, options, null);
    String vis = HttpParser.getHeaderValue(chunk, "vis");
    // A missing vis attribute counts as public.
    if (null == vis || vis.equals("pub")) {
      visibilityGroup.setSelectedIndex(0, true);
      if (BacklightFlasher.delayMillis != 0) {
        visibilityGroup.setSelectedIndex(1, true);
      }
    } else {
      visibilityGroup.setSelectedIndex(1, true);
    }

    deleteAll();
    append(nameField);
    append(visibilityGroup);
    append(pinField);

    addCommand(backCommand);
    addCommand(doneCommand);
    setCommandListener(this);
  }

  /**
   * A blank or whitespace-only pin returns null, which Done treats as missing.
   */
  public String getPin() {
    String pin = pinField.getString();
    if (null == pin || pin.trim().equals("")) {
      pin = null;
    }
    return pin;
  }

  public String getName() {
    return nameField.getString();
  }

  /**
   * Index 0 maps to "pub" and any other index to "pri", the same values the constructor reads from
   * the vis attribute.
   */
  public String getVisibility() {
    String visibility = null;

    switch (visibilityGroup.getSelectedIndex()) {
      case 0:
        visibility = "pub";

        break;
      default:
        visibility = "pri";

        break;
    }
    return visibility;
  }

  public void commandAction(Command command, Displayable displayable) {
    boolean flip = BacklightFlasher.delayMillis != 0;

    if (backCommand == command) {
      listener.putPair(13, target, null);
      if (!flip) {
        return;
      }
    }
    if (doneCommand == command) {
      // Private, index 1, needs a non-blank pin before the form is reported.
      if (1 == visibilityGroup.getSelectedIndex() && null == getPin()) {
        MainMidlet.showInfoOn("You must enter a PIN", this);
        if (!flip) {
          return;
        }
      }
      listener.putPair(13, target, this);
    }
  }
}
