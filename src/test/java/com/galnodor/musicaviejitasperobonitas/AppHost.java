package com.galnodor.musicaviejitasperobonitas;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galnodor.musicaviejitasperobonitas.stream.service.YPYStreamService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, for the tests and the start example: it runs the main looper, hands each
 * start command that the app sends to the service (made on the first, destroyed once it stops
 * itself), and keeps the player's broadcasts as "KEY_ACTION" or "KEY_ACTION=value". A MediaPlayer
 * decodes whatever it is given, as a phone's would.
 */
public class AppHost {

    /**
     * A day in milliseconds, given as every track's duration so none ends during a test.
     */
    static final int DAY = 24 * 3600 * 1000;

    /**
     * Starts the stand-in RadioServer on a free port, once, and sends the app's HTTP through it
     * as a proxy: the stations of the data file and the Last.fm API alike.
     */
    static synchronized void useTestRadioServer() throws Exception {
        // The proxy port property shows the server already runs, so it starts once per JVM, not
        // once per test.
        if (null == System.getProperty("http.proxyPort")) {
            // Runs the single-file source on the JVM that runs the tests. Port 0 leaves the choice
            // of a free port to the system.
            Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/RadioServer.java", "0").redirectErrorStream(true).start();
            // The server process dies with the test JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The first output line ends with the port: a line ending in " 41234" gives 41234.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            useRadioServer(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
            // An empty list drops the default exemption of localhost, so local URLs, like the
            // covers on localhost:8000, go through the proxy too.
            System.setProperty("http.nonProxyHosts", "");
        }
    }

    static void useRadioServer(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new CopyOnWriteArrayList<>();
    ServiceController<YPYStreamService> service;
    private int startId;

    AppHost() {
        // Every data source decodes as a day-long track, ready with no delay, so no real audio is
        // needed.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DAY, 0));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A value of any type is recorded, so ints and strings alike show as "=value", for
                // example "=0".
                Object value = intent.getExtras().get("value");
                broadcasts.add(intent.getStringExtra("KEY_ACTION") + (null == value ? "" : "=" + value));
            }
        }, new IntentFilter(app.getPackageName() + ".action.ACTION_BROADCAST_PLAYER"));
    }

    /**
     * Runs what is due on the main looper and delivers the start commands sent so far.
     */
    void pump() {
        // Idling runs posted callbacks first, which may send further start commands.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while (null != (intent = shadowOf(app).getNextStartedService())) {
            // The service is made on the first command and kept for later ones, as the system
            // does.
            if (null == service) {
                service = Robolectric.buildService(YPYStreamService.class).create();
            }
            // Start ids rise by one, like the system's.
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A service that stopped itself is destroyed here, so service is null afterwards, as the
        // tests check.
        if (null != service && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, pumping each time, because the stream is read on
        // other threads.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // The broadcasts in the message show how far playback got.
        fail("timed out; broadcasts: " + broadcasts);
    }

    /**
     * How many broadcasts of this event, such as "ACTION_PLAY" or "ACTION_UPDATE_SLEEP_MODE=0".
     */
    long count(String event) {
        // This is an exact match: "ACTION_UPDATE_COVER_ART" counts only broadcasts without a
        // value.
        return broadcasts.stream().filter((".action." + event)::equals).count();
    }

    boolean has(String event) {
        return count(event) > 0;
    }

    void waitFor(String event) throws InterruptedException {
        waitUntil(() -> has(event));
    }

    /**
     * Sends a start command to the service, as the app's receiver does.
     */
    void send(String event) {
        // Goes through the app's startService like a real sender, then pump delivers it.
        app.startService(new Intent(app, YPYStreamService.class).setAction(app.getPackageName() + ".action." + event));
        pump();
    }

    Notification notification() {
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification is looked at.
        return notifications.isEmpty() ? null : notifications.get(0);
    }

    /**
     * The notification's view, as the phone shows it.
     */
    View notificationView() {
        // contentView is inflated into a throwaway parent, so tests can find its views by id.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /**
     * Ends what is playing, as the system does when it kills the service, and forgets the
     * broadcasts.
     */
    void stop() {
        // Pumps first so commands still queued are handled before the service goes.
        pump();
        if (null != service) {
            service.destroy();
            service = null;
        }
        // Cleared so a test can play again and wait for fresh events.
        broadcasts.clear();
    }
}
