/*
 * Runs one shared background thread that, while flashing is enabled, flashes the device backlight
 * for 500 ms and then waits up to 500 ms on a private lock, repeating until running is cleared.
 * The static display is filled in by the constructor, so getInstance must run before
 * flashBacklight can do anything. When the static enabled switch is false, every control method
 * returns at once.
 */
import javax.microedition.lcdui.Display;

public class BacklightFlasher extends Thread {

	private static BacklightFlasher instance = null;
	private static boolean paused = false;
    private boolean wakeRequested = true;
    private boolean sleepRequested;
    private boolean flashEnabled = false;
	private boolean running = false;
	private Object lock = new Object();
	private static Display display = null;
	
	
    public static boolean enabled = true;
    public static int delayMillis = 0;    
	private BacklightFlasher () {
		display = Display.getDisplay(MainMidlet.getInstance());
	}
	
	public static BacklightFlasher getInstance() {
		
		if (null == instance) {
			instance = new BacklightFlasher();
		}
		
		return instance;
	}
	
    public void wake() {
    	
    	if (!enabled) {
    		return;
    	}
    	
    	wakeRequested = true;
    	if (!paused) {
    		setPaused(true);
    	}
    }

	public void startFlashing () {

    	if (!enabled) {
    		return;
    	}

		if (running) return;
		
		running = true;
		// A Thread can be started only once; the running check above keeps a second call from
		// throwing IllegalThreadStateException.
		this.start();
	}
    
    public void requestSleep() {
    	
    	if (!enabled) {
    		return;
    	}

    	sleepRequested = true;
    	if (!paused) {
    		setPaused(true);
    	}    	
    }
    
    public void cancelSleep() {
    	
    	if (!enabled) {
    		return;
    	}

    	sleepRequested = false;
    	if (paused) {
    		
    	}    	
    }
    

    public void enableFlash() {
    	
    	if (!enabled) {
    		return;
    	}

    	flashEnabled = true;
    }
    
    public void disableFlash() {

    	if (!enabled) {
    		return;
    	}

    	flashEnabled = false;
    }
    
    public static void setPaused(boolean value) {

    	if (!enabled) {
    		return;
    	}

    	paused = value;
    }
    
    public static void flashBacklight() {

    	if (!enabled) {
    		return;
    	}
    	
		try{
			// Any failure here, including a null display, is swallowed so the loop keeps going.
			display.flashBacklight(500);
		} catch (Exception e) {}
	}
    
    
	public void run () {
		
		int delay = delayMillis;

		while(running) {
			
			try {			
				
				if (flashEnabled) {
					flashBacklight();
				}
				
				synchronized (lock) {
					// An interrupt while waiting lands in the catch below and stops the loop.
					lock.wait(500);
				}
			
			} catch (Exception e) {
				running = false;
				if (0 != delay) {
					
					break;
				}
			}
		}
	}
}
