package galnofen.android.core.task;

/**
 * Work that a plugin runs later, once its countdown has passed.
 */
public abstract class Task implements Runnable {
	private final Countdown countdown;

	public Task(Countdown countdown) {
		this.countdown = countdown;
	}

	public Countdown getCountdown() {
		return countdown;
	}

	public abstract String getName();

	protected abstract void execute();

	@Override
	public void run() {
		execute();
	}
}
