/*
 * A DownloadManagerException built from a message alone, catchable apart from its base.
 */
package galnofen.android.downloadmanager.exception;

public class DownloadManagerCancelException extends DownloadManagerException {

	public DownloadManagerCancelException(String detailMessage) {
		super(detailMessage);
	}
}
