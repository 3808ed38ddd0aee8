package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine itself is not rebuilt here). It gives
 * the game an empty view where the engine's surface would be, opens the engine's user defaults,
 * and runs the work handed to the engine on one GL thread of its own.
 */
public abstract class Cocos2dxActivity extends Activity {
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "GLThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		setContentView(new FrameLayout(this));
	}

	/**
	 * Runs the work on the engine's GL thread, after the work handed to it before.
	 */
	public void runOnGLThread(Runnable runnable) {
		// Daemon thread here; cocos2d-x queues work on its GL surface's renderer.
		glThread.execute(runnable);
	}
}
