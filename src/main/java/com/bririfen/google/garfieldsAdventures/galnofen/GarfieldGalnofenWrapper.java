/*
 * Connects the native game code to the Galnofen SDK for in-app purchases, DoubleCookies restores,
 * app-event reports (ads, offer wall, support and more-apps pages) and product-package price
 * queries. The constructor keeps the context and banner container in static fields and registers
 * one Callbacks object with Galnofen, so it must run before any static method, each of which casts
 * mContext to Activity or Garfield. Requests from the game are posted to the UI thread, and SDK
 * results come back through Callbacks, most of them forwarded to the native methods via
 * runOnGLThread. The static isOnline flag decides whether a request goes out or the game gets
 * noNetworkCallback with a tag naming the caller. The isGameOverCalled and isInAppCalled flags
 * remember which DoubleCookies flow started a restore, so the restore result can be routed back.
 */
package com.bririfen.google.garfieldsAdventures.galnofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bririfen.google.garfieldsAdventures.Garfield;
import com.bririfen.google.garfieldsAdventures.GarfieldConstants;

import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEvents;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.PurchaseStatusCallback;
import galnofen.android.virtualstore.VirtualStore;
import galnofen.android.virtualstore.VirtualStoreCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GarfieldGalnofenWrapper{

	/**
	 * Held statically; it is replaced with a new listener each time the constructor runs.
	 */
	private static Callbacks callbacks;
	/**
	 * Must be the Garfield activity, because the static methods cast it to Garfield and to
	 * Activity. It is null until the constructor runs.
	 */
	static Context mContext;
	private static RelativeLayout mBannerAdsLayout;
	/**
	 * Written only by onNetworkStatusChange. It starts false, so until Galnofen reports a status,
	 * every request takes its offline branch, or does nothing where there is none.
	 */
	private static boolean isOnline = false;
	/**
	 * One params object is shared by every banner, so onBannerAdLoad resets its width and height
	 * before each addView.
	 */
	private static RelativeLayout.LayoutParams bannerads_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    private static ProgressDialog inAppProgress;
    /**
     * Set true by buyDoubleCookiesCallback and false by RestoreDoubleCookies. Together with
     * isInAppCalled, it selects which tag onProductPackagesRestore reports.
     */
    private static boolean isGameOverCalled = false;
    private static boolean isInAppCalled = false;
    /**
     * Cocos2dxHelper key whose stored integer is increased when a product message grants
     * pointsCookies.
     */
    private static final String kKeyFOrPookyCoins = "TotalPookyCoins";
    /**
     * Cocos2dxHelper key whose stored integer is increased when a console product message grants
     * pointsLasagna.
     */
    private static final String kKeyOfLasagnas = "Lasagnas";
    
	/**
	 * Stores the context and layout in the static fields and registers the listener. Creating a
	 * second wrapper redirects every static method to the newer context.
	 */
	public GarfieldGalnofenWrapper(Context context,RelativeLayout bannerAds) {
		mContext = context;
		mBannerAdsLayout = bannerAds;
		callbacks = new Callbacks();
		Galnofen.setCallback(callbacks);
	}

	/**
	 * Records which report was sent last, so onTakeoverLoad can tell the more-apps and
	 * customer-support pages from ads, features and offers.
	 */
	static enum appEvent {
		eOffers, eCustomerSupport, eAds, eFeature, eMoreApps
	}
	
	/**
	 * Written on the UI thread by the show methods and read in onTakeoverLoad. It stays null until
	 * one of them runs while online.
	 */
	private static appEvent galnofenAppEvent;

	/**
	 * Implemented in native code. Purchase outcomes reach it from onProductPackagePurchase and
	 * onProductPackagesRestore, posted to the GL thread.
	 */
	private static native void onPurchaseSuccessful(String productId);
	
	private static native void onPurchaseRestored(String productId);
	
	private static native void onPurchaseCancelled(String productId);
	
	/**
	 * Called directly from the restore callback, not posted to the GL thread.
	 */
	private static native void onRestoreFailed(String productId);

	private static native void enableOperation();
	
	/**
	 * The argument is a tag naming the request that failed, such as a product id, "GameTitleMenu"
	 * or "specialOffers".
	 */
	private static native void noNetworkCallback(String callback);
	
	/**
	 * Receives a package id and its localized price string, with one call per package in
	 * onProductPackagesQuery.
	 */
	private static native void onQuerySuccess(String id, String price);

	/**
	 * Inner class, so it is created with the wrapper instance. One object serves every Galnofen
	 * listener interface passed to Galnofen.setCallback.
	 */
	class Callbacks implements PurchaseStatusCallback,
									 NetworkStatusChangeCallback,BannerAdCallback,TakeoverCallback,ProductMessageCallback,VirtualStoreCallback {

		public void onNetworkStatusChange(NetworkStatus networkStatus) {
			isOnline = networkStatus.isOnline();
		}

		@Override
		public void onBannerAdDismiss(BannerAdEvent bannerAdEvent) {
			showToastMessage("onBannerAdDismiss");
		}

		@Override
		public void onBannerAdFail(BannerAdEvent bannerAdEvent, BannerAdException error) {
			showToastMessage("onBannerAdFail:"+error);
		}

		@Override
		public void onBannerAdInit(BannerAdEvent bannerAdEvent) {
			showToastMessage("onBannerAdInitView");
			// The banner size is set when the ad is initialized, so it is chosen before any load.
			bannerAdEvent.setBannerSize(BannerSize.Size320x50);
		}

		@Override
		public void onBannerAdLoad(BannerAdEvent bannerAdEvent,final BannerAdResponse bannerAdResponse) {
			showToastMessage("onBannerAdLoad");
			// Only views with no parent are added, since addView on a view that already has a
			// parent throws IllegalStateException. removeAllViews then keeps at most one banner in
			// the container.
			if(bannerAdResponse.getBannerAdView() != null && bannerAdResponse.getBannerAdView().getParent() == null)
			{
				((Garfield)mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						bannerads_layout_params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
						bannerads_layout_params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						// addRule on the shared params pins the banner to the bottom edge. Adding
						// the same rule again on later loads leaves it unchanged.
						bannerads_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						
						mBannerAdsLayout.removeAllViews();
						mBannerAdsLayout.addView(bannerAdResponse.getBannerAdView(), bannerads_layout_params);
					}
				});
			}
		}

		@Override
		public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
			showToastMessage("onTakeoverDismiss");
		}

		@Override
		public void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException takeoverException) {
			showToastMessage("onTakeoverFail"+takeoverException.toString());
		}

		@Override
		public void onTakeoverLoad(TakeoverEvent takeoverEvent, final TakeoverResponse takeoverResponse) 
		{
			((Garfield)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{	
					// For the more-apps and customer-support pages, enableOperation is posted to
					// the GL thread before the built-in view is shown. Other events just show the
					// view.
					if(galnofenAppEvent == appEvent.eMoreApps || galnofenAppEvent == appEvent.eCustomerSupport)
					{
						((Garfield)mContext).runOnGLThread(new Runnable() {

							@Override
							public void run() 
							{
								GarfieldGalnofenWrapper.enableOperation();
							}
						});
					}
					takeoverResponse.showBuiltInView();
						
				}
			});
		}

		@Override
		public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
			showToastMessage("onTakeoverRequestEnd");
		}

		@Override
		public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
			showToastMessage("onTakeoverRequestStart");
		}

		@Override
		public void onProductMessageReceive(ProductMessage productMessage) {
			
		    // The quantity is cut out of the message's toString text. The code takes the text from
		    // "qty" up to the next space, then the part after the first colon. For example,
		    // "qty:50 Product:pointsCookies" gives "50". If "qty" is missing, substring throws; if
		    // there is no colon, the index [1] throws.
		    String eventMsg = productMessage.toString(); 
		    String quantityVal = eventMsg.substring(eventMsg.indexOf("qty"),eventMsg.length()).split(" ")[0].split(":")[1];
		    String eventType = "Congragulations";
	        // Only two source strings grant anything. The first credits pointsCookies alone, while
	        // "console" credits pointsCookies or pointsLasagna. Any other source or currency only
	        // reaches the toast.
	        if(productMessage.getSource().contentEquals("tapjoy"))
	        {
	            // The currency is parsed the same way as the quantity, starting at the
	            // case-sensitive word "Product".
	            String productCurrency = eventMsg.substring(eventMsg.indexOf("Product"),eventMsg.length()).split(" ")[0].split(":")[1];
	            if(productCurrency.contentEquals("pointsCookies"))
	            {	
	        		showAlertDialog(quantityVal, "cookies","Completed Tapjoy offer");
	        		// The stored balance is read with a default of 0, increased by the parsed
	        		// quantity and written back. For example, 1200 plus "50" stores 1250. A
	        		// non-numeric quantity makes parseInt throw after the dialog is already
	        		// queued.
	        		Cocos2dxHelper.setIntegerForKey(kKeyFOrPookyCoins, Cocos2dxHelper.getIntegerForKey(kKeyFOrPookyCoins, 0)+Integer.parseInt(quantityVal));
	            }
	        }    
	        else if(productMessage.getSource().contentEquals("console"))
	        {
	            String productCurrency = eventMsg.substring(eventMsg.indexOf("Product"),eventMsg.length()).split(" ")[0].split(":")[1];
	            if(productCurrency.contentEquals("pointsCookies"))
	            {
	        		showAlertDialog(quantityVal, "cookies",eventType);
	        		Cocos2dxHelper.setIntegerForKey(kKeyFOrPookyCoins, Cocos2dxHelper.getIntegerForKey(kKeyFOrPookyCoins, 0)+Integer.parseInt(quantityVal));
	            } 
	            else if(productCurrency.contentEquals("pointsLasagna"))
	            {	
	        		showAlertDialog(quantityVal, "lasagnas",eventType);
	        		Cocos2dxHelper.setIntegerForKey(kKeyOfLasagnas, Cocos2dxHelper.getIntegerForKey(kKeyOfLasagnas, 0)+Integer.parseInt(quantityVal));
	            }
	        }
	        showToastMessage("onProductMessageReceive: "+ eventMsg);
		}
		
		@Override
		public void onProductPackagesQuery(List<ProductPackage> productPackages,VirtualStoreException error) {
		    // A null error means the query succeeded. An empty list only logs, and packages with
		    // no app-store info are skipped.
		    if (error == null) {
		        if (productPackages.isEmpty()) {
		        	showToastMessage("[onProductPackagesQuery] empty result.");
		            Log.v("GALNOFEN", "Failed");
		        }
		        else {
		        	for(ProductPackage pp: productPackages)
		        	{
			            if(pp.getAppStoreInfo()!= null) { 
			                Log.v("GALNOFEN", String.format(" PackageId: %s Local Price: %s  Price %s"
			                				  , pp.getPackageId()
			                				  , pp.getAppStoreInfo().getLocalPriceWithCurrency()
			                				  , pp.getPrice()));
			                // A final copy lets the anonymous Runnable capture this package, and
			                // each package gets its own GL-thread post.
			                final ProductPackage temp = pp;
			                ((Garfield)mContext).runOnGLThread(new Runnable() {
								
								@Override
								public void run() {
									GarfieldGalnofenWrapper.onQuerySuccess(temp.getPackageId(),temp.getAppStoreInfo().getLocalPriceWithCurrency());
								}
							});
			            }
		        	}		            
		        }
		    }
		    else {
		    	showToastMessage(String.format("[onProductPackagesQuery] failed:"+error));
		    	Log.v("GALNOFEN", "Failed");
		    }		
	    }

		@Override
		public void onProductsQuery(List<Product> products,VirtualStoreException error) {
						
		}

		@Override
		public void onProductPackagePurchase(final ProductPackage productPackage,final VirtualStoreException exception) {
			
			// With no exception, the purchase is reported as successful on the GL thread.
			if(exception == null)
			{
			    ((Garfield)mContext).runOnGLThread(new Runnable() {
							
					@Override
					public void run() 
					{
						onPurchaseSuccessful(productPackage.getPackageId());										
					}
					});
			}
			else
			{
				((Garfield)mContext).runOnGLThread(new Runnable() {
							
					@Override
					public void run() 
					{
						// An error whose message is exactly "ALREADY_PURCHASED" is treated as
						// success, and any other error as a cancellation. A null message makes
						// equals throw inside the GL-thread runnable.
						if(exception.getMessage().equals(new String("ALREADY_PURCHASED")))
		    	    	{
		    	    		onPurchaseSuccessful(productPackage.getPackageId());
		    	    	}
		    	    	else
		    	    	{
		    	    		onPurchaseCancelled(productPackage.getPackageId());
		    	    	}
					}
					}); 
			}
							
		}

		@Override
		public void onProductPackagesRestore(List<ProductPackage> productPackages,VirtualStoreException exception) 
		{
			// A non-empty result only matters if it contains "DoubleCookies"; without it, nothing
			// is reported back. An empty result or an error makes the game-over flow fall back to
			// buying, while the in-app flow reports onRestoreFailed.
			if(exception == null)
			{
				if(productPackages.size()>0)
				{
					for(ProductPackage pp: productPackages)
		    	    {
	    	    		if(pp.getPackageId().equals("DoubleCookies"))
	    	    		{
	    	    			((Garfield)mContext).runOnGLThread(new Runnable() {
								
								@Override
								public void run() 
								{
									// The flags are read when the runnable runs on the GL thread,
									// not when the callback arrives, and isInAppCalled is checked
									// first.
									if(isInAppCalled) {
	    	    					    onPurchaseRestored("DoubleCookiesInApp");
					    	    	}
					    	    	else if(isGameOverCalled)
					    	    	{
					    	    		onPurchaseRestored("DoubleCookiesGameOver");
					    	    	}
								}
							});
	    	    		}
		    	    }					
				}
				else
				{
					if(isGameOverCalled) {
						// The game-over flow treats "nothing to restore" as "not yet bought" and
						// starts the purchase. Its result then arrives at
						// onProductPackagePurchase.
						VirtualStore.purchase("DoubleCookies", (Activity)mContext);
	    	    	}
	    	    	else if(isInAppCalled)
	    	    	{
	    	    		onRestoreFailed("DoubleCookiesInApp");
	    	    	}
				}				
			}
			else
			{
				if(isGameOverCalled) {
					VirtualStore.purchase("DoubleCookies", (Activity)mContext);
    	    	}
    	    	else if(isInAppCalled)
    	    	{
    	    		onRestoreFailed("DoubleCookiesInApp");
    	    	}
			}
		}
	
	}
	
	/**
	 * When online, buys "10000Cookies" on the UI thread, and the result arrives at
	 * onProductPackagePurchase. When offline, it reports the same id to noNetworkCallback on the
	 * GL thread.
	 */
	public static void buyCookiesCallback1()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("10000Cookies",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("10000Cookies");
				}
			});
		}
	}
	
	/**
	 * Same flow as buyCookiesCallback1, with the product id "25000Cookies".
	 */
	public static void buyCookiesCallback2()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("25000Cookies",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("25000Cookies");
				}
			});
		}
	}
	
	/**
	 * Same flow as buyCookiesCallback1, with the product id "80000Cookies".
	 */
	public static void buyCookiesCallback3()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("80000Cookies",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("80000Cookies");
				}
			});
		}
	}
	
	/**
	 * Same flow as buyCookiesCallback1, with the product id "200000Cookies".
	 */
	public static void buyCookiesCallback4()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("200000Cookies",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("200000Cookies");
				}
			});
		}
	}
	
	/**
	 * Same flow as buyCookiesCallback1, with the product id "10000Lasagnas".
	 */
	public static void buyLasagnasCallback1()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("10000Lasagnas",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("10000Lasagnas");
				}
			});
		}
	}
	
	/**
	 * Same flow as buyCookiesCallback1, with the product id "30000Lasagnas".
	 */
	public static void buyLasagnasCallback2()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("30000Lasagnas",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("30000Lasagnas");
				}
			});
		}
	}
	
	/**
	 * Same flow as buyCookiesCallback1, with the product id "80000Lasagnas".
	 */
	public static void buyLasagnasCallback3()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("80000Lasagnas",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("80000Lasagnas");
				}
			});
		}
	}
	
	/**
	 * Same flow as buyCookiesCallback1, with the product id "200000Lasagnas".
	 */
	public static void buyLasagnasCallback4()
	{		// Tell the UI thread to purchase the product
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Tell Galnofen to purchase the product
					VirtualStore.purchase("200000Lasagnas",
										  (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("200000Lasagnas");
				}
			});
		}
	}

	/**
	 * Starts the in-app restore flow. The result comes back as "DoubleCookiesInApp" through
	 * onPurchaseRestored or onRestoreFailed.
	 */
	public static void RestoreDoubleCookies()
	{		// Tell the UI thread to restore the transactions
		
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The flags are set inside the same UI runnable, just before restore, so the
					// restore callback sees the in-app flow.
					isGameOverCalled = false;
					isInAppCalled = true;
					// Tell Galnofen to restore the purchase
					VirtualStore.restore();
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("DoubleCookiesInApp");
				}
			});
		}
	}
	
	/**
	 * When online and the GarfieldConstants.IS_AMAZON_DEVICE flag is false, this restores first,
	 * and onProductPackagesRestore buys if nothing is restored. When the flag is true, it buys
	 * directly.
	 */
	public static void buyDoubleCookiesCallback()
	{		// Restore first where possible; on Amazon purchase directly
		if(isOnline && !GarfieldConstants.IS_AMAZON_DEVICE)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					isGameOverCalled = true;
					isInAppCalled = false;
					// Tell Galnofen to restore the purchase
					VirtualStore.restore();
				}
			});
		}
		else if(isOnline && GarfieldConstants.IS_AMAZON_DEVICE  )
		{
			// In this branch, the flags are set and purchase is called on the calling thread, not
			// posted to the UI thread.
			isGameOverCalled = true;
			isInAppCalled = false;
			// Tell Galnofen to purchase the product
			VirtualStore.purchase("DoubleCookies",(Activity)mContext);
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					// Offline failures of this flow use the "DoubleCookiesGameOver" tag, which
					// differs from the in-app restore tag.
					noNetworkCallback("DoubleCookiesGameOver");
				}
			});
		}
	}
		
	/**
	 * When online, reports "Ads" and records eAds, so a takeover load that follows will not signal
	 * enableOperation. When offline, it does nothing and tells the game nothing.
	 */
	public static void showBannerAds()
	{
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
					galnofenAppEvent = appEvent.eAds;
					AppEvents.report("Ads", null, (Activity)mContext);
				}
			});
		}
	}
	
	/**
	 * When online, reports "customersupport", and the takeover load then signals enableOperation
	 * before showing the page.
	 */
	public static void showContactUsWebPage()
	{
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					galnofenAppEvent = appEvent.eCustomerSupport;
					AppEvents.report("customersupport", null, (Activity)mContext);
				}
			});
		}
		else
		{
			// The offline branch calls noNetworkCallback directly on the calling thread, not
			// through runOnGLThread as most other methods do.
			showToastMessage("Unable to load Contact us webpage check connectivity");
			noNetworkCallback("GameTitleMenu");
		}
	}
	
	/**
	 * Same flow as showContactUsWebPage, reporting "moreapps" and recording eMoreApps.
	 */
	public static void showMoreAppsWebPage()
	{
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					galnofenAppEvent = appEvent.eMoreApps;
					AppEvents.report("moreapps", null, (Activity)mContext);
				}
			});
		}
		else
		{
			showToastMessage("Unable to load more apps webpage check connectivity");
			noNetworkCallback("GameTitleMenu");
		}
	}
	
	/**
	 * Reports "Feature" when online. When offline, nothing happens and the game is not told.
	 */
	public static void showFullScreenAds()
	{
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
					galnofenAppEvent = appEvent.eFeature;
					AppEvents.report("Feature", null, (Activity)mContext);
				}
			});
		}
	}
	
	
	/**
	 * Reports "Offers" when online. When offline, it sends "specialOffers" to noNetworkCallback on
	 * the GL thread.
	 */
	public static void showOfferWall()
	{
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
					galnofenAppEvent = appEvent.eOffers;
					AppEvents.report("Offers", null, (Activity)mContext);
				}
			});
		}
		else
		{
			((Garfield)mContext).runOnGLThread(new Runnable() {
					
				@Override
				public void run() 
				{
					noNetworkCallback("specialOffers");
				}
			});
		}
	}
	
	/**
	 * Returns false when offline or when the cargo lookup throws JSONException, for example when
	 * "SpecialOffers" or "Enabled" is missing or not a boolean. A non-object value under
	 * "SpecialOffers" makes the cast throw ClassCastException, which is not caught.
	 */
	public static boolean hasOffers()
	{
        Boolean offersEnabled=false;
        if(isOnline)
        {
            try
   	         {
	            JSONObject specialOffers = (JSONObject) Galnofen.getCargo().get("SpecialOffers");
	            offersEnabled=specialOffers.getBoolean("Enabled");
	         } catch (JSONException exception) {
	            // handle for invalid offer
	             exception.printStackTrace();
	         }
        }
        return offersEnabled;
	}
	
	/**
	 * When online, reports the given event name and then stores true under that same name with
	 * Cocos2dxHelper, both on the UI thread. When offline, neither the report nor the flag
	 * happens.
	 */
	public static void reportTapjoyEvent(String tapjoyEvent)
	{
		if(isOnline)
		{
				final String eventString = tapjoyEvent;
				((Activity)mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
						AppEvents.report(eventString, null,(Activity)mContext);
						Cocos2dxHelper.setBoolForKey(eventString, true);
					}
				});
		}	
	}
	
	/**
	 * Starts a price query whose results arrive at onProductPackagesQuery. When offline, it does
	 * nothing.
	 */
	public static void queryProductPackages()
	{
		if(isOnline)
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
					VirtualStore.queryProductPackages();
				}
			});
		}	
	}
	
	
	/**
	 * The runnable posted here has an empty body, so the message and duration arguments are
	 * dropped. The cast to Garfield still runs, so mContext must be set.
	 */
	public static void showToastMessage(String message,String...longOrShortDuration )
	{
		((Garfield)mContext).runOnUiThread(new Runnable() {
				
			@Override
			public void run() 
			{
				// toast output is disabled
			}
		});
	}
	
	/**
	 * Builds a dialog with the title "You have just earned <quantity> <productType>" and the event
	 * string as its message. For example, ("50", "cookies", ...) gives "You have just earned 50
	 * cookies". The dialog cannot be cancelled, and only OK closes it.
	 */
	private static void showAlertDialog(String quantity,String productType,String eventString) 
	{
	    final String tempquantity = quantity;
	    final String tempproductType = productType;
	    final String tempeventString = eventString;
		((Garfield)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
			    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    builder.setTitle("You have just earned "+tempquantity+" "+tempproductType);
			    builder.setMessage(tempeventString)
			    	   .setCancelable(false)
			    	   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	       public void onClick(DialogInterface dialog, int id) {
			    	    	   dialog.dismiss();
			    	       }
			    	   });
			     AlertDialog alert = builder.create();   
			     alert.show();
			}
		});
	}
	
	/**
	 * Shows the takeover's custom view in a non-cancellable dialog titled "Contact Us", but only
	 * when that view exists and has no parent. The view's minimum height is set to 400 pixels.
	 */
	private void showCustomViewDialog(final TakeoverResponse takeoverResponse) 
	{
        final View customView = takeoverResponse.getCustomView();
        if (customView != null && customView.getParent() == null) {
            customView.setMinimumHeight(400);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Contact Us");
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The back key dismisses both the dialog and the takeover, and returning true
					// consumes the key. Other keys return false and pass through.
					if ( keyCode == KeyEvent.KEYCODE_BACK ) {
						dialog.dismiss();
						takeoverResponse.dismiss();
						return true;
					}
					else return false;
				}
			});
            builder.setView(customView).create().show();
        }
    }
}
