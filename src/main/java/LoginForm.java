/*
 * Presents the account menu as one shared screen and keeps the login state in static fields that
 * the rest of the program reads. open creates or reuses the instance and rebuilds its menu;
 * choosing an entry opens an AccountForm with a mode number from 1 to 6, while Back returns to the
 * saved previous screen. The user name and password persist as one space-separated record in the
 * REVNX_USER_DB record store: the static initializer loads them when the class is first used, and
 * saveLogin writes or clears them. onResult passes an AccountForm result to the caller registered
 * through setCallback.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class LoginForm extends BaseScreen implements CommandListener, UiListener {
   /**
    * Role name checked by isAdmin ("admin" or "power") and isAdminOnly ("admin"); it starts as an
    * empty string so those equals calls work before any role is set.
    */
   public static String role = "";
   private final Command loginBackCommand;
   private Display display;
   private Displayable previousScreen;
   public static boolean loggedIn = false;
   public static boolean adminFlag = false;
   public static String userName = null;
   public static String pendingUserName = null;
   public static String password = null;
   public static String pendingPassword = "";
   public static String accountEmail = null;
   public static String pendingEmail = "";
   public static boolean newAccount = false;
   /**
    * Target for the next onResult call; onResult clears it before calling it and Back clears it
    * too, so one registration reports at most one result.
    */
   private ValueEncoder callback;
   private int callbackCode;
   private Object callbackData;
   public static String accountFlow = "";
   /**
    * Single shared form handed out by open.
    */
   private static LoginForm instance;
   /**
    * When set, buildMenu adds the four password and email recovery entries; Back resets it to
    * false.
    */
   public boolean recoveryMenu;
   public boolean allowCancel;

   /**
    * Private so screens come only from open; the menu is built before layout, and the frame timer
    * is started last.
    */
   private LoginForm(Displayable parent) {
      super(null, "User Login", null, MainMenu.activeTheme);
      this.display = null;
      this.previousScreen = null;
      this.loginBackCommand = new Command("Back", Command.BACK, 1);
      this.callback = null;
      this.callbackData = null;
      this.recoveryMenu = false;
      this.timer = new FrameTimer();
      this.owner = this;
      this.display = Display.getDisplay(MainMidlet.getInstance());
      this.previousScreen = parent;
      this.setCommandListener(this);
      this.addCommand(this.loginBackCommand);
      this.buildMenu();
      this.showScreen(this);
      this.layoutItems();
      this.timer.start();
   }

   /**
    * Reuses the single instance, updating its previous screen and rebuilding the menu so Login or
    * Logout matches the current state; accountFlow is reset on every call.
    */
   public static LoginForm open(Displayable parent) {
      if(null == instance) {
         instance = new LoginForm(parent);
         if(0 != BacklightFlasher.delayMillis) {
            instance.previousScreen = parent;
            instance.buildMenu();
         }
      } else {
         instance.previousScreen = parent;
         instance.buildMenu();
      }

      accountFlow = "";
      return instance;
   }

   /**
    * Returns the part before the first '@', e.g. "bob@host" gives "bob"; null gives "" and a
    * string without '@' comes back unchanged.
    */
   public static String stripDomain(String email) {
      try {
         if(null == email) {
            return "";
         }

         int at = email.indexOf("@");
         if(-1 != at) {
            return email.substring(0, at);
         }
      } catch (Exception e) {
         ;
      }

      return email;
   }

   /**
    * With delayMillis zero, true only for a logged-in user whose role is "admin" or "power" or
    * whose name is exactly "admin"; a logged-out user gets false.
    */
   public static boolean isAdmin() {
      int mode = BacklightFlasher.delayMillis;
      boolean result = false;
      if(loggedIn || 0 != mode) {
         if(role.equals("admin") || role.equals("power")) {
            result = true;
            if(0 == mode) {
               return result;
            }
         }

         if(userName != null && userName.equals("admin")) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Same test as isAdmin, but only the "admin" role counts.
    */
   public static boolean isAdminOnly() {
      int mode = BacklightFlasher.delayMillis;
      boolean result = false;
      if(loggedIn || 0 != mode) {
         if(role.equals("admin")) {
            result = true;
            if(0 == mode) {
               return result;
            }
         }

         if(userName != null && userName.equals("admin")) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Rebuilds the menu each time the screen is shown, so it reflects a login or logout made
    * elsewhere.
    */
   public void showNotify() {
      this.buildMenu();
   }

   /**
    * The code and context are stored unchanged and handed back to the listener by onResult.
    */
   public void setCallback(int code, ValueEncoder listener, Object context) {
      this.callback = listener;
      this.callbackCode = code;
      this.callbackData = context;
   }

   /**
    * Clears the credentials and, because saveLogin sees null values, blanks the stored record;
    * then notifies the SessionManager and resets the main menu's item count and the browser's
    * saved state.
    */
   public static void logout() {
      loggedIn = false;
      userName = null;
      password = null;
      newAccount = false;
      saveLogin();
      SessionManager.getInstance().onConnectionError(false);
      MainMenu mainMenu = MainMidlet.getInstance().getMainScreen();
      MainMenu.itemCount = 0;
      mainMenu.getBrowser().savedState = null;
   }

   private void returnToPrevious() {
      Display display = Display.getDisplay(MainMidlet.getInstance());
      display.setCurrent(this.previousScreen);
   }

   /**
    * Rebuilds every entry from scratch; images that fail to load stay null and their entries are
    * still added.
    */
   private void buildMenu() {
      Image accountImg = null;
      Image loginImg = null;
      this.setTitle("Account");

      try {
         accountImg = Image.createImage("/bluedot.png");
         loginImg = Image.createImage("/reddot.png");
      } catch (Exception e) {
         ;
      }

      this.clearMenu();
      // With the recovery flag set and delayMillis zero, only the four recovery entries are shown
      // and the method returns before the Login and Logout entries.
      if(this.recoveryMenu) {
         this.addAction(new Action(this, "Recover Lost Password", loginImg));
         this.addAction(new Action(this, "Recover Lost User Id", accountImg));
         this.addAction(new Action(this, "Change Password", loginImg));
         this.addAction(new Action(this, "Change Email", accountImg));
         if(0 == BacklightFlasher.delayMillis) {
            this.layoutItems();
            this.repaint();
            return;
         }
      }

      if(!loggedIn) {
         this.addAction(new Action(this, "Login", loginImg));
         this.addAction(new Action(this, "Create New Account", accountImg));
      }

      if(loggedIn) {
         this.addAction(new Action(this, "Logout", loginImg));
      }

      this.layoutItems();
      this.repaint();
   }

   public void handleAction(Action item) {
   }

   /**
    * Queues the task on the UI thread through Display.callSerially.
    */
   public final void postTask(Runnable task) {
      this.display.callSerially(task);
   }

   // Stores "user password" in record 1, or clears it when logged out.
   public static void saveLogin() {
      int mode = BacklightFlasher.delayMillis;
      RecordStore rs = Storage.openStore("REVNX_USER_DB");
      if(null == rs) {
         return;
      } else {
         try {
            // With either value missing, an existing record 1 is overwritten with zero bytes
            // rather than deleted, so record 1 still exists for a later setRecord.
            if(null == userName || null == password) {
               if(rs.getNumRecords() > 0) {
                  byte[] empty = "".getBytes();
                  rs.setRecord(1, empty, 0, empty.length);
               }

               if(0 == mode) {
                  return;
               }
            }

            byte[] bytes = (userName + " " + password).getBytes();
            // setRecord needs record 1 to exist; in an empty store the first addRecord creates it
            // with id 1.
            if(rs.getNumRecords() > 0) {
               rs.setRecord(1, bytes, 0, bytes.length);
               if(0 != mode) {
                  rs.addRecord(bytes, 0, bytes.length);
               }
            } else {
               rs.addRecord(bytes, 0, bytes.length);
            }
         } catch (Exception e) {
            ;
         } finally {
            // Closing in finally releases the store even when a write throws.
            Storage.closeStore("REVNX_USER_DB");
         }

      }
   }

   /**
    * Splits record 1 on spaces, e.g. "Bob pw1" gives userName "bob" (lower-cased) and password
    * "pw1" and sets loggedIn; a record that yields fewer than two values leaves both null.
    */
   public static void loadSavedLogin() {
      RecordStore rs = Storage.openStore("REVNX_USER_DB");
      if(null == rs) {
         return;
      }

      try {
         if(rs.getNumRecords() > 0) {
            byte[] record = rs.getRecord(1);
            String val = HttpParser.bytesToString(record);
            Vector values = new Vector();
            if(!HttpParser.splitInto(val, " ", values) || values.size() < 2) {
               userName = null;
               password = null;
            } else {
               userName = (String)values.elementAt(0);
               userName = userName.toLowerCase();
               password = (String)values.elementAt(1);
               loggedIn = true;
            }
         }
      } catch (Exception e) {
         ;
      }

      // Runs after the try, so the store is closed whether or not the read failed.
      Storage.closeStore("REVNX_USER_DB");
   }

   /**
    * Takes the callback out before calling it, so it cannot fire twice; on success (with
    * delayMillis zero) the value goes through putPair, otherwise putValue gets only the code and
    * context. Returns false when no callback was waiting.
    */
   public boolean onResult(boolean success, String value) {
      if(this.callback != null) {
         ValueEncoder returnTo = this.callback;
         this.callback = null;
         if(success) {
            returnTo.putPair(this.callbackCode, this.callbackData, value);
            if(0 == BacklightFlasher.delayMillis) {
               return true;
            }
         }

         returnTo.putValue(this.callbackCode, this.callbackData);
         return true;
      } else {
         return false;
      }
   }

   public void commandAction(Command command, Displayable screen) {
      int mode = BacklightFlasher.delayMillis;
      AccountForm form = null;
      // Back clears the recovery flag and any pending callback, so an abandoned flow does not
      // report a result later.
      if(this.loginBackCommand == command) {
         this.recoveryMenu = false;
         if(this.callback != null) {
            this.callback = null;
         }

         this.returnToPrevious();
         if(0 == mode) {
            return;
         }
      }

      if(this.selectCommand == command) {
         int index = this.getSelectedIndex();
         if(-1 != index || 0 != mode) {
            String label = this.getItemLabel(index);
            // Logout is handed to the main screen through putPair with code 6 instead of being
            // done here.
            if(label.equals("Logout")) {
               MainMidlet.getInstance().getMainScreen().putPair(6, MainMenu.refresh, null);
               if(0 == mode) {
                  return;
               }
            }

            // Each label maps to an AccountForm mode: 1 login, 2 new account, 3 change password, 4
            // change email, 5 recover password, 6 recover user id.
            if(label.equals("Login")) {
               form = new AccountForm(this, this.previousScreen, this, 1);
            } else if(label.equals("Create New Account")) {
               form = new AccountForm(this, this.previousScreen, this, 2);
            } else if(label.equals("Change Password")) {
               // Changing a password or email needs a logged-in user; otherwise a string-table
               // message is shown on this screen and no form opens.
               if(!loggedIn) {
                  MainMidlet.showInfoOn(StringTable.lookup(1, 115), this);
                  return;
               }

               form = new AccountForm(this, this.previousScreen, this, 3);
            } else if(label.equals("Change Email")) {
               if(!loggedIn) {
                  MainMidlet.showInfoOn(StringTable.lookup(1, 115), this);
                  return;
               }

               form = new AccountForm(this, this.previousScreen, this, 4);
            } else if(label.equals("Recover Lost Password")) {
               form = new AccountForm(this, this.previousScreen, this, 5);
            } else if(label.equals("Recover Lost User Id")) {
               form = new AccountForm(this, this.previousScreen, this, 6);
            }
         }
      }

      // A label with no mapping leaves form null, so nothing is shown.
      if(null != form) {
         MainMidlet midlet = MainMidlet.getInstance();
         BacklightFlasher.getInstance().requestSleep();
         Display display = Display.getDisplay(midlet);
         display.setCurrent(form);
      }
   }

   static {
      // Loads any saved login when the class is initialised, so the static fields are filled
      // before the first screen or isAdmin call.
      loadSavedLogin();
   }
}
