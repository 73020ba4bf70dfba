import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * An alert that stays until dismissed and then shows returnTo again, ending the backlight sleep
 * that its opener requested.
 */
public class ErrorAlert extends Alert implements CommandListener {

  private Displayable returnTo;

  public ErrorAlert(String title, String text, Image image, Displayable returnTo) {
    super(title, text, image, AlertType.INFO);
    this.returnTo = returnTo;
    setTimeout(Alert.FOREVER);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    BacklightFlasher.getInstance().cancelSleep();
    Display.getDisplay(MainMidlet.getInstance()).setCurrent(returnTo);
  }
}
