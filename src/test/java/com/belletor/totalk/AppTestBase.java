package com.belletor.totalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.belletor.pttlib.service.InterpttProtocolHandler.MessageType;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttserver.StandInServer;
import com.belletor.totalk.app.ChannelActivity;
import com.belletor.totalk.app.LoginActivity;
import com.belletor.totalk.utils.AppSettings;
import com.google.protobuf.MessageLite;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server on a free loopback port, points the app's server address at it,
 * and plays Android's part for the service: creates it and hands its binder to bindService.
 */
public abstract class AppTestBase {
    protected StandInServer server;
    protected Application app;
    protected InterpttService service;

    @Before
    public void startServer() throws Exception {
        // LibSettings keeps its instance in a static field; setting it to null stops the instance
        // a previous test left from being reused.
        Field f = LibSettings.class.getDeclaredField("settings");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes a free port, and the address below uses the port actually bound.
        server = new StandInServer(0);
        server.start();
        AppSettings.getInstance(app).setServerAddress("127.0.0.1:" + server.getPort());
        // The service exists and is bindable before any activity of the test starts.
        service = createService(app);
    }

    @After
    public void stopAll() {
        service.appWantQuit(); // as the app quits; a service destroyed otherwise logs in again later
        service.onDestroy();
        // The server closes only after the service has quit and been destroyed.
        server.close();
    }

    /** Creates the service and hands its binder to bindService (Robolectric's bindService creates none). */
    public static InterpttService createService(Application app) {
        InterpttService service = Robolectric.buildService(InterpttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, InterpttService.class), service.onBind(null));
        return service;
    }

    /** Saves the account, lets LoginActivity's auto-login reach the stand-in and opens the channel screen it starts. */
    protected ChannelActivity openChannelScreen(int user) throws Exception {
        // The account saved here is the one LoginActivity's auto-login uses.
        AppSettings.getInstance(app).setUsername(String.valueOf(user));
        AppSettings.getInstance(app).setPassword("secret1");
        // Only set up to start the login; the activity it starts next is picked up by
        // waitForStart.
        Robolectric.buildActivity(LoginActivity.class).setup();
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class,
                waitForStart(ChannelActivity.class, 5000)).setup().get();
        // A started ChannelActivity is not taken as proof of being connected, so the connection
        // state and the current user are awaited as well.
        assertTrue(waitFor(() -> service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED
                && service.getCurrentUser() != null, 5000));
        return activity;
    }

    /** Writes one frame as the stand-in reads it: type, payload length, payload. */
    protected static void writeFrame(DataOutputStream out, MessageType type, MessageLite.Builder message) throws IOException {
        byte[] payload = message.build().toByteArray();
        // Writes the type as a 2-byte ordinal and the length as a 4-byte int, both big-endian as
        // DataOutputStream writes them; a 10-byte payload makes a 16-byte frame.
        out.writeShort(type.ordinal());
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /** Waits for the app to start the given activity; returns its intent, or null after the time. */
    public static Intent waitForStart(final Class<?> activity, long millis) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes each started intent off the queue, so starts of
                // other activities seen while waiting are dropped.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null && activity.getName().equals(started[0].getComponent().getClassName());
            }
        }, millis);
        return started[0];
    }

    /** Idles the main looper until the condition holds, at most the given time. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs what is due on the main Looper, then tests the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // 20 ms of real time lets the server and service threads move on between checks.
            Thread.sleep(20);
        }
        // When millis is 0 or less the condition is never tested, and false comes back at once.
        return false;
    }
}
