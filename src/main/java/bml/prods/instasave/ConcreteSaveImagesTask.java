/*
 * Save task that, once the base task finishes, may ask the activity for its rating dialog and then
 * asks AdManager for an interstitial.
 */
package bml.prods.instasave;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.instagramapi.InstagramResponse;

import java.util.GregorianCalendar;

public class ConcreteSaveImagesTask extends BaseSaveImagesTask
{
	private AdManager adManager;
	
	public ConcreteSaveImagesTask(BaseActivity context, FragmentListPhotos.RequestType requestType, InstagramResponse toBeSaved)
	{
		super(context, requestType, toBeSaved);
		adManager = AdManager.getInstance();
	}
	
	@Override
    protected void onPostExecute(Boolean error)
    {
    	super.onPostExecute(error);

		int startUps = preferences.getInt("startUps", 0);
    	
    	// Needs a true result, at least 10 start-ups, no earlier rating, and more than 2 days
    	// (172,800,000 ms) since "lastRatePopup". A missing key is 0, so the wait counts as
    	// passed.
    	if(error && startUps >= 10)
		{
    		boolean rated = preferences.getBoolean("rated", false);
    		long lastRatePopup = preferences.getLong("lastRatePopup", 0);
    		long now = GregorianCalendar.getInstance().getTimeInMillis();
    		long delay = 2 * 24 * 60 * 60 * 1000;
			if(!rated && Math.abs(now - lastRatePopup) > delay)
				context.createSaveFinishDialog();

		}
    	
    	// Runs after every save; AdManager itself limits how often an ad appears.
    	adManager.showInterstitial();
    }
}
