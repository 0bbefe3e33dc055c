package bml.prods.instasave.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import bml.prods.instasave.AppTestBase;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.User;
import bml.prods.instasave.rest.service.RequestError;
import bml.prods.instasave.rest.service.RequestManager;
import bml.prods.instasave.rest.service.ResponseEvent;
import bml.prods.instasave.rest.service.RestService;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * RestService's answers to malformed requests and empty bodies, and RequestManager holding a
 * result for a listener that comes back later.
 */
@RunWith(RobolectricTestRunner.class)
public class RestServiceTest extends AppTestBase {
    private final List<ResponseEvent> events = new ArrayList<>();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(ResponseEvent event) {
        events.add(event);
    }

    @Test
    public void malformedRequestsAnswerWithTheirError() {
        RestService service = Robolectric.buildService(RestService.class).create().get();
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(new Intent(), 0, 2);
        service.onStartCommand(request(-1, RestService.RequestType.GET_FEED, "alice-token"), 0, 3);
        service.onStartCommand(request(7, RestService.RequestType.values().length, "alice-token"), 0, 4);
        service.onStartCommand(request(8, RestService.RequestType.GET_FEED, ""), 0, 5);
        service.onStartCommand(request(9, RestService.RequestType.GET_USER_INFO, "alice-token"), 0, 6);

        String[] expected = {"-1 NullIntent", "-1 NoArguments", "-1 BadRequestId", "7 BadRequest", "8 BadAccessToken", "9 BadArguments"};
        assertEquals(expected.length, events.size());
        for (int i = 0; i < expected.length; i++) {
            ResponseEvent event = events.get(i);
            assertEquals(expected[i] + "@RestService", event.getRequestId() + " " + event.getError().getMessage());
            assertEquals(RequestError.ErrorKind.UNEXPECTED, event.getError().getKind());
        }
    }

    @Test
    public void resultForAnAbsentListenerIsHeldAndDeliveredOnce() {
        RequestManager manager = app.getRequestManager();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        int id = manager.requestUserSearch("alice-token", "bob", collect(first));
        manager.removeListener(id);
        until(() -> !events.isEmpty());

        manager.registerListener(id, collect(second));
        manager.registerListener(id, collect(second));

        assertTrue(first.isEmpty());
        assertEquals(List.of("bob"), second);
    }

    @Test
    public void emptyBodyIsAnError() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        System.setProperty("instasave.api.endpoint", "http://127.0.0.1:" + empty.getAddress().getPort() + "/v1/");
        List<String> answers = new ArrayList<>();
        try {
            app.getRequestManager().requestUserSearch("alice-token", "bob", collect(answers));
            until(() -> !answers.isEmpty());
        } finally {
            empty.stop(0);
        }

        assertEquals(List.of("EmptyResponse@RestService"), answers);
    }

    private static Intent request(int id, RestService.RequestType type, String token) {
        return request(id, type.ordinal(), token);
    }

    private static Intent request(int id, int type, String token) {
        return new Intent().putExtra("ARG_REQUEST_ID", id).putExtra("REQUEST_TYPE", type).putExtra("ARG_ACCESS_TOKEN", token);
    }

    private static RequestManager.ResponseListener<List<User>> collect(List<String> names) {
        return new RequestManager.ResponseListener<List<User>>() {
            @Override
            public void onSuccess(IGResponse<List<User>> response) {
                for (User user : response.getData()) {
                    names.add(user.getUsername());
                }
            }

            @Override
            public void onError(RequestError error) {
                names.add(error.getMessage());
            }
        };
    }
}
