/*
 * Singleton that loads and shows ads from several networks and spaces them out with timestamps
 * kept in the app's private preferences. Call init first, after the activity's layout holds
 * R.id.adView, to load a banner and an interstitial; call initAdsLibraries before showStartAd or
 * showWall. showInterstitial and showStartAd read and write prefs, so they must not run before
 * init. Failures while creating ads are sent to analytics as non-fatal exceptions, and the failed
 * ad is dropped.
 */
package bml.prods.instasave;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.appbrain.AppBrain;
import com.appnext.appnextsdk.Appnext;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.ironsource.mobilcore.MobileCore;

import java.util.GregorianCalendar;
import java.util.Random;

public class AdManager
{
	private SharedPreferences prefs;
	
	private InterstitialAd adMobInterstitial;
	private AdView adView;
	private Appnext appNext;
	private Activity activity;
	/**
	 * Shared instance; destroy sets it back to null, so the next getInstance builds a fresh
	 * manager that needs init again.
	 */
	private static AdManager instance = null;
	
	private AdManager()
	{
		
	}
	
	public static AdManager getInstance()
	{
		if (instance == null)
			instance = new AdManager();
		return instance;
	}
	
	/**
	 * Releases the banner and drops every reference, including the singleton itself, so the
	 * activity is not kept alive after it ends.
	 */
	public void destroy()
	{
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        adMobInterstitial = null;
        appNext = null;
        activity = null;
        instance = null;
	}
	
	public void init(Activity activity)
	{
		// prefs and activity are set before the try blocks because the catch handlers and the show
		// methods rely on them.
		prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		this.activity = activity;
		try
		{
			adMobInterstitial = new InterstitialAd(activity);
			adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
			AdRequest adRequest = new AdRequest.Builder().build();
			adMobInterstitial.loadAd(adRequest);
		}
		catch(Throwable e)
		{
			// A null interstitial makes showInterstitial do nothing.
			adMobInterstitial = null;
			Analytics.getGaTracker(this.activity).send(new HitBuilders.ExceptionBuilder()
				.setDescription("InterstitialCreation@AdManager")
				.setFatal(false).build()
			);
		}
		
		try
		{
		    adView = (AdView)activity.findViewById(R.id.adView);
		    AdRequest request = new AdRequest.Builder()
		    	.addKeyword("instagram")
		    	.addKeyword("photos")
		    	.addKeyword("effects").build();
		    adView.loadAd(request);
		    // Opening the banner counts as a click and is logged as a "BannerClick" event in the
		    // ads category.
		    adView.setAdListener(new AdListener()
		    {
		    	@Override
		    	public void onAdOpened() {
		    		super.onAdOpened();
		    		Analytics.getGaTracker(AdManager.this.activity).send(new HitBuilders.EventBuilder()
			    		.setCategory(Analytics.EVENT_CATEGORY_ADS)
			    		.setAction("BannerClick")
			    		.build()
			    	);
		       }
		    });
		}
		catch(Throwable e)
		{
			adView.setVisibility(View.GONE);
			adView.destroy();
			adView = null;
			Analytics.getGaTracker(this.activity).send(new HitBuilders.ExceptionBuilder()
				.setDescription("AdViewCreation@AdManager")
				.setFatal(false).build()
			);
		}
	}
	
	public void initAdsLibraries(Activity activity) {
		AppBrain.init(activity);
		MobileCore.init(activity, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
		appNext = new Appnext(activity);
        appNext.setAppID("YOUR_APPNEXT_APP_ID");
	}
	
	/**
	 * Returns true only when an Appnext bubble was visible and got hidden, so the caller can
	 * consume the back press; otherwise back handling goes on as usual.
	 */
	public boolean onBackPressed() {
		boolean couldHide = false;
        if (appNext != null && appNext.isBubbleVisible()) {
        	appNext.hideBubble();
        	couldHide = true;
        }
        return couldHide;
	}
	
	public void showInterstitial() {
		if (adMobInterstitial != null) {
			// Missing key reads as 0, so the first call can show at once if the ad has loaded.
			long lastShown = prefs.getLong("lastAdmobInterstitial", 0);
			long now = GregorianCalendar.getInstance().getTimeInMillis();
			
			// at most one interstitial every two hours
			if (Math.abs(now - lastShown) >= 7200000L && adMobInterstitial.isLoaded()) {
				adMobInterstitial.show();
				prefs.edit().putLong("lastAdmobInterstitial", now).commit();
			}
		}
	}
	
	public void showStartAd() {
		long lastShownStart = prefs.getLong("lastStartAd", 0);
		long now = GregorianCalendar.getInstance().getTimeInMillis();
		// Delay in hours from remote AppBrain settings, converted to milliseconds: the default
		// "24" gives 24 * 3,600,000 = 86,400,000.
		long startDelay = Integer.valueOf(AppBrain.getSettings().get("start_hour_delay", "24"))* 60 * 60 * 1000;

		if (Math.abs(now - lastShownStart) >= startDelay) {
			// Stamped before choosing a network, so the delay restarts even when the roll shows
			// nothing.
			prefs.edit().putLong("lastStartAd", now).commit();
		
			Random r = new Random();
			// roll is 0 to 99 and is compared with cumulative percentages.
			int roll = r.nextInt(100);
			
			int appnextStartPerc = Integer.valueOf(AppBrain.getSettings().get("start_appnext", "50"));
			int mobileCoreStartPerc = Integer.valueOf(AppBrain.getSettings().get("start_mobilecore", "50"));
			
			// With 50/50: roll 30 shows the Appnext bubble and roll 70 shows MobileCore. If
			// appNext is null, roll 30 falls through to MobileCore. If the settings add up to less
			// than 100, for example 30 and 40, roll 85 shows no ad.
			if (roll < appnextStartPerc && appNext != null) {
				appNext.showBubble();
			} else if (roll < appnextStartPerc + mobileCoreStartPerc) {
				MobileCore.showInterstitial(activity, MobileCore.AD_UNIT_SHOW_TRIGGER.APP_START, null);
				MobileCore.refreshOffers();
			}
		}
	}
	
	public void showWall(Activity activity) {
		Random r = new Random();
		int roll = r.nextInt(100);
		
		int wallPerc = Integer.valueOf(AppBrain.getSettings().get("wall_appbrain", "50"));
		
		// Default 50: rolls 0 to 49 open the AppBrain offer wall, and any other roll shows a
		// MobileCore interstitial. There is no path that shows nothing.
		if (roll < wallPerc) {
            AppBrain.getAds().showOfferWall(activity);
		} else {
			MobileCore.showInterstitial(activity, MobileCore.AD_UNIT_SHOW_TRIGGER.CUSTOM, null);
		}
	}
}
