package jp.co.velralio.advop.dispatcherservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import jp.co.velralio.advop.dispatcherservice.service.DispatcherService;

/** The TCP protocol on 49301, and the monitor service's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherServiceTest {

    /**
     * The common prefix of every monitor action used below; the suffix names the event.
     */
    private static final String MONITOR = "jp.co.velralio.advop.monitorservice.";

    private Application app;
    private ServiceController<DispatcherService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app that serves "sample".
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "sample" gets result 0 and port 50000; for other names the receiver adds
                // nothing.
                if ("sample".equals(intent.getStringExtra("service_name"))) {
                    getResultExtras(true).putInt("result", 0);
                    getResultExtras(true).putInt("port", 50000);
                }
            }
        }, new IntentFilter("jp.co.velralio.advop.dispatcherservice.REQUEST_TO_START_SERVICE"));
        service = Robolectric.buildService(DispatcherService.class).create();
    }

    @After
    public void tearDown() {
        // Destroying the service after each test lets the next test start its own server on 49301.
        service.destroy();
    }

    @Test
    public void answersWithTheResultOfTheAppThatServesTheName() throws Exception {
        assertEquals("{\"result\":0,\"port\":50000}", ask("{\"service_name\":\"sample\"}\n"));
        // No app answers "other", and the test expects result 2 with port 0.
        assertEquals("{\"result\":2,\"port\":0}", ask("{\"service_name\":\"other\"}\n"));
    }

    @Test
    public void refusesIllegalRequests() throws Exception {
        assertEquals("{\"result\":1,\"port\":0}", ask("not json\n"));
        assertEquals("{\"result\":1,\"port\":0}", ask("{}\n"));
        // An empty request (end of stream with no line) is refused in the same way as malformed
        // JSON.
        assertEquals("{\"result\":1,\"port\":0}", ask(""));
        // A line over 1024 characters is closed with no answer.
        assertEquals("", ask("{\"service_name\":\"" + "a".repeat(1010) + "\"}\n"));
    }

    @Test
    public void refusesSleepAndSystemOfflineWhileAClientIsConnected() throws Exception {
        Intent sleep = new Intent(MONITOR + "PANEL_STATE_ASK").putExtra("PANEL_STATE", 2);
        Intent offline = new Intent(MONITOR + "APPLI_OFFLINE_ASK").putExtra("MODE", 3);
        // With no client connected, neither request is aborted.
        assertNull(refusedBy(sleep));
        assertNull(refusedBy(offline));

        try (Socket client = connect()) {
            String name = null;
            // The server may register the connection only after it accepts it, so this polls up to
            // 100 times, 20 ms apart.
            for (int i = 0; i < 100 && name == null; i++) {
                Thread.sleep(20);
                name = refusedBy(sleep);
            }
            assertEquals("jp.co.velralio.advop.dispatcherservice", name);
            assertEquals(name, refusedBy(offline));
            // Only PANEL_STATE 2 is refused here; a request with PANEL_STATE 1 passes through.
            assertNull(refusedBy(new Intent(MONITOR + "PANEL_STATE_ASK").putExtra("PANEL_STATE", 1)));
        }
    }

    @Test
    public void stopsOnSuppressDisconnectSleepAndSystemOffline() {
        Intent[] stops = {
                new Intent(MONITOR + "SUPPRESS_ASK"),
                new Intent(MONITOR + "NETWORK_DISCONNECT_CONFIRM"),
                new Intent(MONITOR + "PANEL_STATE_RESULT").putExtra("PANEL_STATE", 2),
                new Intent(MONITOR + "APPLI_OFFLINE_RESULT").putExtra("MODE", 3)};
        for (Intent stop : stops) {
            send(stop);
            assertTrue(stop.getAction(), shadowOf(service.get()).isStoppedBySelf());
            // A service that stopped itself is destroyed and a new one is built, so each stop
            // event is tested on a live instance.
            service.destroy();
            service = Robolectric.buildService(DispatcherService.class).create();
        }
    }

    @Test
    public void keepsServingOnPanelOnAndOnline() throws Exception {
        send(new Intent(MONITOR + "PANEL_STATE_RESULT").putExtra("PANEL_STATE", 0));
        send(new Intent(MONITOR + "APPLI_OFFLINE_RESULT").putExtra("MODE", 0));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("{\"result\":0,\"port\":50000}", ask("{\"service_name\":\"sample\"}\n"));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the monitor's ordered request; the name of the app that refused it, or null. */
    private String refusedBy(Intent ask) {
        // A copy is sent, so the same ask intent can be sent again later without sharing broadcast
        // state.
        app.sendOrderedBroadcast(new Intent(ask), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the dispatcher's own receiver among all registered receivers; get() throws if the
        // service registered none.
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.broadcastReceiver)
                .filter(r -> r instanceof DispatcherService.MyReceiver).findFirst().get();
        // RESPONCE_APPLI_NAME is the key exactly as the test expects it; when the broadcast was
        // not aborted, null means nothing refused it.
        return shadowOf(receiver).isBroadcastAborted()
                ? shadowOf(receiver).getOriginalPendingResult().getResultExtras(false).getString("RESPONCE_APPLI_NAME")
                : null;
    }

    /** Connects to the server, once it listens. */
    private static Socket connect() throws Exception {
        // Retries a refused connection up to 100 more times, 50 ms apart (about 5 s), because the
        // server socket may not be listening yet.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 49301);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Sends a request and reads the answer, turning the main looper meanwhile for the broadcasts. */
    private String ask(String request) throws Exception {
        // The client runs off the test thread, so the test thread stays free to deliver the
        // broadcasts the server waits for.
        Callable<String> client = () -> {
            try (Socket socket = connect()) {
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                // Half-closing the output marks the end of the request, so the server sees end of
                // stream, as in the empty request.
                socket.shutdownOutput();
                // Reads until the server closes the connection, so a request closed with no answer
                // yields "".
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
        };
        FutureTask<String> answer = new FutureTask<>(client);
        new Thread(answer).start();
        // Keeps idling the main looper until the client finishes; otherwise the server's
        // broadcasts would never be delivered and the answer would not arrive.
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get();
    }
}
