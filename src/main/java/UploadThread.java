import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

/**
 * Runs one upload at a time for a WaitScreen. The running flag is set by send and
 * cleared by cancel(), and every wait loop checks it so a cancel takes effect within about 10 ms.
 */
class UploadThread extends Thread implements Cancelable
{
    /**
     * Set under lock by cancel() before it waits, so that run() knows it has to notify on exit.
     */
    private boolean stopWaiting;            // Whether cancel() waits for the thread to end
    
    public boolean finished;
    public boolean running;                 // Whether the upload is running
    private boolean ready;
    /**
     * Every short wait in the read loops and the 5 s retry pause waits on this object, so one
     * notify from cancel() cuts any of them short.
     */
    private Object lock;                    // Wait/notify lock
    private int retries;                    // Attempt number passed on retry
    private final WaitScreen owner;         // Where this class belongs to
    
    private OutputStream output;            // HTTP output stream
    private StreamConnection connection;    // HTTP session connection
    private SessionManager uploadHandler;               // HTTP response handler
    private byte[] payload;                 // Binary data to be uploaded
    
    /**
     * Class constructor.
     * 
     * @param owner Back referencing WaitScreen
     */
    public UploadThread(WaitScreen owner)
    {
        this.owner = owner;
        
        stopWaiting = false;
        finished = false;
        ready = false;
        lock = new Object();
        retries = 0;
        
        output = null;
        connection = null;
        uploadHandler = null;
        payload = null;
    }
    
    /**
     * Reads the next part of the stream into the buffer, starting at base and
     * reading at most length bytes.
     * 
     * @param stream Stream to read data from
     * @param buffer Buffer to copy data from stream
     * @param base Start of offset from where to read
     * @param length Maximum number of bytes to read
     * @param returnZero Continue looping if no more data.
     * 
     * @return Number of bytes read, or -1 on failure
     */
    private int readFully(InputStream stream, byte[] buffer, int base,
        int length, boolean returnZero)
    {
        int nRead = -1;
        int idleMillis = 0;
        int pos = base;
        
        try 
        {
            do
            {
                // Get number of bytes available
                int available = stream.available();
                
                // Wait if no bytes can be found on the stream for now
                if (0 == available)
                {
                    // Only returns early if something was read; with nothing read yet it falls
                    // through to the wait below.
                    if ((!returnZero) && (pos - base > 0))
                    {
                        nRead = pos - base;
                        break;
                    }
                    else
                    {
                        synchronized (lock)
                        {
                            lock.wait(10);
                        }
                        if (!running)
                        {
                            break;
                        }
                    }
                    
                    // Each empty poll adds 10, so 16000 is about 1600 polls of 10 ms, roughly 16 s
                    // without data in a row.
                    idleMillis += 10;
                    if (idleMillis >= 16000)
                    {
                        break;
                    }
                    
                    continue;
                }
                // Any data restarts the idle timeout, so only a 16 s stall ends the read, not a
                // slow transfer.
                idleMillis = 0;
                
                // Read what is available but no more than what is needed
                int remaining = length - (pos - base);
                // Never asks for more than is still missing, so bytes past base + length in the
                // buffer are left untouched.
                int read = stream.read(buffer, pos, available > remaining ? remaining : available);
                
                // Check that some bytes have really been read
                if (read <= 0)
                {
                    break;
                }
                
                pos += read;
                WaitScreen.addProgress(owner, read);
                
                // For progress 2048 of contentLength 8192 this reads "[25%]2.0K of 8.0K". A zero
                // contentLength makes the division throw, which lands in the catch and returns -1.
                String message = 
                    new StringBuffer().append("[").append((WaitScreen.getProgress(owner) * 100) / HttpParser.contentLength).append("%]").append(WaitScreen.getProgress(owner) / 1024).
                    append(".").append(WaitScreen.getProgress(owner) % 1024 * 10 / 1024).append("K of ").append(HttpParser.contentLength / 1024).append(".").
                    append(HttpParser.contentLength % 1024 * 10 / 1024).append("K").toString();
                WaitScreen.getNavigator(owner).setTitle(message);
                
                // Check that thread is still running
                if (!running)
                {
                    break;
                }
                
                // Stop once everything that was expected has been read
                if (pos - base >= length)
                {
                    nRead = pos - base;
                    break;
                }
            } while (true);
        }
        catch (Exception e)
        {
            owner.setTitle("readIfAvailable:" + e);
            return -1;
        }
        
        return nRead;
    }
    
    /**
     * Reads a single byte from the stream. Timeouts after 16 seconds and assumes disconnection.
     * 
     * @param stream Stream to read from
     * @return Byte read or -1 if died
     */
    private int readByte(InputStream stream)
    {
        int nRead = -1;
        long startMillis = System.currentTimeMillis();
        
        try
        {
            do
            {
                int available = stream.available();
                if (0 == available)
                {
                    synchronized (lock)
                    {
                        lock.wait(10);
                    }
                    
                    if (!running)
                    {
                        break;
                    }
                    if ((System.currentTimeMillis() -  startMillis) >= 16000)
                    {
                        break;
                    }
                    continue;
                }
                nRead = stream.read();
                
                break;
            } while (true);
        }
        catch (Exception e)
        {
            nRead = -1;
        }
        
        if (-1 != nRead)
        {
            WaitScreen.nextProgress(owner);
        }
        
        return nRead;
    }
    
    /**
     * Makes one upload attempt.
     * 
     * @param attempt Attempt number
     * @return Whether the upload succeeded
     */
    public boolean attemptUpload(int attempt)
    {
        output = null;
        connection = null;
        boolean success = false;
        
        try
        {
            success = upload(WaitScreen.getLastUrl(), payload, DownloadForm.useHttp);
        }
        catch (Exception e)
        {
            success = false;
            // Any exception other than those handled inside upload() counts as a failed attempt.
            e.toString();
        }
        
        closeStreams();
        
        return success;
    }
    
    /**
     * Closes any open streams.
     */
    private void closeStreams()
    {
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (Exception e) {}
            
            output = null;
        }
        
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception e) {}
            
            connection = null;
        }
    }
    
    /**
     * Stops the upload thread.
     */
    public void cancel()
    {
        // A second call, or a call after the upload ended, returns at once without waiting.
        if (!running) return;
        
        running = false;
        synchronized (lock)
        {
            // Wakes a worker parked in a 10 ms poll or the 5 s retry pause so it sees running is
            // false.
            lock.notify();
        }
        
        try
        {
            synchronized (lock)
            {
                // Set inside the same lock that run() takes, so run() cannot miss the flag between
                // the check and the notify.
                stopWaiting = true;
                // Gives the thread up to 5 s to leave run(). cancel() returns after that even if
                // the thread is still busy.
                lock.wait(5000);
            }
        }
        catch (Exception e) {}
        
        stopWaiting = false;
    }
    
    /**
     * Restores back the previous display.
     */
    private void restoreDisplay()
    {
        try
        {
            final Display display = Display.getDisplay(WaitScreen.getContext(owner));
            // Set only when another screen is up: the host re-notifies a screen set again.
            if (display.getCurrent() != WaitScreen.getReturnScreen(owner)) {
                display.setCurrent(WaitScreen.getReturnScreen(owner));
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Uploads the payload and reads the response.
     * 
     * @param url Upload url
     * @param payload Binary data
     * @param directPost Whether the payload is written without a hand-made request header
     * @return Whether the upload succeeded
     * @throws IOException Upload failure
     */
    boolean upload(String url, byte[] payload, boolean directPost) throws IOException
    {
        InputStream stream = null;
        boolean success = false;
        
        final String contentType = "application/octetstream";
        
        WaitScreen.setRetryable(owner, true);
        WaitScreen.setProgress(owner, 0);
        
        try 
        {
            // A session still marked running from an earlier attempt is disconnected first, so two
            // connections are never open together.
            if (uploadHandler.isRunning())
            {
                NetworkConnection.disconnect();
            }
            
            uploadHandler.setRunning(true);
            
            if (!NetworkConnection.connect(url, directPost)) return false;
            if (!running)
            {
                WaitScreen.setRetryable(owner, false);
                return false;
            }
            
            if (directPost)
            {
                // Post the data as it is
                OutputStream ous = NetworkConnection.getOutputStream();
                ous.write(this.payload);
                ous.close();
            }
            else
            {
                // Send request header
                OutputStream nativeOutput = NetworkConnection.getOutputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                // Creates the head of the header
                StringBuffer buffer = new StringBuffer();
                buffer.append(WaitScreen.requestHeader).append("Content-Type: ").append(contentType).append("\r\n").append("Content-Length: ").
                    append(this.payload.length).append("\r\n");
                baos.write(buffer.toString().getBytes());
                
                // Blank line, then the body
                baos.write("\r\n".getBytes());
                baos.write(this.payload);
                
                nativeOutput.write(baos.toByteArray());
                nativeOutput.flush();
            }
            
            // Check response
            stream = NetworkConnection.getInputStream();
            
            if (!directPost)
            {
                HttpParser.resetLine();
                int nextCh = readByte(stream);
                
                // Feeds the status line byte by byte until HttpParser.readLineChar returns false.
                // A -1 from readByte is passed on as well.
                while ((HttpParser.readLineChar(nextCh)))
                {
                    nextCh = readByte(stream);
                }
                
                if (!running)
                {
                    return false;
                }
                
                if (HttpParser.statusCode != 200)
                {
                    WaitScreen.setRetryable(owner, false);
                    return false;
                }
            }
            
            WaitScreen.setProgress(owner, 0);
            
            byte[] headerBuffer = new byte[8];
            int headerSizeRead = readFully(stream, headerBuffer, 0, headerBuffer.length, true);
            
            if ((!running) || (headerSizeRead < 8))
            {
                return false;
            }
            
            // Clears the running mark once the fixed header has arrived, before the length checks.
            uploadHandler.setRunning(false);
            
            if (!running) return false;
            
            // Check protocol
            if (!HttpParser.parseHeader(headerBuffer))
            {
                WaitScreen.setRetryable(owner, false);
                return false;
            }
            
            // The stated length must cover exactly the 8-byte header and the three parts. For
            // example textLength 4, encryptedLength 4 and dataLength 100 need 116.
            if (HttpParser.contentLength != (8 + HttpParser.textLength + HttpParser.encryptedLength + HttpParser.dataLength))
            {
                return false;
            }
            
            byte[] widthHeightBuffer = new byte[HttpParser.textLength + HttpParser.encryptedLength];
            int readSize = readFully(stream, widthHeightBuffer, 0, widthHeightBuffer.length, true);
            
            if (readSize < widthHeightBuffer.length)
            {
                return false;
            }
            
            if (!running) return false;
            
            byte[] bodyBuffer = null;
            
            // Allocate memory to receive the body
            if (HttpParser.dataLength > 0)
            {
                // Over 61440 bytes the connection is dropped and setReply gets a null body, yet
                // the attempt still counts as a success.
                if (HttpParser.dataLength > 61440)
                {
                    // Body too large to buffer, hand over without it
                    NetworkConnection.disconnect();
                    
                    uploadHandler.setReply(widthHeightBuffer, bodyBuffer);
                    return true;
                }
                
                bodyBuffer = new byte[HttpParser.dataLength];
                
                // Get the body if needed
                readSize = readFully(stream, bodyBuffer, 0, bodyBuffer.length, true);
                if (readSize < bodyBuffer.length) return false;
                
                if (!running) return false;
            }
            
            // Hand the received data to the session
            uploadHandler.setReply(widthHeightBuffer, bodyBuffer);
            success = true;
        }
        catch (ConnectionNotFoundException cnfe)
        {
            WaitScreen.setRetryable(owner, false);
            WaitScreen.getNavigator(owner).onStatus("Network failure");
        }
        catch (IOException ioe)
        {
            WaitScreen.setRetryable(owner, true);
            // Switches between direct and hand-made posting, so the next retry uses the other
            // mode. After the first failure send sets the mode from the one that attempt used.
            if (!NetworkConnection.sending)
            {
                DownloadForm.useHttp = !DownloadForm.useHttp;
            }
        }
        catch (SecurityException se)
        {
            // Posting with the hand-made header while not sending is treated as retryable. Any
            // other case stops the thread and asks the user to change the network permission.
            if ((!NetworkConnection.sending && !DownloadForm.useHttp))
            {
                WaitScreen.setRetryable(owner, true);
            }
            else
            {
                WaitScreen.setRetryable(owner, false);
                running = false;
                MainMidlet.showInfoOn("Network permission not set. Please set permission on network access to " +
                    "\"Never Ask\" or \"Ask Once\"", WaitScreen.getContext(owner).getMainScreen());
            }
        }
        catch (Exception e)
        {
            WaitScreen.setRetryable(owner, false);
        }
        
        return success;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        Log.enter(1);
        
        // Create the session handler and run it with this thread
        uploadHandler = SessionManager.getInstance();
        uploadHandler.claimThread();
        // runLoop is given this thread. resumeIfRequested() and the cancel() notify only happen after it
        // returns.
        uploadHandler.runLoop(this);
        
        WaitScreen.getNavigator(owner).resumeIfRequested();
        
        Log.leave(1);
        
        // Wake up cancel() if it is waiting
        synchronized (lock)
        {
            if (stopWaiting)
            {
                lock.notify();
            }
        }
    }
    
    public void release()
    {
        // Drop the network connection
        NetworkConnection.disconnect();
    }
    
    public void setUrl(String url)
    {
        // Retry state is cleared only when a different URL replaces an earlier one. Setting the
        // first URL keeps it.
        if (WaitScreen.getLastUrl() != null)
        {
            if (!WaitScreen.getLastUrl().equals(url))
            {
                SessionManager.clearRetryState();
            }
        }
        
        WaitScreen.setLastUrl(url);
    }
    
    public void reset()
    {
    }
    
    /**
     * Uploads the payload. If an attempt fails, it waits five seconds and tries
     * again for as long as the thread keeps running.
     * 
     * @param payload Binary data to upload
     */
    public void send(byte[] payload)
    {
        int attempt = 0;
        int failures = 0;
        this.payload = payload;
        
        try
        {
            do
            {
                boolean success = false;
                
                running = true;
                boolean direct = DownloadForm.useHttp;
                success = attemptUpload(attempt);
                // A cancel() during the attempt ends here without restoring the display.
                if (!running) return;
                
                if (success)
                {
                    running = false;
                    
                    restoreDisplay();
                    return;
                }
                
                // The mode switch is tried only after the first failure, from the mode that attempt
                // used. From hand-made to direct it also sets SessionManager.clientBufferSize to the
                // HTTP size. If it was direct, the owner is marked not retryable, which ends the loop
                // just below.
                if (0 == failures)
                {
                    WaitScreen.setRetryable(owner, true);
                    
                    if (!NetworkConnection.sending)
                    {
                        if (!direct)
                        {
                            DownloadForm.useHttp = true;
                            SessionManager.clientBufferSize = 409600;
                        }
                        else
                        {
                            WaitScreen.setRetryable(owner, false);
                            DownloadForm.useHttp = false;
                        }
                    }
                }
                
                if (!WaitScreen.isRetryable(owner))
                {
                    // Giving up hands null data to the session.
                    uploadHandler.setReply(null, null);
                    running = false;
                    return;
                }
                
                // Drop the connection before the next attempt
                NetworkConnection.disconnect();
                
                // Wait before retrying
                if (running)
                {
                    ++failures;
                    attempt = this.retries;
                    
                    try
                    {
                        synchronized (lock)
                        {
                            // A notify from cancel() ends this pause early. The loop condition then
                            // sees running is false.
                            lock.wait(5000);
                        }
                    }
                    catch (Exception e)
                    {
                        // An interrupted pause ends the retries.
                        running = false;
                    }
                }
            } while (running);
            
            running = false;
        }
        catch (Exception e) {}
    }
    
    static SessionManager getUploader(UploadThread thread)
    {
        return thread.uploadHandler;
    }
}
