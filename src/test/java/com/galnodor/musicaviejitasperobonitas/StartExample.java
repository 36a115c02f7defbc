package com.galnodor.musicaviejitasperobonitas;

import static com.galnodor.musicaviejitasperobonitas.PlayStationTest.launcherList;
import static com.galnodor.musicaviejitasperobonitas.PlayStationTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, by hand (README): with the stand-in RadioServer on port 8000, it starts the
 * launcher, taps the station named by -Dstation, runs the main looper for -Dseconds, and prints
 * the player's broadcasts and the notification's texts as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost.useRadioServer(8000);
        AppHost host = new AppHost();
        ListView list = launcherList();
        for (int i = 0; i < list.getCount(); i++) {
            // The station defaults to "Boleros de Oro", and every item with that name is clicked.
            if (list.getItemAtPosition(i).toString().equals(System.getProperty("station", "Boleros de Oro"))) {
                shadowOf(list).performItemClick(i);
            }
        }

        int printed = 0;
        String shown = "";
        // Unlike the tests, this runs for real wall time, 5 seconds unless -Dseconds is given.
        long end = System.nanoTime() + Long.getLong("seconds", 5) * 1_000_000_000L;
        while (System.nanoTime() < end) {
            host.pump();
            // The printed index makes each broadcast print exactly once.
            while (printed < host.broadcasts.size()) {
                System.out.println("broadcast " + host.broadcasts.get(printed++));
            }
            View notification = null == host.notification() ? null : host.notificationView();
            String now = null == notification ? "none"
                    : text(notification, R.id.tv_radio_name) + " | " + text(notification, R.id.tv_info);
            // Only changes are printed. Because shown starts empty, the first state is always
            // printed, "none" included.
            if (!now.equals(shown)) {
                System.out.println("notification " + (shown = now));
            }
            Thread.sleep(20);
        }
        host.stop();
    }
}
