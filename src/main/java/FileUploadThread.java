/*
 * Uploads a file or an in-memory byte array to a server in chunks of at most
 * SessionManager.transferLimit bytes, and keeps enough state to resume after a lost connection. An
 * opening request is sent without data, and its reply can carry an upload URL that is echoed in
 * each later chunk request. Every chunk is appended to the host's upload buffer as it is written,
 * and later calls replay that buffer until a reply's "off" value confirms it. Replies are read in
 * three steps: a status line and headers fed byte by byte to HttpParser (or the status code from
 * the connection in HTTP mode), then an 8-byte size header, then a body. cancel() and run() meet
 * on the same monitor, so a cancel waits for the worker's cleanup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;

/**
 * Upload worker. send(byte[]) sends the opening request and then pushes the data in chunks through
 * send() and transfer(). run() repeats the session loop while a round ends with finished set and
 * running still true. Progress and error state live in static fields of UploadForm and ErrorStats,
 * so every instance shares them. Each early exit guarded by "opt == 0" or "delay == 0" is taken
 * only while BacklightFlasher.delayMillis is 0; with any other value the method carries on past
 * it.
 */
public class FileUploadThread extends Thread implements Cancelable {

    /**
     * Obtained from SessionManager.getInstance() in run(); both send methods and transfer
     * dereference it, so run() must have started before they are called.
     */
    private SessionManager session;
    /**
     * Prebuilt request stored by send(byte[]). While it is non-null, send(String, ...) sends it in
     * place of a freshly built request; transfer clears it when it catches an exception or the
     * reply carries statusText.
     */
    private byte[] pendingData;
    /**
     * Set true by transfer and the read helpers on a timeout, lost stream or failed write, and set
     * false when the server ends the upload. run() starts another session round only when this is
     * still true after runLoop returns.
     */
    private boolean finished;
    private final UploadForm host;
    /**
     * Cleared by cancel(), by an HTTP-mode server failure, by completion and by a terminating
     * reply. The read helpers check it on each 10 ms poll and transfer checks it between steps, so
     * a stop is noticed without waiting for data.
     */
    public boolean running;
    /**
     * One monitor serves two roles: the read helpers sleep on it for 10 ms per poll, and cancel()
     * notifies it to cut a poll short and then waits on it for the notify at the end of run().
     */
    private Object lock;
    public boolean idle;

    public FileUploadThread(UploadForm host) {
        this.host = host;
        this.idle = false;
        this.lock = new Object();
        this.session = null;
        this.pendingData = null;
        this.finished = true;
    }

    /**
     * Sends one data chunk of length bytes from inputStream, labelled with totalBytes as its
     * offset. The request is pendingData when set, otherwise a request the session builds from the
     * upload URL, category, offset, expected size and chunk length. Returns transfer's result, or
     * false after counting any exception in ErrorStats.
     */
    public boolean send(String uploadUrl, long totalBytes, int length, InputStream inputStream) {
        // errorCode is cleared first so the caller's retry test after this call sees only codes
        // set during this chunk.
        UploadForm.errorCode = 0;
        byte[] requestData;
        if (null != pendingData) {
            requestData = pendingData;
        } else {
            requestData = session.buildSearchRequest(uploadUrl, host.category, totalBytes, UploadForm.expectedBytes, length);
        }
        boolean result;
        try {
            // The server URL is read from the host on every chunk, so a setUrl call between chunks
            // redirects the chunks after it.
            result = transfer(UploadForm.getServerUrl(host), totalBytes, length, requestData, inputStream, DownloadForm.useHttp);
        } catch (Exception error) {
            ErrorStats.sendFailures++;
            ErrorStats.lastError = error.toString();
            result = false;
        }
        return result;
    }

    /**
     * Fills the whole buffer, polling available() every 10 ms so that cancel() can break the wait.
     * Returns buffer.length on success. Returns -1 on stop, timeout, end of stream or error; a
     * partial fill never reports its count.
     */
    private int readFully(InputStream inputStream, byte[] buffer) {
        // delayMillis is read once, so a change while this loop runs does not alter which exits
        // are taken.
        int opt = BacklightFlasher.delayMillis;
        int bytesRead = -1;
        // elapsed is reset to 0 after every read that returns data, so the 25-second limit counts
        // time since the last data, not since the call began: data at 20 s followed by silence
        // times out at about 45 s.
        long elapsed = 0L;
        int total = 0;
        long startMillis = System.currentTimeMillis();

        while (true) {
            try {
                if (0L == elapsed) {
                    startMillis = System.currentTimeMillis();
                }

                int availableCount = inputStream.available();

                if (0 == availableCount) {
                    synchronized (this.lock) {
                        // The 10 ms wait can be ended early by the notify in cancel(), which lets
                        // the running check below react at once.
                        this.lock.wait(10L);
                    }

                    if (!this.running && opt == 0) {
                        return bytesRead;
                    }

                    elapsed = System.currentTimeMillis() - startMillis;

                    // Give up after 25 seconds without data
                    if (elapsed >= 25000L) {
                        finished = true;
                        UploadForm.errorCode = 1;
                        ErrorStats.timeouts++;
                        ErrorStats.lastError = "Timing Out";

                        if (opt == 0) {
                            return bytesRead;
                        }
                    }

                    // Past 12.5 seconds of silence the title is set to "Retrying..." on every
                    // further 10 ms poll until data arrives or the 25-second limit is hit.
                    if (elapsed > 12500L) {
                        this.host.setTitle("Retrying...");
                    }

                    if (opt == 0) {
                        continue;
                    }
                }

                elapsed = 0L;
                // Asks for no more than is available and never past the end of the buffer. For
                // example, an 8-byte buffer with 3 bytes filled and 10 available asks for 5.
                int desired = availableCount > buffer.length - total ? buffer.length - total : availableCount;
                int read = inputStream.read(buffer, total, desired);

                // A read of zero or fewer bytes means the stream ended. errorCode 1 marks the
                // connection as lost, which transfer and send use to decide on a retry.
                if (read <= 0) {
                    UploadForm.errorCode = 1;
                    finished = true;
                    if (opt == 0) {
                        return bytesRead;
                    }
                }

                // A short read keeps looping; bytesRead only leaves -1 once total reaches
                // buffer.length, which is why a partial fill reports -1.
                total += read;
                if (total < buffer.length) {
                    continue;
                }
                bytesRead = total;

                if (opt == 0) {
                    return bytesRead;
                }
            } catch (IOException ioError) {
                // An IOException leaves the loop for the tail below, which marks the connection
                // lost (errorCode 1); any other exception reports errorCode 3 instead.
                break;
            } catch (Exception otherError) {
                bytesRead = -1;
                UploadForm.errorCode = 3;
                ErrorStats.readFailures++;
                ErrorStats.lastError = otherError.toString();
                return bytesRead;
            }
        }

        // Reached only through the IOException break, since every other way out of the loop is a
        // return.
        finished = true;
        UploadForm.errorCode = 1;
        return bytesRead;
    }
    
    /**
     * Reads a single byte with the same 10 ms polling, 25-second timeout and running check as
     * readFully. Returns 0 to 255 on success, or -1 on stop, timeout, end of stream or error.
     * transfer uses it to feed the status line and headers to HttpParser one byte at a time.
     */
    private int readByte(InputStream inputStream) {
        int opt = BacklightFlasher.delayMillis;
        int firstByte = -1;
        long elapsedMillis = 0L;
        long startMillis = System.currentTimeMillis();
        
        while (true) {
            try {
                if (0L == elapsedMillis) {
                    startMillis = System.currentTimeMillis();
                }

                if (0 == inputStream.available()) {
                    synchronized (this.lock) {
                        this.lock.wait(10L);
                    }

                    if (!this.running && opt == 0) {
                        return firstByte;
                    }

                    elapsedMillis = System.currentTimeMillis() - startMillis;

                    // Give up after 25 seconds without data
                    if (elapsedMillis >= 25000L) {
                        finished = true;
                        UploadForm.errorCode = 1;
                        ErrorStats.timeouts++;
                        ErrorStats.lastError = "Timing Out";

                        if (opt == 0) {
                            return firstByte;
                        }
                    }

                    if (elapsedMillis > 12500L) {
                        this.host.setTitle("Retrying...");
                    }

                    if (opt == 0) {
                        continue;
                    }
                }

                elapsedMillis = 0L;
                firstByte = inputStream.read();

                // End of stream marks the connection lost, yet -1 is still returned to the caller,
                // which passes it on to the parser.
                if (firstByte < 0) {
                    UploadForm.errorCode = 1;
                    finished = true;
                }
                return firstByte;
            } catch (IOException ioError) {
                // As in readFully, an IOException falls through to the tail that sets errorCode 1
                // and finished, and returns -1.
                break;
            } catch (Exception otherError) {
                UploadForm.errorCode = 1;
                ErrorStats.readByteFailures++;
                ErrorStats.lastError = otherError.toString();
                return -1;
            }
        }

        UploadForm.errorCode = 1;
        finished = true;
        return firstByte;
    }

    /**
     * Connects, sends requestBody followed by up to chunkSize bytes from dataInput, then reads the
     * status, an 8-byte size header and a body into HttpParser. Returns true only if the response
     * parses and neither statusText nor statusValue ends the upload. In HTTP mode the whole
     * request is built in memory and written after the data loop. Otherwise a header with
     * Content-Length is written straight to the connection.
     */
    boolean transfer(String serverUrl, long offsetBytes, int chunkSize, byte[] requestBody, InputStream dataInput, boolean httpMode) throws IOException {
        // Read once, so the early-exit choice stays fixed for the whole call.
        int opt = BacklightFlasher.delayMillis;
        boolean result = false;

        try {
            // Drop a connection left over from an earlier request
            if (this.session.isRunning()) {
                NetworkConnection.disconnect();
            }

            // The session stays marked busy until the status check passes; if this call fails
            // before that point, the next call finds it busy and disconnects first.
            this.session.setRunning(true);
            
            // A failed connect returns false without touching finished or errorCode.
            if (!NetworkConnection.connect(serverUrl, httpMode) && opt == 0) {
                return result;
            }
            
            // Stopped before anything is written: finished is cleared so that run() does not start
            // another round.
            if (!this.running) {
                finished = false;
                
                if (opt == 0) {
                    return result;
                }
            }
            
            OutputStream writer;
            
            // In HTTP mode the request is buffered and sent in one piece afterwards
            if (httpMode) {
                writer = new ByteArrayOutputStream();
                writer.write(requestBody);
            } else {
                writer = NetworkConnection.getOutputStream();
                ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
                
                // Content-Length covers the request body plus the chunk, because the data follows
                // the body in the same stream. For example, a 40-byte body with chunkSize 5120
                // gives 5160.
                String headerBuilder = WaitScreen.requestHeader
                        + "Content-Type: "
                        + "application/octetstream"
                        + "\r\n";
                
                // lengthAppended stops a second Content-Length line; without a data stream only
                // the body length is sent.
                boolean lengthAppended = false;
                
                if (dataInput != null) {
                    headerBuilder = headerBuilder
                            + "Content-Length: "
                            + (requestBody.length + chunkSize)
                            + "\r\n";
                    
                    if (opt == 0) {
                        lengthAppended = true;
                    }
                }
                
                if (!lengthAppended) {
                    headerBuilder = headerBuilder
                            + "Content-Length: "
                            + requestBody.length
                            + "\r\n";
                }
                
                headerStream.write(headerBuilder.getBytes());
                // The empty line ends the header block; the request body follows it directly.
                headerStream.write("\r\n".getBytes());
                headerStream.write(requestBody);
                
                byte[] encodedHeader = headerStream.toByteArray();
                
                try {
                    writer.write(encodedHeader);
                    writer.flush();
                } catch (IOException writeError) {
                    // A failed header write marks the connection lost so a later round can retry.
                    finished = true;
                    result = false;
                    if (opt == 0) {
                        return result;
                    }
                }
            }
            
            // Stream data from input to the server, replaying the buffered chunk first
            if (dataInput != null) {
                // 5120 bytes caps each read from the input and each slice written to the
                // connection.
                byte[] buffer = new byte[5120];
                int chunkSent = 0;
                // The upload buffer holds bytes written in an earlier attempt that no reply has
                // confirmed yet. When it is non-empty, those bytes are replayed before any new
                // input is read, and bytesRead starts as their count.
                int bytesRead = UploadForm.getUploadBuffer(this.host).size();
                boolean usePending = bytesRead > 0;
                
                do {
                    if (!usePending) {
                        // Reads the smaller of what is left of the chunk and 5120; with chunkSize
                        // 12000 and chunkSent 10240 it asks for 1760.
                        bytesRead = dataInput.read(buffer, 0, chunkSize - chunkSent < 5120 ? chunkSize - chunkSent : 5120);
                    }
                    
                    // A read of zero or fewer bytes or a stop ends the data loop before anything
                    // more is written.
                    if (bytesRead <= 0 && opt == 0 || !this.running && opt == 0) {
                        break;
                    }
                    
                    writeChunk: {
                        try {
                            if (usePending) {
                                // The replay goes out in 5120-byte slices, flushed one by one
                                // outside HTTP mode, and the title shows the confirmed count plus
                                // the bytes replayed so far.
                                byte[] cachedBytes = UploadForm.getUploadBuffer(this.host).toByteArray();
                                int offset = 0;
                                int chunkLimit = cachedBytes.length < 5120 ? cachedBytes.length : 5120;
                                
                                do {
                                    writer.write(cachedBytes, offset, chunkLimit);
                                    
                                    if (!httpMode) {
                                        writer.flush();
                                    }
                                    
                                    offset += chunkLimit;
                                    // The percentage is of the expected size: bytesSent 10240 plus
                                    // offset 5120 out of 30720 gives 50.
                                    int percentage = (int) ((UploadForm.getBytesSent(this.host) + offset) * 100L / UploadForm.expectedBytes);
                                    // The fraction is hundredths of a KiB, zero-padded to two digits.
                                    // For example, 1536 bytes show "1.50K", and 1054 bytes show
                                    // "1.02K".
                                    String progress = "" + ((UploadForm.getBytesSent(this.host) + offset) / 1024L) + "."
                                            + ("" + (100L + (UploadForm.getBytesSent(this.host) + offset) % 1024L * 100L / 1024L)).substring(1)
                                            + "K [" + percentage + "%]";
                                    
                                    this.host.setTitle(progress);
                                    
                                    chunkLimit = cachedBytes.length - offset < 5120 ? cachedBytes.length - offset : 5120;
                                } while (chunkLimit > 0);
                                
                                // Once the replay ends, the break skips the buffer append and the
                                // new write, so the accounting below adds bytesRead, which still
                                // holds the replayed byte count.
                                usePending = false;
                                
                                if (opt == 0) {
                                    break writeChunk;
                                }
                            }
                            
                            // New bytes are appended to the upload buffer before they are written,
                            // so if no reply confirms them, the next transfer call replays them.
                            UploadForm.getUploadBuffer(this.host).write(buffer, 0, bytesRead);
                            writer.write(buffer, 0, bytesRead);
                            
                            if (!httpMode) {
                                writer.flush();
                            }
                        } catch (Exception transferError) {
                            finished = true;
                            return false;
                        }
                    }
                    
                    // totalBytes counts bytes written, not bytes confirmed; confirmation arrives
                    // later through the reply's "off" value.
                    UploadForm.totalBytes += bytesRead;
                    chunkSent += bytesRead;
                    
                    int progressPercent = (int) (UploadForm.totalBytes * 100L / UploadForm.expectedBytes);
                    
                    // The shown percentage is held at 99 while the reply is still pending, so
                    // 30720 of 30720 bytes shows 99%.
                    if (100 == progressPercent) {
                        progressPercent = 99;
                    }
                    
                    String progressText = "" + (UploadForm.totalBytes / 1024L) + "."
                            + ("" + (100L + UploadForm.totalBytes % 1024L * 100L / 1024L)).substring(1)
                            + "K [" + progressPercent + "%]";
                    
                    this.host.setTitle(progressText);
                    
                    // The chunk ends when chunkSent reaches chunkSize or the total reaches the
                    // expected size; in HTTP mode the buffered request is written further down.
                    if (chunkSent >= chunkSize || UploadForm.totalBytes >= UploadForm.expectedBytes) {
                        if (httpMode) {
                            break;
                        }
                        writer.flush();
                        if (opt == 0) {
                            break;
                        }
                    }
                } while (opt == 0);
            }
            
            // A stop after the data is sent returns before any reply is read.
            if (!this.running && opt == 0) {
                return result;
            }
            
            if (httpMode) {
                // In HTTP mode the buffered request is written now, in one piece.
                NetworkConnection.getOutputStream().write(((ByteArrayOutputStream) writer).toByteArray());
            }
            
            InputStream responseStream = NetworkConnection.getInputStream();
            
            statusCheck: {
                // Parse HTTP headers if not in HTTP mode
                if (!httpMode) {
                    // Clears the parser's line state so the new status line and headers are parsed
                    // from the start.
                    HttpParser.resetLine();
                    
                    // Each byte from readByte, including -1 after a timeout or end of stream, goes
                    // to readLineChar, and feeding goes on while it returns true or until running
                    // is cleared.
                    int nextByte = readByte(responseStream);
                    
                    if (!this.running && opt == 0) {
                        return result;
                    }
                    
                    while (HttpParser.readLineChar(nextByte)) {
                        nextByte = readByte(responseStream);
                        
                        if (!this.running) {
                            break;
                        }
                    }
                    
                    if (!this.running && opt == 0) {
                        return result;
                    }
                    
                    if (HttpParser.statusCode != 200) {
                        // errorCode 1 means readByte timed out or lost the connection, so finished
                        // is set and run() starts another round. Any other non-200 status clears
                        // finished, which ends the rounds.
                        if (1 == UploadForm.errorCode) {
                            finished = true;
                            if (opt == 0) {
                                return result;
                            }
                        }
                        
                        finished = false;
                        if (opt == 0) {
                            return result;
                        }
                    }
                    
                    // With opt 0 the break skips the HTTP-mode status code lookup below, because
                    // the status has already been parsed from the stream.
                    if (opt == 0) {
                        break statusCheck;
                    }
                }
                
                // In HTTP mode the status comes from the connection instead.
                HttpParser.statusCode = NetworkConnection.getResponseCode();
                
                // In HTTP mode a non-200 status ends the whole upload: running and finished are
                // cleared and a message is shown on the main screen.
                if (HttpParser.statusCode != 200) {
                    finished = false;
                    this.running = false;
                    MainMidlet.showInfoOn("Server failure", MainMidlet.getInstance().getMainScreen());
                    if (opt == 0) {
                        return result;
                    }
                }
            }
            
            // The session is marked idle once the status passes, so the next transfer call does
            // not disconnect first.
            this.session.setRunning(false);
            
            // The response starts with an 8-byte size header
            byte[] sizeHeader = new byte[8];
            
            // readFully returns -1 for every shortfall, so this test catches a timeout, a stop or
            // a stream that ends early.
            if (readFully(responseStream, sizeHeader) < 8) {
                result = false;
                if (opt == 0) {
                    return result;
                }
            }
            
            if (!this.running && opt == 0) {
                return result;
            }
            
            HttpParser.parseHeader(sizeHeader);
            
            // The size header must agree with itself: contentLength has to equal 8 + textLength +
            // encryptedLength + dataLength. For example, textLength 20, encryptedLength 30 and
            // dataLength 0 require 58. Only textLength + encryptedLength bytes are read next.
            if (HttpParser.contentLength != 8 + HttpParser.textLength + HttpParser.encryptedLength + HttpParser.dataLength) {
                result = false;
                if (opt == 0) {
                    return result;
                }
            }
            
            byte[] bodyBuffer = new byte[HttpParser.textLength + HttpParser.encryptedLength];
            
            if (readFully(responseStream, bodyBuffer) < bodyBuffer.length) {
                result = false;
                if (opt == 0) {
                    return result;
                }
            }
            
            if (!this.running && opt == 0) {
                return result;
            }
            
            // The body is handed to HttpParser, and decodeBody yields the text that is later
            // searched for the "off" and "url" values.
            HttpParser.setData(bodyBuffer);
            HttpParser.getDataString();
            String responseText = HttpParser.decodeBody();
            
            // Handle status information from the server
            if (HttpParser.statusText != null) {
                // If the session's status handler returns false, transfer returns false and leaves
                // finished and totalBytes as they are.
                if (!this.session.handleServerStatus(false)) {
                    return result;
                }
                
                // Otherwise the chunk is treated as not sent: finished is set for a retry,
                // pendingData is dropped, and totalBytes is rolled back to the offset this call
                // started from. For example, offset 10240 with 5120 bytes written sets totalBytes
                // back to 10240.
                finished = true;
                this.pendingData = null;
                result = false;
                UploadForm.totalBytes = offsetBytes;
                if (opt == 0) {
                    return result;
                }
            }
            
            if (HttpParser.statusValue != null) {
                // The "BPAR" value completes the upload only for a request without a data stream
                // and only when the counted bytes plus one transfer limit reach the expected size:
                // 25600 + 5120 >= 30720 completes.
                if ((null == dataInput) && HttpParser.statusValue.equals("BPAR") && UploadForm.totalBytes + SessionManager.transferLimit >= UploadForm.expectedBytes) {
                    UploadForm.setBytesSent(this.host, UploadForm.totalBytes = UploadForm.expectedBytes);
                    result = true;
                    this.running = false;
                    
                    this.host.setTitle("Upload completed [" + (UploadForm.totalBytes / 1024L) + "K]");
                    UploadForm.uploadFinished = true;
                    
                    SessionManager.errorMessage = "Upload Complete";
                    MainMidlet.vibrateAndBeep();
                    
                    if (UploadForm.getCallback(this.host) == null) {
                        return result;
                    }
                    
                    // The callback is cleared before putPair, so a later reply cannot fire it a
                    // second time.
                    ValueEncoder dispatcher = UploadForm.getCallback(this.host);
                    UploadForm.setCallbackFor(this.host, null);
                    
                    dispatcher.putPair(17, UploadForm.getCallbackData(this.host), this);
                    
                    if (opt == 0) {
                        return result;
                    }
                }
                
                // Any other statusValue ends the upload: the session handles the message, the
                // previous screen is shown, the session is paused, and running and finished are
                // both cleared.
                this.session.handleServerMessage(false, responseText);
                
                Display.getDisplay(UploadForm.getMidlet(this.host)).setCurrent(UploadForm.getPrevious(this.host));
                this.session.onPause();
                this.running = false;
                finished = false;
                result = false;
                
                MainMidlet.showInfoOn("Upload terminated: " + SessionManager.errorMessage, UploadForm.getPrevious(this.host));
                if (opt == 0) {
                    return result;
                }
            }
            
            // Extract byte offset and reset buffer if needed
            String offsetString = HttpParser.getHeaderValue(responseText, "off");
            
            // The server's confirmed offset becomes bytesSent. The upload buffer is cleared only
            // when that offset covers every byte counted: off 15360 with totalBytes 15360 clears
            // it, while 10240 keeps it for replay. A value that is not a number throws and is
            // caught below.
            if (offsetString != null) {
                UploadForm.setBytesSent(this.host, Integer.parseInt(offsetString));
                
                // Keeping the buffer when the offset lags lets the next transfer call replay the
                // unconfirmed bytes.
                if (UploadForm.getBytesSent(this.host) >= UploadForm.totalBytes) {
                    UploadForm.getUploadBuffer(this.host).reset();
                }
            }
            
            // A reply that passes every check returns true, even when it has no "off" value.
            return true;
        } catch (Exception generalError) {
            // Any exception marks the connection lost and sets finished so run() starts a new
            // round; pendingData is dropped so the next request is rebuilt.
            UploadForm.errorCode = 1;
            ErrorStats.transferFailures++;
            finished = true;
            this.pendingData = null;
            return result;
        }
    }

    /**
     * Stops the worker: clears running, wakes any 10 ms poll with notify, then waits up to 5
     * seconds for the notify at the end of run(). It returns at once when the worker is not
     * running, and an interrupted wait is ignored.
     */
    public void cancel() {
        if (!this.running) {
            return;
        }

        this.running = false;

        // This notify wakes a read helper that is sleeping on the lock, so it sees running cleared
        // on its next check.
        synchronized (this.lock) {
            this.lock.notify();
        }

        try {
            synchronized (this.lock) {
                this.lock.wait(5000L);
            }
        } catch (Exception waitError) {
        }
    }

    /**
     * Worker body: resets the progress counters, claims the session, runs session rounds, then
     * turns off the backlight flashing, closes the shared input and upload buffer, and notifies
     * the lock.
     */
    public void run() {
        BacklightFlasher backlight = BacklightFlasher.getInstance();

        Log.enter(6);
        // Confirmed bytes, the progress count and, below, totalBytes all start at zero for each
        // run, so send(byte[]) builds a fresh transfer request.
        UploadForm.setBytesSent(this.host, 0L);
        UploadForm.progressCount = 0;

        this.session = SessionManager.getInstance();
        // running is set only after the session is claimed; until then cancel() returns without
        // doing anything.
        this.session.claimThread();
        this.running = true;

        // The backlight is held on and flashing only while the rounds run, and the same option
        // turns it off again after them.
        if (OptionsForm.keepBacklight) {
            backlight.requestSleep();
            backlight.enableFlash();
        }

        UploadForm.totalBytes = 0L;

        // Each round clears finished, waits for the session login, points the session's status
        // output at the host's progress listener and hands this thread to runLoop.
        do {
            this.finished = false;
            this.session.awaitLogin();
            this.session.setStatusSink(UploadForm.getProgressListener(this.host));
            this.session.runLoop(this);

            if (!this.finished || !this.running) {
                break;
            }
        } while (true);

        if (OptionsForm.keepBacklight) {
            backlight.cancelSleep();
            backlight.disableFlash();
        }

        // Cleanup steps run in order, and an exception in one skips the ones after it. The upload
        // buffer is set to null, so it has to be replaced before transfer runs again.
        try {
            UploadForm.closeSharedInput();
            UploadForm.getUploadBuffer(this.host).close();
            UploadForm.setUploadBuffer(this.host, null);
            System.gc();
        } catch (Exception ignored) {
            // Cleanup errors intentionally ignored
        }

        // Wakes a cancel() call that is waiting for the worker to end.
        synchronized (this.lock) {
            this.lock.notify();
        }

        Log.leave(6);
    }

    /**
     * Gives other classes the session this worker uses; it is null until run() begins.
     */
    static SessionManager getSession(FileUploadThread thread) {
        return thread.session;
    }

    /**
     * Closes the shared network connection, the same call transfer makes before reconnecting.
     */
    public void release() {
        NetworkConnection.disconnect();
    }

    /**
     * Sets the address that transfer sends to, which UploadForm.getServerUrl reads.
     */
    public void setUrl(String url) {
        this.host.setServerUrl(url);
    }

    // Intentionally empty
    public void onMessage(String message) {
    }

    /**
     * Acts on the reply currently held by HttpParser without sending anything. With delay 0, a
     * statusText ends the call after the session handles it. A "BPAR" value that meets the
     * completion test returns with nothing done. Any other statusValue is handled and shown.
     * Otherwise an "off" value updates the confirmed byte count.
     */
    public void handleStatus() {
        int delay = BacklightFlasher.delayMillis;

        String body = HttpParser.decodeBody();

        if (HttpParser.statusText != null) {
            this.session.handleServerStatus(false);
            if (delay == 0) {
                return;
            }
        }

        if (HttpParser.statusValue != null) {
            if (HttpParser.statusValue.equals("BPAR")) {
                if (UploadForm.totalBytes + SessionManager.transferLimit >= UploadForm.expectedBytes) {
                    return;
                }
            }

            this.session.handleServerMessage(false, body);
            MainMidlet.showInfoOn(SessionManager.errorMessage, UploadForm.getPrevious(this.host));
            if (delay == 0) {
                return;
            }
        }

        // A malformed "off" value is ignored, and the confirmed byte count keeps its old value.
        String offsetStr = HttpParser.getHeaderValue(body, "off");

        if (offsetStr != null) {
            try {
                UploadForm.setBytesSent(this.host, Integer.parseInt(offsetStr));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs a whole upload. A non-null outboundData is kept as pendingData and sent as the only
     * request. A null one means the data source is chosen below, an opening request is sent, and
     * chunks follow until the data is done, the worker stops or a send fails. uploadActive is true
     * only while this runs.
     */
    public void send(byte[] outboundData) {
        int opt = BacklightFlasher.delayMillis;
        // Error and retry counters are reset at the start of every upload.
        UploadForm.errorCount = 0;
        UploadForm.retryCount = 0;
        this.pendingData = outboundData;
        UploadForm.uploadActive = true;

        // inputStream stays null when a prebuilt request is sent, since no data follows it.
        InputStream inputStream = null;
        long contentLength = 0L;

        try {
            // Determine the source of data: pending data, in-memory buffer, shared input or file. The
            // in-memory buffer's stream becomes the shared input, so a later round goes on from it.
            if (null != this.pendingData) {
                outboundData = this.pendingData;
            } else {
                // The byte array is used only when no shared input exists yet, so a later round
                // reads on from the same stream. Its length sets the expected size, and the file
                // path is built from the title and MIME type so the extension logic below works.
                if (null != UploadForm.getData(this.host) && null == UploadForm.getSharedInput()) {
                    inputStream = new ByteArrayInputStream(UploadForm.getData(this.host));
                    UploadForm.setSharedInput(inputStream);
                    contentLength = UploadForm.getData(this.host).length;
                    UploadForm.expectedBytes = (int) contentLength;
                    UploadForm.setFilePath(this.host, this.host.title + "." + this.host.mimeType);
                } else if (null != UploadForm.getSharedInput()) {
                    inputStream = UploadForm.getSharedInput();
                    contentLength = UploadForm.expectedBytes;
                } else {
                    // A file is opened for reading, its stream becomes the shared input, and its
                    // size sets the expected size. The connection is closed once the stream is
                    // open.
                    Connection fileConnection = FileUtil.openConnection(UploadForm.getFilePath(this.host), Connector.READ);

                    if (null == fileConnection) {
                        if (opt == 0) {
                            return;
                        }
                    }

                    inputStream = FileUtil.openInputStream(fileConnection);
                    UploadForm.setSharedInput(inputStream);
                    contentLength = FileUtil.getFileSize(fileConnection);
                    UploadForm.expectedBytes = (int) contentLength;
                    fileConnection.close();
                }

                // Show file details and build appropriate request
                UploadForm.showDetailsOf(this.host, contentLength, false);

                // The extension is the text after the last dot, so "/a/song.mp3" gives "mp3". A
                // path without a dot yields the whole path, since lastIndexOf returns -1.
                String fileExtension = UploadForm.getFilePath(this.host).substring(
                        UploadForm.getFilePath(this.host).lastIndexOf('.') + 1);

                String filePath = UploadForm.getFilePath(this.host);
                int separatorIndex = filePath.lastIndexOf('/');

                if (separatorIndex != -1) {
                    String realFileName = filePath.substring(separatorIndex + 1);
                }

                // A fresh upload builds the full transfer request. A resumed one echoes the upload
                // URL kept in UploadForm.uploadUrl.
                if (0L == UploadForm.totalBytes) {
                    outboundData = this.session.buildTransferRequest(
                            this.host.title,
                            this.host.description,
                            this.host.category,
                            fileExtension,
                            contentLength,
                            this.host.tags,
                            DetailsForm.pinValue);
                } else {
                    outboundData = this.session.buildEchoRequest(UploadForm.uploadUrl);
                }
            }

            // Initial upload transfer
            boolean initialTransfer = false;

            try {
                // The opening request goes out with chunk size 0 and no stream, so only the
                // request body is written, and it is labelled with the confirmed byte count as its
                // offset.
                initialTransfer = transfer(
                        UploadForm.getServerUrl(this.host),
                        UploadForm.getBytesSent(this.host),
                        0,
                        outboundData,
                        null,
                        DownloadForm.useHttp);
            } catch (Exception transferError) {
                ErrorStats.sendFailures++;
                ErrorStats.lastError = transferError.toString();
            }

            // A failed opening request ends the upload, and the counters in ErrorStats show the
            // cause.
            if (!initialTransfer && opt == 0) {
                return;
            }

            // A prebuilt request is sent on its own
            if (null != this.pendingData) {
                if (opt == 0) {
                    return;
                }
            }

            // The server answers with the upload URL; otherwise a resumed upload stops here
            resume: {
                // The reply to the opening request is read from HttpParser's current body.
                String uploadUrl = HttpParser.getHeaderValue(HttpParser.decodeBody(), "url");

                if (uploadUrl != null) {
                    // The upload URL is kept in UploadForm.uploadUrl and passed to each later send().
                    UploadForm.uploadUrl = uploadUrl;
                    if (opt == 0) {
                        break resume;
                    }
                }

                // A resumed upload with no URL in the reply clears finished, so run() does not
                // start another round.
                if (UploadForm.totalBytes > 0L) {
                    this.finished = false;
                    if (opt == 0) {
                        return;
                    }
                }
            }

            // Every chunk is the transfer limit long, except that the last one is cut to what
            // remains.
            int transferLimit = SessionManager.transferLimit;
            int chunkSize = transferLimit;

            // Main chunk upload loop
            while (true) {
                this.running = true;

                // Realigns the written count with the confirmed count whenever they differ. If the
                // confirmed count lags by more than one transfer limit, the upload stops with a
                // message. With a limit of 5120 and totalBytes 20480, a confirmed 10240 stops it,
                // because 10240 < 15360. A confirmed 16384 sets totalBytes to 16384.
                if (0L == UploadForm.getBytesSent(this.host) && UploadForm.totalBytes != 0L
                        || UploadForm.totalBytes != UploadForm.getBytesSent(this.host)) {
                    if (UploadForm.getBytesSent(this.host) < UploadForm.totalBytes - SessionManager.transferLimit) {
                        MainMidlet.showInfoOn("Upload failed, please try later", UploadForm.getPrevious(this.host));
                        if (opt == 0) {
                            break;
                        }
                    }
                    UploadForm.totalBytes = UploadForm.getBytesSent(this.host);
                }

                // Shrink the last chunk to the remaining data
                if (UploadForm.totalBytes + transferLimit > contentLength) {
                    // With bytes waiting in the upload buffer, the chunk size is their count, so
                    // the Content-Length matches the replay. Otherwise it is the remainder: 30000
                    // - 25600 = 4400 when the limit is 5120.
                    if (UploadForm.getUploadBuffer(this.host).size() > 0) {
                        chunkSize = UploadForm.getUploadBuffer(this.host).size();

                        if (opt != 0) {
                            chunkSize = (int) (contentLength - UploadForm.totalBytes);
                        }
                    } else {
                        chunkSize = (int) (contentLength - UploadForm.totalBytes);
                    }
                }

                // Transfer chunk to server
                boolean transferCompleted = send(
                        UploadForm.uploadUrl,
                        UploadForm.getBytesSent(this.host),
                        chunkSize,
                        inputStream);

                // A cancel during the chunk ends the loop without marking the upload failed.
                if (!this.running && opt == 0) {
                    break;
                }

                // After a successful chunk, reaching the content length completes the upload;
                // otherwise the written count becomes the confirmed count, the retry count resets,
                // and the next chunk starts.
                if (transferCompleted) {
                    if (UploadForm.totalBytes >= contentLength) {
                        // Upload completed successfully
                        this.running = false;
                        // Clearing the byte array keeps a later send(byte[]) from reusing it as a
                        // data source.
                        UploadForm.setData(this.host, null);
                        this.host.setTitle("Upload completed [" + (UploadForm.totalBytes / 1024L) + "K]");
                        UploadForm.showDetailsOf(this.host, contentLength, true);
                        UploadForm.uploadFinished = true;
                        MainMidlet.vibrateAndBeep();

                        // The upload is complete either way; the callback only fires when one is
                        // registered, and it is then cleared so it fires once.
                        if (UploadForm.getCallback(this.host) == null) {
                            break;
                        }

                        UploadForm.getCallback(this.host).putPair(
                                17,
                                UploadForm.getCallbackData(this.host),
                                this);
                        UploadForm.setCallbackFor(this.host, null);

                        if (opt == 0) {
                            break;
                        }
                    }
                    
                    // The written count is taken as confirmed here; the next pass also compares it
                    // with any "off" value the reply set.
                    UploadForm.setBytesSent(this.host, UploadForm.totalBytes);
                    UploadForm.retryCount = 0;

                    if (opt == 0) {
                        continue;
                    }
                }

                if (this.running) {
                    UploadForm.setBytesSent(this.host, UploadForm.totalBytes);

                    // Only a lost connection (errorCode 1) sets finished so that run() repeats.
                    // Any other failure ends the upload.
                    if (1 != UploadForm.errorCode) {
                        break;
                    }

                    this.finished = true;

                    if (opt == 0) {
                        break;
                    }
                }

                // A failed chunk with running already cleared stops the worker without setting
                // finished, so run() ends.
                this.running = false;
                break;
            }
        } catch (Exception errorException) {
            // Errors end the upload with the failure message
            MainMidlet.showInfoOn("Upload failed, please try later", UploadForm.getPrevious(this.host));
        } finally {
            // Cleared on every exit, including the early returns and the exception path.
            UploadForm.uploadActive = false;
        }
    }
}
