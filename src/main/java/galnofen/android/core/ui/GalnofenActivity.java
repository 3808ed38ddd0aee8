package galnofen.android.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.Logger;

/**
 * Galnofen's own activity, which shows the content of a takeover. Its callbacks are those of the
 * takeover's channel; they are told when it is closed.
 */
public class GalnofenActivity extends Activity {
	private static final Logger log = new Logger(GalnofenActivity.class);
	private static final String EXTRA_ID = "galnofen.id";
	private static final Map<String, GalnofenActivityMetadata> shown = new ConcurrentHashMap<String, GalnofenActivityMetadata>();

	private String id;
	private GalnofenActivityMetadata metadata;
	private boolean backPressed = false;

	/**
	 * Shows the view of the metadata.
	 * @param id the channel of the callbacks to tell
	 * @param activity the activity to start from
	 */
	public static void start(GalnofenActivityMetadata metadata, String id, Activity activity) {
		shown.put(id, metadata);
		activity.startActivity(new Intent(activity, GalnofenActivity.class).putExtra(EXTRA_ID, id));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra(EXTRA_ID);
		metadata = id == null ? null : shown.get(id);
		if (metadata == null) {
			log.e("nothing to show for " + id);
			finish();
			return;
		}
		View view = metadata.getView();
		if (view == null) {
			if (getCallback() != null) {
				getCallback().onGalnofenActivityFail(new GalnofenException("no view to show"));
			}
			metadata = null;
			finish();
			return;
		}
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		int size = metadata.getGalnofenViewStyle().shouldWrapContent() ? ViewGroup.LayoutParams.WRAP_CONTENT
				: ViewGroup.LayoutParams.MATCH_PARENT;
		FrameLayout layout = new FrameLayout(this);
		layout.addView(view, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		setContentView(layout);
		log.d("shows " + view.getClass().getSimpleName() + " of " + id);
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadata != null && !isChangingConfigurations()) {
			shown.remove(id);
			if (getCallback() != null) {
				getCallback().onGalnofenActivityDismiss(backPressed);
			}
		}
	}

	/**
	 * @return the callbacks of the takeover's channel, or null once Galnofen is gone
	 */
	private GalnofenActivityCallback getCallback() {
		CallbackCenter callbackCenter = metadata.getCallbackCenterRef().get();
		return callbackCenter == null ? null : callbackCenter.getCallback(GalnofenActivityCallback.class, callbackCenter.getChannel(id));
	}

	/**
	 * Told when the activity showing a takeover is closed or fails.
	 */
	public interface GalnofenActivityCallback extends GalnofenCallback {

		void onGalnofenActivityDismiss(boolean isBackPressed);

		void onGalnofenActivityFail(GalnofenException e);
	}
}
