/*
 * Base of the download manager's exceptions: a GalnofenException built from either a message or a
 * wrapped cause.
 */
package galnofen.android.downloadmanager.exception;

import galnofen.android.GalnofenException;

public class DownloadManagerException extends GalnofenException {

	public DownloadManagerException(String detailMessage) {
		super(detailMessage);
	}

	public DownloadManagerException(Throwable throwable) {
		super(throwable);
	}
}
