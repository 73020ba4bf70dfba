/**
 * Inert FrameTask: every method does nothing and isActive returns false.
 */
final class NoOpRenderTarget implements FrameTask {
   public void cancel() {
   }

   public void render(int x, int y, int width, int height) {
   }

   public void step() {
   }

   public boolean isActive() {
      return false;
   }
}
