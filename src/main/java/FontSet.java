import javax.microedition.lcdui.Font;

public class FontSet {
   public static final Font boldFont = Font.getFont(32, 1, 8);
   public static final Font underlinedFont = Font.getFont(32, 4, 8);
   public static final Font plainFont = Font.getFont(32, 0, 8);
   public static final Font italicFont = Font.getFont(32, 2, 8);
   public static final Font boldItalicFont = Font.getFont(32, 3, 8);
   public static final Font italicUnderlinedFont = Font.getFont(32, 6, 8);

   public static int bucketOf(int size) {
      return size >= 60 && size <= 130?2:(size >= 131 && size <= 200?3:(size >= 201?4:0));
   }

   public static int percentOf(int percent, int value) {
      return value * percent / 100;
   }
}
