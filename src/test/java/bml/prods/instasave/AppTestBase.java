/*
 * Shared base for the app's Robolectric tests. @Before gives each test a fresh ApiServer and the
 * Robolectric application. @After stops the server and detaches that application's request manager
 * and saver from the default EventBus. Tests open the activity with launch, then block on until
 * with a condition such as loaded or page, while the loop delivers started services and looper
 * tasks between checks.
 */
package bml.prods.instasave;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import bml.prods.instasave.rest.service.RestService;
import bml.prods.instasave.save.SaveService;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.ApiServer;

/**
 * Starts the API stand-in and points the app at it, and plays Android's part where Robolectric
 * does not: it runs the services the app starts and idles the main looper.
 */
public abstract class AppTestBase {
    protected ApiServer server;
    protected InstaSaveApplication app;
    private RestService restService;
    private int startId;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("instasave.api.endpoint", server.getEndpoint());
        app = (InstaSaveApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        // the bus is static: drop the subscribers of this test's app
        EventBus.getDefault().unregister(app.getRequestManager());
        EventBus.getDefault().unregister(app.getSaver());
    }

    /** Starts the launcher activity, logged in with the token when it is not null. */
    protected ConcreteBaseActivity launch(String token) {
        // A null token leaves the fresh test preferences empty, so the activity starts logged out
        // and shows the login page.
        if (token != null) {
            app.setAccessToken(token);
        }
        // setup drives the activity through create, start and resume until it is visible; the
        // services it starts do not run until until is called.
        return Robolectric.buildActivity(ConcreteBaseActivity.class).setup().get();
    }

    /** Runs started services and the main looper until done holds, failing after ten seconds. */
    protected void until(BooleanSupplier done) {
        // A wall-clock deadline. Each pass delivers services, idles the looper and then checks the
        // condition, sleeping 10 ms between passes, so work that lands between checks is picked up
        // on the next pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop never runs past the deadline.
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A photo grid whose requests have all been answered, the pages it loads by itself too. */
    protected boolean loaded(Fragment grid) {
        return loaded(grid.getView());
    }

    protected boolean loaded(View grid) {
        View footer = grid.findViewById(R.id.gridFooter);
        // The grid counts as loaded only when all three hold: its footer is hidden, no main-looper
        // task is pending and no service intent is queued. A page the grid asks for by itself
        // keeps this false until its answer arrives.
        return footer.getVisibility() == View.GONE && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null;
    }

    /** The open page's photo grid once it has loaded. */
    protected GridView loadedGrid(ConcreteBaseActivity activity) {
        // The fragment's view is checked first, because loaded dereferences it.
        until(() -> page(activity).getView() != null && loaded(page(activity)));
        return activity.findViewById(R.id.gridView1);
    }

    /** The text of the view with this id, or "" while there is none. */
    protected static String text(ConcreteBaseActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    protected void runStartedServices() {
        Intent intent;
        // Drains the queue, so services started while one runs are handled in the same call;
        // intents for other components are taken off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RestService.class.getName())) {
                // One RestService is kept for the whole test and fed each intent, like a service
                // that stays running, while each SaveService intent gets a newly created service.
                if (restService == null) {
                    restService = Robolectric.buildService(RestService.class).create().get();
                }
                restService.onStartCommand(intent, 0, ++startId);
            } else if (intent.getComponent().getClassName().equals(SaveService.class.getName())) {
                Robolectric.buildService(SaveService.class, intent).create().startCommand(0, ++startId);
            }
        }
    }

    protected Fragment page(ConcreteBaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The first view of the given class below root, depth first. */
    protected static <T extends View> T findByClass(View root, Class<T> type) {
        // The root itself counts, so a root of the wanted class is returned without searching
        // below it.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findByClass(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
