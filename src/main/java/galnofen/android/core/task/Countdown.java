package galnofen.android.core.task;

/**
 * The time a {@link Task} waits before it runs.
 */
public class Countdown {
	private final int seconds;

	public Countdown(int seconds) {
		this.seconds = seconds;
	}

	public long getDelayMillis() {
		return seconds * 1000L;
	}
}
