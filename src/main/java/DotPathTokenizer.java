/**
 * Splits a string on '.' characters, returning one segment per nextToken call and moving position
 * just past each dot. Empty segments come back as empty strings, e.g. "a..b" gives "a", "" and
 * "b"; after the last segment position becomes -1, hasMoreTokens turns false and nextToken returns
 * null.
 */
public class DotPathTokenizer {
   private String path;
   private int position;

   public DotPathTokenizer(String s) {
      this.path = s;
      this.position = 0;
   }

   public boolean hasMoreTokens() {
      return -1 != this.position;
   }

   public String nextToken() {
      if(-1 == this.position) {
         return null;
      } else {
         int p = this.path.indexOf(46, this.position);
         String s;
         if(-1 == p) {
            s = this.path.substring(this.position);
            this.position = -1;
         } else {
            s = this.path.substring(this.position, p);
            this.position = p + 1;
         }

         return s;
      }
   }
}
