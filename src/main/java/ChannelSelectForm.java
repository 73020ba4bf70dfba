/*
 * A single shared menu screen that lets the user pick where an upload goes: in video mode (mode 2)
 * a channel, otherwise an album. The choices are the last target, the user's default videos or
 * photos, a target picked in the clip browser, or a new one made through CreateChannelForm. The
 * last channel and album titles and URLs are static fields shared with other screens, and "defvid"
 * and "defpic" mark the default targets. The result goes to the ValueComparator callback as
 * onTargetChosen with a URL, or as onTargetCancel.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ChannelSelectForm extends BaseScreen implements CommandListener, UiListener,
		ValueEncoder {
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private Display display;

	private Displayable parentScreen = null;

	public final String uploadLastChannelLabel = "Upload to Last Channel";
	/**
	 * Built from LoginForm.userName, so getInstance recomputes it whenever it reuses the instance.
	 */
	public String uploadVideosLabel = "Upload to " + LoginForm.userName + "'s Videos";
	public final String selectChannelLabel = "Select Channel to Upload";
	public final String createChannelLabel = "Create New Channel";

	public final String uploadLastAlbumLabel = "Upload to Last Album";
	public String uploadPhotosLabel = "Upload to " + LoginForm.userName + "'s Photos";
	public final String selectAlbumLabel = "Select Album to Upload";
	public final String createAlbumLabel = "Create New Album";

	public final String noLabel = "No";
	public final String yesLabel = "Yes";

	public static final String channelTag = MainMenu.cache;
	public static final String albumTag = MainMenu.storage;

	public static String defaultVideosTitle = LoginForm.userName + "'s Videos";
	public static String defaultPhotosTitle = LoginForm.userName + "'s Photos";

	public static boolean resetFlag = false;
	public static boolean resetFlagAlt = false;

	private ValueComparator callback = null;

	private Object callbackData = null;

	/**
	 * Captured from defaultVideosTitle when the class is initialised, before any later change to
	 * the user name.
	 */
	public static String lastChannelTitle = defaultVideosTitle;
	public static String lastChannelUrl = "defvid";
	public static String lastAlbumTitle = defaultPhotosTitle;
	public static String lastAlbumUrl = "defpic";
	public static String visibility = "Public";
	public static String mediaType = "video";
	public static String selectedKind = null;
	public static String pendingPin = null;
	public boolean changed = false;

	public static int mode = 2;

	private ChannelSelectForm(Displayable parent, ValueComparator callbackHandler, Object data) {
		super(null, "Select Channel", null, MainMenu.activeTheme);
		timer = new FrameTimer();
		owner = this;

		display = Display.getDisplay(MainMidlet.getInstance());
		parentScreen = parent;
		callback = callbackHandler;
		callbackData = data;

		this.setCommandListener(this);
		this.addCommand(backCommand);

		buildMenu();
		showScreen(this);
		layoutItems();
		timer.start();
	}

	private static ChannelSelectForm instance = null;

	/**
	 * The first call builds and shows the form. Later calls rebind the parent, callback and data,
	 * rebuild the name-based labels and default titles, and reset mode to 2 along with the other
	 * per-upload statics; the last channel and album pairs are left untouched.
	 */
	public static ChannelSelectForm getInstance(Displayable parent, ValueComparator callbackHandler,
			Object data) {

		if (null == instance) {
			instance = new ChannelSelectForm(parent, callbackHandler, data);
			if (0 == BacklightFlasher.delayMillis) {
				return instance;
			}
		}

		instance.parentScreen = parent;
		instance.callback = callbackHandler;
		instance.callbackData = data;
		instance.uploadVideosLabel = "Upload to " + LoginForm.userName + "'s Videos";
		instance.uploadPhotosLabel = "Upload to " + LoginForm.userName + "'s Photos";
		defaultVideosTitle = LoginForm.userName + "'s Videos";
		defaultPhotosTitle = LoginForm.userName + "'s Photos";
		resetFlag = false;
		resetFlagAlt = false;
		pendingPin = null;
		visibility = "Public";
		mediaType = "video";
		selectedKind = null;
		instance.changed = false;
		mode = 2;

		return instance;
	}

	/**
	 * In video mode the channel pair is saved as the last channel; otherwise the album pair is
	 * saved as the last album.
	 */
	public void saveLastUpload() {
		SessionManager session = SessionManager.getInstance();

		if (2 == mode) {
			session.saveLastChannel(lastChannelTitle, lastChannelUrl);

			if (0 == BacklightFlasher.delayMillis) {
				return;
			}
		}

		session.saveLastAlbum(lastAlbumTitle, lastAlbumUrl);
	}

	public static String getCurrentTitle() {
		// Mode 2 means video, so the channel title is returned; any other mode returns the album
		// title.
		if (2 == mode) {
			return lastChannelTitle;
		} else {
			return lastAlbumTitle;
		}
	}

	/**
	 * Writes the title into the channel pair in mode 2 and into the album pair otherwise.
	 */
	public static void setLastUploadTitle(String title) {
		if (2 == mode) {
			lastChannelTitle = title;

			if (0 == BacklightFlasher.delayMillis) {
				return;
			}
		}

		lastAlbumTitle = title;
	}

	public static void setLastUploadUrl(String url) {
		if (2 == mode) {
			lastChannelUrl = url;

			if (0 == BacklightFlasher.delayMillis) {
				return;
			}
		}

		lastAlbumUrl = url;
	}

	/**
	 * A video kind switches to mode 2 and an image kind to mode 1; any other kind leaves the mode
	 * as it was. In each case the menu is rebuilt.
	 */
	public void selectMode(String kind) {
		if (MediaItem.isVideoFile(kind)) {
			mode = 2;
			if (0 == BacklightFlasher.delayMillis) {
				buildMenu();

				return;
			}
		}

		if (MediaItem.isImageFile(kind)) {
			mode = 1;
		}

		buildMenu();
	}

	private void restoreParent() {
		Display.getDisplay(MainMidlet.getInstance()).setCurrent(parentScreen);
	}

	private void buildMenu() {
		// Create the "Channel Select" screen
		int flag = BacklightFlasher.delayMillis;
		Image blueDot = null;
		Image redDot = null;

		if (2 == mode) {
			this.setTitle("Select Channel");

			if (0 != flag) {
				this.setTitle("Select Album");
			}
		} else {
			this.setTitle("Select Album");
		}

		// If an image fails to load, the matching actions are added with a null icon.
		try {
			blueDot = Image.createImage("/bluedot.png");
			redDot = Image.createImage("/reddot.png");
		} catch (Exception e) {
			// Do nothing
		}

		// Old actions are removed before the new list is added, so a rebuild after a mode change
		// shows no leftovers.
		clearMenu();

		switch (mode) {
		case 2:
			// upload to video
			if (!lastChannelUrl.equals("defvid")) {
				// Offered only when a non-default target is stored; the label carries the
				// unescaped title, so commandAction matches it with startsWith.
				addAction(new Action(this, "Upload to Last Channel (" + HttpParser.unescapeXml(lastChannelTitle) + ")", redDot));
			}
			addAction(new Action(this, uploadVideosLabel, blueDot));
			addAction(new Action(this, selectChannelLabel, redDot));
			addAction(new Action(this, createChannelLabel, blueDot));
			if (0 == flag) {
				break;
			}
		case 1:
			// upload to photos..
			if (!lastAlbumUrl.equals("defpic")) {
				addAction(new Action(this, "Upload to Last Album (" + HttpParser.unescapeXml(lastAlbumTitle) + ")", redDot));
			}
			addAction(new Action(this, uploadPhotosLabel, blueDot));
			addAction(new Action(this, selectAlbumLabel, redDot));
			addAction(new Action(this, createAlbumLabel, blueDot));
			break;
		}

		layoutItems();
		this.repaint();
	}

	/**
	 * Reports the stored target of the current mode without showing the menu. A null URL first
	 * falls back to the default pair and its media type.
	 */
	public void resolveDefaults() {
		if (2 == mode) {
			if (null == lastChannelUrl) {
				lastChannelTitle = defaultVideosTitle;
				lastChannelUrl = "defvid";
				mediaType = "video";
			}

			callback.onTargetChosen(this, callbackData, lastChannelUrl);
			if (0 == BacklightFlasher.delayMillis) {
				return;
			}
		}

		if (null == lastAlbumUrl) {
			lastAlbumTitle = defaultPhotosTitle;
			lastAlbumUrl = "defpic";
			mediaType = "photo";
		}

		callback.onTargetChosen(this, callbackData, lastAlbumUrl);

	}

	/**
	 * Resets both pairs to the defaults and sets mediaType to "video".
	 */
	public static void resetDefaults() {
		lastChannelTitle = defaultVideosTitle;
		lastChannelUrl = "defvid";
		mediaType = "video";

		lastAlbumTitle = defaultPhotosTitle;
		lastAlbumUrl = "defpic";
	}

	/**
	 * Only the pair for the current mode is reset, together with the matching media type.
	 */
	public static void resetTarget() {
		if (2 == mode) {
			lastChannelTitle = defaultVideosTitle;
			lastChannelUrl = "defvid";
			mediaType = "video";

			if (0 == BacklightFlasher.delayMillis) {
				return;
			}
		}

		lastAlbumTitle = defaultPhotosTitle;
		lastAlbumUrl = "defpic";
		mediaType = "photo";
	}

	public void handleAction(Action t) {
	}

	public final void postTask(Runnable task) {
		// The task runs later on the display's event thread, through Display.callSerially.
		display.callSerially(task);
	}

	public void putPair(int key, Object label, Object title) {
		ClipBrowserScreen screen = MainMidlet.getInstance().getMainScreen().getBrowser();
		String url = null;

		if (2 == mode) {
			// The URL comes from the browser's current list at lastIndex, not from the arguments;
			// only the title comes as an argument.
			lastChannelUrl = screen.currentList.getAttribute("url", screen.lastIndex);
			url = lastChannelUrl;
			lastChannelTitle = (String) title;
		} else {
			lastAlbumUrl = screen.currentList.getAttribute("url", screen.lastIndex);
			url = lastAlbumUrl;
			lastAlbumTitle = (String) title;
		}

		// Visibility and the tag are read from the same list row as the URL; a missing visibility
		// falls back to "Public".
		visibility = screen.currentList.getAttribute("vis", screen.lastIndex);
		mediaType = screen.currentList.getAttribute("tag", screen.lastIndex);

		if (null == visibility) {
			visibility = "Public";
		}

		callback.onTargetChosen(this, callbackData, url);
	}

	public void putValue(int key, Object param) {
		// The argument goes to onTargetCancel unchanged.
		callback.onTargetCancel(param);
	}

	/**
	 * tag and refresh are not used. The picker loads MainMenu.cache and registers this form as
	 * its pending callback with id 3.
	 */
	private void openPicker(String tag, boolean refresh) {
		ClipBrowserScreen clipScreen = MainMidlet.getInstance().getMainScreen().getBrowser();

		// The browser is reset, set to load MainMenu.cache and told to report back to this form
		// under id 3 before it is shown.
		clipScreen.markReset();
		clipScreen.setAction(MainMenu.cache);
		clipScreen.setPendingCallback(3, this, null);
		Display.getDisplay(MainMidlet.getInstance()).setCurrent(clipScreen);
	}

	public void commandAction(Command c, Displayable d) {
		int flag = BacklightFlasher.delayMillis;

		// Back returns to the parent and hands the untouched callback data to onTargetCancel.
		if (backCommand == c) {
			this.restoreParent();
			callback.onTargetCancel(callbackData);

			if (0 == flag) {
				return;
			}
		}

		if (selectCommand == c) {
			// Each label test below runs the action for one menu entry; the labels must match the
			// ones buildMenu added.
			int i = getSelectedIndex();

			if (-1 != i || 0 != flag) {
				String label = getItemLabel(i);

				if (label.startsWith("Upload to Last Channel")) {
					this.restoreParent();
					callback.onTargetChosen(this, callbackData, lastChannelUrl);

					if (0 == flag) {
						return;
					}
				}

				if (label.equals(uploadVideosLabel)) {
					// Picking the default target first overwrites the stored channel pair with the
					// defaults, so a later "last channel" entry is hidden until another channel is
					// chosen.
					lastChannelTitle = defaultVideosTitle;
					lastChannelUrl = "defvid";

					this.restoreParent();
					callback.onTargetChosen(this, callbackData, lastChannelUrl);

					if (0 == flag) {
						return;
					}
				}

				if (label.equals(selectChannelLabel)) {
					// selectedKind is set before the picker opens, so its value is in place when
					// the chosen target is reported back.
					selectedKind = channelTag;

					openPicker(null, true);

					if (0 == flag) {
						return;
					}
				}

				if (label.equals(createChannelLabel)) {
					selectedKind = channelTag;

					// The new form gets this screen and the original parent, so it can return to
					// either one.
					CreateChannelForm createScreen = new CreateChannelForm(this, parentScreen, this, 2);
					Display.getDisplay(MainMidlet.getInstance()).setCurrent(createScreen);

					if (0 == flag) {
						return;
					}
				}

				if (label.startsWith("Upload to Last Album")) {
					this.restoreParent();
					callback.onTargetChosen(this, callbackData, lastAlbumUrl);

					if (0 == flag) {
						return;
					}
				}

				if (label.equals(uploadPhotosLabel)) {
					// Same as the video case: the album pair is reset to the defaults before the
					// callback is told.
					lastAlbumTitle = defaultPhotosTitle;
					lastAlbumUrl = "defpic";

					this.restoreParent();
					callback.onTargetChosen(this, callbackData, lastAlbumUrl);

					if (0 == flag) {
						return;
					}
				}

				if (label.equals(selectAlbumLabel)) {
					selectedKind = albumTag;

					openPicker(null, true);

					if (0 == flag) {
						return;
					}
				}

				if (label.equals(createAlbumLabel)) {
					selectedKind = albumTag;

					CreateChannelForm createScreen = new CreateChannelForm(this, parentScreen, this, 2);
					Display.getDisplay(MainMidlet.getInstance()).setCurrent(createScreen);
				}

			}
		}
	}
}
