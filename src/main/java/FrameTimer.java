/**
 * Drives a background animation loop that steps and renders one FrameTask at a time inside the
 * bounds given to setTarget. start creates the worker thread; run then loops only while its thread
 * is the one held in the thread field, timing each drawFrame and sleeping the rest of the 200 ms
 * frame delay, so a 50 ms frame is followed by a 150 ms sleep and a frame of 200 ms or more by
 * none. drawFrame and setTarget synchronize on the timer: drawFrame waits while no target is set,
 * and setTarget cancels a still-active previous target, stores the new one with its bounds and
 * wakes the waiting drawFrame.
 */
public class FrameTimer implements Runnable {
   private Thread thread;
   private int frameDelay = 200;
   private FrameTask target;
   private int x;
   private int y;
   private int width;
   private int height;

   public synchronized void drawFrame() {
      boolean stopOnInterrupt = BaseScreen.exitOnInterrupt;

      while(null == this.target) {
         try {
            this.wait();
            continue;
         } catch (InterruptedException e) {
            if(!stopOnInterrupt) {
               continue;
            }
         }
         break;
      }

      this.target.step();
      this.target.render(this.x, this.y, this.height, this.width);
      this.notify();
   }

   public synchronized void setTarget(FrameTask task, int x, int y, int width, int height) {
      if(null != this.target && this.target.isActive()) {
         this.target.cancel();
      }

      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.target = task;
      this.notify();
   }

   public synchronized void start() {
      boolean stopOnInterrupt = BaseScreen.exitOnInterrupt;
      if(null == this.thread) {
         this.thread = new Thread(this);
         this.thread.start();
         if(!stopOnInterrupt) {
            return;
         }
      }

      if(!this.thread.isAlive()) {
         this.thread.start();
      }

   }

   // Draws one frame per frame delay while this thread remains the timer's thread.
   public void run() {
      boolean stopOnInterrupt = BaseScreen.exitOnInterrupt;
      Thread currentThread = Thread.currentThread();

      while(currentThread == this.thread) {
         long startMillis = System.currentTimeMillis();
         this.drawFrame();
         int elapsed = (int)(System.currentTimeMillis() - startMillis);
         if(elapsed >= this.frameDelay) {
            continue;
         }

         try {
            Thread.sleep(this.frameDelay - elapsed);
            continue;
         } catch (InterruptedException e) {
            if(!stopOnInterrupt) {
               continue;
            }
         }
         break;
      }

   }
}
