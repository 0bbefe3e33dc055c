/*
 * Launcher activity of the free edition: it takes NavigationActivity's behaviour with the main
 * layout and adds the route to the paid edition's store page. The click is logged as a purchase
 * event before the market link opens.
 */
package bml.prods.instasave;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The launcher activity of the free edition.
 */
public class ConcreteBaseActivity extends NavigationActivity {
    private static final String PRO_PACKAGE = "bml.prods.instasave.pro";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * Opens the paid edition's store page; source tells which screen asked.
     */
    public void openMarket(String source) {
        getInstaSaveApp().getTracker().trackEvent(Analytics.EVENT_CATEGORY_PURCHASE, "OpenMarket", source);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE));
        // The store starts in a task of its own; when no app handles market links, the catch shows
        // a toast instead of letting the exception end the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Sorry, unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
}
