/**
 * Shows MainMidlet's pending message once if one is set, then clears it so a later run does
 * nothing.
 */
final class ReleaseTask implements Runnable {
	public void run() {
		if (null == MainMidlet.pendingMessage) {
			return;
		}
		MainMidlet.showInfo(MainMidlet.pendingMessage);
		MainMidlet.pendingMessage = null;
		Thread.yield();
	}

}
