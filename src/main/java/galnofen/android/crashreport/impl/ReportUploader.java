package galnofen.android.crashreport.impl;

import java.util.LinkedList;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;

/**
 * Handles the server reply to the "reportCrash" call that CrashReport sends. On success it deletes
 * the uploaded rows named in CrashReport.uploadData. On failure it keeps them stored for the next
 * sendReports() run.
 */
public class ReportUploader extends BaseApiHandler implements ApiHandler {

	public ReportUploader(CrashDataProvider provider) {
		this.provider = provider;
	}

	private CrashDataProvider provider;

	@Override
	public String getApiMethod() {
		return "reportCrash";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
			// Reads the shared batch set just before the call was executed.
			LinkedList<CrashData> crashList = CrashReport.uploadData.get();
			if (crashList != null) {
				for (int i = 0; i < crashList.size(); i++) {
					provider.delete(String.valueOf(crashList.get(i).getId()));
				}
			}
			CrashReport.uploadData.set(null);
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
			// Only clears the batch, so its rows stay in the database for a later retry.
			CrashReport.uploadData.set(null);
	}
}
