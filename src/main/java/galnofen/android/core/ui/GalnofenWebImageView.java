package galnofen.android.core.ui;

import android.app.Activity;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.util.LinkHanlder;

import org.json.JSONObject;

/**
 * An image downloaded through the download manager, that follows its link when clicked.
 */
public class GalnofenWebImageView extends ImageView {

	public GalnofenWebImageView(Activity activity, WeakReference<CallbackCenter> callbackCenterRef,
			WeakReference<DownloadManager> downloadManagerRef, String id, String fileName, String url, String checksum,
			JSONObject cargo, LinkHanlder.AbstractLinkHandler linkHandler, String link) {
		super(activity);
	}

	public void loadImage() {
		throw new UnsupportedOperationException("not written yet");
	}
}
