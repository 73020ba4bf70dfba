/*
 * Downloads a media reply over the session's network connection and turns it into clips, which go
 * either to a record store through in-memory buffers or to files. send() loops over requests made
 * by download() and sendRequest(), each resuming at the clip position reached so far. sendRequest
 * parses the status line and an 8 byte reply header and decodes the body, then passes the clip
 * list to readHeader and the clip data to writeSegment, one segment at a time. Progress lives in
 * static fields of DownloadForm and HttpParser, such as the byte counter, clipTotal, dataEnd,
 * headerLength and errorCode, which these methods read and reset in turn. All waits are timed
 * waits on one lock, so cancel() and wakeWaiters() can end them, while the active and retry flags
 * decide whether loops stop or start again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public class DownloadThread extends Thread implements Cancelable{


    /**
     * The form whose url, label, buffer and display are reached through DownloadForm's static
     * accessors; it also receives the progress messages logged here.
     */
    private final DownloadForm owner;
    /**
     * Cleared to stop work: every polling loop and most steps of sendRequest check it, and send()
     * sets it again before each request.
     */
    public boolean active;

    private SessionManager session;

    /**
     * When set, send() sends these bytes as the request instead of a built status request, and
     * stops after that one request.
     */
    private byte[] preloaded;

    /**
     * Set by error paths that want another attempt; run() repeats the session loop while it and
     * active are both true, and send() stops when it is false after a failed request.
     */
    private boolean retry;
    /**
     * Clip-relative byte position that send()'s next request resumes at; after each request it is
     * moved to clipTotal.
     */
    private int offset;
    /**
     * Monitor for every timed wait in this class, so wakeWaiters() and cancel() can cut any of
     * them short.
     */
    private Object lock;
    /**
     * Set once reply bytes are read by readHeader or writeSegment; only the constructor sets it
     * false.
     */
    public boolean dataReceived;


    public DownloadThread(DownloadForm owner) {
        this.owner = owner;
        dataReceived = false;
        lock = new Object();
        session = null;

        preloaded = null;
        retry = true;
        offset = 0;

    }




    /**
     * notify wakes at most one thread waiting on lock and ends its wait early; if no wait is in
     * progress, the wakeup is lost.
     */
    public void wakeWaiters(){
        synchronized(lock){
            lock.notify();
        }
    }


    /**
     * Builds the request for clip position pos, or uses preloaded, resets the byte counter and
     * runs sendRequest on the form's url. Any exception becomes a false result that is counted in
     * ErrorStats.
     */
    public boolean download(int pos){

        boolean done = false;
        // Reset first, so errorCode reflects only this attempt when send reads it.
        DownloadForm.errorCode = 0;

        byte[] buf = null;
        if(null == preloaded){
            if(pos > 0){
                // Clip offsets exclude the list header, so the header size kept in headerLength is
                // added back. For example, an 8 byte header plus two 8 byte entries gives headerLength
                // 24, so resuming at clip byte 1000 asks for byte 1024.
                buf = session.buildStatusRequest(pos + DownloadForm.headerLength);
            }
            else{
                buf = session.buildStatusRequest(pos);
            }
        }
        else{
            buf = preloaded;
        }

        try{
            // The counter counts every reply byte read from here on, so the contentLength checks
            // compare against the bytes of this reply only.
            DownloadForm.setCounter(0);


            done = sendRequest(DownloadForm.getUrl(owner), pos, buf, DownloadForm.useHttp);

        }
        catch(Exception e){

            ErrorStats.total++;

            ErrorStats.lastError = e.toString();

            done = false;
        }

        if(!done){
            DownloadForm.getMidlet(owner);
            if(MainMidlet.cacheEnabled && 1 == OptionsForm.bufferOption){
  
            }
        }

        return done;
    }

    /**
     * Parses a list reply: an 8 byte header whose bytes 0 to 2 must be REV, byte 3 a version of 1
     * or 2, byte 4 the clip count and bytes 5 to 7 the file type, then 8 bytes per clip. It
     * rebuilds the clip list, then stores the header and list in the record store (cache) or in an
     * output file. Returns true only when all of that worked; bad media ends in false with
     * errorCode 5, and a caught exception also gives false.
     */
    private boolean readHeader(InputStream in){
       boolean done = false;
       int badMedia = 0;
       int next = 0;

        // headerLength is reset here and counts every header and list byte read, which is the amount
        // later subtracted from dataEnd.
        DownloadForm.headerLength = 0;
        byte[] lstBuffer = new byte[8];
        byte[] hdrBuffer = new byte[8];

        try{
            int want = lstBuffer.length;
            int got=0;


            // The clip list is rebuilt from this reply, so entries from an earlier list are
            // dropped first.
            DownloadForm.getClips().removeAllElements();


            int read = 0;
            // got is where the next read lands and want is how many bytes the current buffer still
            // needs; short reads only move got forward.
            while((read = in.read(lstBuffer, got, lstBuffer.length - got)) != -1){

    if(!this.active){
        done = false;
        break;
    }



                DownloadForm.headerLength += read;


                DownloadForm.addCounter(read);

                this.dataReceived = true;

                want -= read;

                // For example, a first read of 5 bytes leaves want 3 and got 5, so the next read
                // fills bytes 5 to 7.
                if(want > 0){
                    got = lstBuffer.length - want;
                    continue;
                }

                // next counts finished stages: 0 while the fixed header is read, 1 while the clip
                // entries are read, 2 once both are in.
                switch(next){
                    case 0 : {

                        // the list header starts with the "REV" magic
                        if(lstBuffer[0] != (byte)'R' || lstBuffer[1] != (byte)'E' || lstBuffer[2] != (byte)'V'){
                            badMedia = 1;
                            break;
                        }

                        // A byte is signed, so a count byte of 0x80 or more gives a negative
                        // count, which the check after the version switch rejects.
                        DownloadForm.count = lstBuffer[4];
                        // Bytes 5 to 7 are taken one char each as a three letter file type.
                        DownloadForm.fileType = "" + (char)lstBuffer[5];
                        DownloadForm.fileType = DownloadForm.fileType + (char)lstBuffer[6];
                        DownloadForm.fileType = DownloadForm.fileType + (char)lstBuffer[7];

                        DownloadForm.logger.setTitle(DownloadForm.fileType);

                        switch(lstBuffer[3]){
                            case 0x01 : 
                                break;
                            case 0x02 : 

                                // version 2 carries the clip count in 4 extra bytes
                                hdrBuffer = new byte[12];

                                byte[] tmp = new byte[4];

				if((read = in.read(tmp, 0, tmp.length)) != -1){

                                    int more;
                                    while(read < tmp.length && (more = in.read(tmp, read, tmp.length - read)) > 0){
                                        read += more;
                                    }

                                    if(read != tmp.length){
                                        badMedia = 1;
                                        break;
                                    }


                                    DownloadForm.headerLength += read;

                                    DownloadForm.addCounter(read);

                                    // Big-endian count. A set top bit makes it negative and
                                    // rejects the list. The four bytes may come in several reads;
                                    // a stream that ends before them is treated as bad media.
                                    DownloadForm.count = (0xff & tmp[0]) << 24 | (0xff & tmp[1]) << 16
                                            | (0xff & tmp[2]) << 8 | (0xff & tmp[3]);

                                    System.arraycopy(tmp, 0, hdrBuffer, 8, tmp.length);


                                }
                                else{
                                    badMedia = 1;
                                    break;
                                }

                                break;
                            default :
                                badMedia = 1;
                                break;
                        }
                        // next moves on even for bad media; the check that follows then ends the
                        // stage, and the loop stops with errorCode 5. The count times 8 is worked
                        // out as a long, so a large count cannot wrap; for example, a count of
                        // 300000000 asks for 2400000000 bytes and is rejected.
                        next++;

                        // the list needs 8 bytes per clip and has to fit in memory
                        if(badMedia == 1 || DownloadForm.count < 0
                                || (long)DownloadForm.count * 8 > Log.freeMemory()){
                            badMedia = 1;
                            break;
                        }

                        // The fixed 8 header bytes go first in hdrBuffer, ahead of any version 2
                        // count bytes.
                        System.arraycopy(lstBuffer, 0, hdrBuffer, 0, lstBuffer.length);

                        // The same read loop now fills the entries; with a count of 0 the buffer
                        // is empty, and a read of length 0 returns 0 under InputStream's contract,
                        // so this stage completes at once.
                        lstBuffer = new byte[DownloadForm.count * 8];

                        want = lstBuffer.length;
                        got = 0;

                        break;
                    }
                    case 1 : {

                        // length sums the sizes of the earlier entries and is passed to each
                        // block; for sizes 100 and 200 the two blocks get 0 and 100.
                        int length = 0;

                        // each entry holds a 4 byte size and a 4 byte offset
                        for(int i=0;i<DownloadForm.count;i++){

                            // Both fields are big-endian; for bytes 00 00 01 00 the size is 256.
                            int size = 0;
                            size |= (lstBuffer[i * 8 + 0] & 0xFF);
                            size <<= 8;
                            size |= (lstBuffer[i * 8 + 1] & 0xFF);
                            size <<= 8;
                            size |= (lstBuffer[i * 8 + 2] & 0xFF);
                            size <<= 8;
                            size |= (lstBuffer[i * 8 + 3] & 0xFF);

                            int offset = 0;
                            offset |= (lstBuffer[i * 8 + 4] & 0xFF);
                            offset <<= 8;
                            offset |= (lstBuffer[i * 8 + 5] & 0xFF);
                            offset <<= 8;
                            offset |= (lstBuffer[i * 8 + 6] & 0xFF);
                            offset <<= 8;
                            offset |= (lstBuffer[i * 8 + 7] & 0xFF);



                            ByteBlock clip = new ByteBlock(size, offset, (DownloadForm.fileType), length, i + 1);

                            DownloadForm.getClips().addElement(clip);

                            length += size;
                        }



                        // Written clip data starts at zero for a fresh list.
                        DownloadForm.clipTotal = 0;


                        next++;

                        // Sizes are shown in kilobytes rounded up; a total of 2049 bytes shows as
                        // 3 K.
                        int bytes = length / 1024;

                        if(length % 1024 > 0){
                            bytes++;
                        }

                        DownloadForm.logger.appendLine("Length: " + bytes + " K");

           
                        break;
                    }
                }
                if(badMedia == 1){

                    DownloadForm.errorCode = 5;
                    break;
                }


                // Both stages are done; the header and list are saved, and the loop ends here in
                // every case.
                if(2 == next){


                    DownloadForm.getMidlet(owner);
                    if(MainMidlet.cacheEnabled){

                        // A missing store or an addRecord result of 0 leaves done false.
                        RecordStore rs = Storage.openStore("clip.rev");
                        if(null == rs){
                            break;
                        }


                        // The stored record is the header bytes followed by the entry bytes,
                        // exactly as they were read.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        baos.write(hdrBuffer);
                        baos.write(lstBuffer);


                        byte[] msg = baos.toByteArray();
                        int index = rs.addRecord(msg, 0, msg.length);
                        if(index == 0){
                            break;
                        }


                        done = true;
                        
                    }
                    else{

                        // Streams left open by an earlier download are closed before new ones
                        // replace them.
                        if(DownloadForm.getOutput() != null){
                            DownloadForm.getOutput().close();
                            DownloadForm.setOutput(null);
                        }
                        if(DownloadForm.getInput() != null){
                            DownloadForm.getInput().close();
                            DownloadForm.setInput(null);
                        }

                        String url = null;
               		Connection conn = null;
                        boolean single = false;

                        // Inside this branch the cache is off, so a single clip is written
                        // straight to a file named 1 dot fileType, such as 1.3gp, and any other
                        // list goes to clip.rev.
                        if(1 == DownloadForm.count && !MainMidlet.cacheEnabled){
                            url = Settings.baseUrl + "1." + DownloadForm.fileType;
                            single = true;
                        }
                        else {
                            url = Settings.baseUrl + "clip.rev";  
                        }


                        conn = FileUtil.createFile(url);
                        DownloadForm.setOutput(FileUtil.openOutputStream(conn));
                        DownloadForm.setInput(FileUtil.openInputStream(conn));

                        // Only the connection object is closed; the two streams opened from it
                        // stay in DownloadForm for the writes that follow.
                        conn.close();


                        // A multi-clip file starts with the same header and list bytes, and the
                        // input stream is asked to skip the same byte counts so that it stands
                        // after the list.
                        if(!single){
                            DownloadForm.getOutput().write(hdrBuffer);
                            DownloadForm.getOutput().write(lstBuffer);
                            DownloadForm.getOutput().flush();



                            DownloadForm.getInput().skip(hdrBuffer.length);



                            DownloadForm.getInput().skip(lstBuffer.length);
                        }
  
                        done = true;

                    }

                    break;
                }

            }
       }
       catch(Exception e){

       }

       if(done){
            // The clip list is handed to AppState only after a complete, stored list.
            AppState.setClips(DownloadForm.getClips());
       }

       return done;
    }

    /**
     * Walks the blocks, summing their lengths, and returns the first block whose running total
     * passes offset; with lengths 100 and 200, offset 150 gives the second block and an offset of
     * 300 or more gives null.
     */
    private ByteBlock findSegment(int offset){

        ByteBlock found = null;

        int sum = 0;
        for(int i=0;i<DownloadForm.getClips().size();i++){

            ByteBlock block = (ByteBlock)DownloadForm.getClips().elementAt(i);

            sum += block.length;

            if(offset < sum){
                found = block;
                break;
            }
        }
        return found;


    }

    /**
     * Polls available() in 10 ms waits on lock, so cancel() can wake it at once. With wait set, it
     * fills the buffer or stops at contentLength past bodyBase, the byte count read before the
     * reply's body. Without wait, it returns after the first bytes.
     * Returns -1 on cancel, a 16 s stall, a zero or end-of-stream read, or an exception.
     */
    private int readAvailable(InputStream in, byte[] buffer, boolean wait, int bodyBase){
        int size = -1;

                long stall = 0;
                int read = 0;
                long start = System.currentTimeMillis();


        try{

            total:
            while(true){

                // start is reset whenever stall is 0, so each successful read restarts the stall
                // window.
                if(0 == stall){
                    start = System.currentTimeMillis();
                }

                // An available() of 0 means nothing can be read without blocking, so the loop
                // waits instead of calling read.
                if(0 == (size = in.available())){
                    if(!wait && read > 0){
                        size = read;
                        break total;
                    }
                    // If the body is already used up, this returns read, which can be 0 when
                    // nothing arrived in this call; sendRequest treats that as a short read, and
                    // writeSegment treats it as the end of the reply.
                    if(HttpParser.contentLength > 0 && DownloadForm.counterValue() >= HttpParser.contentLength + bodyBase){
                        size = read;
                        break total;
                    }

                    synchronized(lock){
                        lock.wait(10);
                    }

                    if(!this.active){
                        size = -1;
                        break total;
                    }
                    stall = System.currentTimeMillis() - start;

                    // After 16 s without bytes, the read fails with errorCode 1 and retry set,
                    // which is the case send() backs off from; from 8 s on, each 10 ms poll also
                    // logs Retrying.
                    if(stall >= 16000){

                        this.retry = true;
                        DownloadForm.errorCode = 1;


                        size = -1;

                        ErrorStats.stalls++;
                        break total;
                    }
                    if(stall > 8 * 1000){
                        owner.logMessage("Retrying...");
                    }
                    continue;
                }

                stall = 0;

                int want;
                // want is capped to the free space, so a read never overruns buffer; for a 2048
                // byte buffer already holding 2000 bytes with 500 available, only 48 are read.
                if((want = size) > buffer.length - read){
                    want = buffer.length - read;
                }

                int count = in.read(buffer, read, want);

                if(count <= 0){
                    size = -1;
                    break total;
                }

                read += count;
                
                // Every byte read is added to the counter that the contentLength checks use.
                DownloadForm.addCounter(count);

                // Without wait, one successful read is enough.
                if(read >= buffer.length || !wait){
                        size = read;
                        break total;
                }
                else if(HttpParser.contentLength > 0 && DownloadForm.counterValue() >= HttpParser.contentLength + bodyBase){
                        size = read;
                        break total;
                }
            }

        }
        catch(IOException e){

            this.retry = true;
            DownloadForm.errorCode = 1;

            return -1;
        }
        catch(Exception e){


            // Other exceptions, such as an interrupted wait, give errorCode 3 and leave retry as
            // it was.
            DownloadForm.errorCode = 3;



            String msg = e.toString();

            ErrorStats.timeouts++;
            ErrorStats.lastError = msg;

            return -1;
        }
        return size;
    }

    /**
     * Reads one byte for the status line parser, polling available() like readAvailable with the
     * same 8 s and 16 s limits; returns the byte, or -1 on end of stream, cancel, stall or error.
     */
    private int readOneByte(InputStream in){

        int data = -1;

        long stall = 0;
        long start = System.currentTimeMillis();
        try{

            while(true){

                if(0 == stall){
                    start = System.currentTimeMillis();
                }

                if(0 != in.available()){
                    stall = 0;

                    data = in.read();

                    if(data != -1){
                        // Only real bytes are counted, so the counter after the status line equals
                        // the bytes read before the body.
                        DownloadForm.nextCounter();
                    }
                                
                    break;

                }
                else{
                    synchronized(lock){
                        lock.wait(10);
                    }

                    if(!this.active){
                        data = -1;
                        break;
                    }

                    stall = System.currentTimeMillis() - start;

                    if(stall >= 16000){
                        this.retry = true;
                        DownloadForm.errorCode = 1;

 
                        data = -1;
                        ErrorStats.stalls++;
                        ErrorStats.lastError = "Timing Out";
                        break;
                    }
                    if(stall > 8 * 1000){
                        owner.logMessage("Retrying...");
                    }
                }
            }

        }
        catch(IOException e){

            this.retry = true;
            DownloadForm.errorCode = 1;

            return -1;
        }
        catch(Exception e){
            owner.logMessage("readIfAvailable:" +  e);

            // Unlike readAvailable, a non-IO failure here also gives errorCode 1, so sendRequest
            // retries a status line that was cut short this way.
            DownloadForm.errorCode = 1;

            ErrorStats.readErrors++;
            ErrorStats.lastError = e.toString();

            return -1;
        }
        return data;
    }

    /**
     * Copies one segment starting at offset, a clip-relative byte position, into memory (cache) or
     * the open output file. Returns true when the segment is complete or the reply's bytes are
     * used up; bodyBase is the byte count read before the reply's body, as in sendRequest.
     */
    private boolean writeSegment(int offset, InputStream in, int bodyBase){

        boolean done = false;

        try{


           ByteBlock block = findSegment(offset);

           if(null == block){


               // An offset past every block stops the download without a retry.
               this.retry = false;

               DownloadForm.logger.clear();
               MainMidlet.showInfoOn("Error in media, download aborted", DownloadForm.getDisplayable(owner));
               return done;
           }

           // base is offset's distance from the block's offset field; a negative base also ends
           // the call without a retry, and a base at or past the block's length counts as already
           // done.
           int base = offset - block.offset;
           if(base < 0){
               this.retry = false;
               return done;
           }

            if(base >= block.length){
                done = true;
                return done;
            }


            // A fresh memory buffer starts at a segment's first byte, or when none exists; a
            // resume inside a segment otherwise keeps adding to the current buffer.
            if(0 == base || null == DownloadForm.getBuffer(owner)){


                if(DownloadForm.getBuffer(owner) != null){
                    DownloadForm.getBuffer(owner).close();
                    DownloadForm.setBuffer(owner, null);
                }
                DownloadForm.setBuffer(owner, new ByteArrayOutputStream());
            }


            byte[] data = null;
            // Reads are at most 2048 bytes and never more than the rest of the segment; 500
            // remaining bytes give a 500 byte buffer.
            if(block.length - base < 2048){
                data = new byte[block.length - base];
            } 
            else{
                data = new byte[2048];
            }

            int size;
            // readAvailable without wait returns after each read, so each pass handles whatever
            // bytes have arrived.
            while((size = readAvailable(in, data, false, bodyBase)) != -1
                && this.active){

                this.dataReceived = true;

                DownloadForm.getMidlet(owner);
                if(MainMidlet.cacheEnabled){

                    // Each write keeps 8192 bytes free besides the chunk; if a collection does not
                    // free enough, the loop ends with done false and the partly filled buffer
                    // kept.
                    if(Log.freeMemory() < data.length + 8192){
                        //force garbage collection
                        System.gc();
                        if(Log.freeMemory() < data.length + 8192){
                            //memory is low
                            break;
                        }
                    }

                    DownloadForm.getBuffer(owner).write(data, 0, size);
                }
                else{
                    DownloadForm.getOutput().write(data, 0, size);

                }





                // clipTotal is the clip-relative position reached so far; the segment ends when it
                // reaches the block's offset plus its length.
                DownloadForm.clipTotal += size;
                
                if(DownloadForm.clipTotal >= block.offset + block.length){
                    int code = 0;

                    DownloadForm.getMidlet(owner);
                    if(MainMidlet.cacheEnabled){
                        byte[] toSave = DownloadForm.getBuffer(owner).toByteArray();





                        // While paused, the bytes go to a file named from dcPrefix, the block name
                        // and .3gp, and code stays 0.
                        if(MainMidlet.paused){
                            String fileName = MainMidlet.dcPrefix + block.name + ".3gp";
                            FileUtil.writeBytesToFile(toSave, fileName);
                        }
                        
                            if(!MainMidlet.paused){
                                code = Storage.saveClip("clip.rev", toSave, block.name);

                                // 0 means the clip could not be stored
                                if(0 == code){
                                    // With bufferOption 1, the clip stays on the block and
                                    // errorCode 4 is set; otherwise the buffer is dropped and the
                                    // loop ends with done false.
                                    if(1 == OptionsForm.bufferOption){
                                        // keep the clip in memory instead
                                        block.data = toSave;


                                        DownloadForm.errorCode = 4;

                                    }
                                    else{
                                        DownloadForm.getBuffer(owner).close();
                                        DownloadForm.setBuffer(owner, null);



                                        break;

                                    }

                                }
                                else{
                                    DownloadForm.logger.setTitle(DownloadForm.fileType);
                                }
                            }
                            block.status = code;

                        DownloadForm.getBuffer(owner).close();
                        DownloadForm.setBuffer(owner, null);
                        
                    }
                    else{



                        // A single clip's file is complete at its end, so both streams close; for
                        // multi-clip files only the output is flushed, and it stays open for the
                        // next segment.
                        if(1 == DownloadForm.count){

                                if(DownloadForm.getOutput() != null){
                                    DownloadForm.getOutput().close();
                                    DownloadForm.setOutput(null);
                                }
                                if(DownloadForm.getInput() != null){
                                    DownloadForm.getInput().close();
                                    DownloadForm.setInput(null);
                                }

                        }
                        else{
                            DownloadForm.getOutput().flush();
                        }

                    }

                    done = true;
                    DownloadForm.logger.addClip(block.name, block.length);
                    break;
                }



                // Once the counter reaches the end of this reply's body, the segment counts as
                // done even if it is incomplete, and the caller decides whether to request more.
                if(DownloadForm.counterValue() >= HttpParser.contentLength + bodyBase){
                    done = true;
                    break;
                }

                // shrink the last read so it stops at the end of the segment
                if(DownloadForm.clipTotal + data.length > block.offset + block.length){
                    // For example, with the segment ending at 5000, clipTotal at 4000 and a 2048
                    // byte buffer, the next buffer holds 1000 bytes.
                    data = new byte[block.offset + block.length - DownloadForm.clipTotal];
                }
            }

        }
        catch(OutOfMemoryError e){
            // Running out of memory clears the log, asks for a collection and tells the user; done
            // stays false.
            DownloadForm.logger.clear();
            System.gc();
            MainMidlet.showInfoOn("System low on memory, please try later", MainMidlet.getInstance().getMainScreen().getBrowser().currentDisplayable());
        }
        catch(Exception e){

            ErrorStats.writeErrors++;
            ErrorStats.lastError = e.toString();
        }



        return done;
    }


	/**
	 * Only labels ending in .rev, .jpg or .jpeg pass; endsWith is case-sensitive, so .JPG fails.
	 */
	private boolean isSupportedMedia(){

		boolean valid = false;

		if(DownloadForm.getLabel(owner).endsWith(".rev") || DownloadForm.getLabel(owner).endsWith(".jpg")
                    || DownloadForm.getLabel(owner).endsWith(".jpeg")) {

			valid = true;
		}
		return valid;
	}

    /**
     * Sends one request and consumes its reply. The outer and inner loops each run once, and every
     * break just leaves early. With httpMode set, buf is written raw. Otherwise it gets a Content-Type
     * and Content-Length header. Returns true only when all wanted data, or the preloaded reply,
     * was handled.
     */
    boolean sendRequest(String req, int pos, byte[] buf, boolean httpMode) throws IOException{



        boolean done = false;
        InputStream in = null;
        // base becomes the counter value after the status line, so contentLength plus base is the
        // counter value at the end of the body; in httpMode it stays 0.
        int base = 0;


        try{
            while(true){
                if(pos > 0){


                    // Resume check: dataEnd is the reply's len plus pos, and headerLength counts
                    // the list header bytes, so their difference is the clip data still wanted.
                    // Once clipTotal reaches it, nothing is requested.
                    if(DownloadForm.clipTotal >= DownloadForm.dataEnd - DownloadForm.headerLength){
                        done = true;
                        break;
                    }

                }

                // A session still marked running has its old connection dropped before a new one
                // opens.
                if(this.session.isRunning()){
                    NetworkConnection.disconnect();
                }
                this.session.setRunning(true);

                if(!NetworkConnection.connect(req, httpMode)){
                    break;
                }

                if(!this.active) {
                    this.retry = false;

                    break;
                }

                if(httpMode){
                    NetworkConnection.getOutputStream().write(buf); 
                }
                else{
                    OutputStream out =  NetworkConnection.getOutputStream();

                    String type = "application/octetstream";

                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    // Content-Length counts only buf, the body of the request.
                    String tmp = WaitScreen.requestHeader + "Content-Type: " + type + "\r\n" + "Content-Length: " + buf.length + "\r\n";
                    request.write(tmp.getBytes());
                    request.write("\r\n".getBytes());
                    request.write(buf);
            
                    out.write(request.toByteArray());
                    out.flush();
                } 


                if(!this.active) {
                    break;
                }

                in = NetworkConnection.getInputStream();


                if(!httpMode){
                    HttpParser.resetLine();

                    // feed the response line to the parser until it is complete
                    int nextByte = readOneByte(in);

                    // readLineChar is fed until it returns false; a -1 from readOneByte is passed
                    // to it too.
                    while(true) {
                        if(HttpParser.readLineChar(nextByte)){
                            nextByte = readOneByte(in);
                        }
                        else break;
                    }

                    // errorCode 1 here means that reading the status line timed out or failed, so
                    // a retry is set; any other non-200 status stops without a retry.
                    if(HttpParser.statusCode != 200){

                        if(DownloadForm.errorCode == 1){
                            this.retry = true;
                            break; 
                        }
                        else{
                            this.retry = false;
                            break; 
                        }
                    }

                    if(!this.active) {
                        break;
                    }

                    base = DownloadForm.counterValue();
                }
                else{
                    HttpParser.statusCode = NetworkConnection.getResponseCode();
                    if(HttpParser.statusCode != 200){
                        
                        this.retry = false;
                        this.active = false;

                        DownloadForm.logger.clear();
                        MainMidlet.showInfoOn("Server failure", DownloadForm.logger.screen);
                        break;
                    }
                }


                // The body begins with an 8 byte header that HttpParser.parseHeader reads; fewer
                // bytes end this request with done false.
                byte[] header = new byte[8];

                int size;

                if((size = readAvailable(in, header, true, base)) < 8){
                    break;
                }

                if(!this.active){
                    break;
                }

                HttpParser.parseHeader(header);


                // Without httpMode, the body is read only when contentLength matches exactly. For
                // example, textLength 20, encryptedLength 30 and dataLength 5000 need a
                // contentLength of 5058, and the body read is 50 bytes.
                if(httpMode || HttpParser.contentLength == 8 + HttpParser.textLength + HttpParser.encryptedLength + HttpParser.dataLength) {
                    // Only the text and encrypted parts are read here; the data part stays in the
                    // stream for writeSegment.
                    byte[] body = new byte[HttpParser.textLength + HttpParser.encryptedLength];

                    if((size = readAvailable(in, body, true, base)) < body.length){


                        break;

                    }

                    if(!this.active){
                        break;

                    }

                    HttpParser.setData(body);

                    alt:
                    while(true) {

                    HttpParser.getDataString();

                    String response = HttpParser.decodeBody();

                    if(response != null && response.length() > 200){

                    }



                    // The caption is cleared for each reply and set only when the decoded body has
                    // a cid value.
                    this.session.setMenuCaption(null);

                    if(response != null){
                        String tmp = HttpParser.getHeaderValue(response, "cid");
                        if(tmp != null){
                            this.session.setMenuCaption(tmp);
                        }
                    }

                    // A status text goes to the session; when handleServerStatus returns true,
                    // retry is set, and otherwise retry stays as it was.
                    if(HttpParser.statusText != null){

                        if(!this.session.handleServerStatus(false)){

                            break; 

                        }

                        this.retry = true;
                        break; 
                    }

                    // A status value pauses the session and stops the download without a retry,
                    // showing the session's error message.
                    if(HttpParser.statusValue != null){

                        DownloadForm.logger.clear();

                        if(this.session.handleServerMessage(false, response)){

                        }


                        this.session.onPause();

                        this.active = false;
                        this.retry = false;

                        MainMidlet.showInfoOn(SessionManager.errorMessage, DownloadForm.logger.screen);

                        break; 
                    }


                    // A preloaded request ends once its reply is decoded; no clip data is read.
                    if(this.preloaded != null){
                        this.active = false;
                        done = true;
                        break; 
                    }

                    // parseInt throws when len is missing or not a number; the catch at the end
                    // then sets errorCode 1 without setting retry.
                    DownloadForm.dataEnd = Integer.parseInt(HttpParser.getHeaderValue(response, "len"));

                    // dataEnd becomes the absolute end of the clip data, and clipTotal restarts
                    // at the resume point.
                    DownloadForm.dataEnd += pos;

                    DownloadForm.clipTotal = pos;

                    new ByteArrayOutputStream();


	                if(!isSupportedMedia()){

		            DownloadForm.errorCode = 5;

                            MainMidlet.showInfoOn("Invalid media type, streaming aborted", DownloadForm.logger);

        		    break; 
		        } 


                    // Only a request from position 0 reads the list or sets up a plain file; a
                    // resume reuses the clips that are already set up.
                    if(0 == pos){



                        // A .rev label or a rev fileType means readHeader parses a clip list
                        // before any data.
                        if(DownloadForm.getLabel(owner).endsWith(".rev") || DownloadForm.fileType.equals("rev")){




                            if(!readHeader(in)){

                                ErrorStats.lastError = DownloadForm.getLabel(owner) + ": Invalid media file ";
                                // on to send's handling of errorCode 5, which reports the file
                                this.retry = true;
                                break; 
                            }


                            if(DownloadForm.fileType.equals("3gp")){
                                DownloadForm.logger.markReady();
                            }
                        }
                        else{

                        // A plain file has to fit in free memory as a whole; at position 0,
                        // dataEnd is exactly the reply's len.
                        if(Log.freeMemory() < DownloadForm.dataEnd){

                            this.retry = false;

                            DownloadForm.logger.clear();

                            MainMidlet.showInfoOn("Not enough memory to load this", DownloadForm.logger.screen);
                            break; 
                        }

                        DownloadForm.logger.setTitle(DownloadForm.fileType);


                        // The record store has to open even when the cache is off; a null store
                        // ends the request with done false.
                        if(null == Storage.openStore("clip.rev")){
                            break; 
                        }

                        // a plain file is handled as a single clip, with no header bytes
                        DownloadForm.getClips().removeAllElements();
                        DownloadForm.headerLength = 0;
                        // without the cache it is written to its own file, as a single clip is
                        if(!MainMidlet.cacheEnabled){
                            DownloadForm.count = 1;
                            Connection conn = FileUtil.createFile(Settings.baseUrl + "1." + DownloadForm.fileType);
                            DownloadForm.setOutput(FileUtil.openOutputStream(conn));
                            // the open stream keeps the file connection alive, as in readHeader
                            conn.close();
                        }


                        // The one block spans all dataEnd bytes from position 0.
                        ByteBlock block = new ByteBlock(DownloadForm.dataEnd, 0, DownloadForm.fileType, 0, 1);
                        DownloadForm.getClips().addElement(block);

                        }
                    }

                                    // If the counter already stands at the end of the body, the
                                    // reply carried no data for a non-empty single clip, so the
                                    // download stops without a retry.
                                    if(DownloadForm.dataEnd > 0 && 1 == DownloadForm.getClips().size()){

                                        if(DownloadForm.counterValue() == HttpParser.contentLength + base){



                                            DownloadForm.logger.clear();
                                            MainMidlet.showInfoOn("Server error, download aborted", DownloadForm.logger.screen);

                                            this.retry = false;
                                            break; 
                                        }
                                    }

                    // A false success skips writeSegment for one pass, so the loop goes back to
                    // waiting until a pending clip is reported.
                    boolean success = true;
                    int start = pos;
                    while(true){

                        if(success && !writeSegment(start, in, base)){

                            break;
                        }

                        success = true;
        
                        // The next segment starts where writing stopped.
                        start = DownloadForm.clipTotal;

                        // In buffered cache mode, each further segment is written only after a
                        // wakeup on lock or after an hour; cancel() also ends this wait.
                        if(MainMidlet.cacheEnabled && 1 == OptionsForm.bufferOption){
                            // wait until the player asks for the next segment
                            synchronized(lock){
                                lock.wait(1000 * 60 * 60);
                            }

                            if(!this.active){

                                break;
                            }

                            ByteBlock clip = (ByteBlock)DownloadForm.getClips().elementAt(AppState.currentIndex - 1);

                            // Both branches finish once start reaches the end of the clip data,
                            // which is dataEnd less headerLength.
                            if(start >= DownloadForm.dataEnd - DownloadForm.headerLength){

                                done = true;
                                break;
                            }

                            success = DownloadForm.hasPendingClip();
                        } 
                        else{
                            if(start >= DownloadForm.dataEnd - DownloadForm.headerLength){

                                done = true;
                                break;
                            }

                            // A used-up reply also returns true, which leaves send() to resume
                            // from clipTotal in a new request.
                            if(DownloadForm.counterValue() >= HttpParser.contentLength + base){


                                done = true;
                                break;
                            }
                        }

                    } 

                    break;
                    } 

                }

                break; 
            }


        }
        catch(IOException e){
            // An IOException asks for a retry; other exceptions only set errorCode 1, so send()
            // retries them only if retry was already set.
            this.retry = true;
            DownloadForm.errorCode = 1;

            ErrorStats.sessionErrors++;
        }
        catch(Exception e){

            DownloadForm.errorCode = 1;

            ErrorStats.sessionErrors++;
        }

        // Only a finished request marks the session idle; otherwise it stays running, and the next
        // request disconnects first.
        if(done){
            this.session.setRunning(false);

        }

        return done;

    }

    /**
     * Stops this thread's work, then waits up to 5 s on lock, so a notify, such as the one run()
     * sends when it ends, lets it return sooner. An inactive thread returns at once.
     */
    public void cancel(){
        if(!this.active){
            return;
        }
        owner.logMessage("Please wait...");

        this.active = false;

        wakeWaiters();

        try{
            synchronized(lock){
                lock.wait(1000 * 5);
            }
        }
        catch(Exception e){

        }

    }

    /**
     * Resets state and replaces the log screen with a new one. It fills the screen with the title
     * and either hot keys or the length taken from the menu entry, then shows it.
     */
    private void launchPlayer(){

        try{
            resetState();


	        if(null != DownloadForm.logger){
		    DownloadForm.logger.close();
                }


		DownloadForm.logger = AppState.create(DownloadForm.getMidlet(owner), DownloadForm.getDisplayable(owner), "", null);
		AppState.owner = this.owner;

                DownloadForm.logger.init();

                if(null == DownloadForm.getUrl(owner)){
                    // Without a url, the form uses the master url and nextPort joined by a colon.
                    DownloadForm.setUrlOf(owner, MainMidlet.masterUrl + ":" + MainMidlet.nextPort);
                }



                DownloadForm.logger.setSource(DownloadForm.getUrl(owner));           
                DownloadForm.logger.clearLines();
                DownloadForm.logger.setBusy(true);

                if(DownloadForm.fileType.equals("rev")){
                    DownloadForm.logger.appendLine("Buffering...");
                }
                else{
                    DownloadForm.logger.appendLine("Loading...");
                }

                
                String name = this.session.menu.getAttribute("n", this.session.menuIndex);

                DownloadForm.logger.appendLine("Title: " + name);

                this.session.menu.getAttribute("chan", this.session.menuIndex);

                if(DownloadForm.fileType.equals("rev")){
		    DownloadForm.logger.appendLine("Hot Keys:");
		    DownloadForm.logger.appendLine(" Up Arrow or 2: Volume UP");
		    DownloadForm.logger.appendLine(" Down Arrow or 8: Volume DOWN");
                }
                else{
		// len is rounded up to kilobytes, so 1500 bytes shows as 2 K; a missing or unparsable
		// value makes parseLong throw and shows 0 K.
		String realLength = this.session.menu.getAttribute("len", this.session.menuIndex);
				
		long tally = 0;
		try{
			long total = Long.parseLong(realLength);
			tally = total / 1024;

			if(total % 1024 > 0) {
				tally += 1;
			}

		} 
		catch(Exception e){
            

		}
				
		DownloadForm.logger.appendLine("Length: " + tally + " K");
                }

		AppState.frozen = false;
                
                    Display.getDisplay(DownloadForm.getMidlet(owner)).setCurrent(DownloadForm.logger);

	}
	catch(Exception e){
	    owner.logMessage("video launch: " + e.toString());
	}

    }

    /**
     * The session is only set here. Until launchFor has run, session stays null and run() or
     * send() cannot use it.
     */
    private void resetState(){
        offset = 0;
        DownloadForm.count = 0;
        this.session = SessionManager.getInstance();
    }

    /**
     * Each pass clears retry, queues pending action 6 and runs the session loop with this thread;
     * error paths that set retry make it run again while active stays true.
     */
    public void run(){

        Log.enter(2);


        this.session.claimThread();

        this.active = true;
       
        do {
            this.retry = false;

            this.session.setPendingAction(6);




            this.session.runLoop(this);
        }
        while(this.retry && this.active);

        // active is cleared and a waiter is woken, so a cancel() waiting on lock can return.
        this.active = false;


        Log.leave(2);
        wakeWaiters();
    }

    /**
     * Drops the shared network connection.
     */
    public void release(){
        NetworkConnection.disconnect();
    }

    /**
     * The download goes to the form's url.
     */
    public void setUrl(String url){
        DownloadForm.setUrlOf(owner, url);
    }

    public void onMessage(String msg){



    }

    public void onIdle(){
    }


    /**
     * Runs requests in a loop, each resuming at the offset field, until the data is complete, a
     * stop is requested, or no retry is wanted. The backoff below depends on errorCode, which
     * download() resets for each request.
     */
    public void send(byte[] data){

        // delay keeps its last value between failures; error codes other than 1 reuse it, starting
        // at 5 s.
        int delay = 5000;

        DownloadForm.lastIndex = 0;
        DownloadForm.failedRequests = 0;

        this.preloaded = data;


        String entry = null;
        try{
            entry = (String) this.session.getMenu().elementAt(this.session.getMenuIndex());
            // streamed media is handed to the player directly
            if(entry.startsWith("rtsp://")){
                Vector clips = new Vector();
                // A zero-length placeholder clip carries the stream's url to the log screen; no
                // request is made and downloading is not set.
                ByteBlock block = new ByteBlock(0, 0, "3gp", 0, 1);
                clips.addElement(block);
                AppState.setClips(clips);
                DownloadForm.logger.url = entry;
                DownloadForm.logger.addClip(block.name, block.length);
                return;
            }
        }
        catch(Exception e){
        }

        DownloadForm.downloading = true;



        try{

            downloads:
            while(true){




                // Each request resumes at offset, which resetState sets to 0.
                int pos = this.offset;

                this.active = true;
    
                boolean complete = download(pos);

                if(this.preloaded != null){
                    this.active = false;
                    this.preloaded = null;
                    break downloads; 
                }








                if(AppState.stopRequested){
                    this.active = false;
                    break downloads;
                }







                // A complete request with clip data still missing is followed by a new request
                // from clipTotal; in buffered cache mode send() returns instead.
                if(complete){

                    if(DownloadForm.clipTotal >= DownloadForm.dataEnd - DownloadForm.headerLength){

                        this.active = false;

                        break downloads;
                    }

                this.offset = DownloadForm.clipTotal;

                DownloadForm.failedRequests = 0;

                DownloadForm.getMidlet(owner);
                if(MainMidlet.cacheEnabled && 1 == OptionsForm.bufferOption){



                    break downloads; 
                }
                continue downloads; 
                }
                else if(!this.retry){
                    break downloads; 
                }
            
                else if(HttpParser.statusText != null && HttpParser.statusText.equals("KXPR")){

                    // A KXPR status text keeps the position reached and hands the connection error
                    // to the session, then ends this loop.
                    this.offset = DownloadForm.clipTotal;

                    this.session.onConnectionError(false);
                    this.session.setPendingAction(6);

                    break downloads; 
                }




                // This loop body runs once: each path ends with break, or, for errorCode 5, with
                // continue after active has been cleared.
                while(this.active){

                this.offset = DownloadForm.clipTotal;

                switch(DownloadForm.errorCode){
                    case 5 : {

                                this.active = false;

				NetworkConnection.disconnect();

                                MainMidlet.showInfoOn("Invalid file, download aborted", DownloadForm.logger);

                                continue;
                    }
                    case 4 : {
                        break;
                    }
                    case 1 : {
                        // back off a little longer on each retry
                        delay = 2000 * (DownloadForm.failedRequests % 4);
                        // failedRequests counting 0, 1, 2, 3 gives waits of 0, 2, 4 and 6 s, then
                        // 0 again; a delay of 0 skips the wait below.
                        DownloadForm.failedRequests++;
                        NetworkConnection.disconnect();
                        owner.logMessage("No data; waiting for " + (delay / 1000) + " sec");
                        break;
                    }
                    default : {
                        break;
                    }
                }

                try{
                    // The wait repeats only while the cache is on and the current clip's data is
                    // held in memory.
                    while(delay > 0){
                        
                    synchronized(lock){
                        lock.wait(delay);
                    }

                    if(!this.active){

                        break;
                    }

                    if(!MainMidlet.cacheEnabled || null == ((ByteBlock)DownloadForm.getClips().elementAt(AppState.currentIndex - 1)).data){
                        break;
                    }
                    }
                }
                catch(Exception e){
                }
                break;
                }

                // A stop during the wait or an errorCode 5 ends the loop; otherwise the next
                // request goes out.
                if(!this.active){




                    owner.logMessage("Download stopped");
                    break downloads;
                }

            }

        }
        catch(Exception e){

            DownloadForm.downloading = false;
        }
        finally{

        // downloading is cleared however the loop ends.
        DownloadForm.downloading = false;
        }
    }


    /**
     * Static entry point that runs launchPlayer on the given thread.
     */
    static void launchFor(DownloadThread thread){

    	thread.launchPlayer();

    }

}
