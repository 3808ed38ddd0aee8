/*
 * A DownloadManagerException built from a message alone, catchable apart from its base.
 */
package galnofen.android.downloadmanager.exception;

public class DownloadEntryNotFoundException extends DownloadManagerException {

	public DownloadEntryNotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
