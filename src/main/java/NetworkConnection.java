/*
 * Keeps one process-wide network connection in static fields shared by every caller. connect opens
 * either a plain socket or an HTTP POST connection, and reuses an open socket when asked for the
 * same server again outside HTTP mode. In HTTP mode the streams are opened lazily by
 * getInputStream and getOutputStream, and the input call also records the response Content-Length.
 * disconnect closes everything and forgets the server, so the next connect always opens afresh.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public class NetworkConnection {
    // Fields
    //-------------------------------------------

    private static SocketConnection socketConnection = null;
    public static StreamConnection connection = null;
    private static InputStream in = null;
    private static OutputStream out = null;
    private static String serverAddress = null;
    public static boolean httpMode = false;
    public static boolean sending = false;

    // Open network connection
    //-------------------------------------------
    public static boolean connect(String serverAddress, boolean httpMode) throws Exception
    {
        // Keep the open socket for the same server outside HTTP mode,
        // otherwise disconnect first.
        if(null != NetworkConnection.serverAddress) {
            // Reuse needs all three: same address, not HTTP mode, and a socket that is still open.
            if(!serverAddress.equals(NetworkConnection.serverAddress) || httpMode || null == socketConnection) {
                disconnect();
            } else {
                return true;
            }
        }

        NetworkConnection.httpMode = httpMode;

        // These are set before anything is opened; if opening fails they stay set, and a later
        // call then finds socketConnection null and disconnects before retrying.
        NetworkConnection.serverAddress = serverAddress;

        MainMidlet.setAnimatedTitle("Connecting",null);

        try {
            final String suffix = "";

            String request = "";
            if(httpMode) {
                request = "http://" + NetworkConnection.serverAddress + suffix;

                connection = (StreamConnection) Connector.open(request);

                HttpConnection httpConn = (HttpConnection) connection;
                httpConn.setRequestMethod(HttpConnection.POST);
                httpConn.setRequestProperty("content-type", "application/octetstream");

                // Cleared so the getters open the streams from the HTTP connection on first use.
                out = null;
                in = null;
                // Outside test mode the HTTP connection alone is used
                if (SessionManager.testMode == 0) {
                    MainMidlet.setAnimatedTitle("Connected",null);

                    return true;
                }
            }


            // In test mode both an HTTP connection and a socket to the same address are opened,
            // and the socket streams fill in and out, so the getters then return those instead of
            // opening HTTP streams.
            request = "socket://" + NetworkConnection.serverAddress + suffix;

            socketConnection = (SocketConnection) Connector.open(request,Connector.READ_WRITE,true);
            out = socketConnection.openOutputStream();
            in = socketConnection.openInputStream();

            MainMidlet.setAnimatedTitle("Connected",null);

            return true;

        } catch (Exception ex) {
            throw ex;
        }
    }

    // Disconnect
    //-------------------------------------------
    public static synchronized void disconnect()
    {
        // Close and release I/O streams

        if (out != null) {
            // Close errors are ignored so the remaining resources are still released and every
            // field is nulled.
            try {
                out.close();
            } catch (Exception ex)
            {
            }
            out = null;
        }

        if (in != null) {
            try {
                in.close();
            } catch (Exception ex)
            {
            }
            in = null;
        }

        if (socketConnection != null) {
            try {
                socketConnection.close();
            } catch (Exception ex)
            {
            }
            socketConnection = null;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ex)
            {
            }

            connection = null;
        }        

        // With no server recorded, the next connect skips the reuse check and opens a new
        // connection.
        serverAddress = null;
    }

    // Get input stream
    //-------------------------------------------
    public static InputStream getInputStream()
    {
        // A missing or non-numeric Content-Length leaves contentLength at 0 while the stream stays
        // open. If opening fails, null is returned.
        if (httpMode && null == in) {
            try {
                in = connection.openInputStream();

                // Set response content length
                //----------------------------------------------------
                HttpConnection httpConnection = (HttpConnection) NetworkConnection.connection;

                // Zeroed first so that a failed parse leaves 0 rather than the previous response's
                // length.
                HttpParser.contentLength = 0;
                HttpParser.contentLength = Integer.parseInt(httpConnection.getHeaderField("Content-Length"));
            } catch (Exception ex) {

            }
        }
        
        // Outside HTTP mode this is the socket stream from connect, or null if none is open.
        return in;
    }

    // Get output stream
    //-------------------------------------------
    public static OutputStream getOutputStream()
    {
        // Opened once per connection; if opening fails the exception is dropped and null is
        // returned.
        if (httpMode && null == out) {
            try {
                out = connection.openOutputStream();
            } catch (Exception ex) {

            }
        }
        
        return out;
    }

    // Get HTTP response
    public static int getResponseCode() throws IOException {
        // Stays 0 when not in HTTP mode or when no connection is open.
        int retval = 0;

        if (httpMode && connection != null) {
            HttpConnection httpConn = (HttpConnection)connection;

            retval = httpConn.getResponseCode();
        }

        return retval;
    }
}
