/*
 * Shows Tapjoy banner, full-screen and offer-wall ads for the game activity. The constructor
 * stores the context and container in static fields and attaches the container to the activity, so
 * it must run before any static display method. Each display method casts the stored context to
 * Garfield and posts its work to that activity's UI thread. Banner size depends on density and
 * screen size read once at class load, and each delivered banner view replaces whatever the
 * container held.
 */
package com.bririfen.google.garfieldsAdventures.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.bririfen.google.garfieldsAdventures.Garfield;
import com.bririfen.google.garfieldsAdventures.GarfieldAndroidInfo;

public class GarfieldTapjoy {

	static Context mContext;
	static RelativeLayout mTapjoyLayout;
    static final RelativeLayout.LayoutParams tapjoy_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    /**
     * Both screen values are computed once when the class initialises and reused for every banner
     * request.
     */
    static final int dpiValue = GarfieldAndroidInfo.calculateDPIValue();
    static final double screenSizeInches = GarfieldAndroidInfo.calculateScreenSizeInInches();
    static DisplayMetrics displayMetrics = new DisplayMetrics();

    public GarfieldTapjoy(Context context, RelativeLayout tapjoyLayout) {
		mContext = context;
		mTapjoyLayout = tapjoyLayout;
	    tapjoy_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    ((Garfield) mContext).addContentView(mTapjoyLayout, tapjoy_layout_params);
	}

	public static void displayTapjoyBannerAds() {
		((Garfield) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        // Turn on auto-refresh for Tapjoy Connect Display Ads 
		        TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
		        // High density or at least 7 inches selects the larger size; a 5-inch
		        // medium-density phone gets 320x50, while a 7.0-inch tablet of any density gets
		        // 768x90.
		        if (dpiValue >= DisplayMetrics.DENSITY_HIGH || screenSizeInches >= 7.0) {
		            // Set the current display Ad size
		        	TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("768x90");
		        } else {
		            // Set the current display Ad size
		        	TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("320x50");
		        }
		        TapjoyConnect.getTapjoyConnectInstance().getDisplayAd((Garfield)mContext, new TapjoyDisplayAdNotifier() {
		        	
		        	@Override
		        	public void getDisplayAdResponse(View view) {
		        		tapjoy_layout_params.width = RelativeLayout.LayoutParams.FILL_PARENT;
		        		tapjoy_layout_params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		        		tapjoy_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        		// Removing earlier views makes each delivered ad replace the previous one
		        		// instead of stacking.
		        		mTapjoyLayout.removeAllViews();
		        		mTapjoyLayout.addView(view, tapjoy_layout_params);
		            }
		        	
		            @Override
		            public void getDisplayAdResponseFailed(String error) {
		            }
		        });
			}
		});
	}
	
	public static void displayTapjoyFullAds() {
		((Garfield)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A successful fetch shows the ad immediately.
				TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(new TapjoyFullScreenAdNotifier() {
					
					@Override
					public void getFullScreenAdResponse() {
						showToastMessage("getFullScreenAd success");

						TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
					}

					@Override
					public void getFullScreenAdResponseFailed(int error) {
						showToastMessage("getFullScreenAd error:");
					}
				});
			}
		});
	}
	
	public static void displayTapjoyOfferWall() {
		((Garfield)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		          TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		});
	}
	
	public static void showToastMessage(final String pMessage) {
		((Garfield) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Shrinks an ad wider than w to exactly w wide, keeping its aspect ratio and setting the
	 * WebView's initial zoom to match; narrower ads return unchanged. theView must be a WebView
	 * with layout params already set.
	 */
	private static View scaleDisplayAd(View theView, int w) {
    	int adWidth = theView.getLayoutParams().width;
    	int adHeight = theView.getLayoutParams().height;
    	
    	// Adjust the view width and height to be what the scale will be
    	
    	if (adWidth > w) {
            // Example: a 768-wide ad into w=320 gives 0.4167, so 41 percent after intValue
            // truncates.
            Double scale = (Double.valueOf(w)) / (Double.valueOf(adWidth));
            scale *= 100;
            
            int percentScale = scale.intValue();
            
        	((WebView)theView).getSettings().setSupportZoom(true);
    		((WebView)theView).setPadding(0, 0, 0, 0);
    		((WebView)theView).setVerticalScrollBarEnabled(false);
    		((WebView)theView).setHorizontalScrollBarEnabled(false);
    		((WebView)theView).setInitialScale(percentScale);
    		
    		// Height scales by the same ratio with integer division: 320*90/768 = 37.
    		ViewGroup.LayoutParams layout = new 
    			ViewGroup.LayoutParams(w, ((w * adHeight) / adWidth));
    		
    		theView.setLayoutParams(layout);
        }
		
		return theView;
	}
	
}
