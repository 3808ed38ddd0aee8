/*
 * An image view that fetches its file through the DownloadManager and shows it when the download
 * ends. loadImage registers the view on the system channel and starts the download;
 * onDownloadFinish skips entries for other files, unregisters the view, decodes the file, and on
 * the UI thread either sets the bitmap and calls onContentViewReady or calls onContentViewFail,
 * both on the channel named by id. A click passes the link, when there is one, to the link
 * handler.
 */
package galnofen.android.core.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.downloadmanager.DownloadEntry;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.downloadmanager.exception.DownloadEntryAlreadyExistsException;
import galnofen.android.downloadmanager.exception.DownloadManagerException;
import galnofen.android.util.LinkHanlder;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * An image downloaded through the download manager, that follows its link when clicked. Once the
 * image is shown (or failed), the {@link GalnofenContentViewCallback}s of its channel are told.
 */
public class GalnofenWebImageView extends ImageView implements DownloadManagerCallback {
	private static final Logger log = new Logger(GalnofenWebImageView.class);

	private final Activity activity;
	private final WeakReference<CallbackCenter> callbackCenterRef;
	private final WeakReference<DownloadManager> downloadManagerRef;
	/**
	 * Name of the channel whose GalnofenContentViewCallbacks are told the result.
	 */
	private final String id;
	private final String fileName;
	private final String url;
	private final String checksum;
	private final JSONObject cargo;

	public GalnofenWebImageView(Activity activity, WeakReference<CallbackCenter> callbackCenterRef,
			WeakReference<DownloadManager> downloadManagerRef, String id, String fileName, String url, String checksum,
			JSONObject cargo, final LinkHanlder.AbstractLinkHandler linkHandler, final String link) {
		super(activity);
		this.activity = activity;
		this.callbackCenterRef = callbackCenterRef;
		this.downloadManagerRef = downloadManagerRef;
		this.id = id;
		this.fileName = fileName;
		this.url = url;
		this.checksum = checksum;
		this.cargo = cargo;
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					if (link != null) {
						// Errors from following the link are only logged, so a failed click leaves
						// the view as it is.
						linkHandler.handle(link, null);
					}
				} catch (GalnofenException e) {
					log.d(e);
				}
			}
		});
	}

	/**
	 * Downloads the image, unless it is downloaded already, and shows it.
	 */
	public void loadImage() throws GalnofenException {
		CallbackCenter callbackCenter = callbackCenterRef.get();
		DownloadManager downloadManager = downloadManagerRef.get();
		if (callbackCenter == null || downloadManager == null) {
			throw new GalnofenException("Galnofen is gone");
		}
		// Registered before the download starts, so a finish reported during or right after
		// download is not missed.
		callbackCenter.addCallbackToSystemChannel(this);
		try {
			downloadManager.download(fileName, url, checksum, cargo);
		} catch (DownloadEntryAlreadyExistsException e) {
			// The file was queued before: an entry already marked DOWNLOADED is shown at once;
			// otherwise the view stays registered and waits for the finish event.
			for (DownloadEntry entry : downloadManager.query(fileName)) {
				if (entry.getStatus() == DownloadEntry.STATUS.DOWNLOADED) {
					onDownloadFinish(entry, null);
				}
			}
		}
	}

	@Override
	public void onDownloadFinish(DownloadEntry downloadEntry, final DownloadManagerException error) {
		final CallbackCenter callbackCenter = callbackCenterRef.get();
		// A callback on the system channel hears every download, so entries for other file names
		// are skipped; with the callback center gone there is no one to tell.
		if (!downloadEntry.getFileName().equals(fileName) || callbackCenter == null) {
			return;
		}
		callbackCenter.removeCallbackOnSystemChannel(this);
		// Decoded on the calling thread before the switch to the UI thread; a null bitmap means
		// the download failed or the file could not be decoded.
		final Bitmap bitmap = error == null ? BitmapFactory.decodeFile(downloadEntry.getFile().getPath()) : null;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GalnofenContentViewCallback callback = callbackCenter.getCallback(GalnofenContentViewCallback.class,
						callbackCenter.getChannel(id));
				if (bitmap == null) {
					callback.onContentViewFail(error != null ? error : new GalnofenException("image " + fileName + " is not readable"));
				} else {
					setImageBitmap(bitmap);
					callback.onContentViewReady();
				}
			}
		});
	}

	@Override
	public void onDownloadStart(DownloadEntry downloadEntry) {
	}

	@Override
	public void onDownloadProgressChange(DownloadEntry downloadEntry, int progress) {
	}

	@Override
	public void onDownloadPause(DownloadEntry downloadEntry) {
	}
}
