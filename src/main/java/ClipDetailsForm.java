/*
 * Builds and drives a details screen for one entry of a MediaItem, chosen by index: a title, a
 * thumbnail, play or view links, attribute fields and action links that depend on the entry's
 * type, its list key and the login state. The constructor clears the item's url and fills the form
 * through buildDetails, which calls loadCurrentImage and, for most entry types, addActions. Each
 * link is a hyperlink StringItem whose default command comes back through the Item form of
 * commandAction, which mostly forwards a matching command of the browser screen along with the
 * previous screen. Stream links go through open, which keeps the chosen key so that a later pin
 * submission can reopen with it. Dialog callbacks post comments, request ratings or return to this
 * form, and refreshRating rebuilds every item in place.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Acts as its own listener for form commands, link commands, text submissions and choice dialogs,
 * so every callback resolves against the same item and index.
 */
class ClipDetailsForm extends Form implements CommandListener, ItemCommandListener, UserListListener, NavigationListener {


    /**
     * Back is added in the constructor and again by refreshRating; the Back handler removes it
     * before leaving.
     */
    private Command back = new Command("Back", Command.BACK, 0);
    /**
     * Play is not added at construction; open attaches it after the first stream request, and it
     * then uses the tertiary key, like the High link.
     */
    private Command play = new Command("Play", Command.ITEM, 1);
    /**
     * Identity, not label, selects the stream: view opens the tertiary key, mid the secondary and
     * low the primary, even though mid and low share the label Play.
     */
    private Command view = new Command("View", Command.ITEM, 2);
    private Command mid = new Command("Play", Command.ITEM, 3);
    private Command low = new Command("Play", Command.ITEM, 4);
    /**
     * Re-created on each buildDetails for non-channel entries; the High link carries it, and
     * commandAction maps it to the tertiary key.
     */
    private Command primaryPlay = null;

    private MediaItem item;
    /**
     * Every attribute read passes this index, so the form shows one entry of the MediaItem.
     */
    private int index;
    /**
     * The browser screen from the main menu; most actions are forwarded to its commandAction with
     * its own command objects.
     */
    private ClipBrowserScreen detailHandler;
    /**
     * Shown again on Back, and passed as the displayable on every forwarded command.
     */
    private Displayable previous = null;
    /**
     * Key of the last open call, reused when a pin submission reopens the entry.
     */
    private String pendingKey = null;
    private MainMidlet midlet;

    /**
     * Static, so it is shared across instances: buildDetails overwrites it and Back sets it to
     * null.
     */
    public static Image currentImage = null;
    /**
     * When set, buildDetails shows this rating instead of the entry's rating attribute;
     * refreshRating fills it.
     */
    public String ratingOverride = null;

    public ClipDetailsForm(MediaItem item, int index, Displayable previous) {
        super("Details");
        this.previous = previous;
        this.item = item;
        this.index = index;
        // Any url left on the MediaItem by an earlier pin submission is dropped here; onSubmit
        // sets it again when a pin is entered.
        this.item.url = null;
        midlet = MainMidlet.getInstance();

        // The browser must already exist on the main screen, because detailHandler is read before
        // buildDetails forwards anything to it.
        detailHandler = midlet.getMainScreen().getBrowser();
        deleteAll();
        buildDetails();
        addCommand(back);
        setCommandListener(this);
    }

    /**
     * Reads the thumbnail of the browser's selected row: the row string carries two header values,
     * parsed as an offset and a length into the list's thumbnail data. A missing value returns
     * null; a non-numeric value, a bad index or a failed decode lands in the catch and also
     * returns null, since img is still null there. With offset 120 and length 0 no image is made
     * unless BacklightFlasher.delayMillis is nonzero.
     */
    public static Image loadCurrentImage() {
        Image img = null;
        try {
            ClipBrowserScreen browser = MainMidlet.getInstance().getMainScreen().getBrowser();
            String line = (String) browser.currentList.elementAt(browser.selectedIndex);
            String offsetText = HttpParser.getHeaderValue(line, StringTable.lookup(1, 60));
            String lengthText = HttpParser.getHeaderValue(line, StringTable.lookup(1, 61));
            if (null == offsetText || null == lengthText) {
                return null;
            }
            int offset = Integer.parseInt(offsetText);
            int length = Integer.parseInt(lengthText);
            if (0 != length || BacklightFlasher.delayMillis != 0) {
                img = HttpParser.createImage(browser.currentList.thumbnail, offset, length);
            }
        } catch (Exception ex) {
        }
        return img;
    }

    /**
     * The layout argument only decides whether a newline is added to the text; the image item is
     * always LAYOUT_LEFT and the text item keeps its default layout. If the image resource is
     * missing, createImage throws and the catch skips the text link too, so nothing is appended
     * for that call.
     */
    private void appendImageAndText(String imagePath, String text, Command command, int layout) {
        try {
            if (imagePath != null) {
                Image banner = Image.createImage(imagePath);
                ImageItem bannerItem = new ImageItem("", banner, Item.LAYOUT_LEFT, null);
                append(bannerItem);
            }
            if ((layout & Item.LAYOUT_NEWLINE_AFTER) == Item.LAYOUT_NEWLINE_AFTER) {
                text = text + "\n";
            }
            // HYPERLINK appearance with a default command lets the link be activated by select;
            // the command arrives in commandAction(Command, Item).
            StringItem textItem = new StringItem("", text, Item.HYPERLINK);
            Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            textItem.setFont(f);
            textItem.setDefaultCommand(command);
            textItem.setItemCommandListener(this);
            append(textItem);
        } catch (Exception ex) {
        }
    }

    /**
     * Appends action links after the fields, chosen by public or owner status, list key, entry
     * type, admin role and the flag and feat attributes. An exception here, such as from a null
     * type, propagates to buildDetails, whose catch ends the build with the items appended so far.
     */
    private void addActions() {

        boolean isOwner = false;
        int y = 0;
        String type = item.getAttribute("type", index);
        // Share is offered on public or owned entries, except in the shared zone, where
        // buildDetails has already added it.
        if (item.isPublic(index) || item.isOwner(index)) {
            if (!item.sortKey.equals(MainMenu.sharedZone)) {
                appendImageAndText("/sharedzone.png", "Share", share, Item.LAYOUT_NEWLINE_AFTER);
            }
        }
        if (!type.equals("chan")) {
            String owner = LoginForm.stripDomain(item.getAttribute("owner", index));
            // Ownership compares the owner name, with its domain stripped, against the logged-in
            // user name; a null on either side or a logged-out state leaves isOwner false.
            isOwner = LoginForm.loggedIn && (owner != null) && (LoginForm.userName != null) && (owner.equals(LoginForm.userName));
            if (LoginForm.isAdmin()) {
                String flagLevel = item.getAttribute("flag", index);
                // Flag level picks the pair of links: null or 0 gives hard and soft flag, 1 gives
                // soft flag and unflag, 2 gives hard flag and unflag; any other value shows no
                // flag links.
                if ((null == flagLevel) || flagLevel.equals("0")) {
                    appendImageAndText("/reddot.png", "Hard Flag", this.flag, Item.LAYOUT_NEWLINE_AFTER);
                    appendImageAndText("/bluedot.png", "Soft Flag", softFlag, Item.LAYOUT_NEWLINE_AFTER);
                } else if (flagLevel.equals("1")) {
                    appendImageAndText("/bluedot.png", "Soft Flag", softFlag, Item.LAYOUT_NEWLINE_AFTER);
                    appendImageAndText("/reddot.png", "Unflag", unflag, Item.LAYOUT_NEWLINE_AFTER);
                } else if (flagLevel.equals("2")) {
                    appendImageAndText("/bluedot.png", "Hard Flag", this.flag, Item.LAYOUT_NEWLINE_AFTER);
                    appendImageAndText("/reddot.png", "Unflag", unflag, Item.LAYOUT_NEWLINE_AFTER);
                }
                String feat = item.getAttribute("feat", index);
                // A null or 0 feat attribute offers Feature; any other value offers Unfeature.
                if ((null == feat) || feat.equals("0")) {
                    appendImageAndText("/reddot.png", "Feature", feature, Item.LAYOUT_NEWLINE_AFTER);
                    if (0 != y) {
                        appendImageAndText("/reddot.png", "Unfeature", unfeature, Item.LAYOUT_NEWLINE_AFTER);
                    }
                } else {
                    appendImageAndText("/reddot.png", "Unfeature", unfeature, Item.LAYOUT_NEWLINE_AFTER);
                }
                appendImageAndText("/bluedot.png", "Edit", edit, Item.LAYOUT_NEWLINE_AFTER);
            }
            // Delete for admin-only users needs the midlet's xMenu string to equal true exactly; a
            // null xMenu skips it.
            if (midlet.xMenu != null) {
                if (midlet.xMenu.equals("true")) {
                    if (LoginForm.isAdminOnly()) {
                        appendImageAndText("/delete.png", "Delete", delete, Item.LAYOUT_NEWLINE_AFTER);
                    }
                }
            }
            if (!item.sortKey.equals(MainMenu.sharedZone)) {
                appendImageAndText("/comment.png", "Read Comments", read, Item.LAYOUT_NEWLINE_AFTER);
                appendImageAndText("/addcomment.png", "Post Comments", post, Item.LAYOUT_NEWLINE_AFTER);
            }
            appendImageAndText("/addrating.png", "Rate", this.rate, Item.LAYOUT_NEWLINE_AFTER);
        } //end if this is not a channel

        // Entries in the recent list get no Add to Favorites link.
        if (!item.sortKey.equals(MainMenu.RECENT_KEY)) {
            appendImageAndText("/favoritestuff.png", "Add to Favorites", add, Item.LAYOUT_NEWLINE_AFTER);
        }
        // isOwner can only be true for non-channel entries, since it is set inside that branch; a
        // def attribute of 1 hides the owner's Edit link.
        if (isOwner) {
            String def = item.getAttribute("def", index);
            if ((null == def) || !def.equals("1")) {
                appendImageAndText("/edit.png", "Edit", edit, Item.LAYOUT_NEWLINE_AFTER);
            }
            if (!type.equals("chan")) {
                appendImageAndText("/delete.png", "Delete", delete, Item.LAYOUT_NEWLINE_AFTER);
            }
        }
    }

    /**
     * Null and empty values are dropped, so callers can pass attribute reads straight in; a
     * present value becomes one line such as Duration: 02:10.
     */
    private void appendField(String label, String value, Font f) {
        if (value != null && !value.equals("")) {
            StringItem info = new StringItem("", label + ": " + value + "\n");
            info.setFont(f);
            append(info);
        }
    }

    /**
     * Fills the form top to bottom: title, stream or view links, thumbnail, reply links for type
     * 11, shared-zone links, attribute fields, then the type-specific actions from the switch. The
     * single outer catch stops the build at the first exception and keeps what was already
     * appended.
     */
    private void buildDetails() {
        int y = 0;
        try {
            // The title is the n attribute with XML escapes undone.
            setTitle(HttpParser.unescapeXml((item.getAttribute("n", index))));
            String type = item.getAttribute("type", index);
            Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            if (!type.equals("chan")) {
                // Image files get one View link; other media get Low, Mid and High links in one
                // row, because only High carries LAYOUT_NEWLINE_AFTER and so ends with a newline.
                if (MediaItem.isImageFile("." + type)) {
                    primaryPlay = new Command("View", Command.ITEM, 2);
                    appendImageAndText(null, "View", view, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                } else {
                    primaryPlay = new Command("Play", Command.ITEM, 2);
                    appendImageAndText(null, "Low", low, Item.LAYOUT_LEFT);
                    appendImageAndText(null, "Mid", mid, Item.LAYOUT_LEFT);
                    appendImageAndText(null, "High", primaryPlay, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT);
                }
            }
            currentImage = loadCurrentImage();
            // fall back to a placeholder image when no image is available
            Image image = currentImage;
            if (null == image) {
                try {
                    image = Image.createImage("/revnx.png");
                } catch (IOException ex) {
                }
            }
            if (image != null) {
                ImageItem imageItem;
                // Channel thumbnails get no default command; for other entries, selecting the
                // thumbnail opens view for images or low for other media, the same as the View and
                // Low links.
                if (type.equals("chan")) {
                    imageItem = new ImageItem("", image, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT, null);
                } else {
                    imageItem = new ImageItem("", image, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_LEFT, null);
                    if (MediaItem.isImageFile("." + type)) {
                        imageItem.setDefaultCommand(view);
                        if (0 != y) {
                            imageItem.setDefaultCommand(low);
                        }
                    } else {
                        imageItem.setDefaultCommand(low);
                    }
                    imageItem.setItemCommandListener(this);
                }
                append(imageItem);
            }
            // Type 11 entries get Accept and Reject near the top, with reply links only when the
            // midlet reports video capture support.
            if (11 == item.type) {
                if (MainMidlet.videoCaptureSupported) {
                    appendImageAndText("/video_message.png", "Video Reply", videoReply, Item.LAYOUT_NEWLINE_AFTER);
                    appendImageAndText("/photo_mail.png", "Photo Reply", photoReply, Item.LAYOUT_NEWLINE_AFTER);
                }
                appendImageAndText("/accept.png", "Accept", accept, Item.LAYOUT_NEWLINE_AFTER);
                appendImageAndText("/reject.png", "Reject", reject, Item.LAYOUT_NEWLINE_AFTER);
            }
            if (item.sortKey.equals(MainMenu.sharedZone)) {
                appendImageAndText("/sharedzone.png", "Share", share, Item.LAYOUT_NEWLINE_AFTER);
                appendImageAndText("/comment.png", "Read Comments", read, Item.LAYOUT_NEWLINE_AFTER);
                appendImageAndText("/addcomment.png", "Post Comments", post, Item.LAYOUT_NEWLINE_AFTER);
            }
            // In the shared zone, view and comment counts come before Duration and Added;
            // elsewhere they come after.
            if (item.sortKey.equals(MainMenu.sharedZone)) {
                appendField("Total Views", item.getAttribute("tv", index), f);
                appendField("Total Comments", item.getAttribute("tc", index), f);
            }
            appendField("Duration", item.getAttribute("time", index), f);
            appendField("Added", item.getAttribute("ct", index), f);
            if (!item.sortKey.equals(MainMenu.sharedZone)) {
                appendField("Total Views", item.getAttribute("tv", index), f);
                appendField("Total Comments", item.getAttribute("tc", index), f);
            }
            appendField("Sender", HttpParser.beforeAt(item.getAttribute("sndr", index)), f);
            appendField("Owner", HttpParser.beforeAt(item.getAttribute("owner", index)), f);
            if (!type.equals("chan")) {
                String rating = null;
                try {
                    // ratingOverride, set by refreshRating, wins over the stored attribute. Only
                    // the part before a decimal point is kept, so 3.7 becomes 3.
                    if (ratingOverride != null) {
                        rating = ratingOverride;
                    } else {
                        rating = item.getAttribute("rating", index);
                    }
                    if (rating.indexOf(".") != -1) {
                        rating = rating.substring(0, rating.indexOf("."));
                    }

                } catch (Exception ex) {
                    // A null rating makes indexOf throw; the catch reads the attribute again, so
                    // the Rating field is left out when the attribute is absent.
                    rating = item.getAttribute("rating", index);
                }
                // 0 becomes Not rated yet, 1 becomes 1 star, and any other value, such as 4,
                // becomes 4 stars.
                if (null == rating) {
                    // no rating attribute: appendField leaves the field out
                } else if (rating.equals("0")) {
                    rating = "Not rated yet";
                } else if (!rating.equals("1")) {
                    rating += " stars";
                } else {
                    rating += " star";
                }
                appendField("Rating", rating, f);
                appendField("Votes", item.getAttribute("votes", index), f);
            }
            String vis = item.getAttribute("vis", index);
            // A missing vis attribute counts as public, and vis is set to pub so the later equals
            // call has a non-null value.
            if ((null == vis) || vis.equals("pub")) {
                vis = "pub";
                appendField("Visibility", "Public", f);
                if (0 != y) {
                    appendField("Visibility", "Private", f);
                }
            } else {
                appendField("Visibility", "Private", f);
            }
            if (!type.equals("chan")) {
                appendField("Description", HttpParser.unescapeXml(item.getAttribute("des", index)), f);
                String channel = item.getAttribute("chan", index);
                if (MediaItem.isImageFile("." + type)) {
                    // Private albums show a plain field; any other vis value makes the album a Go
                    // link that opens the channel named by chan.
                    if (vis.equals("pri")) {
                        appendField("Album", channel, f);
                    } else {
                        appendImageAndText(null, "Album: " + channel, go, Item.LAYOUT_NEWLINE_AFTER);
                    }
                } else {
                    String sharedChannel = item.getAttribute("cap", index);
                    // Non-image entries link to their channel only when cap is present and not 0.
                    if ((null == sharedChannel) || sharedChannel.equals("0")) {
                        appendField("Channel", channel, f);
                    } else {
                        appendImageAndText(null, "Channel: " + channel, go, Item.LAYOUT_NEWLINE_AFTER);
                    }
                }
            } else {
                String tag = item.getAttribute("tag", index);
                // Channel entries are labelled by their tag: photo shows Album, anything else
                // Channel.
                if ((tag != null) && tag.equals("photo")) {
                    appendField("Type", "Album", f);
                    if (0 != y) {
                        appendField("Type", "Channel", f);
                    }
                } else {
                    appendField("Type", "Channel", f);
                }
            }
            // Type 8 adds reply links and a Remove bound to reject, type 9 a Remove bound to
            // removeReply, both followed by addActions; type 11 only gets Block User, with no
            // addActions. Other types get addActions, plus Remove on the recent list.
            switch (item.type) {
                case 8:
                    if (MainMidlet.videoCaptureSupported) {
                        appendImageAndText("/shootvideo.png", "Video Reply", videoReply, Item.LAYOUT_NEWLINE_AFTER);
                        appendImageAndText("/camera.png", "Photo Reply", photoReply, Item.LAYOUT_NEWLINE_AFTER);
                    }
                    appendImageAndText("/reject.png", "Remove", reject, Item.LAYOUT_NEWLINE_AFTER);
                    addActions();
                    break;
                case 9:
                    appendImageAndText("/reject.png", "Remove", removeReply, Item.LAYOUT_NEWLINE_AFTER);
                    addActions();
                    break;
                case 11:
                    appendImageAndText("/block.png", "Block User", block, Item.LAYOUT_NEWLINE_AFTER);
                    break;
                default:
                    addActions();
                    //if this is a recent media item then add the ability remove it from the recent list
                    if (item.sortKey.equals(MainMenu.RECENT_KEY)) {
                        appendImageAndText("/reject.png", "Remove", removeReply, Item.LAYOUT_NEWLINE_AFTER);
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the stream of this entry for the given key: the key goes to SessionManager.baseKey
     * and the unescaped name to the browser's currentKey before openMenu is called with the
     * browser. pendingKey keeps the key for a later pin submission. Play is removed first and
     * added after, so once open has run the form carries Play.
     */
    public void open(String keyName, boolean giveFocus) {
        removeCommand(play);
        this.pendingKey = keyName;
        SessionManager sm = SessionManager.getInstance();
        sm.baseKey = keyName;
        detailHandler.currentKey = HttpParser.unescapeXml(item.getName(index));
        sm.openMenu(item, index, detailHandler);
        addCommand(play);
    }

    public void commandAction(Command command, Displayable displayable) {

        // Back removes itself, cancels the backlight sleep, clears the browser's active dialog and
        // the static image, then shows previous; refreshRating adds Back again if the form is
        // rebuilt.
        if (back == command) {
            removeCommand(back);
            BacklightFlasher.getInstance().cancelSleep();
            MainMidlet midlet = MainMidlet.getInstance();
            detailHandler.activeDialog = null;
            currentImage = null;
            Display.getDisplay(midlet).setCurrent(previous);
            return;
        }
        // The Play soft command uses the tertiary key, the same as the High link.
        if (play == command) {
            open(SessionManager.tertiaryKeyName, true);
        }
    }
    /**
     * Compared by identity in commandAction(Command, Item); reject and removeReply share the label
     * Remove but forward different browser commands.
     */
    private Command accept = new Command("Accept", Command.ITEM, 5);
    private Command reject = new Command("Remove", Command.ITEM, 6);

    private Command removeReply = new Command("Remove", Command.ITEM, 6);
    private Command block = new Command("Block", Command.ITEM, 7);
    private Command share = new Command("Share", Command.ITEM, 5);
    private Command add = new Command("Add", Command.ITEM, 6);
    private Command edit = new Command("Edit", Command.ITEM, 7);
    private Command delete = new Command("Delete", Command.ITEM, 7);

    private Command browse = new Command("Browse", Command.ITEM, 7);
    private Command go = new Command("Go", Command.ITEM, 7);

    private Command read = new Command("Read", Command.ITEM, 5);
    private Command post = new Command("Post", Command.ITEM, 6);
    private Command rate = new Command("Rate", Command.ITEM, 7);

    /**
     * flag and softFlag both forward the browser's flagCommand; the handler sets the browser's
     * softFlag first to tell them apart.
     */
    private Command flag = new Command("Flag", Command.ITEM, 8);
    private Command softFlag = new Command("Soft Flag", Command.ITEM, 9);
    private Command unflag = new Command("Unflag", Command.ITEM, 8);

    private Command feature = new Command("Feature", Command.ITEM, 10);
    private Command unfeature = new Command("Unfeature", Command.ITEM, 10);

    private Command videoReply = new Command("Vid Reply", Command.ITEM, 11);
    private Command photoReply = new Command("Pic Reply", Command.ITEM, 12);

    /**
     * Dispatches link commands by identity. Stream links call open; most others forward the
     * browser's command of the same role with previous as the displayable, so the browser acts as
     * if invoked from the screen before this form. Exceptions are swallowed, leaving the form as
     * it was.
     */
    public void commandAction(Command command, Item item) {

        try {
            if (this.primaryPlay == command || this.view == command) {
                open(SessionManager.tertiaryKeyName, true);
                return;
            }
            if (this.mid == command) {
                open(SessionManager.secondaryKeyName, true);
                return;
            }
            if (this.low == command) {
                open(SessionManager.primaryKeyName, true);
                return;
            }
            if (this.read == command) {
                // Comments start from the top: scrollOffset is reset before the browser reads
                // them.
                detailHandler.scrollOffset = 0;
                detailHandler.commandAction(detailHandler.readCommentsCommand, previous);
                return;
            }
            if (this.post == command) {
                detailHandler.commandAction(detailHandler.postCommentCommand, previous);
                return;
            }
            if (this.rate == command) {
                // Rating needs a login; otherwise an info message is shown over this form and
                // nothing is forwarded.
                if (!LoginForm.loggedIn) {
                    MainMidlet.showInfoOn("You must login first for this operation", this);
                    return;
                }
                detailHandler.commandAction(detailHandler.rateCommand, previous);
                return;
            }
            if (this.accept == command) {

                detailHandler.commandAction(detailHandler.acceptCommand, previous);
                return;
            }
            if (this.reject == command) {
                detailHandler.commandAction(detailHandler.rejectCommand, previous);
                return;
            }
            if (this.removeReply == command) {
                detailHandler.commandAction(detailHandler.removeEntryCommand, previous);
                return;
            }
            if (this.block == command) {
                detailHandler.commandAction(detailHandler.blockCommand, previous);
                return;
            }
            if (this.share == command) {
                // Share starts with AppState.recipient cleared, while the reply links below set it
                // to the entry's owner.
                AppState.recipient = null;
                detailHandler.commandAction(detailHandler.shareCommand, previous);
                return;
            }
            if (this.add == command) {
                detailHandler.commandAction(detailHandler.addFavoriteCommand, previous);
                return;
            }
            if (this.edit == command) {
                detailHandler.commandAction(detailHandler.renameCommand, previous);
                return;
            }
            if (this.delete == command) {
                detailHandler.commandAction(detailHandler.deleteCommand, previous);
                return;
            }
            if (this.browse == command) {
                detailHandler.commandAction(detailHandler.selectCommand, previous);
                return;
            }
            if (this.go == command) {
                // Opens the channel named by the entry's chan attribute, the same name shown in
                // the Album or Channel link.
                detailHandler.openChannel(this.item.getAttribute("chan", index));
                return;
            }
            if (this.flag == command) {
                detailHandler.softFlag = false;
                detailHandler.commandAction(detailHandler.flagCommand, previous);
                return;
            }
            if (this.softFlag == command) {
                detailHandler.softFlag = true;
                detailHandler.commandAction(detailHandler.flagCommand, previous);
                return;
            }
            if (this.unflag == command) {
                detailHandler.commandAction(detailHandler.unflagCommand, previous);
                return;
            }
            if (this.feature == command) {
                detailHandler.commandAction(detailHandler.featureCommand, previous);
                return;
            }
            if (this.unfeature == command) {
                detailHandler.commandAction(detailHandler.unfeatureCommand, previous);
                return;
            }
            if (this.videoReply == command) {
                MainMenu mainMenu = midlet.getMainScreen();
                // The reply goes to the entry's owner attribute, set before capture starts.
                AppState.recipient = this.item.getAttribute("owner", index);
                mainMenu.recordVideo(MainMenu.shootVideo);
                return;
            }
            if (this.photoReply == command) {
                MainMenu mainMenu = midlet.getMainScreen();
                AppState.recipient = this.item.getAttribute("owner", index);
                mainMenu.recordPhoto(MainMenu.takePhoto);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tag c posts the text as a comment on this entry after XML escaping; tag pin stores the
     * escaped text in item.url and reopens with pendingKey. Other tags do nothing. Every path
     * returns true, and the tag must be a String or the cast throws.
     */
    public boolean onSubmit(String value, Object tag) {

        String s = (String) tag;
        if (s.equals("c")) {
            value = HttpParser.escapeXml(value);
            detailHandler.postComment(index, value);
            return true;
        }
        if (s.equals("pin")) {
            item.url = HttpParser.escapeXml(value);
            open(pendingKey, false);
        }
        return true;
    }

    /**
     * Cancelling text entry shows this form again.
     */
    public void onCancel(Object tag) {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Tag r turns the zero-based choice into a rating: the first choice requests rating 1, the
     * fifth rating 5. Other tags are ignored.
     */
    public void onDialogResult(String label, int selectedIndex, ChoiceDialog d, Object tag) {
        String s = (String) tag;
        if (s.equals("r")) {
            detailHandler.requestRating(index, selectedIndex + 1);
        }
    }

    /**
     * ChoiceDialog has already shown its own return screen before calling here, so this form is
     * then made current again.
     */
    public void onDialogCancel(Object tag) {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Reads the rating from entry 0 of the given item, not from this form's entry, and rebuilds
     * the whole form with it as the override. A null rating leaves the form unchanged. Rebuilding
     * also reloads the static thumbnail, and Back is added again because the Back handler removes
     * it.
     */
    public void refreshRating(MediaItem item) {
        ratingOverride = item.getAttribute("rating", 0);
        if (ratingOverride != null) {
            deleteAll();
            buildDetails();
            addCommand(back);
        }
    }
}
