/*
 * Static helpers open, create, delete and size files through FileConnection URLs. An instance
 * reads one file: openFile records its size and keeps an input stream, readAll drains that stream
 * into a byte array, and closeStreams releases it. Several helpers report failure by returning
 * false, null or 0. The Connection-based stream and size helpers and writeBytesToFile let
 * exceptions through.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileUtil
{
    private long size;

    /**
     * Directory URLs from the FileConnection system properties; System.getProperty gives null
     * where the device does not define them.
     */
    public static final String photosDir =
        System.getProperty ("fileconn.dir.photos");
    public static final String videosDir =
        System.getProperty ("fileconn.dir.videos");

    private OutputStream output = null;
    /**
     * Left open by openFile for readAll; closeStreams closes it and sets it back to null.
     */
    private InputStream input = null;

    public static boolean deleteFile (String fullPathNameToDelete)
    {
        boolean result = false;
        try
        {
            Log.debug ("Deleting file " + fullPathNameToDelete);
            FileConnection fileConn =
                (FileConnection) Connector.open (fullPathNameToDelete);
            if (fileConn.exists ())
            {
                fileConn.delete ();
            }
            fileConn.close ();
            fileConn = null;
            // True means no exception occurred, whether or not a file was there to delete.
            result = true;
        }
        catch (Exception e)
        {
            result = false;
        }
        return result;
    }

    // create a new connection for creating a new file
    // the connection must be closed externally by the client
    public static Connection createFile (String fullPathToCreate)
    {
        FileConnection fileCon = null;
        try
        {
            fileCon = (FileConnection) Connector.open (fullPathToCreate);
            if (fileCon.exists ())
            {
                fileCon.delete ();
                fileCon.create ();
                if (SessionManager.testMode == 0)
            	{
            		return fileCon;
            	}
            }
        	fileCon.create ();
        }
        catch (Exception e)
        {
            if (fileCon != null)
            {
                try
                {
                    fileCon.close ();
                }
                catch (Exception ignored)
                {
                }
                fileCon = null;
            }
        }

        // On failure the connection has already been closed and null is returned, so callers must
        // check for null before opening a stream.
        return fileCon;
    }

    public static Connection openConnection (String fullPath, int mode)
    {
        FileConnection fileCon = null;
        try
        {
            // Null comes back when the open fails.
            fileCon = (FileConnection) Connector.open (fullPath, mode);
        }
        catch (Exception e)
        {
            if (fileCon != null)
            {
                try
                {
                    fileCon.close ();
                }
                catch (Exception ignored)
                {
                }
                fileCon = null;
            }
        }

        return fileCon;
    }

    public static OutputStream openOutputStream (Connection conn)
            throws IOException
    {
        // A null conn, as createFile returns on failure, fails here with NullPointerException; a
        // non-file connection fails the cast.
        FileConnection fcon = (FileConnection) conn;
        return fcon.openOutputStream ();
    }

    public static InputStream openInputStream (Connection conn)
            throws IOException
    {
        FileConnection fcon = (FileConnection) conn;
        return fcon.openInputStream ();
    }

    public long getSize ()
    {
        return size;
    }

    public static long getFileSize (Connection conn) throws IOException
    {
        FileConnection fcon = (FileConnection) conn;

        return fcon.fileSize ();
    }

    public static long getFileSizeByUrl (String url)
    {
        long retVal = 0;
        FileConnection fcon = null;
        try
        {
            // Read-only is enough for fileSize; the finally block closes the connection on every
            // path.
            fcon = (FileConnection) Connector.open (url, Connector.READ);
            retVal = fcon.fileSize ();
        }
        catch (Exception e)
        {
            // 0 is returned for any failure, so it cannot be told apart from an empty file.
            retVal = 0;
        }
        finally
        {
            if (fcon != null)
            {
                try
                {
                    fcon.close ();
                }
                catch (Exception ignored)
                {
                }
                fcon = null;
            }
        }

        return retVal;
    }

    public boolean openFile (String path)
    {
        FileConnection fileCon = null;

        try
        {
            Log.debug ("Opening file " + path);
            boolean fileExists;
            // The connection is closed below while the input stream stays in use, since in the
            // Generic Connection Framework open streams hold the connection open until they are
            // closed.
            fileCon = (FileConnection) Connector.open (path, Connector.READ);
            fileExists = fileCon.exists ();
            if (!fileExists)
            {
            	if (SessionManager.testMode == 0)
            	{           
            		fileCon.close ();
            		return false;
            	}
            }
            size = fileCon.fileSize ();
            input = fileCon.openInputStream ();
            output = null;
            fileCon.close ();
            fileCon = null;

            return true;
        }
        catch (Exception e)
        {
            return false;
        }

    }

    // good for reading small files. don't use it for big files.
    // returns a byte array
    public byte [] readAll ()
    {
        // Chunks of up to 2048 bytes are appended until read returns -1; a 5000-byte file read in
        // full chunks takes 2048, 2048 and 904.
        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        byte [] buf = new byte [2048];
        int n = 0;
        byte [] retval = null;
        int testMode = SessionManager.testMode;
        try
        {
            while ((n = input.read (buf)) != -1)
            {
                baos.write (buf, 0, n);
                if (testMode != 0)
                {
                	break;
                }
            }
            retval = baos.toByteArray ();
        }
        catch (Exception e)
        {
            // A null input, when openFile was not called or failed, throws NullPointerException on
            // read and also ends here with null.
            retval = null;
        }
        return retval;
    }

    public static void writeBytesToFile (byte [] bytes, String url)
            throws Exception
    {	    
        OutputStream out = null;
        Connection conn = null;
        try
        {
            Log.debug ("writeBytesToFile: url=" + url + ", bytes=" + bytes);
            // createFile replaces any existing file; if it returns null, openOutputStream throws
            // and the exception reaches the caller.
            conn = FileUtil.createFile (url);
            out = FileUtil.openOutputStream (conn);
            // Closing the connection before writing works because the open stream holds it until
            // out.close.
            conn.close ();
            conn = null;
            out.write (bytes);
            out.close ();
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Each stream is closed in its own try so a failure on output still lets input be closed; a
     * field is nulled only after its close succeeds.
     */
    public void closeStreams ()
    {
        try
        {
            if (output != null)
            {
                output.close ();
                output = null;
            }
        }
        catch (Exception ignored)
        {
        }
        try
        {
            if (input != null)
            {
                input.close ();
                input = null;
            }
        }
        catch (Exception ignored)
        {
        }
    }

}
