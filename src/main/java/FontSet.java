/*
 * Holds shared small monospace fonts in several style combinations, plus two integer helpers for
 * sizing.
 */
import javax.microedition.lcdui.Font;

public class FontSet {
   public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static final Font underlinedFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
   public static final Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font italicFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);
   public static final Font boldItalicFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
   public static final Font italicUnderlinedFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);

   /**
    * Maps a size to a bucket: 60 to 130 gives 2, 131 to 200 gives 3, 201 and up gives 4, and
    * anything below 60 gives 0, so 150 gives 3.
    */
   public static int bucketOf(int size) {
      return size >= 60 && size <= 130?2:(size >= 131 && size <= 200?3:(size >= 201?4:0));
   }

   /**
    * Integer percentage that truncates toward zero; multiplying first keeps precision, so 15
    * percent of 90 is 1350 / 100 = 13 rather than 0.
    */
   public static int percentOf(int percent, int value) {
      return value * percent / 100;
   }
}
