/*
 * Lets the user pick message recipients, either by typing a space-separated list or by ticking
 * names from a list of recent users kept in the RevnxRecentUserDB record store. One shared screen
 * is created or reused by open; the chosen names end up in the static selectedUsers vector, and
 * onSubmit hands the form itself to the registered ValueEncoder with code 9. Recent users are held
 * in two static structures kept in step, the ordered recentUsers vector (newest first, capped at
 * 20 by addRecent) and the recentUserSet table used for duplicate checks; the static initializer
 * creates both and then loads them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class RecentRecipientsForm extends BaseScreen implements CommandListener, UiListener, UserListListener {
   private Display display;
   private Displayable previousScreen = null;
   public final String recentListLabel = "Add from recent list";
   public String addUserLabel = "Add recipients";
   private ValueEncoder listener = null;
   private Object callbackData = null;
   public static String recordStoreName = "RevnxRecentUserDB";
   public static Vector recentUsers;
   /**
    * Mirror of recentUsers with each name as both key and value, used for quick duplicate checks.
    */
   private static Hashtable recentUserSet;
   private static RecentRecipientsForm instance;
   /**
    * Names from the last typed submit or recent-list pick; shared by all instances and counted by
    * getSelectionCount.
    */
   public static Vector selectedUsers;

   // Loads the space separated list of recent users from the record store.
   private static void loadRecentUsers() {
      RecordStore rs = null;

      try {
         rs = Storage.openStore(recordStoreName);
         // An empty store gets an empty first record, so record 1 exists for later reads.
         if(rs.getNumRecords() < 1) {
            byte[] empty = "".getBytes();
            rs.addRecord(empty, 0, empty.length);
         } else {
            byte[] bytes = rs.getRecord(1);
            if(null != bytes && bytes.length >= 1) {
               String stored = HttpParser.bytesToString(bytes);
               // Splits straight into recentUsers and then copies each name into recentUserSet;
               // empty stored text leaves both empty.
               if(null != stored && !stored.equals("") && HttpParser.splitInto(stored, " ", recentUsers)) {
                  for(int i = 0; i < recentUsers.size(); ++i) {
                     String user = (String)recentUsers.elementAt(i);
                     recentUserSet.put(user, user);
                  }
               }
            }
         }

         Storage.closeStore(recordStoreName);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The menu is built and laid out before the frame timer starts.
    */
   private RecentRecipientsForm(Displayable parent, ValueEncoder listener, Object callbackData, String title, boolean offerRecentList) {
      super(null, title, null, MainMenu.activeTheme);
      this.listener = null;
      this.callbackData = null;
      this.timer = new FrameTimer();
      this.owner = this;
      this.display = Display.getDisplay(MainMidlet.getInstance());
      this.previousScreen = parent;
      this.listener = listener;
      this.callbackData = callbackData;
      this.setCommandListener(this);
      this.addCommand(backCommand);
      this.applyTitleAndMode(title, offerRecentList);
      this.showScreen(this);
      this.layoutItems();
      this.timer.start();
   }

   /**
    * Reuses the single instance, rebinding the previous screen, listener and callback data and
    * rebuilding the menu for the new title and mode.
    */
   public static RecentRecipientsForm open(Displayable parent, ValueEncoder listener, Object callbackData, String title, boolean offerRecentList) {
      int mode = BacklightFlasher.delayMillis;
      if(null == instance) {
         instance = new RecentRecipientsForm(parent, listener, callbackData, title, offerRecentList);
         if(0 == mode) {
            return instance;
         }
      }

      instance.previousScreen = parent;
      instance.listener = listener;
      instance.callbackData = callbackData;
      instance.setTitle(title);
      instance.applyTitleAndMode(title, offerRecentList);
      return instance;
   }

   /**
    * Puts a new name at the front; with 20 names already held, the last (oldest) one is removed
    * from both structures first, so a full list stays at 20. A name already present keeps its
    * place. The returned value is false on every path.
    */
   public static synchronized boolean addRecent(String user) {
      int mode = BacklightFlasher.delayMillis;
      boolean result = false;

      try {
         if(!recentUserSet.contains(user) || 0 != mode) {
            if(recentUsers.size() >= 20) {
               Object oldest = recentUsers.lastElement();
               recentUsers.removeElement(oldest);
               recentUserSet.remove(oldest);
            }

            recentUsers.insertElementAt(user, 0);
            recentUserSet.put(user, user);
         }

         return result;
      } catch (Exception e) {
         return result;
      }
   }

   /**
    * Joins the names with a trailing space after each, e.g. "ann bob ", the same format
    * loadRecentUsers splits on spaces.
    */
   public static synchronized String recentUsersText() {
      int mode = BacklightFlasher.delayMillis;
      String text = "";
      int i = 0;

      while(i < recentUsers.size()) {
         text = text + recentUsers.elementAt(i) + " ";
         ++i;
         if(0 != mode) {
            break;
         }
      }

      return text;
   }

   public int getSelectionCount() {
      return selectedUsers.size();
   }

   private void returnToPrevious() {
      Display display = Display.getDisplay(MainMidlet.getInstance());
      display.setCurrent(this.previousScreen);
   }

   /**
    * Offering the recent list gives two entries; otherwise addUserLabel becomes "Add User" and
    * keeps that value on this instance, which is why commandAction compares against the field
    * rather than a fixed string.
    */
   private void applyTitleAndMode(String title, boolean offerRecentList) {
      Image addImg = null;
      Image recentsImg = null;
      this.setTitle(title);

      try {
         addImg = Image.createImage("/bluedot.png");
         recentsImg = Image.createImage("/reddot.png");
      } catch (Exception e) {
         ;
      }

      this.clearMenu();
      if(offerRecentList) {
         this.addAction(new Action(this, this.addUserLabel, addImg));
         this.addAction(new Action(this, this.recentListLabel, recentsImg));
      } else {
         this.addUserLabel = "Add User";
         this.addAction(new Action(this, this.addUserLabel, addImg));
      }

      this.layoutItems();
      this.repaint();
   }

   public void handleAction(Action item) {
   }

   public final void postTask(Runnable task) {
      this.display.callSerially(task);
   }

   /**
    * Replaces the selection with the typed names split on spaces, then passes this form to the
    * listener with code 9 so it can read selectedUsers.
    */
   public boolean onSubmit(String value, Object data) {
      selectedUsers.removeAllElements();
      HttpParser.splitInto(value, " ", selectedUsers);
      this.listener.putPair(9, this.callbackData, this);
      return true;
   }

   /**
    * Cancelling the editor comes back to this form, not to the previous screen.
    */
   public void onCancel(Object data) {
      Display display = Display.getDisplay(MainMidlet.getInstance());
      display.setCurrent(this);
   }

   /**
    * Collects the names at the indexes ticked in selectedFlags from userChoices, skipping nulls,
    * then opens the editor prefilled with them for a final edit.
    */
   public void collectRecentSelection(RecentUsersForm recentForm) {
      int mode = BacklightFlasher.delayMillis;
      selectedUsers.removeAllElements();
      int i = 0;

      while(i < recentForm.selectedFlags.length) {
         if(recentForm.selectedFlags[i] || 0 != mode) {
            String user = recentForm.userChoices.getString(i);
            if(null != user) {
               selectedUsers.addElement(user);
            }
         }

         ++i;
         if(0 != mode) {
            break;
         }
      }

      this.showUserListEditor();
   }

   /**
    * Prefills each selected name without its domain, e.g. "ann@host" and "bob" become "ann bob ".
    */
   private void showUserListEditor() {
      int mode = BacklightFlasher.delayMillis;
      TextInputScreen editor = new TextInputScreen("Enter space separated user list", 200, this, null, this);
      editor.setConstraints(TextField.ANY);
      if(null != selectedUsers) {
         String text = "";
         int i = 0;

         while(i < selectedUsers.size()) {
            text = text + LoginForm.stripDomain((String)selectedUsers.elementAt(i)) + " ";
            ++i;
            if(0 != mode) {
               break;
            }
         }

         editor.setString(text);
      }

      Display display = Display.getDisplay(MainMidlet.getInstance());
      display.setCurrent(editor);
   }

   public void commandAction(Command command, Displayable screen) {
      int mode = BacklightFlasher.delayMillis;
      if(this.backCommand == command) {
         this.returnToPrevious();
         if(0 == mode) {
            return;
         }
      }

      if(this.selectCommand == command) {
         int index = this.getSelectedIndex();
         if(-1 != index || 0 != mode) {
            String label = this.getItemLabel(index);
            // addUserLabel may already read "Add User", depending on the last applyTitleAndMode
            // call.
            if(label.equals(this.addUserLabel)) {
               this.showUserListEditor();
               if(0 == mode) {
                  return;
               }
            }

            // Opens a RecentUsersForm built with this form and the previous screen.
            if(label.equals("Add from recent list")) {
               RecentUsersForm form = new RecentUsersForm(this, this.previousScreen, this);
               Display display = Display.getDisplay(MainMidlet.getInstance());
               display.setCurrent(form);
            }
         }
      }

   }

   static {
      // The collections are created before loadRecentUsers runs, because it fills them.
      recentUsers = new Vector();
      recentUserSet = new Hashtable();
      instance = null;
      selectedUsers = new Vector();
      loadRecentUsers();
   }
}
