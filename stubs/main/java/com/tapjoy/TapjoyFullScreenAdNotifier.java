package com.tapjoy;

/**
 * Stand-in for Tapjoy Connect's full-screen ad listener (an ad service, not rebuilt here).
 */
public interface TapjoyFullScreenAdNotifier {

	void getFullScreenAdResponse();

	void getFullScreenAdResponseFailed(int error);
}
