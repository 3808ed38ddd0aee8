/*
 * A DownloadManagerException built from a message alone, so callers can catch this case apart from
 * its base.
 */
package galnofen.android.downloadmanager.exception;

public class DownloadEntryAlreadyExistsException extends DownloadManagerException {

	public DownloadEntryAlreadyExistsException(String detailMessage) {
		super(detailMessage);
	}
}
