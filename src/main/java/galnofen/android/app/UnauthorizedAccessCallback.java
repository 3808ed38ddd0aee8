package galnofen.android.app;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

/**
 * Call back that tells application whether developer have call
 * unauthorized access method call accidentally while app is not available to the
 * country
 */
@AsurClass
public interface UnauthorizedAccessCallback extends GalnofenCallback {

	/**
	 * Called app is not available in the country
	 */
	public void onAccessDeny();

}
