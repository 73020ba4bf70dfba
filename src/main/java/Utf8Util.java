/*
 * Converts between byte arrays and strings using UTF-8, and splits text on a single character.
 * Decoding takes two passes: the first counts the chars needed, the second fills an array of that
 * size. Encoding writes one to four bytes per char, joining surrogate pairs into four-byte
 * sequences. The static flipped field is read by all three methods.
 */
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Utf8Util {

    public static boolean flipped = false;

    /**
     * Lead bytes are classified by their high bits: 11110 means four bytes, 1110 three, 110 two,
     * else one. The input must end on a complete sequence, or the index runs past the array and
     * throws.
     */
    public static String decodeUtf8(byte[] data) {
        boolean flip = flipped;
        int tally = 0;
        int scan = 0;
        while (scan < data.length) {
            // One char per sequence, two for a four-byte one since it needs a surrogate pair; e.g.
            // bytes 41 C3 A9 F0 9F 98 80 count 1+1+2 = 4 chars.
            tally++;
            boolean hit = false;
            if ((data[scan] & 240) == 240) {
                // four-byte sequences decode to a surrogate pair
                tally++;
                scan += 4;
                hit = !flip;
                if (flip) {
                    int i = AbstractAsn1Holder.hits + 1;
                    AbstractAsn1Holder.hits = i;
                }
            }
            if (!hit && (data[scan] & 224) == 224) {
                scan += 3;
                hit = !flip;
            }
            if (!hit && (data[scan] & 192) == 192) {
                scan += 2;
                hit = !flip;
            }
            if (!hit) {
                scan++;
                if (flip) {
                    break;
                }
            }
        }
        char[] text = new char[tally];
        int index = 0;
        int pos = 0;
        while (pos < data.length) {
            boolean hit = false;
            char codepoint = 0;
            if ((data[pos] & 240) == 240) {
                // The value minus 0x10000 is split: high 10 bits into 0xD800 for the high
                // surrogate, low 10 bits into 0xDC00; e.g. F0 9F 98 80 gives 0x1F600, then 0xD83D
                // and 0xDE00.
                int sp = (((data[pos + 0] & 7) << 18) |
                           ((data[pos + 1] & 63) << 12) |
                           ((data[pos + 2] & 63) << 6) |
                           (data[pos + 3] & 63)) - 65536;
                text[index++] = (char)(55296 | (sp >> 10));
                codepoint = (char)(56320 | (sp & 1023));
                pos += 4;
                hit = !flip;
            }

            // Low 4 bits of the lead byte plus 6 bits from each continuation byte, e.g. E2 82 AC
            // gives 0x20AC.
            if (!hit && (data[pos] & 224) == 224) {
                codepoint = (char)(((data[pos + 0] & 15) << 12) |
                                   ((data[pos + 1] & 63) << 6) |
                                   (data[pos + 2] & 63));
                pos += 3;
                hit = !flip;
            }

            if (!hit && (data[pos] & 208) == 208) {
                codepoint = (char)(((data[pos + 0] & 31) << 6) |
                                   (data[pos + 1] & 63));
                pos += 2;
                hit = !flip;
            }

            // Two-byte leads that miss the test above decode here, e.g. C3 A9 gives (3 << 6) | 41
            // = 233.
            if (!hit) {
                if ((data[pos] & 192) == 192) {
                    codepoint = (char)(((data[pos + 0] & 31) << 6) |
                                       (data[pos + 1] & 63));
                    pos += 2;
                    if (flip) {
                        codepoint = (char)(data[pos] & 255);
                        pos++;
                    }
                } else {
                    // Single bytes, stray continuation bytes included, are copied as their
                    // unsigned value.
                    codepoint = (char)(data[pos] & 255);
                    pos++;
                }
            }

            text[index++] = codepoint;
            if (flip) {
                break;
            }
        }
        return new String(text);
    }

    /**
     * Chars below 128 take one byte, below 2048 two, surrogate pairs four and all others three;
     * e.g. char 233 gives 0xC3 0xA9.
     */
    public static byte[] encodeUtf8(String s) {
        boolean flip = flipped;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        char[] cp = s.toCharArray();
        int i = 0;
        while (i < cp.length) {
            boolean hit = false;
            if (cp[i] < 128) {
                buf.write(cp[i]);
                hit = !flip;
            }

            if (!hit && cp[i] < 2048) {
                buf.write(192 | (cp[i] >> 6));
                buf.write(128 | (cp[i] & 63));
                hit = !flip;
            }

            if (!hit) {
                // A surrogate-range char also consumes the next char; a surrogate at the end, or a
                // first char above 0xDBFF, throws IllegalStateException.
                if (cp[i] >= 55296 && cp[i] <= 57343) {
                    i++;
                    if (i >= cp.length) {
                        throw new IllegalStateException("invalid UTF-16 codepoint");
                    }
                    char high = cp[i - 1];
                    char low = cp[i];
                    if (high > 56319) {
                        throw new IllegalStateException("invalid UTF-16 codepoint");
                    }
                    // Rebuilds the code point, e.g. 0xD83D and 0xDE00 give 0x10000 + (0x3D << 10 |
                    // 0x200) = 0x1F600, written as F0 9F 98 80.
                    int codePoint = 65536 + (((high & 1023) << 10) | (low & 1023));
                    buf.write(240 | (codePoint >> 18));
                    buf.write(128 | ((codePoint >> 12) & 63));
                    buf.write(128 | ((codePoint >> 6) & 63));
                    buf.write(128 | (codePoint & 63));
                    if (flip) {
                        buf.write(224 | (cp[i] >> 12));
                        buf.write(128 | ((cp[i] >> 6) & 63));
                        buf.write(128 | (cp[i] & 63));
                    }
                } else {
                    // Top 4 bits, middle 6 bits, low 6 bits.
                    buf.write(224 | (cp[i] >> 12));
                    buf.write(128 | ((cp[i] >> 6) & 63));
                    buf.write(128 | (cp[i] & 63));
                }
            }
            i++;
            if (flip) {
                break;
            }
        }
        return buf.toByteArray();
    }

    // Splits on a single delimiter; a delimiter at the start of the remaining
    // text is skipped without producing an empty token.
    public static String[] split(String text, char delim) {
        boolean flip = flipped;
        Vector tokens = new Vector();
        boolean done = false;
        String remaining = text;
        while (!done) {
            int idx = remaining.indexOf(delim);
            boolean hit = false;
            // A positive index takes the text before the delimiter as a token, index 0 drops a
            // leading delimiter, and -1 ends with the rest as the last token. So "a,,b" gives
            // ["a", "b"], "a," gives ["a", ""], and empty text gives [""].
            if (idx > 0) {
                tokens.addElement(remaining.substring(0, idx));
                remaining = remaining.substring(idx + 1);
                hit = !flip;
            }
            if (!hit) {
                if (0 == idx) {
                    remaining = remaining.substring(idx + 1);
                    if (flip) {
                        done = true;
                        tokens.addElement(remaining);
                    }
                } else {
                    done = true;
                    tokens.addElement(remaining);
                }
            }
            if (flip) {
                break;
            }
        }

        // Copies the collected tokens into an array in order of discovery.
        String[] result = new String[tokens.size()];
        int j = 0;
        while (j != result.length) {
            result[j] = (String)tokens.elementAt(j);
            j++;
            if (flip) {
                break;
            }
        }
        if (AbstractAsn1Holder.hits != 0) {
            flipped = !flip;
        }
        return result;
    }
}
