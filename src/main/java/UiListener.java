/*
 * Command listener that also accepts queued tasks and actions.
 */
import javax.microedition.lcdui.CommandListener;

public interface UiListener extends CommandListener {
  void postTask(Runnable task);

  void handleAction(Action action);
}
