package com.tapjoy;

import android.view.View;

/**
 * Stand-in for Tapjoy Connect's display ad listener (an ad service, not rebuilt here).
 */
public interface TapjoyDisplayAdNotifier {

	void getDisplayAdResponse(View view);

	void getDisplayAdResponseFailed(String error);
}
