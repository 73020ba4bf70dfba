/*
 * Keeps a list of string entries with cached display data such as thumbnail, title, sort key and
 * timestamp. Static helpers classify files by extension, and typeOf hands out a shared instance
 * per type number. Entry strings are read through HttpParser.getHeaderValue by attribute key:
 * getName and getId are shorthands, and isOwner, isAdminOwned and isPublic are built on
 * getAttribute. setName rewrites an entry in place. Each Vector method overridden here acts on the
 * private entries vector, not the inherited storage.
 */
import java.util.Vector;

public class MediaItem extends Vector
{
    public int type;    
    /**
     * Backing store for every overridden entry method; Vector methods not overridden here, such as
     * elements or setElementAt, work on the inherited storage and do not see these entries.
     */
    Vector entries;
    public byte [] thumbnail;
    public String path;
    public String title;
    public String caption = null;
    public long timestamp;
    public int width = 0;
    public int rating = 0;
    public boolean flagged = false;
    public String url = null;
    public String description = null;
    /**
     * Reset to 0 by removeAllElements and removeElementAt; addElement leaves it unchanged.
     */
    public int cachedCount = 0;
    public String sortKey = "";
    // PIN typed to open this list's items
    public String pin = null;

    // filename extensions for type determination
    private static String VIDEO_EXTENSIONS = ".rev.flv.3gp.mp4.avi";
    /**
     * Extension lists are searched with indexOf, so a lower-cased extension counts when it appears
     * in the string, for example ".png" or ".3gp".
     */
    private static String IMAGE_EXTENSIONS = ".jpg.jpeg.png";

    /**
     * One shared instance per type number 1 to 21 except 5, built once at class load and handed
     * out by typeOf.
     */
    private static MediaItem TYPE_1 = new MediaItem (1);
    private static MediaItem TYPE_2 = new MediaItem (2);
    private static MediaItem TYPE_3 = new MediaItem (3);
    private static MediaItem TYPE_4 = new MediaItem (4);
    private static MediaItem TYPE_6 = new MediaItem (6);
    private static MediaItem TYPE_14 = new MediaItem (14);
    private static MediaItem TYPE_7 = new MediaItem (7);
    private static MediaItem TYPE_8 = new MediaItem (8);
    private static MediaItem TYPE_9 = new MediaItem (9);
    private static MediaItem TYPE_10 = new MediaItem (10);
    private static MediaItem TYPE_11 = new MediaItem (11);
    private static MediaItem TYPE_12 = new MediaItem (12);
    private static MediaItem TYPE_13 = new MediaItem (13);
    private static MediaItem TYPE_15 = new MediaItem (15);
    private static MediaItem TYPE_16 = new MediaItem (16);
    private static MediaItem TYPE_17 = new MediaItem (17);
    private static MediaItem TYPE_18 = new MediaItem (18);
    private static MediaItem TYPE_19 = new MediaItem (19);
    private static MediaItem TYPE_20 = new MediaItem (20);
    private static MediaItem TYPE_21 = new MediaItem (21);

    /**
     * Default type is 3; with both constructors private, instances come only from within this
     * class.
     */
    private MediaItem ()
    {
        entries = new Vector ();
        type = 3;
        thumbnail = null;
        title = null;
    }

    private MediaItem (int myType)
    {
        entries = new Vector ();
        type = myType;
        thumbnail = null;
        title = null;
    }

    /**
     * Drops cached thumbnails from the shared type instances, which otherwise keep any thumbnail
     * set on them through typeOf for as long as the class is loaded.
     */
    public static void clearThumbnails ()
    {
        if (TYPE_1.thumbnail != null)
            TYPE_1.thumbnail = null;
        if (TYPE_2.thumbnail != null)
            TYPE_2.thumbnail = null;
        if (TYPE_3.thumbnail != null)
            TYPE_3.thumbnail = null;
        if (TYPE_4.thumbnail != null)
            TYPE_4.thumbnail = null;
        if (TYPE_6.thumbnail != null)
            TYPE_6.thumbnail = null;
        if (TYPE_14.thumbnail != null)
            TYPE_14.thumbnail = null;
        if (TYPE_7.thumbnail != null)
            TYPE_7.thumbnail = null;
        if (TYPE_8.thumbnail != null)
            TYPE_8.thumbnail = null;
        if (TYPE_9.thumbnail != null)
            TYPE_9.thumbnail = null;
        if (TYPE_10.thumbnail != null)
            TYPE_10.thumbnail = null;
        if (TYPE_11.thumbnail != null)
            TYPE_11.thumbnail = null;
        if (TYPE_12.thumbnail != null)
            TYPE_12.thumbnail = null;
        if (TYPE_13.thumbnail != null)
            TYPE_13.thumbnail = null;
        if (TYPE_15.thumbnail != null)
            TYPE_15.thumbnail = null;
        if (TYPE_16.thumbnail != null)
            TYPE_16.thumbnail = null;
        if (TYPE_17.thumbnail != null)
            TYPE_17.thumbnail = null;
        if (TYPE_18.thumbnail != null)
            TYPE_18.thumbnail = null;
        if (TYPE_19.thumbnail != null)
            TYPE_19.thumbnail = null;
        if (TYPE_20.thumbnail != null)
            TYPE_20.thumbnail = null;
        if (TYPE_20.thumbnail != null)
            TYPE_20.thumbnail = null;
        if (TYPE_21.thumbnail != null)
            TYPE_21.thumbnail = null;
    }

    // note that by returning the MediaItem directly
    // we must not modify it after that since that object
    // is pre created static object!!!!
    public static MediaItem typeOf (int i)
    {
        // Numbers without a shared instance, such as 5, 0 or 22, return null, so callers must
        // check.
        MediaItem mi = null;
        switch (i)
        {
            case 1:
                mi = TYPE_1;
                break;
            case 2:
                mi = TYPE_2;
                break;
            case 3:
                mi = TYPE_3;
                break;
            case 4:
                mi = TYPE_4;
                break;
            case 6:
                mi = TYPE_6;
                break;
            case 7:
                mi = TYPE_7;
                break;
            case 8:
                mi = TYPE_8;
                break;
            case 9:
                mi = TYPE_9;
                break;
            case 10:
                mi = TYPE_10;
                break;
            case 11:
                mi = TYPE_11;
                break;
            case 12:
                mi = TYPE_12;
                break;
            case 13:
                mi = TYPE_13;
                break;
            case 14:
                mi = TYPE_14;
                break;
            case 15:
                mi = TYPE_15;
                break;
            case 16:
                mi = TYPE_16;
                break;
            case 17:
                mi = TYPE_17;
                break;
            case 18:
                mi = TYPE_18;
                break;
            case 19:
                mi = TYPE_19;
                break;
            case 20:
                mi = TYPE_20;
                break;
            case 21:
                mi = TYPE_21;
                break;
            default:
                break;
        }

        return mi;
    }

    public void copyFrom (MediaItem from)
    {
        int testMode = SessionManager.testMode;
        // Clearing first also nulls thumbnail and title and resets cachedCount; copying from this
        // same object therefore ends with no entries, because size() is already 0.
        removeAllElements ();
        int i = 0;
        while (i < from.size ())
        {
        	// elementAt returns null for non-String entries, so such entries are copied as null.
        	addElement (from.elementAt (i));
        	i++;
            if (testMode != 0)
            {
                break;
            }
        }

        // type, path, caption, url, pin and flagged are not copied and keep this object's values;
        // cachedCount stays at the 0 the clear above set.
        thumbnail = from.thumbnail;
        description = from.description;
        title = from.title;
        sortKey = from.sortKey;
        timestamp = from.timestamp;
        rating = from.rating;
        width = from.width;
                
        return;
    }

    public static boolean isVideoFile (String filename)
    {
        boolean bVideo = false;
        String ext = "";
        try
        {
            // The extension runs from the last dot, lower-cased: "Clip.MP4" gives ".mp4", found in
            // the list. A name with no dot makes substring(-1) throw, and a null name throws too;
            // both return false.
            ext = filename.substring (filename.lastIndexOf ('.')).toLowerCase ();
            if (VIDEO_EXTENSIONS.indexOf (ext) != -1)
            {
                bVideo = true;
            }
        }
        catch (Exception ignored)
        {
        }
        return bVideo;
    }

    public static boolean isImageFile (String filename)
    {
        boolean bImage = false;
        String ext = "";
        try
        {
            // Same extraction as isVideoFile: "photo.JPEG" gives ".jpeg", which is in the image
            // list.
            ext = filename.substring (filename.lastIndexOf ('.')).toLowerCase ();
            if (IMAGE_EXTENSIONS.indexOf (ext) != -1)
            {
                bImage = true;
            }
        }
        catch (Exception ignored)
        {
        }
        return bImage;
    }

    public void addElement (Object s)
    {
        entries.addElement (s);
    }

    public void removeAllElements ()
    {
        entries.removeAllElements ();
        thumbnail = null;
        title = null;
        cachedCount = 0;
    }

    public void removeElementAt (int i)
    {
        entries.removeElementAt (i);
        cachedCount = 0;
    }

    public int size ()
    {
        return entries.size ();
    }

    /**
     * Returns null instead of throwing when the index is out of range or the entry is not a
     * String.
     */
    public Object elementAt (int i)
    {
        String elementAt = null;

        try
        {
            elementAt = (String) entries.elementAt (i);

        }
        catch (Exception e)
        {
            elementAt = null;
        }
        return elementAt;
    }

    public String getName (int index)
    {
        String elementAt = null;

        try
        {
            elementAt = (String) entries.elementAt (index);
            elementAt = HttpParser.getHeaderValue (elementAt, "n");
        }
        catch (Exception e)
        {
            elementAt = null;
        }
        return elementAt;
    }

    public String getId (int index)
    {
        String elementAt = null;

        try
        {
            elementAt = (String) entries.elementAt (index);
            elementAt = HttpParser.getHeaderValue (elementAt, "i");
        }
        catch (Exception e)
        {
            elementAt = null;
        }
        return elementAt;
    }

    public String getAttribute (String attr, int index)
    {
        String elementAt = null;

        try
        {
            elementAt = (String) entries.elementAt (index);
            // A bad index, a non-String entry or any parser exception gives null, as in getName
            // and getId.
            elementAt = HttpParser.getHeaderValue (elementAt, attr);
        }
        catch (Exception e)
        {
            elementAt = null;
        }
        return elementAt;
    }

    public boolean isOwner (int index)
    {
        boolean bOwned = false;
        try
        {
            // The part of owner returned by beforeAt must equal LoginForm.userName exactly; a null
            // prefix or any exception gives false.
            String prefix =
                HttpParser.beforeAt (this.getAttribute ("owner", index));
            if (prefix.equals (LoginForm.userName))
            {
                bOwned = true;
            }
        }
        catch (Exception ignored)
        {
        }

        return bOwned;
    }

    public boolean isAdminOwned (int index)
    {
        boolean bOwned = false;
        try
        {
            String prefix =
                HttpParser.beforeAt (this.getAttribute ("owner", index));
            // Same check as isOwner, against the fixed name "admin".
            if (prefix.equals ("admin"))
            {
                bOwned = true;
            }
        }
        catch (Exception ignored)
        {
        }

        return bOwned;
    }

    public boolean isPublic (int index)
    {
        boolean bPublic = false;
        try
        {
            String vis = this.getAttribute ("vis", index);
            // An entry with no vis attribute counts as public; otherwise only the exact value
            // "pub" does.
            if (null == vis)
            {
                bPublic = true;
                if (SessionManager.testMode == 0)
                {
                	return bPublic;
                }
            }
            if (vis.equals ("pub"))
            {
                bPublic = true;
            }
        }
        catch (Exception ignored)
        {
        }
        return bPublic;
    }

    public void setName (int index, String newName)
    {
        try
        {
            // Renames by disabling the old attribute and appending a new one: for <x n="a"/> start
            // is 2, char 3 becomes a backtick and the final "/>" becomes two spaces, giving <x
            // `="a"  n="b"/> for newName b. The entry must end in two closing chars, and since the
            // new attribute is again preceded by a space, a later rename finds it.
            String elementAt = (String) entries.elementAt (index);
            StringBuffer sb = new StringBuffer (elementAt);
            int start = elementAt.indexOf (" n=\"");
            if (-1 == start)
            {
                // With no n attribute the entry is left unchanged; any exception, such as a bad
                // index, is also ignored.
                return; // anomaly
            }
            sb.setCharAt (start + 1, '`');
            sb.setCharAt (elementAt.length () - 2, ' ');
            sb.setCharAt (elementAt.length () - 1, ' ');
            sb.append ("n=\"").append (newName).append ("\"/>");
            elementAt = sb.toString ();
            entries.setElementAt (elementAt, index);
        }
        catch (Exception ignored)
        {

        }

    }

}
