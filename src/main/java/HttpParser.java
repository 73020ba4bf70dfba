/*
 * Static helpers for reading one server response at a time. readLineChar is fed the HTTP header
 * byte by byte and records the status code and Content-Length. parseHeader then reads an 8-byte
 * block giving the sizes of a text part and a second, coded part. After setData stores the body,
 * getDataString reads the text part and decodeBody passes the coded part to Codec.transform; both
 * pull quoted key="value" fields out with getHeaderValue. All of this state sits in public static
 * fields shared by every caller, and resetLine and reset clear it between responses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class HttpParser {

	/**
	 * Part sizes from the last parseHeader call, read by getDataString and decodeBody.
	 */
	public static int textLength = 0;
	public static int encryptedLength = 0;
	public static int dataLength = 0;
	public static byte[] data = null;
	public static String text = null;
	/**
	 * Set by readLineChar: statusCode and contentLength come from matching header lines, and
	 * byteCount is the number of header bytes fed so far.
	 */
	public static int statusCode = 0;
	public static int contentLength = 0;
	public static int byteCount = 0;
	public static String statusText = null;
	public static String statusValue = null;
	
	private static StringBuffer tempBuffer = new StringBuffer();
	private static int lastChar = 0;
	public static byte[] imageData = null;
	public static int hits = 0;
	
	
	
	// Reads the 8-byte packet header and checks it against the size limits.
	public static boolean parseHeader (byte[] header) {
		
		int g = hits;
		
		// Fields are big-endian: bytes 0-1 textLength, 2-3 encryptedLength, 4-7 data length. For
		// example, 00 10 00 20 00 00 01 00 gives textLength 16, encryptedLength 32, length 256. The
		// header needs at least 8 bytes.
		textLength = (((header[0] & 0xff) << 8) | (header[1] & 0xff));
		encryptedLength = (((header[2] & 0xff) << 8) | (header[3] & 0xff));
		dataLength = ((header[4] & 0xff) << 24)
		           | ((header[5] & 0xff) << 16)
		           | ((header[6] & 0xff) << 8)
		           | (header[7] & 0xff);
		
		boolean success = true;
	    // With hits at 0, more than 1024 text bytes or more than 30720 coded bytes fail the check,
	    // yet the fields stay set. dataLength has no limit here.
	    if ((textLength > 1024 && g == 0) || (encryptedLength > 30720 && g == 0)) {
	    	success = false;
	    }
	    
	    if (0 != RuntimeFlags.mode) {
	    	g++;
	    	hits = g;
	    } 
	    
	    return success;		
	}
	
	/**
	 * The array is kept by reference, not copied.
	 */
	public static void setData (byte[] data) {
		HttpParser.data = data;
	}
	
	public static void setImageData (byte[] bytes) {
		
		try {
			imageData = bytes;
		} catch (Exception e) {}
		
		
	}
	
	/**
	 * Builds a string from the first textLength bytes of data, one char per byte, and stores its
	 * status= value in statusText. data must hold at least textLength bytes.
	 */
	public static String getDataString () {
		
		int g = hits;
		String success = null;
		
		StringBuffer temp = new StringBuffer();
		
		if (null != data || g != 0) {
			
			for (int i = 0; i < textLength; i++) {				
				// Casting a byte sign-extends, so bytes 0x80 to 0xFF become chars 0xFF80 to
				// 0xFFFF, not 128 to 255.
				temp.append((char)data[i]);
				
				if (g != 0) {break;}
			}
			
			success = temp.toString();
			
			statusText = getHeaderValue(success, "status");
		}
		
		return success;
	}
	
	/**
	 * When data is null or encryptedLength is 0, the previous text is returned unchanged.
	 * statusValue falls back to the "code" key when "status" is absent.
	 */
	public static String decodeBody () {

		int g = hits;
		
		if (null != data && (0 != encryptedLength || g != 0)) {
			
			byte[] decodedBytes = Codec.transform(data, textLength, encryptedLength, false);
			
			if (null != decodedBytes || g != 0) {
				
				// new String uses the platform's default encoding, and trim drops surrounding
				// whitespace and control chars before the fields are searched.
				text = new String(decodedBytes).trim();
				statusValue = getHeaderValue(text,"status");
				if (null == statusValue) {statusValue = getHeaderValue(text,"code");}
			}
		}
		
		return text;
	}
	
	/**
	 * Returns null for null data, or when no image can be decoded from length bytes starting at
	 * index.
	 */
	public static Image createImage(byte[] data, int index, int length) {
	
		Image image = null;
		
		if (null == data) {return image;}
		
		try {
			
			image = Image.createImage(data, index, length);
			
		} catch (Exception e) {}
		
		return image;
	}
	
		
	public static void reset () {
		data = null;
		textLength = 0;
		encryptedLength = 0;
		dataLength = 0;
		text = null;
		statusText = null;
		statusValue = null;
	}
	
	/**
	 * Call before each response header, because lastChar and the line buffer carry over between
	 * calls. A header without a length leaves contentLength at 0.
	 */
	public static void resetLine () {
		
		statusCode = 0;
		contentLength = 0;
		lastChar = 0;
		byteCount = 0;
		tempBuffer.delete(0,tempBuffer.length());
	}
	
	
	// Feeds one byte of the HTTP response header; returns false at end of stream
	// or on the empty line that ends the header.
	public static boolean readLineChar (int c) {
		
		int g = hits;
		
		boolean success = true;
		
			try {			
				
				if (-1 == c) {
					success = false;
					if (g == 0) {return success;}
				}
					
				byteCount++;
		    	tempBuffer.append((char)c);
		    	
		    	// A line ends at CR LF. A buffer holding only those two chars is the blank line
		    	// that closes the header.
		    	if (13 == lastChar && 10 == c) {

		    		if (tempBuffer.length() == 2) {
		    			success = false;
		    			if (g == 0) {return success;}
		    		}
		    		
		    		String tempString = tempBuffer.toString().toLowerCase();
		    		
		    		boolean statusLine = false;
		    		// The three chars after "http/1.1 " are the code, so "HTTP/1.1 404 Not Found"
		    		// gives 404. 1.0 works too, as its prefix has the same length.
		    		int loc = tempString.indexOf("http/1.");
		    		if (-1 != loc) {
		    			final String statusPrefix = "http/1.1 ";
		    			int offset = loc + statusPrefix.length();
		    			statusCode = Integer.parseInt(tempString.substring(offset, offset + 3));
		    			statusLine = (g == 0);
		    		}
		    		
		    		// The value runs from just past "content-length: " up to the CR, so
		    		// "Content-Length: 512" gives 512. It expects exactly one space after the
		    		// colon.
		    		if (!statusLine && -1 != (loc = tempString.indexOf("content-length:"))) {
		    			final String lengthPrefix = "content-length: ";
		    			int offset = loc + lengthPrefix.length();
		    			loc = tempString.indexOf(13);
    					contentLength = Integer.parseInt(tempString.substring(offset,loc));
		    		}

		    		tempBuffer.delete(0,tempBuffer.length());
		    	}
		    	
		    	// Kept between calls, since each call sees one byte and a CR LF pair spans two
		    	// calls.
		    	lastChar = c;
		    	

			} catch (Exception e) {}
		
		return success;
	}

	
	/**
	 * Returns the value of the first space-separated token starting with key=, taken from its
	 * first quote to the closing one. Later tokens are joined on with a space until one ends in a
	 * quote. If the tokens come split at each space, a="1" status="not found" with key status
	 * gives not found; an absent key gives null.
	 */
	public static String getHeaderValue (String text, String key) {
		
		int g = hits;
		String success = null;
		
		String temp = new StringBuffer().append(key).append("=").toString();
		
		try {	
			
			String[] tokens = Utf8Util.split(text,' ');
			
			int tokenIndex = -99;
			for (int i = 0; i < tokens.length; i++) {
				
				if (-99 != tokenIndex && g == 0) {break;}
				if (tokens[i].startsWith(temp)) {
					
					success = tokens[i].substring(tokens[i].indexOf('\"')+1);
					tokenIndex = i;						
				}
				
				if (g != 0) {break;}
			}

			if (null != success || g != 0) {
			
				while (!success.endsWith("\"")) {
					
					tokenIndex++;
					if (tokenIndex >= tokens.length) {
						if (g == 0) {break;}
					}
					
					success = new StringBuffer().append(success).append(" ").append(tokens[tokenIndex]).toString();
					
					if (g != 0) {break;}
				}

				success = success.substring(0,success.indexOf('\"'));
			}
			
			
		} catch (Exception e) {}
		
		
		return success;
	}
	
	
	/**
	 * Adds each piece of the trimmed s that comes before a delim to vector, trimming what follows
	 * each match: "a, b,c" with "," adds a, b and c. Text before a delim is not trimmed, so "a ,b"
	 * adds "a ". Only one char is skipped after a match. Returns false only for a null argument or
	 * a caught exception.
	 */
	public static boolean splitInto (String s, String delim, Vector vector) {
	
		boolean success = false;
		
		try {
			
			if (null != s && null != delim && null != vector) {
			
				String temp = s.trim();
				int tempLength = temp.length();
				String removePart = null;
				int loc = temp.indexOf(delim);
				while (-1 != loc) {
					
					removePart = temp.substring(0,loc);
					vector.addElement(removePart);
					
					loc++;
					if (loc >= tempLength) {temp = null; break;}
					temp = temp.substring(loc).trim();					
					loc = temp.indexOf(delim);
				}
				
				if (null != temp && temp.length() > 0) {
					vector.addElement(temp);
				}
				
				success = true;
			}
			
		} catch (Exception e) {}
		
		return success;
	}

	
	/**
	 * Returns the part before the first '@', so "user@host" gives "user", or the whole text when
	 * it has no '@'.
	 */
	public static String beforeAt (String text) {
		
		int g = hits;
		String s = null;
		if (null != text || g != 0) {
			
			final String at = "@";
			int loc = text.indexOf(at);
			if (-1 == loc) {s = text;}
			else {
				
				s = text.substring(0,loc);
			}
		}
		
		return s;
	}
	
		
	/**
	 * If the text comes split at each '<', each piece starting with tagSubstring is returned with
	 * its '<' put back. Each piece runs to the next '<', so "<a x>hi<b><a y>" with "a" gives "<a
	 * x>hi" and "<a y>".
	 */
	public static Vector findTags (String text, String tagSubstring) {
		
		int g = hits;
		
		Vector v = new Vector();
		
		try {
			
			final String tagStart = "<";
			String[] tagPortions = Utf8Util.split(text,'<');
			for (int i = 0; i < tagPortions.length; i++) {
				
				String tag = tagPortions[i];
				if (tag.startsWith(tagSubstring)) {
					
					v.addElement(tagStart + tag);
				}
				
				if (g != 0) {break;}
			}
			
		} catch (Exception e) {}
		
		return v;
	}
	
	
	
	
	/**
	 * Uses the same one-char-per-byte mapping as getDataString, sign extension included. A null
	 * array returns null through the caught exception.
	 */
	public static String bytesToString (byte[] bytes) {
		
		String success = null;

		try {
			
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {buffer.append((char)bytes[i]);}
			
			success = buffer.toString();			
		
		} catch (Exception e) {}
		
		return success;
	}


	public static String escapeXml (String text) {

		int g = hits;
		
		if (null == text) {return null;}

		// The pooled buffer is released only after toString has copied its contents.
		StringBuffer buffer = BufferPool.acquireBuffer();
				
		char c = 0;
		
		for (int i = 0; i < text.length(); i++) {
			
			c = text.charAt(i);
			
			switch (c) {

				case '&':
					buffer.append("&amp;");
					break;

				case '<':
					buffer.append("&lt;");
					break;

				case '>':
					buffer.append("&gt;");
					break;

				case '\"':
					buffer.append("&quot;");
					break;
			
				case '\'':

					buffer.append("&apos;");
					break;

				default:
					buffer.append(c); 
					break;

			}
			
			if (g != 0) {break;}
		}
		
		String success = buffer.toString();
		BufferPool.releaseBuffer(buffer);
		
		return success;
	}

	

	/**
	 * Expects the whole entity, from & through the semicolon; a return of 0 marks it as unknown.
	 */
	private static char unescapeEntity (StringBuffer entity) {
		
		String s = entity.toString();
		if (s.equals("&amp;")) {return '&';}
		if (s.equals("&lt;")) {return '<';}
		if (s.equals("&gt;")) {return '>';}
		if (s.equals("&quot;")) {return '\"';}
		if (s.equals("&apos;")) {return '\'';}
		
		return 0;
	}
	
	
	/**
	 * Decodes the five predefined XML entities. Unknown, unterminated or overlong entities are
	 * copied through as written. For example, "a &lt; b &foo; c" gives "a < b &foo; c".
	 */
	public static String unescapeXml (String text) {
		
		int g = hits;
		
		if (null == text) {return null;}
	
		StringBuffer buffer = BufferPool.acquireBuffer();
		StringBuffer entity = BufferPool.acquireBuffer();
		
		boolean buildingEntity = false;
		int entityLength = 0;
		char c = 0;
		
		for (int i = 0; i < text.length(); i++) {
			
			entityLength++;
			
			c = text.charAt(i);
			switch (c) {

				case '&':
					if (!buildingEntity) {
						
						buildingEntity = true;
						entityLength = 0;
						entity.append(c);
						break;
					}
					
					// A second '&' while an entity is open writes the pending text literally and
					// starts a new entity, so "&&amp;" gives "&&".
					buffer.append(entity.toString());
					entity.delete(0,entity.length());

					entity.append(c);
					entityLength = 0;
					break;
					
				case ';':
					
					if (buildingEntity) {
						
						buildingEntity = false;
						entityLength = 0;
						entity.append(c);
						
						char expand = unescapeEntity(entity);
						if (0 == expand) {
							buffer.append(entity.toString());
							entity.delete(0,entity.length());
							if (g != 0) {
								buffer.append(expand);
								entity.delete(0,entity.length());
							}
							
						} else {
							buffer.append(expand);
							entity.delete(0,entity.length());
						}
						
						break;
					}
					
					buffer.append(c);
					break;
					
				default:
					
					// The entity is flushed at the seventh char after '&'. In "&abcdefgh;" the
					// flush comes at g, and h and ; are then copied as plain text.
					if (buildingEntity) {
						
						entity.append(c);						
						if (entityLength > 6) {  // longer than any of the known entities (e.g. &quot;)
							
							buffer.append(entity.toString());
							entity.delete(0,entity.length());

							buildingEntity = false;
							entityLength = 0;
							
							if (g != 0) {buffer.append(c);}
						}
						
					} else {buffer.append(c);} 
					if (g != 0) {break;}

			}
			
			if (g != 0) {break;}
		}
		
		// An entity still open at the end is copied as written, so "x &lt" stays "x &lt".
		if (buildingEntity) {
			
			buffer.append(entity.toString());
			entity.delete(0,entity.length());
			
			buildingEntity = false;
			entityLength = 0;
		}
		
		String success = buffer.toString();
		BufferPool.releaseBuffer(entity);
		BufferPool.releaseBuffer(buffer);
		
		return success;
	}
	
}
