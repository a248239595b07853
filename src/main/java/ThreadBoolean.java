/**
 * A boolean flag whose reads and writes synchronize on the instance across threads.
 */
public class ThreadBoolean {

	private boolean bool;

	public ThreadBoolean(boolean bool) {
		this.bool = bool;
	}

	public synchronized boolean isTrue() {
		return bool;
	}

	public synchronized void setTrue(boolean bool) {
		this.bool = bool;
	}
	
}
