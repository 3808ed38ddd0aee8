package galnofen.android.downloadmanager.callback;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.downloadmanager.DownloadEntry;
import galnofen.android.downloadmanager.exception.DownloadManagerException;

/**
 * Told how the downloads of the download manager go.
 */
public interface DownloadManagerCallback extends GalnofenCallback {

	void onDownloadStart(DownloadEntry downloadEntry);

	void onDownloadProgressChange(DownloadEntry downloadEntry, int progress);

	void onDownloadPause(DownloadEntry downloadEntry);

	/**
	 * @param error null when the file is downloaded whole
	 */
	void onDownloadFinish(DownloadEntry downloadEntry, DownloadManagerException error);
}
