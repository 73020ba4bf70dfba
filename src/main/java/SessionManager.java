/*
 * Runs a client session against a master server. It keeps login and last-used values in a record
 * store, builds request packets through Codec.buildPacket, and drives a step-by-step state machine
 * that sends a request, reads the reply from HttpParser and turns it into lists for a
 * ClipBrowserScreen. runLoop first repeats stepInitial through the stage values until login ends,
 * then repeats stepMain through the mainState values, with pendingAction choosing what the main
 * phase sends. Only the thread recorded by claimThread may keep running the loop or change running
 * and pendingAction. getInstance creates the single instance and loads saved values; syncAccount,
 * saveLastChannel, saveLastAlbum and refreshMenuItems write values back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class SessionManager {
   /**
    * Name of the record store that getInstance opens, checks and fills, and that the
    * Storage.setRecord calls in this class write to.
    */
   public static final String storeName = StringTable.lookup(0,0);
   public static final String secondaryStoreName = StringTable.lookup(0,1);
   /**
    * Record ids in the store, 1 through 8, in the order getInstance adds records to a fresh store;
    * a new RecordStore numbers its first record 1, so the order of the addRecord calls fixes these
    * ids.
    */
   public static int versionRecordIndex = 1;
   public static int userIdRecordIndex = 2;
   public static int channelTitleRecordIndex = 3;
   public static int channelUrlRecordIndex = 4;
   public static int albumTitleRecordIndex = 5;
   public static int albumUrlRecordIndex = 6;
   public static int flagRecordIndex = 7;
   public static int itemCountRecordIndex = 8;
   /**
    * Expected number of records, 8; getInstance deletes and recreates a store holding any other
    * count.
    */
   public static int recordCount = itemCountRecordIndex;
   private static SessionManager instance = null;
   private static RecordStore recordStore = null;
   /**
    * Hex-decoded payloads that loadCachedCredentials cuts out of a login reply: loginPayload for
    * the initial phase and retryPayload for the main phase. The matching has-flags decide whether
    * the next step sends a plain login request or goes straight to a challenge.
    */
   public static byte[] loginPayload = null;
   public static byte[] retryPayload = null;
   /**
    * Receives status text. setStatusSink must run before openMenu, openMenuByIndex, the ping step
    * and handleServerStatus, because they call it without a null check.
    */
   private StatusListener statusSink = null;
   /**
    * Replaced by runLoop on each run; the steps send, cancel and release requests through it.
    */
   private Cancelable connection = null;
   /**
    * Address for main-phase requests; stepInitial, startSession and openMenuByIndex set it, and it
    * falls back to masterUrl on altPort wherever it is found null.
    */
   private String url = "";
   /**
    * Only one DownloadForm and one WaitScreen are kept; opening a new one stops the one before.
    */
   private DownloadForm form = null;
   private WaitScreen transfer = null;
   private MainMidlet midlet = null;
   private Displayable screen = null;
   /**
    * Random bytes sent as hex in each challenge request; every call to buildChallengeRequest
    * replaces them.
    */
   public static byte[] nonce = null;
   /**
    * Random value sent in the latest challenge request; syncAccount accepts a reply only when its
    * cc attribute equals this string.
    */
   private static String challenge = null;
   /**
    * The list screen that receives loaded lists and supplies currentAction, pin text, scroll
    * offset, recipients and dialogs to the request builders. buildItemRequest, buildPostRequest
    * and buildStatusRequest use it without a null check.
    */
   private ClipBrowserScreen state;
   private boolean running = false;
   /**
    * Thread set by claimThread; runLoop stops on any other thread, and setRunning and
    * setPendingAction ignore calls from other threads.
    */
   private Thread ownerThread = null;
   public static String serverMessage = null;
   private static boolean needsSetup = false;
   /**
    * Set by getInstance from the flag record: false only when the stored flag equals
    * MainMidlet.version.
    */
   public static boolean recordsValid = true;
   public static String errorMessage = "";
   /**
    * Main-phase state: 1 needs login, 2 waits for the login reply, 9 waits for the challenge
    * reply, 10 is idle, 11 waits for an item reply, 12 follows action 7 and 13 follows action 6.
    */
   public int mainState = 1;
   /**
    * Initial-phase state: 1 needs login, 2 waits for the login reply, 8 waits for the challenge
    * reply, 4 is logged in, 5 waits for the ping reply.
    */
   public int stage = 1;
   /**
    * runLoop state: 1 repeats stepInitial, 4 repeats stepMain, 10 idles after a finished main
    * step; any other value ends the loop.
    */
   public int loopState = 1;
   /**
    * Queued action: 0 none, 3 ping queued by startSession, 5 item request set by openMenuByIndex,
    * 6 set by openMenu, 7 set by awaitLogin. setMainState(1) clears it.
    */
   private int pendingAction = 0;
   /**
    * The list and index whose entry buildItemRequest turns into a request and whose reply
    * refreshMenuItems places.
    */
   public MediaItem menu = null;
   public int menuIndex = 0;
   /**
    * Index given to the last openMenu, kept so restoreMenu can reopen it after menuIndex has
    * moved.
    */
   private int savedMenuIndex = 0;
   /**
    * Ready packet that the next action-5 step sends as it is, instead of building one from menu.
    */
   private byte[] pendingBody = null;
   /**
    * Device id restored by getInstance or taken from the did attribute of the first accepted
    * challenge reply; empty until then. Every request header carries it.
    */
   public static String userId = "";
   private boolean offlineFlag = false;
   private boolean hasLoginPayload = false;
   private boolean hasRetryPayload = false;
   private boolean refreshPending = false;
   /**
    * Next request number. It is static, so all request builders share one counter.
    */
   private static int sequence = 1;
   /**
    * Defaults of 2 * 1024 * 1024 = 2,097,152, 50 * 1024 * 1024 = 52,428,800 and 100 * 1024 =
    * 102,400 bytes. syncAccount replaces storeQuota, serverLimit and transferLimit with numbers
    * from a challenge reply when they parse.
    */
   public static int clientBufferSize = 1024 * 1024 * 2;
   public static int storeQuota = 1024 * 1024 * 50;
   public static int transferLimit = 1024 * 100;
   /**
    * Set from the sms attribute of a challenge reply when present.
    */
   public static String smsAddress = null;
   /**
    * Starts equal to clientBufferSize until a challenge reply gives another number.
    */
   public static int serverLimit = clientBufferSize;
   public static String primaryKeyName = StringTable.lookup(0,2);
   public static String secondaryKeyName = StringTable.lookup(0,3);
   public static String tertiaryKeyName = StringTable.lookup(0,4);
   /**
    * Key name that every status request carries; starts as primaryKeyName.
    */
   public String baseKey = primaryKeyName;
   /**
    * Title attribute of the entry passed to the last openMenu, sent in status requests.
    */
   private String menuTitle = "";
   /**
    * Both overwritten from the smv and smvr attributes of each accepted challenge reply.
    */
   public String smvToken = "";
   public String smvRetry = null;
   /**
    * Each step method copies it into mode2. The comments in this class describe the flow at its
    * default of 0, where each branch returns or breaks as soon as its work is done.
    */
   public static int testMode = 0;

   /**
    * Only getInstance creates instances; the midlet is kept for building forms and screens.
    */
   private SessionManager() {
      midlet = MainMidlet.getInstance();
   }

   /**
    * Returns the current number and advances the counter. Zero is never returned: once the counter
    * wraps through the negative range and reaches 0, it restarts at 1. Example: with sequence 5
    * the call returns 5 and leaves 6.
    */
   private int nextSequence() {
      int id = sequence;
      ++sequence;

      if (0 == sequence) {
         sequence = 1;
      }

      return id;
   }

   /**
    * The owner check keeps a loop thread that claimThread has retired from changing the flag of
    * the thread that replaced it.
    */
   public synchronized void setRunning(boolean r) {
      if (Thread.currentThread() != ownerThread) {
         return;
      }

      running = r;
   }

   public synchronized boolean isRunning() {
      return running;
   }

   /**
    * Makes the calling thread the owner. A runLoop on an earlier owner thread stops at its next
    * turn, and that thread's setRunning and setPendingAction calls become no-ops.
    */
   public void claimThread() {
      ownerThread = Thread.currentThread();
   }

   /**
    * menu must be set, or this throws.
    */
   public void setMenuCaption(String name) {
      menu.caption = name;
   }

   public void setMenu(MediaItem item, int index) {
      menu = item;
      menuIndex = index;
   }

   public MediaItem getMenu() {
      return menu;
   }

   public int getMenuIndex() {
      return menuIndex;
   }

   /**
    * The next action-5 step sends this body unchanged; setReply clears it again.
    */
   public void setPendingBody(byte[] body) {
      pendingBody = body;
   }

   /**
    * Creates the single instance on the first call. The store is opened and checked, and a store
    * whose version record is not 1.2 or whose count is not 8 is deleted and recreated; a fresh
    * store gets eight placeholder records. Saved values from an existing store are then copied
    * into static fields of this and other classes. If anything throws, the still-null instance is
    * returned and the next call tries the whole setup again; the finally block closes the store
    * whenever it was opened.
    */
   public static SessionManager getInstance() {
      int mode2 = testMode;

      if (null == instance) {
         SessionManager created;

         try {
            created = new SessionManager();
            recordStore = Storage.openStore(storeName);

            int records = recordStore.getNumRecords();

            if (records > 0) {
               // A version other than 1.2 forces the count to 7, one below recordCount, so the
               // count check that follows recreates the store even when eight records exist.
               if (!new String(recordStore.getRecord(versionRecordIndex)).equals("1.2")) {
                  records = recordCount - 1;
               }

               // an outdated or incomplete store is recreated from scratch
               if (records != recordCount) {
                  Storage.deleteStore(storeName);
                  recordStore = Storage.openStore(storeName);
                  // A recreated store holds no records, so the count is read again and the store
                  // is then filled as fresh.
                  records = recordStore.getNumRecords();
               }
            }

            boolean freshStore = 0 == records;

            if (freshStore) {
               // The first record holds the three bytes of 1.2, and each of the seven others holds
               // only its first byte. All the reads below parse only records longer than one byte,
               // so these one-byte records stand for empty values.
               byte[] versionBytes = "1.2".getBytes();

               recordStore.addRecord(versionBytes, 0, versionBytes.length);
               recordStore.addRecord(versionBytes, 0, 1);
               userId = "";
               recordStore.addRecord(versionBytes, 0, 1);
               recordStore.addRecord(versionBytes, 0, 1);
               recordStore.addRecord(versionBytes, 0, 1);
               recordStore.addRecord(versionBytes, 0, 1);
               recordStore.addRecord(versionBytes, 0, 1);
               recordStore.addRecord(versionBytes, 0, 1);
               created.offlineFlag = false;
               created.hasLoginPayload = false;
               created.hasRetryPayload = false;
               created.refreshPending = false;
               recordsValid = true;
            }

            // Only an existing store is read back; a fresh one holds nothing but placeholders.
            if (!freshStore || 0 != mode2) {
               byte[] userBytes = recordStore.getRecord(userIdRecordIndex);

               if (userBytes.length > 1) {
                  // The user id is decoded with an encoding name from the string table, while the
                  // records below are decoded as utf-8.
                  userId = new String(userBytes, StringTable.lookup(0,5));
               }

               byte[] channelTitleBytes = recordStore.getRecord(channelTitleRecordIndex);

               if (channelTitleBytes.length > 1) {
                  ChannelSelectForm.lastChannelTitle = new String(channelTitleBytes, "utf-8");
               }

               byte[] channelUrlBytes = recordStore.getRecord(channelUrlRecordIndex);

               if (channelUrlBytes.length > 1) {
                  ChannelSelectForm.lastChannelUrl = new String(channelUrlBytes, "utf-8");
               }

               byte[] albumTitleBytes = recordStore.getRecord(albumTitleRecordIndex);

               if (albumTitleBytes.length > 1) {
                  ChannelSelectForm.lastAlbumTitle = new String(albumTitleBytes, "utf-8");
               }

               byte[] albumUrlBytes = recordStore.getRecord(albumUrlRecordIndex);

               if (albumUrlBytes.length > 1) {
                  ChannelSelectForm.lastAlbumUrl = new String(albumUrlBytes, "utf-8");
               }

               byte[] flagBytes = recordStore.getRecord(flagRecordIndex);

               // recordsValid ends false only when the stored flag equals MainMidlet.version; a
               // different flag or a placeholder record leaves it true.
               if (flagBytes.length > 1) {
                  String flagStr = new String(flagBytes, "utf-8");

                  if (!flagStr.equals(MainMidlet.version)) {
                     recordsValid = true;

                     if (mode2 != 0) {
                        recordsValid = false;
                     }
                  } else {
                     recordsValid = false;
                  }

                  if (mode2 != 0) {
                     recordsValid = true;
                  }
               } else {
                  recordsValid = true;
               }

               byte[] countBytes = recordStore.getRecord(itemCountRecordIndex);

               // A count that does not parse is ignored, and MainMenu.itemCount keeps its value.
               if (countBytes.length > 1) {
                  String cs = new String(countBytes, "utf-8");

                  try {
                     MainMenu.itemCount = Integer.parseInt(cs);
                  } catch (Exception _cnt) {
                  }
               }
            }
         } catch (Exception storeError) {
            // instance is still null here, so the caller gets null; the finally block below still
            // closes the store.
            return instance;
         } finally {
            if (null != recordStore) {
               try {
                  Storage.closeStore(storeName);
                  recordStore = null;
               } catch (Exception _f) {
               }
            }
         }

         // Published only after all store work succeeded, so a failed setup is retried on the next
         // call.
         instance = created;
      }

      return instance;
   }

   /**
    * Returns the shared instance to a logged-out start. Both payload flags are cleared, so the
    * next run sends plain login requests, userId is emptied, every state is set to 1 (which also
    * clears pendingAction), the list is told to show nothing, and the network link is closed. The
    * stored user id record is not touched. With no instance nothing happens, and exceptions are
    * swallowed.
    */
   public static void resetSession() {
      try {
         if (instance != null) {
            instance.refreshPending = false;
            instance.hasLoginPayload = false;
            instance.hasRetryPayload = false;
            instance.offlineFlag = false;
            userId = "";
            instance.setLoopState(1);
            instance.setMainState(1);
            instance.setStage(1);

            if (instance.state != null) {
               instance.state.categoryLoaded = false;
               instance.state.onListLoaded(null);
            }

            NetworkConnection.disconnect();
         }
      } catch (Exception resetErr) {
      }
   }

   /**
    * Drops only the main-phase retry payload, so the next main step sends a plain login request.
    * mainState is assigned directly instead of through setMainState, so pendingAction survives and
    * the interrupted action runs again once the new login reaches mainState 10.
    */
   public static void clearRetryState() {
      try {
         if (instance != null) {
            instance.refreshPending = false;
            instance.hasRetryPayload = false;
            instance.mainState = 1;
            NetworkConnection.disconnect();
         }
      } catch (Exception clearErr) {
      }
   }

   public void setStatusSink(StatusListener listener) {
      statusSink = listener;
   }

   /**
    * Header-only packet with a fresh sequence number, protocol 1.0 and the current userId. Stage 2
    * or mainState 2 then reads the hex payload from its reply through loadCachedCredentials.
    */
   private byte[] buildLoginRequest() {
      String pairs = StringTable.lookup(0,6) + nextSequence() + StringTable.lookup(0,72) + StringTable.lookup(0,7) + StringTable.lookup(0,23) + ("1.0") + StringTable.lookup(0,72) + StringTable.lookup(0,8) + StringTable.lookup(0,23) + (userId) + StringTable.lookup(0,72) + StringTable.lookup(0,16) + StringTable.lookup(0,15);
      return Codec.buildPacket(pairs, null, null, 0, true);
   }

   /**
    * Builds the challenge packet. It adds user name, realm and password only when both name and
    * password are set, draws a new challenge and nonce that replace the stored ones, and reports
    * the client version, platform and HTTP mode as 1 or 0. isLogin is passed through as the last
    * buildPacket argument. Any exception yields null, which is then sent as the request.
    */
   private byte[] buildChallengeRequest(boolean isLogin) {
      byte[] d = null;

      try {
         String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,20);
         String vars = StringTable.lookup(0,21) + "1.10" + (StringTable.lookup(0,22)) + (clientBufferSize) + StringTable.lookup(0,72);

         if (null != LoginForm.userName && null != LoginForm.password) {
            vars = vars + (StringTable.lookup(0,24)) + (LoginForm.userName) + (StringTable.lookup(0,25)) + (MainMidlet.realm) + (StringTable.lookup(0,26)) + (LoginForm.password) + (StringTable.lookup(0,72));
         }

         challenge = Codec.randomIntString();
         vars = vars + (StringTable.lookup(0,27)) + (challenge) + (StringTable.lookup(0,72));

         vars = vars + "vv=\"" + MainMidlet.versionName + MainMidlet.buildNumber + "\" ";

         vars = vars + "ua=\"" + (MainMidlet.platform) + "\" ";
         vars = vars + "h=\"" + (NetworkConnection.httpMode ? 1 : 0) + "\" ";

         nonce = Codec.randomBytes();

         String nonceHex = HexCodec.toHex(nonce);
         d = Codec.buildPacket(params, vars + (StringTable.lookup(0,28)) + (nonceHex) + (StringTable.lookup(0,29)), null, 0, isLogin);
      } catch (Exception _ne) {
      }

      return d;
   }

   /**
    * Ping sent by stepInitial for action 3; its reply at stage 5 fills the root list.
    */
   private byte[] buildPingRequest() {
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,23) + StringTable.lookup(0,15);
      String vars = StringTable.lookup(0,30) + 0xA + StringTable.lookup(0,29);
      return Codec.buildPacket(params, vars, null, 0, true);
   }

   /**
    * Turns the entry at menuIndex of menu into a request, or returns null when there is nothing to
    * send, which stepMain reports to the list as an empty result. Offset entries, category
    * children, the current action and finally menu.type are tried in that order; the first that
    * applies fills params, and params is then wrapped behind a header with a fresh sequence
    * number.
    */
   private byte[] buildItemRequest() {
      int mode2 = testMode;
      String params = null;

      if (null == menu) {
         return null;
      }

      String uri = (String)menu.elementAt(menuIndex);

      request: {
         // Entries holding this marker move the view: the guide entry adds menu.width to
         // scrollOffset and the tutorial entry subtracts it, clamped at 0. Example: width 10 and
         // offset 20 give 30 or 10; from an offset of 5 the tutorial entry gives 0. A marker entry
         // matching neither leaves params null.
         if (null != uri && -1 != uri.indexOf(StringTable.lookup(0,31))) {
            // flagged makes refreshMenuItems refill the list of the same type with the reply.
            menu.flagged = true;

            if (-1 != uri.indexOf(MainMenu.guide)) {
               state.scrollOffset += menu.width;
               // rating keeps the new offset; refreshMenuItems copies it onto the list that
               // receives the reply.
               menu.rating = state.scrollOffset;
               params = StringTable.lookup(0,32) + (menu.title) + (StringTable.lookup(0,33)) + (state.scrollOffset) + (StringTable.lookup(0,34)) + 0xA + StringTable.lookup(0,23) + StringTable.lookup(0,15);
            } else if (-1 != uri.indexOf(MainMenu.tutorial)) {
               state.scrollOffset -= menu.width;

               if (state.scrollOffset < 0) {
                  state.scrollOffset = 0;
               }

               menu.rating = state.scrollOffset;
               params = StringTable.lookup(0,32) + (menu.title) + (StringTable.lookup(0,33)) + (state.scrollOffset) + (StringTable.lookup(0,34)) + 0xA + StringTable.lookup(0,35);
            }
         } else {
            String id = null;

            String childType = menu.getAttribute(StringTable.lookup(0,36), menuIndex);

            // Category children become a listing request through buildPostRequest, with the
            // entry's n attribute as the page name.
            if (null != childType && childType.equals("cat")) {
               return buildPostRequest(menu.getAttribute("n", menuIndex), true);
            }

            if (null != uri) {
               id = menu.getAttribute(StringTable.lookup(0,37), menuIndex);
            }

            // Action-specific requests. Most of them need the entry's id and return null without
            // one; notifications, statistics, calendar, locations and syncDevice do not.
            if (null != state.currentAction) {
               if (state.currentAction.equals(MainMenu.notifications)) {
                  // Notifications take both values from the entry text itself rather than from the
                  // id attribute.
                  String aType = HttpParser.getHeaderValue(uri, "n");
                  params = StringTable.lookup(0,38) + aType + StringTable.lookup(0,39) + HttpParser.getHeaderValue(uri, StringTable.lookup(0,37)) + StringTable.lookup(0,40) + (LoginForm.userName) + (StringTable.lookup(0,25)) + (MainMidlet.realm) + (StringTable.lookup(0,41));
                  break request;
               }

               if (state.currentAction.equals(MainMenu.videoMode)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  // softFlag chooses between two fixed suffixes for the same id.
                  if (state.softFlag) {
                     params = StringTable.lookup(0,42) + id + StringTable.lookup(0,156);
                     break request;
                  }

                  params = StringTable.lookup(0,42) + id + StringTable.lookup(0,146);
                  break request;
               }

               if (state.currentAction.equals(MainMenu.audioMode)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  params = StringTable.lookup(0,42) + id + StringTable.lookup(0,147);
                  break request;
               }

               if (state.currentAction.equals(MainMenu.captureMode)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  params = StringTable.lookup(0,42) + id + StringTable.lookup(0,150);
                  break request;
               }

               if (state.currentAction.equals(MainMenu.captureFormat)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  params = StringTable.lookup(0,42) + id + StringTable.lookup(0,151);
                  break request;
               }

               if (state.currentAction.equals(MainMenu.groups)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  params = StringTable.lookup(0,42) + id + StringTable.lookup(0,41);
                  break request;
               }

               // Statistics and calendar build the same body from the list title and the entry
               // index.
               if (state.currentAction.equals(MainMenu.statistics)) {
                  params = StringTable.lookup(0,43) + (menu.title) + (StringTable.lookup(0,44)) + (menuIndex) + StringTable.lookup(0,35);
                  break request;
               }

               if (state.currentAction.equals(MainMenu.calendar)) {
                  params = StringTable.lookup(0,43) + (menu.title) + (StringTable.lookup(0,44)) + (menuIndex) + StringTable.lookup(0,35);
                  break request;
               }

               if (state.currentAction.equals(MainMenu.history)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  // The pending rating is sent with the id, and the pin follows only when one is
                  // set, escaped for XML.
                  String vars = StringTable.lookup(0,42) + id + StringTable.lookup(0,45) + (state.pendingRating) + StringTable.lookup(0,23);

                  if (null != state.pinText) {
                     vars = vars + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(state.pinText)) + (StringTable.lookup(0,23));
                  }

                  params = vars + (StringTable.lookup(0,15));
                  break request;
               }

               if (state.currentAction.equals(MainMenu.backup)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  // The pending comment is escaped for XML before it is placed in the body.
                  String vars = StringTable.lookup(0,42) + id + StringTable.lookup(0,46) + (HttpParser.escapeXml(state.pendingComment)) + StringTable.lookup(0,23);

                  if (null != state.pinText) {
                     vars = vars + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(state.pinText)) + (StringTable.lookup(0,23));
                  }

                  params = vars + (StringTable.lookup(0,15));
                  break request;
               }

               if (state.currentAction.equals(MainMenu.restore)) {
                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  String vars = StringTable.lookup(0,47) + id + StringTable.lookup(0,48) + 0xA + StringTable.lookup(0,23);

                  if (null != state.pinText) {
                     vars = vars + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(state.pinText)) + (StringTable.lookup(0,23));
                  }

                  params = vars + (StringTable.lookup(0,15));
                  break request;
               }

               // The realm is appended only when the sender text lacks the string that joins user
               // name and realm elsewhere in this class.
               if (state.currentAction.equals(MainMenu.locations)) {
                  String vars = StringTable.lookup(0,49) + (state.sender) + StringTable.lookup(0,23);

                  if (-1 == vars.indexOf(StringTable.lookup(0,25))) {
                     vars = vars + StringTable.lookup(0,50) + (MainMidlet.realm) + StringTable.lookup(0,23);
                  }

                  params = vars + (StringTable.lookup(0,15));
                  break request;
               }

               if (state.currentAction.equals(MainMenu.syncDevice)) {
                  // selectedRecipients must hold at least one entry, because elementAt(0) throws on an
                  // empty Vector.
                  String vars = StringTable.lookup(0,51) + state.selectedRecipients.elementAt(0);
                  // The remaining recipients follow, each after the separator string.
                  int idx = 1;

                  while (idx < state.selectedRecipients.size()) {
                     vars = vars + StringTable.lookup(0,52) + state.selectedRecipients.elementAt(idx);
                     ++idx;

                     if (0 != mode2) {
                        break;
                     }
                  }

                  vars = vars + StringTable.lookup(0,23);

                  if (-1 == vars.indexOf(StringTable.lookup(0,25))) {
                     vars = vars + StringTable.lookup(0,50) + (MainMidlet.realm) + StringTable.lookup(0,23);
                  }

                  params = vars + (StringTable.lookup(0,15));
                  break request;
               }
            }

            // No action matched, so menu.type picks the request.
            switch (menu.type) {
               case 1:
                  // When the solution equals this literal, a type-1 list is only requested with no
                  // action or with watchVideo or viewAlbums.
                  if (MainMidlet.solution.equals("revnxlife") && null != state.currentAction && !state.currentAction.equals(MainMenu.watchVideo) && !state.currentAction.equals(MainMenu.viewAlbums)) {
                     return null;
                  }

                  if (MainMidlet.debug) {
                     params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,35);
                     break;
                  }

                  params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,23);

                  if (null != id) {
                     // Entries that the list reports as admin-owned add flag 0.
                     if (menu.isAdminOwned(menuIndex)) {
                        params = params + (" flag=\"0\"");
                     }

                     kind: {
                        // watchVideo adds the video kind and viewAlbums the photo kind; any other
                        // action adds no kind.
                        if (MainMenu.watchVideo.equals(state.currentAction)) {
                           params = params + (StringTable.lookup(0,54)) + ("video") + (StringTable.lookup(0,23));

                           if (0 == mode2) {
                              break kind;
                           }
                        }

                        if (MainMenu.viewAlbums.equals(state.currentAction)) {
                           params = params + (StringTable.lookup(0,55)) + ("photo") + (StringTable.lookup(0,23));
                        }
                     }

                     params = params + (StringTable.lookup(0,56)) + (id) + (StringTable.lookup(0,57));

                     // With an id the body ends after the id part; without one the closing string
                     // below is appended instead.
                     if (0 == mode2) {
                        break;
                     }
                  }

                  params = params + (StringTable.lookup(0,58));
                  break;
               case 2:
                  // Debug mode sends the list title and entry id in place of the normal body.
                  if (MainMidlet.debug) {
                     params = StringTable.lookup(0,32) + (menu.title) + (StringTable.lookup(0,44)) + (menu.getId(menuIndex)) + StringTable.lookup(0,34) + 0xA + StringTable.lookup(0,35);
                     break;
                  }

                  if (null == id && 0 == mode2) {
                     return null;
                  }

                  // A type-2 request carries the id and MainMidlet.mediaTypes, with the pin only
                  // when set.
                  params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,59) + id + StringTable.lookup(0,60) + (MainMidlet.mediaTypes) + StringTable.lookup(0,23);

                  if (null != state.pinText) {
                     params = params + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(state.pinText)) + (StringTable.lookup(0,23));
                  }

                  params = params + (StringTable.lookup(0,15));
                  break;
               // Types 6, 7, 13, 15, 16, 17 and 18 have builders that return the whole packet, so
               // they skip the common header below.
               case 6:
                  return buildProfileRequest();
               case 7:
                  // accountFlow decides which saved fields are passed as the password and email.
                  // buildAccountRequest tests the same strings.
                  if (LoginForm.accountFlow.equals("Change Password")) {
                     // LoginForm.accountFlow must not be null here, because equals is called on
                     // it.
                     return buildAccountRequest(LoginForm.pendingUserName, LoginForm.pendingPassword, LoginForm.accountEmail);
                  }

                  if (LoginForm.accountFlow.equals("Change Email")) {
                     return buildAccountRequest(LoginForm.pendingUserName, LoginForm.password, LoginForm.pendingEmail);
                  }

                  if (LoginForm.accountFlow.equals("Recover Lost Password")) {
                     return buildAccountRequest(LoginForm.pendingUserName, LoginForm.password, LoginForm.pendingEmail);
                  }

                  if (LoginForm.accountFlow.equals("Recover Lost User Id")) {
                     return buildAccountRequest(LoginForm.pendingUserName, LoginForm.password, LoginForm.pendingEmail);
                  }

                  return buildAccountRequest(LoginForm.pendingUserName, LoginForm.password, LoginForm.accountEmail);
               case 8:
                  params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,65);
                  break;
               case 9:
                  params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,63);
                  break;
               case 10:
                  params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,64) + (LoginForm.userName) + (StringTable.lookup(0,25)) + (MainMidlet.realm) + StringTable.lookup(0,35);
                  break;
               case 11:
                  params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,66);
                  break;
               case 12:
                  params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,64) + (LoginForm.userName) + (StringTable.lookup(0,25)) + (MainMidlet.realm) + StringTable.lookup(0,67) + (ChannelSelectForm.selectedKind) + StringTable.lookup(0,35);
                  break;
               case 13:
                  return buildUploadRequest();
               case 14:
                  params = StringTable.lookup(0,62);
                  break;
               case 15:
                  return buildGroupRequest();
               case 16:
                  return buildMessageRequest();
               case 17:
                  return buildLinkRequest();
               case 18:
                  return buildBlockRequest();
               default:
                  // Unknown types are requested only for channel children that have an id;
                  // anything else sends nothing.
                  if (null != childType && childType.equals("chan")) {
                     if (null == id && 0 == mode2) {
                        break;
                     }

                     params = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,59) + id + StringTable.lookup(0,68);

                     if (null != state.pinText) {
                        params = params + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(state.pinText)) + (StringTable.lookup(0,23));
                     }

                     params = params + (StringTable.lookup(0,15));
                     break;
                  }

                  return null;
            }
         }
      }

      if (null == params) {
         return null;
      }

      // The header goes first and the body second, the order every builder in this class passes to
      // buildPacket.
      String vars = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);

      return Codec.buildPacket(vars, params, null, 0, false);
   }

   /**
    * Sends pendingUserName with the realm and the current password; buildItemRequest also uses it
    * for type-6 entries.
    */
   public byte[] buildProfileRequest() {
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,69) + (LoginForm.pendingUserName) + (StringTable.lookup(0,25)) + (MainMidlet.realm) + (StringTable.lookup(0,26)) + (LoginForm.password) + (StringTable.lookup(0,35));
      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Some branches ignore the user or password argument. Only the branch matching accountFlow uses
    * its field.
    */
   public byte[] buildAccountRequest(String user, String password, String email) {
      // Change Password sends only the password, Recover Lost Password only user and realm,
      // Recover Lost User Id and Change Email only the email; any other flow sends user, realm,
      // password and email together.
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = null;

      if (LoginForm.accountFlow.equals("Change Password")) {
         vars = StringTable.lookup(0,152) + (StringTable.lookup(0,26)) + (password) + (StringTable.lookup(0,29));
      } else if (LoginForm.accountFlow.equals("Recover Lost Password")) {
         vars = StringTable.lookup(0,153) + ("\" ") + (StringTable.lookup(0,24)) + (user) + (StringTable.lookup(0,25)) + (MainMidlet.realm) + (StringTable.lookup(0,29));
      } else if (LoginForm.accountFlow.equals("Recover Lost User Id")) {
         vars = StringTable.lookup(0,154) + (StringTable.lookup(0,70)) + (email) + (StringTable.lookup(0,29));
      } else if (LoginForm.accountFlow.equals("Change Email")) {
         vars = StringTable.lookup(0,152) + (StringTable.lookup(0,70)) + (email) + (StringTable.lookup(0,29));
      } else {
         vars = StringTable.lookup(0,69) + (user) + (StringTable.lookup(0,25)) + (MainMidlet.realm) + (StringTable.lookup(0,26)) + (password) + (StringTable.lookup(0,70)) + (email) + (StringTable.lookup(0,71)) + (StringTable.lookup(0,15));
      }

      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Creates a channel or album from ChannelSelectForm's pending values: Private adds the private
    * marker, a pending pin is escaped and added, and the album tag selects the photo kind while
    * any other kind selects video.
    */
   public byte[] buildUploadRequest() {
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,75) + (ChannelSelectForm.getCurrentTitle()) + StringTable.lookup(0,23);

      if (null != ChannelSelectForm.visibility && ChannelSelectForm.visibility.equals("Private")) {
         vars = vars + (StringTable.lookup(0,76));
      }

      vars = vars + (StringTable.lookup(0,77));

      if (null != ChannelSelectForm.pendingPin) {
         vars = vars + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(ChannelSelectForm.pendingPin)) + (StringTable.lookup(0,23));
      }

      if (null != ChannelSelectForm.selectedKind && ChannelSelectForm.selectedKind.equals(ChannelSelectForm.albumTag)) {
         vars = vars + (StringTable.lookup(0,78)) + ("photo") + (StringTable.lookup(0,23));

         if (0 != testMode) {
            vars = vars + (StringTable.lookup(0,78)) + ("video") + (StringTable.lookup(0,23));
         }
      } else {
         vars = vars + (StringTable.lookup(0,78)) + ("video") + (StringTable.lookup(0,23));
      }

      vars = vars + (StringTable.lookup(0,15));
      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Requests a listing page. Hard Flagged and Soft Flagged map to flag 1 and flag 2. Other pages
    * look up their bucket in categoryMap, and a missing or blank bucket adds nothing. Passing true
    * for isPublic marks the request public.
    */
   public byte[] buildPostRequest(String page, boolean isPublic) {
      int mode2 = testMode;
      String publicity = null;
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,23);

      String kinds = "";

      // watchVideo asks for the rev kind; every other action asks for jpg;png.
      if (MainMenu.watchVideo.equals(state.currentAction)) {
         kinds = "rev";

         if (0 != mode2) {
            AbstractAsn1Holder.hits = AbstractAsn1Holder.hits + 1;
            kinds = "jpg" + ";" + ("png");
         }
      } else {
         kinds = "jpg" + ";" + ("png");
      }

      vars = vars + (StringTable.lookup(0,79)) + (kinds) + StringTable.lookup(0,23);

      flag: {
         if (page.equals("Hard Flagged")) {
            vars = vars + (" flag=\"1\"");

            if (0 == mode2) {
               break flag;
            }
         }

         if (page.equals("Soft Flagged")) {
            vars = vars + (" flag=\"2\"");

            if (0 == mode2) {
               break flag;
            }
         }

         // Any other page uses its trimmed categoryMap bucket followed by flag 0; Hard Flagged and
         // Soft Flagged never reach this lookup.
         String bucket = (String)ClipBrowserScreen.categoryMap.get(page);

         if (null != bucket && !bucket.trim().equals("")) {
            vars = vars + (StringTable.lookup(0,74)) + (bucket.trim()) + ("\" flag=\"0") + (StringTable.lookup(0,23));
         }
      }

      if (isPublic) {
         publicity = "pub";

         if (0 != mode2) {
            publicity = null;
         }
      }

      if (null != publicity) {
         vars = vars + (StringTable.lookup(0,80)) + (publicity) + StringTable.lookup(0,23);
      }

      vars = vars + (StringTable.lookup(0,15));
      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Builds a listing filtered by the open filter dialog's kinds, category, publicity and set
    * name; returns null when no dialog is open. Category and set name are escaped for XML, kinds
    * and publicity are not, and publicity is sent only when set.
    */
   public byte[] buildMessageRequest() {
      FilterPicker filter = state.filterDialog;

      if (null == filter) {
         return null;
      }

      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,53) + 0xA + StringTable.lookup(0,23);
      vars = vars + (StringTable.lookup(0,79)) + (filter.getKinds()) + StringTable.lookup(0,23);
      String bucket = HttpParser.escapeXml(filter.getCategory());

      if (null != bucket && !bucket.trim().equals("")) {
         vars = vars + (StringTable.lookup(0,74)) + (bucket.trim()) + StringTable.lookup(0,23);
      }

      String publicity = filter.getPublicity();

      if (null != publicity) {
         vars = vars + (StringTable.lookup(0,80)) + (publicity) + StringTable.lookup(0,23);
      }

      String set = HttpParser.escapeXml(filter.getSetName());

      if (null != set) {
         vars = vars + (StringTable.lookup(0,73)) + (set) + StringTable.lookup(0,23);
      }

      vars = vars + (StringTable.lookup(0,15));
      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Saves the rename dialog's values: the url goes in unchanged, name and pin are escaped, and
    * visibility and pin are only sent when set. Returns null without an open dialog.
    */
   public byte[] buildLinkRequest() {
      EditChannelForm dialog = state.renameDialog;

      if (null == dialog) {
         return null;
      }

      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,81) + (dialog.url) + StringTable.lookup(0,23);
      vars = vars + (StringTable.lookup(0,82)) + (HttpParser.escapeXml(dialog.getName())) + StringTable.lookup(0,23);
      String publicity = dialog.getVisibility();

      if (null != publicity) {
         vars = vars + (StringTable.lookup(0,80)) + (publicity) + StringTable.lookup(0,23);
      }

      String pin = dialog.getPin();

      if (null != pin) {
         vars = vars + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(pin)) + StringTable.lookup(0,23);
      }

      vars = vars + (StringTable.lookup(0,15));
      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Sends state.sharedUrl unescaped as the only value of the body.
    */
   public byte[] buildBlockRequest() {
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,83) + (state.sharedUrl) + StringTable.lookup(0,23);
      vars = vars + (StringTable.lookup(0,15));
      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Shares state.sharedUrl with every selected recipient, joined by the separator string. At
    * least one recipient is needed, because elementAt(0) throws on an empty Vector.
    */
   public byte[] buildGroupRequest() {
      int mode2 = testMode;
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,84) + (MainMidlet.realm) + StringTable.lookup(0,85);
      vars = vars + (StringTable.lookup(0,86)) + (state.sharedUrl) + (StringTable.lookup(0,87)) + (state.selectedRecipients.elementAt(0));
      int idx = 1;

      while (idx < state.selectedRecipients.size()) {
         vars = vars + StringTable.lookup(0,52) + state.selectedRecipients.elementAt(idx);
         ++idx;

         if (0 != mode2) {
            break;
         }
      }

      vars = vars + (StringTable.lookup(0,35));
      return Codec.buildPacket(params, vars, null, 0, false);
   }

   /**
    * Requests a page starting at offset for menuTitle under baseKey, with pin, HTTP mode and
    * platform. When menuIndex is 0 or more, menu must be set, since the entry's type attribute is
    * read from it. Debug mode rebuilds the body from offset, baseKey, list title and entry id
    * only.
    */
   public byte[] buildStatusRequest(int offset) {
      int mode2 = testMode;
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,88) + (offset) + StringTable.lookup(0,89) + (menuTitle) + StringTable.lookup(0,90) + (baseKey) + StringTable.lookup(0,23);

      if (null != state.pinText) {
         vars = vars + (StringTable.lookup(0,61)) + (HttpParser.escapeXml(state.pinText)) + (StringTable.lookup(0,23));
      }

      vars = vars + " h=\"" + (NetworkConnection.httpMode ? 1 : 0) + "\"";
      vars = vars + " ua=\"" + (MainMidlet.platform) + "\"";

      if (menuIndex >= 0) {
         String type = menu.getAttribute("type", menuIndex);

         if (null != type) {
            vars = vars + (StringTable.lookup(0,79)) + (type) + StringTable.lookup(0,23);
         }
      }

      vars = vars + (StringTable.lookup(0,15));

      if (MainMidlet.debug) {
         vars = StringTable.lookup(0,88) + (offset) + StringTable.lookup(0,90) + (baseKey) + StringTable.lookup(0,91) + (menu.title) + StringTable.lookup(0,72);

         if (menuIndex >= 0) {
            vars = vars + (StringTable.lookup(0,92)) + (menu.getId(menuIndex)) + StringTable.lookup(0,23);
         }

         vars = vars + (StringTable.lookup(0,15));
      }

      byte[] d = Codec.buildPacket(params, vars, null, 0, true);

      if (0 != AbstractAsn1Holder.hits) {
         mode2 = mode2 + 1;
         testMode = mode2;
      }

      return d;
   }

   /**
    * Source and destination are escaped for XML. publicity must not be null: Private adds the set
    * name, Public adds its marker, and any other value adds neither. Example: Public with size
    * 2048 gives the public marker followed by the size part holding 2048. Debug mode rebuilds the
    * body unescaped, with fixed strings in place of access and no publicity.
    */
   public byte[] buildTransferRequest(String source, String dest, String access, String item, long size, String publicity, String set) {
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,93) + (HttpParser.escapeXml(source)) + StringTable.lookup(0,94) + (HttpParser.escapeXml(dest)) + StringTable.lookup(0,95) + (access) + StringTable.lookup(0,60) + (item);

      visibility: {
         if (publicity.equals("Private")) {
            vars = vars + (StringTable.lookup(0,148)) + (set);

            if (0 == testMode) {
               break visibility;
            }
         }

         if (publicity.equals("Public")) {
            vars = vars + (StringTable.lookup(0,149));
         }
      }

      vars = vars + (StringTable.lookup(0,96)) + (size) + StringTable.lookup(0,35);

      if (MainMidlet.debug) {
         vars = StringTable.lookup(0,93) + (source) + StringTable.lookup(0,94) + (dest) + StringTable.lookup(0,97) + StringTable.lookup(0,98) + StringTable.lookup(0,60) + (item) + StringTable.lookup(0,96) + (size) + StringTable.lookup(0,35);
      }

      return Codec.buildPacket(params, vars, null, 0, true);
   }

   /**
    * Wraps data unescaped in a body after the usual header.
    */
   public byte[] buildEchoRequest(String data) {
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,99) + (data) + StringTable.lookup(0,35);
      return Codec.buildPacket(params, vars, null, 0, true);
   }

   /**
    * flags becomes buildPacket's fourth argument, which every other call in this class passes as
    * 0. Debug mode leaves out the type.
    */
   public byte[] buildSearchRequest(String pattern, String type, long range1, long range2, int flags) {
      String params = StringTable.lookup(0,17) + nextSequence() + StringTable.lookup(0,18) + ("1.0") + StringTable.lookup(0,19) + (userId) + StringTable.lookup(0,35);
      String vars = StringTable.lookup(0,100) + (range1) + StringTable.lookup(0,89) + (pattern) + StringTable.lookup(0,96) + (range2) + StringTable.lookup(0,95) + (type) + StringTable.lookup(0,35);

      if (MainMidlet.debug) {
         vars = StringTable.lookup(0,100) + (range1) + StringTable.lookup(0,91) + (pattern) + StringTable.lookup(0,96) + (range2) + StringTable.lookup(0,35);
      }

      return Codec.buildPacket(params, vars, null, flags, true);
   }

   private void setStage(int m) {
      stage = m;
   }

   /**
    * Setting 1 also clears pendingAction, so a restarted login drops any queued action;
    * clearRetryState assigns mainState directly to keep it.
    */
   private void setMainState(int m) {
      mainState = m;

      if (1 == mainState) {
         pendingAction = 0;
      }
   }

   private void setLoopState(int state) {
      loopState = state;
   }

   /**
    * Steps back after the user stops a fetch. The WaitScreen fetch is stopped and pendingAction
    * cleared; a stage waiting for a reply (2, 5 or 8) returns to 1, mainState 2 or 9 returns to 1
    * so login restarts, and mainState 11, 12 or 13 becomes 10 so the main phase is idle. Example:
    * mainState 11 becomes 10, while stage 4 stays 4.
    */
   public void rewindState() {
      if (null != transfer) {
         transfer.stopFetch();
         transfer = null;
      }

      pendingAction = 0;

      switch (stage) {
         case 2:
         case 5:
         case 8:
            setStage(1);

            break;
         default:
            break;
      }

      switch (mainState) {
         case 2:
         case 9:
            setMainState(1);

            if (0 != testMode) {
               break;
            }

            return;
         case 11:
         case 12:
         case 13:
            break;
         default:
            return;
      }

      setMainState(10);
   }

   /**
    * Drops the connection that a fetch stopped by the user leaves open, so the next request does not
    * read the rest of the stopped one's reply.
    */
   public void dropConnection() {
      NetworkConnection.disconnect();
   }

   /**
    * Ignored from any thread other than the owner, like setRunning.
    */
   public void setPendingAction(int action) {
      if (Thread.currentThread() != ownerThread) {
         return;
      }

      pendingAction = action;
   }

   /**
    * One step of the login phase. It returns 2 after sending a request or when there is nothing to
    * do yet, 1 when logged in with nothing queued, and 0 on failure, which runLoop turns into a
    * session reset. For the solution literal checked first, it returns 1 at once and login is
    * skipped.
    */
   private int stepInitial() {
      int mode2 = testMode;
      int mode = 2;

      if (MainMidlet.solution.equals("revnxlife")) {
         return 1;
      }

      loadMenu: {
         switch (stage) {
            case 1: {
               byte[] request = null;

               // With a saved login payload the login request is skipped and the challenge is sent
               // first.
               if (!hasLoginPayload) {
                  request = buildLoginRequest();
                  setStage(2);
               } else {
                  request = buildChallengeRequest(true);
                  setStage(8);
               }

               HttpParser.reset();
               // The initial phase always talks to masterUrl on masterPort.
               url = MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.masterPort;

               connection.setUrl(url);
               MainMidlet.setAnimatedTitle(StringTable.lookup(0,102), state);
               connection.send(request);

               return mode;
            }
            case 2: {
               // Stage 2 reads the login reply; a reply without a payload fails the phase.
               if (!loadCachedCredentials(true)) {
                  mode = 0;
                  setStage(1);

                  if (0 == mode2) {
                     return mode;
                  }
               }

               byte[] r = buildChallengeRequest(true);

               setStage(8);
               HttpParser.reset();
               MainMidlet.setAnimatedTitle(StringTable.lookup(0,102), state);
               connection.send(r);

               return mode;
            }
            case 4:
               break;
            case 5:
               break loadMenu;
            case 8:
               // syncAccount returns 0 for a refused challenge reply; on success it has already
               // moved stage to 4.
               if (0 == syncAccount(true)) {
                  mode = 0;
                  setStage(1);

                  connection.cancel();

                  if (0 == mode2) {
                     return mode;
                  }
               }

               if (MainMidlet.solution.equals("revnxlife")) {
                  syncMenu();

                  if (0 != mode2) {
                     break;
                  }
               }

               return mode;
            default:
               return mode;
         }

         // Logged in: a ping queued by startSession is sent first, and its reply is handled at
         // stage 5.
         switch (pendingAction) {
            case 3: {
               pendingAction = 0;

               byte[] ping = buildPingRequest();

               setStage(5);
               statusSink.onStatus(StringTable.lookup(0,103));
               HttpParser.reset();
               connection.send(ping);

               return mode;
            }
            default:
               // Nothing queued: the phase is done and runLoop moves to the main phase.
               mode = 1;

               if (0 != mode2) {
                  break;
               }

               return mode;
         }
      }

      // Stage 5: the ping reply fills the root list. Later requests then go to the url attribute
      // of the first root entry, or to masterUrl on altPort when it has none.
      if (!syncMenu()) {
         mode = 0;
         setStage(1);

         if (0 == mode2) {
            return mode;
         }
      }

      getInstance();
      url = MediaItem.typeOf(1).getAttribute(StringTable.lookup(0,104), 0);

      if (null == url) {
         url = MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort;
      }

      connection.setUrl(url);

      return mode;
   }

   /**
    * One step of the main phase, with the same codes as stepInitial: 2 keeps runLoop stepping, 1
    * parks it at loopState 10, 0 ends the run. mainState 1, 2 and 9 repeat the login using
    * retryPayload, 10 runs pendingAction, 11 handles an item reply through refreshMenuItems, and
    * 12 and 13 finish a request without parsing a reply.
    */
   private int stepMain() {
      int mode2 = testMode;
      int mode = 2;

      uploadDone: {
         responseReady: {
            switch (mainState) {
               case 1: {
                  byte[] data = null;

                  if (!hasRetryPayload) {
                     data = buildLoginRequest();
                     setMainState(2);
                  } else {
                     data = buildChallengeRequest(false);
                     setMainState(9);
                  }

                  // For the solution literal the login goes to altPort instead of the url set
                  // before.
                  if (MainMidlet.solution.equals("revnxlife")) {
                     url = MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort;

                     connection.setUrl(url);
                  }

                  HttpParser.reset();
                  MainMidlet.setAnimatedTitle(StringTable.lookup(0,102), state);
                  connection.send(data);

                  return mode;
               }
               case 2: {
                  if (!loadCachedCredentials(false)) {
                     mode = 0;
                     setMainState(1);

                     if (0 == mode2) {
                        return mode;
                     }
                  }

                  byte[] r = buildChallengeRequest(false);

                  setMainState(9);
                  HttpParser.reset();
                  MainMidlet.setAnimatedTitle(StringTable.lookup(0,102), state);
                  connection.send(r);

                  return mode;
               }
               case 9:
                  // mode takes syncAccount's result, so a refused challenge returns 0 and ends the
                  // run after mainState is put back to 1.
                  if (0 == (mode = syncAccount(false))) {
                     setMainState(1);

                     if (0 != mode2) {
                        break;
                     }
                  }

                  return mode;
               case 10:
                  break;
               case 11:
                  break responseReady;
               case 12:
                  setMainState(10);
                  pendingAction = 0;

                  // Action 7's request ends here with the connection released and the phase idle.
                  connection.release();

                  return mode;
               case 13:
                  break uploadDone;
               default:
                  return mode;
            }

            // pendingCallbackId 1 is answered from the cached root list without any request.
            if (1 == state.pendingCallbackId) {
               MediaItem categories = MediaItem.typeOf(1);

               setMainState(10);
               pendingAction = 0;
               state.onListLoaded(categories);

               if (0 == mode2) {
                  return mode;
               }
            }

            noRequest: {
               switch (pendingAction) {
                  case 5: {
                     byte[] params = null;

                     // A body preset through setPendingBody is sent as it is, instead of being
                     // built from the menu. setReply clears it afterwards, so later action-5
                     // requests are built fresh.
                     if (null == pendingBody) {
                        // A null request, such as one with a missing id, ends the action at once.
                        // state.currentAction must be set here, because equals is called on it;
                        // the upload action shows the current menu again, and any other action
                        // gets an empty list.
                        params = buildItemRequest();

                        if (null == params) {
                           setMainState(10);
                           pendingAction = 0;

                           if (state.currentAction.equals(MainMenu.upload)) {
                              state.onListLoaded(menu);

                              if (0 == mode2) {
                                 return mode;
                              }
                           }

                           state.onListLoaded(null);

                           return mode;
                        }
                     } else {
                        statusSink.onStatus(StringTable.lookup(0,105));
                        params = pendingBody;
                     }

                     // Both built and preset bodies are sent the same way, and the reply is
                     // handled at mainState 11.
                     setMainState(11);
                     HttpParser.reset();
                     MainMidlet.setAnimatedTitle(StringTable.lookup(0,102), state);
                     connection.send(params);

                     return mode;
                  }
                  case 6:
                     // Action 6 comes from openMenu, whose DownloadForm was handed the connection;
                     // send gets no packet here.
                     setMainState(13);
                     HttpParser.reset();
                     MainMidlet.setAnimatedTitle(StringTable.lookup(0,102), state);
                     connection.send(null);

                     if (0 != mode2) {
                        break;
                     }

                     return mode;
                  case 7:
                     break;
                  default:
                     // Any other action sends nothing and reports the phase done.
                     break noRequest;
               }

               setMainState(12);
               HttpParser.reset();
               MainMidlet.setAnimatedTitle(StringTable.lookup(0,102), state);
               connection.setUrl(url);
               connection.send(null);

               if (0 == mode2) {
                  return mode;
               }
            }

            mode = 1;

            if (0 == mode2) {
               return mode;
            }
         }

         // Reply to an item request at mainState 11.
         if (!refreshMenuItems()) {
            mode = 0;
            setMainState(10);

            if (0 == mode2) {
               return mode;
            }
         }

         // The reply's callback may have started the next request's thread, which now owns the
         // session: its action is left alone.
         if (Thread.currentThread() != ownerThread) {
            return mode;
         }

         // handleServerStatus sets mainState 1 when the session must log in again; pendingAction 5
         // then repeats the item request once the new login reaches mainState 10.
         if (1 == mainState) {
            pendingAction = 5;

            if (0 == mode2) {
               return mode;
            }
         }

         pendingAction = 0;

         if (0 == mode2) {
            return mode;
         }
      }

      setMainState(10);
      pendingAction = 0;

      if (0 == mode2) {
         return mode;
      }

      setMainState(10);
      pendingAction = 0;
      connection.release();

      return mode;
   }

   /**
    * Runs the steps on the calling thread until a step reports an end, loopState holds a value it
    * does not handle, or another thread claims ownership. The given connection replaces the stored
    * one first. loopState 1 repeats stepInitial, 4 repeats stepMain while an action is queued, and
    * 10 turns without work until ownership or loopState changes.
    */
   public void runLoop(Cancelable con) {
      int mode2 = testMode;
      connection = con;
      boolean done = false;

      Thread t = Thread.currentThread();

      while (!done && (t == ownerThread || 0 != mode2)) {
         otherState: {
            waitingState: {
               switch (loopState) {
                  case 1:
                     initDone: {
                        initFailed: {
                           switch (stepInitial()) {
                              case 0:
                                 // A failed login returns the list screen unless it still awaits a
                                 // reply, shows a message and resets the whole session.
                                 break initFailed;
                              case 1:
                                 // Logged in: the main phase starts on the next turn.
                                 setLoopState(4);

                                 if (0 != mode2) {
                                    break;
                                 }

                                 break initDone;
                              case 2:
                                 break;
                              default:
                                 break initDone;
                           }

                           if (0 == mode2) {
                              continue;
                           }
                        }

                        if (null != state && !state.awaitingResponse) {
                           state.goBack();
                           MainMidlet.showInfo(StringTable.lookup(0,106));
                        }

                        resetSession();
                        done = true;

                        if (0 == mode2) {
                           continue;
                        }
                     }

                     if (0 != mode2) {
                        break;
                     }

                     continue;
                  case 4:
                     break;
                  case 10:
                     break waitingState;
                  default:
                     break otherState;
               }

               // Nothing queued: the run ends.
               if (0 == pendingAction) {
                  done = true;

                  if (0 == mode2) {
                     continue;
                  }
               }

               // A ping still queued in the main phase is answered with the cached root list
               // instead of a request.
               if (3 == pendingAction) {
                  state.onListLoaded(MediaItem.typeOf(1));
                  done = true;

                  if (0 == mode2) {
                     continue;
                  }
               }

               mainDone: {
                  mainFailed: {
                     switch (stepMain()) {
                        case 0:
                           break mainFailed;
                        case 1:
                           // A finished main step parks the loop at loopState 10.
                           setLoopState(10);

                           if (0 != mode2) {
                              break;
                           }

                           break mainDone;
                        case 2:
                           break;
                        default:
                           break mainDone;
                     }

                     if (0 == mode2) {
                        continue;
                     }
                  }

                  done = true;

                  if (0 == mode2) {
                     continue;
                  }
               }

               if (0 == mode2) {
                  continue;
               }
            }

            if (0 == mode2) {
               continue;
            }
         }

         // Any loopState other than 1, 4 and 10 ends the run.
         done = true;

         if (0 != mode2) {
            break;
         }
      }
   }

   public void resetToStart() {
      setMainState(1);
   }

   public void onPause() {
   }

   /**
    * Starts a session on list. It queues a ping unless the solution literal matches, replaces the
    * root list with a single entry built from masterUrl and altPort, and opens that entry. state
    * is set first, because openMenuByIndex calls removeAllCommands on it. Returns true whether or
    * not the fetch started.
    */
   public boolean startSession(ClipBrowserScreen list) {
      if (!MainMidlet.solution.equals("revnxlife")) {
         pendingAction = 3;
      }

      state = list;

      MediaItem rootIdx = MediaItem.typeOf(1);

      rootIdx.removeAllElements();

      url = MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort;

      String line = StringTable.lookup(0,107) + MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort + StringTable.lookup(0,35);

      rootIdx.addElement(line);
      openMenuByIndex(rootIdx, 0, list);

      return true;
   }

   public void setScreen(Displayable screen) {
      this.screen = screen;
   }

   /**
    * Reopens the entry saved by the last openMenu; menu must be set.
    */
   public void restoreMenu() {
      openMenu(menu, savedMenuIndex, state);
   }

   /**
    * Starts a DownloadForm for the entry at index and queues action 6, so the loop sends on the
    * same connection. The entry's caption attribute becomes the form label and
    * DownloadForm.fileType, and its title attribute becomes menuTitle for later status requests.
    * Returns false if building or starting the form throws; pendingAction, menu and state have
    * already changed by then.
    */
   public boolean openMenu(MediaItem item, int index, ClipBrowserScreen list) {
      boolean ok = false;

      statusSink.onStatus(StringTable.lookup(0,108));
      pendingAction = 6;
      menu = item;
      menuIndex = index;
      savedMenuIndex = index;
      state = list;
      menuTitle = item.getAttribute(StringTable.lookup(0,109), index);

      try {
         if (null != form) {
            // Stops the previous download before a new form replaces it.
            DownloadForm.stopDownload();
            form = null;
         }

         form = new DownloadForm(midlet, screen, null);
         form.handleEvent(connection);

         if (null == url) {
            url = MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort;
         }

         form.setUrl(url);

         String caption = item.getAttribute(StringTable.lookup(0,110), index);

         form.setLabel(StringTable.lookup(0,111) + caption);

         DownloadForm.fileType = caption;

         form.startDownload();

         ok = true;
      } catch (Exception _e) {
      }

      return ok;
   }

   /**
    * Opens the entry at index in a new WaitScreen, after stopping the previous one. The status
    * shows the loading title while NetworkConnection is sending and the home title otherwise.
    * Returns false if anything inside the try block throws.
    */
   public boolean openMenuByIndex(MediaItem item, int index, ClipBrowserScreen list) {
      int mode2 = testMode;
      boolean ok = false;

      if (NetworkConnection.sending) {
         statusSink.onStatus(ClipBrowserScreen.loadingTitle);

         if (0 != mode2) {
            statusSink.onStatus(ClipBrowserScreen.homeTitle);
         }
      } else {
         statusSink.onStatus(ClipBrowserScreen.homeTitle);
      }

      state.removeAllCommands();

      // A ping queued by startSession goes first; the root list it brings is then opened.
      if ((null != item || null != pendingBody) && 3 != pendingAction) {
         pendingAction = 5;
      }

      menu = item;
      menuIndex = index;
      state = list;

      try {
         if (null != transfer) {
            transfer.stopFetch();
            transfer = null;
         }

         transfer = new WaitScreen(midlet, screen, list);

         if (null != item && 1 == item.type) {
            String categoryHeader = (String)item.elementAt(index);

            // A type-1 entry names its own address; when the attribute is missing url becomes null
            // and the fallback below uses masterUrl on altPort.
            String imgUrl = HttpParser.getHeaderValue(categoryHeader, StringTable.lookup(0,104));

            if (null == url && 0 == mode2) {
               return ok;
            }

            url = imgUrl;
         }

         if (null == url) {
            url = MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort;
         }

         transfer.setCurrentUrl(url);
         transfer.startFetch();

         ok = true;
      } catch (Exception _m) {
      }

      return ok;
   }

   /**
    * Queues action 7; stepMain then sends with no packet to the current url and finishes at
    * mainState 12.
    */
   public void awaitLogin() {
      pendingAction = 7;
   }

   /**
    * Hands a reply to HttpParser for the step that parses it. An image replaces the stored one
    * only when given, so a reply without an image leaves HttpParser's previous image in place.
    */
   public void setReply(byte[] data, byte[] imageData) {
      HttpParser.setData(data);

      if (null != imageData) {
         HttpParser.setImageData(imageData);
      }

      pendingBody = null;
   }

   /**
    * Cuts the hex text between two markers out of the last reply, starting five characters after
    * the first marker's index, and decodes it into loginPayload for the initial phase or
    * retryPayload for the main phase. A missing end marker makes substring throw, which yields
    * false and leaves the flags as they were. The setting is saved only while NetworkConnection is
    * not sending.
    */
   private boolean loadCachedCredentials(boolean isLogin) {
      int mode2 = testMode;
      boolean result = false;
      String credPayload = HttpParser.getDataString();

      if (null != credPayload || 0 != mode2) {
         try {
            int dataStart = credPayload.indexOf(StringTable.lookup(0,112));
            int dataEnd = credPayload.indexOf(StringTable.lookup(0,113));
            String encoded = credPayload.substring(dataStart + 5, dataEnd);
            byte[] decoded = HexCodec.fromHex(encoded);

            if (isLogin) {
               loginPayload = decoded;
               hasLoginPayload = true;

               if (0 != mode2) {
                  retryPayload = decoded;
                  hasRetryPayload = true;
               }
            } else {
               retryPayload = decoded;
               hasRetryPayload = true;
            }

            if (!NetworkConnection.sending) {
               MainMidlet.saveSetting();
            }

            result = true;
         } catch (Exception _f) {
         }
      }

      return result;
   }

   /**
    * Cancels the request. For the main phase it also drops the retry payload and sets the states
    * so the next main step logs in again; for the login phase the cancel is all it does.
    */
   public void onConnectionError(boolean isLogin) {
      if (null != connection) {
         connection.cancel();
      }

      if (!isLogin) {
         clearRetryState();
         setMainState(1);
         setLoopState(4);
      }
   }

   /**
    * Reacts to a status code in the reply. FATL, CBLK, CLBK, UPGR, lo, BOFF and MFLR show a
    * message or the upgrade dialog and return false without cancelling the connection; callers
    * treat false as failure. Any other code cancels the connection. BSID resets the whole session
    * and returns true; otherwise mainState 1 and loopState 4 make the main phase log in again, and
    * true is returned.
    */
   public boolean handleServerStatus(boolean isLogin) {
      int mode2 = testMode;
      boolean cleaned = false;

      if (HttpParser.statusText.equals("FATL")) {
         MainMidlet.showInfoOnMain(StringTable.lookup(0,114));

         if (0 == mode2) {
            return cleaned;
         }
      }

      if (HttpParser.statusText.equals("CBLK") || HttpParser.statusText.equals("CLBK") || HttpParser.statusText.equals("UPGR")) {
         state.showUpgradeDialog();

         if (0 == mode2) {
            return cleaned;
         }
      }

      if (HttpParser.statusText.equals("lo")) {
         MainMidlet.showInfoOnMain(StringTable.lookup(0,115));

         if (0 == mode2) {
            return cleaned;
         }
      }

      statusSink.onStatus(StringTable.lookup(0,116) + HttpParser.statusText);

      if (HttpParser.statusText.equals("BOFF")) {
         MainMidlet.showInfoOnMain(StringTable.lookup(0,117));

         if (0 == mode2) {
            return cleaned;
         }
      }

      if (HttpParser.statusText.equals("MFLR")) {
         MainMidlet.showInfoOnMain(StringTable.lookup(0,157));

         if (0 == mode2) {
            return cleaned;
         }
      }

      connection.cancel();

      if (HttpParser.statusText.equals("BSID")) {
         resetSession();
         MainMidlet.showInfoOn("Session timed out, please try again", midlet.getMainScreen());
         cleaned = true;

         if (0 == mode2) {
            return cleaned;
         }
      }

      if (HttpParser.statusText.equals("KXPR")) {
         // KXPR also drops the retry payload, so the repeated login starts with a plain login
         // request.
         clearRetryState();
      }

      setMainState(1);
      setLoopState(4);
      cleaned = true;

      return cleaned;
   }

   /**
    * Handles a reply that carries a statusValue; the connection is cancelled first. BCID and NAUT
    * empty the list, set errorMessage and return false, and NAUT also restarts the login the same
    * way clearRetryState and the state resets below do elsewhere. Any other value copies the
    * reply's detail attribute into errorMessage when present and returns true.
    */
   public boolean handleServerMessage(boolean isLogin, String response) {
      int mode2 = testMode;
      boolean cleaned = false;

      connection.cancel();

      if (HttpParser.statusValue.equals("BCID")) {
         state.onListLoaded(null);
         errorMessage = StringTable.lookup(0,118);

         if (0 == mode2) {
            return cleaned;
         }
      }

      if (HttpParser.statusValue.equals("NAUT")) {
         state.onListLoaded(null);
         errorMessage = StringTable.lookup(0,119);
         clearRetryState();
         setMainState(1);
         setLoopState(4);

         if (0 == mode2) {
            return cleaned;
         }
      }

      if (null != response) {
         String detail = HttpParser.getHeaderValue(response, StringTable.lookup(0,120));

         if (null != detail) {
            errorMessage = detail;
         }
      }

      cleaned = true;

      return cleaned;
   }

   private void syncAccountNoop() {
   }

   /**
    * Checks the reply to a challenge request and applies its settings. Returns 2 on success and 0
    * on failure, matching the step codes. A status code gives 2 only when handleServerStatus
    * cleaned up; a missing or different cc echo gives 0, and so does a missing did while userId is
    * still empty. Any exception also gives 0.
    */
   private int syncAccount(boolean isLogin) {
      int mode = 0;
      int mode2 = testMode;

      try {
         HttpParser.getDataString();

         String payload = HttpParser.decodeBody();

         if (null != HttpParser.statusText) {
            if (handleServerStatus(isLogin)) {
               mode = 2;
            }

            if (0 == mode2) {
               return mode;
            }
         }

         String response = HttpParser.getHeaderValue(payload, "cc");

         if (null == response) {
            // A reply without a cc attribute is handled like a lost connection.
            onConnectionError(isLogin);
            MainMidlet.showInfoOn("No response from server", state.currentDisplayable());

            if (0 == mode2) {
               return mode;
            }
         }

         // The echo must equal the challenge drawn by the latest buildChallengeRequest, so a reply
         // to an older challenge stops here.
         if (!response.equals(challenge)) {
            statusSink.onStatus("Challenge failed");

            if (0 == mode2) {
               return mode;
            }
         }

         response = HttpParser.getHeaderValue(payload, "sms");

         if (null != response) {
            smsAddress = response;
         }

         // The first accepted challenge reply assigns the device id and stores it in the user-id
         // record, so getInstance restores it on a later start.
         if (userId.equals("")) {
            response = HttpParser.getHeaderValue(payload, "did");

            if (null == response && 0 == mode2) {
               return mode;
            }

            userId = response;
            byte[] data = userId.getBytes();

            Storage.setRecord(storeName, userIdRecordIndex, data);

            if (needsSetup) {
               syncAccountNoop();
            }
         }

         // Limits that do not parse keep their current values.
         response = HttpParser.getHeaderValue(payload, StringTable.lookup(0,142));

         if (null != response) {
            try {
               storeQuota = Integer.parseInt(response);
            } catch (Exception _ob) {
            }
         }

         response = HttpParser.getHeaderValue(payload, StringTable.lookup(0,143));

         if (null != response) {
            try {
               serverLimit = Integer.parseInt(response);
            } catch (Exception _qb) {
            }
         }

         response = HttpParser.getHeaderValue(payload, StringTable.lookup(0,144));

         if (null != response) {
            try {
               transferLimit = Integer.parseInt(response);
            } catch (Exception _bb) {
            }
         }

         response = HttpParser.getHeaderValue(payload, StringTable.lookup(0,145));

         if (null != response) {
            Settings.remoteSetting = response;
         }

         // role falls back to empty when the reply has none.
         response = HttpParser.getHeaderValue(payload, StringTable.lookup(0,155));

         if (null != response) {
            LoginForm.role = response;

            if (0 != mode2) {
               LoginForm.role = "";
            }
         } else {
            LoginForm.role = "";
         }

         response = HttpParser.getHeaderValue(payload, "email");

         if (null != response) {
            LoginForm.accountEmail = response;
         }

         stateUpdated: {
            // Login phase: stage 4 lets stepInitial go on. Main phase: BUID or BPASS in
            // statusValue logs the user out with a message, and mainState becomes 10 in both
            // cases.
            if (isLogin) {
               setStage(4);

               if (0 == mode2) {
                  break stateUpdated;
               }
            }

            if (null != HttpParser.statusValue && (HttpParser.statusValue.equals("BUID") || HttpParser.statusValue.equals("BPASS"))) {
               LoginForm.logout();
               MainMidlet.showInfoOn("User session timed out, please try again", midlet.getMainScreen());
            }

            setMainState(10);
         }

         smvToken = HttpParser.getHeaderValue(payload, "smv");
         smvRetry = HttpParser.getHeaderValue(payload, "smvr");

         mode = 2;
      } catch (Exception _r) {
      }

      return mode;
   }

   /**
    * Stores the title as UTF-8 and the link with the platform default encoding; getInstance
    * decodes both as utf-8. A single-byte value is stored but not read back, because getInstance
    * skips records of length 1. link must not be null.
    */
   public void saveLastChannel(String title, String link) {
      Storage.setRecord(storeName, channelTitleRecordIndex, Utf8Util.encodeUtf8(title));
      Storage.setRecord(storeName, channelUrlRecordIndex, link.getBytes());
   }

   /**
    * Same storage rules as saveLastChannel, using the two album records.
    */
   public void saveLastAlbum(String title, String link) {
      Storage.setRecord(storeName, albumTitleRecordIndex, Utf8Util.encodeUtf8(title));
      Storage.setRecord(storeName, albumUrlRecordIndex, link.getBytes());
   }

   /**
    * Fills the root list from the ping reply's e tags, shows it and sets stage 4. A status code
    * hands over to handleServerStatus and returns its result; a reply without e tags returns
    * false, which stepInitial turns into a failed login. For the solution literal the root list
    * gets the single default entry instead.
    */
   private boolean syncMenu() {
      int mode2 = testMode;
      boolean ok = false;

      HttpParser.getDataString();

      String payload = HttpParser.decodeBody();

      if (null != HttpParser.statusText) {
         ok = handleServerStatus(true);

         if (0 == mode2) {
            return ok;
         }
      }

      MediaItem rootIdx = MediaItem.typeOf(1);

      rootIdx.removeAllElements();

      if (MainMidlet.solution.equals("revnxlife")) {
         url = MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort;
         connection.setUrl(url);

         String line = StringTable.lookup(0,107) + MainMidlet.masterUrl + (StringTable.lookup(0,101)) + MainMidlet.altPort + StringTable.lookup(0,35);

         rootIdx.addElement(line);

         if (0 == mode2) {
            state.setCurrentList(rootIdx);
            setStage(4);
            return true;
         }
      }

      Vector items = HttpParser.findTags(payload, "e");

      if (items.size() < 1 && 0 == mode2) {
         return ok;
      }

      for(int idx = 0; idx < items.size(); ++idx) {
         rootIdx.addElement(items.elementAt(idx));

         if (0 != mode2) {
            break;
         }
      }

      state.setCurrentList(rootIdx);
      setStage(4);
      ok = true;

      return ok;
   }

   /**
    * Turns the reply to an item request into a list and hands it to the screen. A reply with a
    * status code goes to handleServerStatus, one with a statusValue to handleCommandResult and
    * then handleServerMessage, a reply with no menu set to deliverResult, and anything else into a
    * MediaItem list chosen by menu.type. Returns whether the reply was used; exceptions give
    * false.
    */
   private boolean refreshMenuItems() {
      int mode2 = testMode;
      boolean ok = false;

      try {
         String data = HttpParser.getDataString();
         String payload2 = HttpParser.decodeBody();

         if (null != payload2 && payload2.length() > 200) {
         }

         // Neither raw text nor a decoded body: a message is shown and the step fails.
         if (null == data && null == payload2) {
            MainMidlet.showInfoOn(StringTable.lookup(0,121), state.currentDisplayable());

            if (0 == mode2) {
               return ok;
            }
         }

         if (null != HttpParser.statusText) {
            ok = handleServerStatus(false);

            if (0 == mode2) {
               return ok;
            }
         }

         // A command reply: mainState returns to idle first, handleCommandResult gets the first
         // chance, and handleServerMessage is the fallback.
         if (null != HttpParser.statusValue) {
            setMainState(10);
            serverMessage = HttpParser.getHeaderValue(payload2, StringTable.lookup(0,120));

            ok = state.handleCommandResult(menu, payload2);

            if (ok) {
               return ok;
            }

            ok = handleServerMessage(false, payload2);

            if (0 == mode2) {
               return ok;
            }
         }

         setMainState(10);

         if (null == menu) {
            state.deliverResult(payload2);
            ok = true;

            if (0 == mode2) {
               return ok;
            }
         }

         MediaItem rootIdx = null;

         // A reply to an offset entry refills the list of the same type, so moving between pages
         // keeps the view.
         if (menu.flagged) {
            menu.flagged = false;
            rootIdx = MediaItem.typeOf(menu.type);
         } else {
            // The target list depends on the requested type. Example: types 2 and 3 both land in
            // list 3, and type 1 stays in list 1 only when the entry has the url attribute that
            // stepInitial also reads. Types 9, 11 and 16 choose between two lists by whether the
            // reply contains a marker string, and set its description.
            switch (menu.type) {
               case 1:
                  if (menu.getAttribute(StringTable.lookup(0,104), 0) != null) {
                     rootIdx = MediaItem.typeOf(1);
                     break;
                  }

                  rootIdx = MediaItem.typeOf(2);
                  break;
               case 2:
               case 3:
                  rootIdx = MediaItem.typeOf(3);
                  break;
               case 4:
                  rootIdx = MediaItem.typeOf(4);
                  break;
               case 9:
                  if (payload2.indexOf(StringTable.lookup(0,123)) != -1) {
                     rootIdx = MediaItem.typeOf(9);
                  } else {
                     rootIdx = MediaItem.typeOf(2);
                  }

                  rootIdx.description = StringTable.lookup(0,124);
                  break;
               case 10:
                  rootIdx = MediaItem.typeOf(2);

                  rootIdx.description = StringTable.lookup(0,122);
                  break;
               case 11:
                  if (payload2.indexOf(StringTable.lookup(0,109)) != -1) {
                     rootIdx = MediaItem.typeOf(11);
                  } else {
                     rootIdx = MediaItem.typeOf(3);
                  }

                  rootIdx.description = StringTable.lookup(0,127);
                  break;
               case 16:
                  if (payload2.indexOf(StringTable.lookup(0,125)) != -1) {
                     rootIdx = MediaItem.typeOf(4);
                  } else {
                     rootIdx = MediaItem.typeOf(3);
                  }

                  rootIdx.description = StringTable.lookup(0,126);
                  break;
               default:
                  rootIdx = MediaItem.typeOf(menu.type);
                  break;
            }
         }

         if (null != rootIdx || 0 != mode2) {
            // The chosen list is cleared and refilled from the reply. An absent width keeps the
            // list's previous value, and one that does not parse becomes 0.
            rootIdx.removeAllElements();

            rootIdx.title = HttpParser.getHeaderValue(payload2, StringTable.lookup(0,128));
            rootIdx.path = HttpParser.getHeaderValue(payload2, StringTable.lookup(0,109));

            String widthString = HttpParser.getHeaderValue(payload2, StringTable.lookup(0,129));

            if (null != widthString) {
               try {
                  rootIdx.width = Integer.parseInt(widthString);
               } catch (Exception _x) {
                  rootIdx.width = 0;
               }
            }

            // rating carries the scroll offset that buildItemRequest stored on the entry.
            rootIdx.rating = menu.rating;
            rootIdx.timestamp = 0l;

            try {
               // A missing or unparsable timestamp leaves 0.
               rootIdx.timestamp = Long.parseLong(HttpParser.getHeaderValue(payload2, StringTable.lookup(0,130)));
            } catch (Exception _ho) {
            }

            try {
               String tsString = HttpParser.getHeaderValue(payload2, StringTable.lookup(0,131));

               if (null != tsString) {
                  // The total is written to the count record only when it differs from
                  // MainMenu.itemCount. Example: with 40 known and 42 in the reply, the record is
                  // written and itemCount becomes 42. A bad number skips both the write and the
                  // update.
                  int totalItems = Integer.parseInt(tsString);

                  midlet.getMainScreen();

                  if (totalItems != MainMenu.itemCount) {
                     byte[] countData = (StringTable.lookup(0,132) + tsString).getBytes();

                     Storage.setRecord(storeName, itemCountRecordIndex, countData);
                  }

                  MainMenu.itemCount = totalItems;
               }
            } catch (Exception _no) {
            }

            Vector items = HttpParser.findTags(payload2, StringTable.lookup(0,133));

            // A reply without item tags is shown as a single entry holding the whole body.
            if (items.size() < 1) {
               if (null != payload2) {
                  rootIdx.addElement(payload2);
                  ok = true;

                  if (0 != mode2) {
                     NetworkConnection.disconnect();
                  }
               } else {
                  NetworkConnection.disconnect();
               }

               state.onListLoaded(rootIdx);

               if (0 == mode2) {
                  return ok;
               }
            }

            // Past the first page, an entry built around MainMenu.tutorial comes first so the view
            // can move back.
            if (state.scrollOffset > 0) {
               rootIdx.addElement(StringTable.lookup(0,134) + MainMenu.tutorial + StringTable.lookup(0,135));
            }

            boolean carousel = false;

            // Only type-1 lists filter their entries by name.
            if (1 == menu.type) {
               carousel = true;
            }

            for(int item = 0; item < items.size(); ++item) {
               filtered: {
                  if (carousel) {
                     // Names are compared after XML unescaping of the n attribute.
                     String headerValue = HttpParser.unescapeXml(HttpParser.getHeaderValue((String)items.elementAt(item), "n"));

                     // watchVideo keeps only entries whose name matches neither of the two strings
                     // checked.
                     if (state.currentAction.equals(MainMenu.watchVideo)) {
                        if (headerValue.equals(StringTable.lookup(0,136)) && 0 == mode2) {
                           break filtered;
                        }

                        if (!headerValue.equals(StringTable.lookup(0,137))) {
                           rootIdx.addElement(items.elementAt(item));
                           break filtered;
                        }

                        if (0 == mode2) {
                           break filtered;
                        }
                     }

                     // hidden entries of the album view are left out
                     if (!state.currentAction.equals(MainMenu.viewAlbums)
                           || (!headerValue.equals(StringTable.lookup(0,138)) || 0 != mode2) && (!headerValue.equals(StringTable.lookup(0,139)) || 0 != mode2)) {
                        rootIdx.addElement(items.elementAt(item));
                     }
                  } else {
                     rootIdx.addElement(items.elementAt(item));
                  }
               }

               if (0 != mode2) {
                  break;
               }
            }

            // The guide entry is appended after the items only when this header attribute equals
            // the expected string.
            String headerValue = HttpParser.getHeaderValue(payload2, StringTable.lookup(0,140));

            if (null != headerValue && headerValue.equals(StringTable.lookup(0,141))) {
               rootIdx.addElement(StringTable.lookup(0,134) + MainMenu.guide + StringTable.lookup(0,135));
            }

            // The reply's image moves onto the list and is cleared in HttpParser, so the next list
            // does not reuse it.
            rootIdx.thumbnail = HttpParser.imageData;
            HttpParser.imageData = null;

            state.onListLoaded(rootIdx);

            return true;
         }
      } catch (Exception _hz) {
      }

      return ok;
   }
}
