/*
 * Drives the app end to end through AppHost: it starts the launcher or the single-station screen,
 * taps a station and waits for the player's broadcasts. It then checks their order,
 * StreamManager's state and the notification's views and buttons. Each test begins with a fresh
 * AppHost on the shared test server, and tearDown stops the service and clears the broadcasts.
 */
package com.galnodor.musicaviejitasperobonitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppDataManager;
import unnamed.RadioModel;
import unnamed.StreamManager;

/**
 * Starting the app and playing a station: the launcher, the player's broadcasts, and the
 * notification with its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStationTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The server starts only on the first call; later tests reuse it through the same proxy
        // settings.
        AppHost.useTestRadioServer();
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys any service still running and forgets the broadcasts, so one test's events do
        // not count in the next.
        host.stop();
    }

    /**
     * Starts the launcher, and gives its list of stations.
     */
    static ListView launcherList() {
        Activity launcher = Robolectric.buildActivity(XMultiRadioMainActivity.class).setup().get();
        // setContentView puts the ListView as the only child of the content frame.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Taps a station of the launcher's list, and waits until it plays.
     */
    static void playStation(AppHost host, int position) throws InterruptedException {
        shadowOf(launcherList()).performItemClick(position);
        // ACTION_PLAY arrives only after the service has loaded the stream and started the player.
        host.waitFor("ACTION_PLAY");
    }

    static void click(AppHost host, int buttonId) {
        // The notification's RemoteViews are inflated fresh, and pump then delivers the start
        // command that the click sends.
        host.notificationView().findViewById(buttonId).performClick();
        host.pump();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void assertInOrder(String... events) {
        int last = -1;
        for (String event : events) {
            // indexOf finds the first occurrence; a missing event gives -1 and fails, since each
            // index must be above the one before.
            int index = host.broadcasts.indexOf(".action." + event);
            assertTrue(event + " after the one before: " + host.broadcasts, index > last);
            last = index;
        }
    }

    private int playButtonIcon() {
        ImageButton button = host.notificationView().findViewById(R.id.btn_play);
        // The drawable's resource id shows which icon, play or pause, the button shows now.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapOnLauncherListPlaysStation() throws Exception {
        ListView list = launcherList();
        // The data file lists three stations.
        assertEquals(3, list.getCount());
        assertEquals("Boleros de Oro", list.getItemAtPosition(0).toString());

        shadowOf(list).performItemClick(0);
        host.waitFor("ACTION_PLAY");

        assertInOrder("ACTION_LOADING", "ACTION_DIMINISH_LOADING", "ACTION_PLAY");
        assertTrue(StreamManager.getInstance().isPlaying());
        assertEquals("Boleros de Oro", text(host.notificationView(), R.id.tv_radio_name));
        assertEquals(R.drawable.ic_pause_white_37dp, playButtonIcon());
    }

    @Test
    public void notificationPlayButtonPausesAndResumes() throws Exception {
        playStation(host, 0);

        click(host, R.id.btn_play);
        host.waitFor("ACTION_PAUSE");
        assertFalse(StreamManager.getInstance().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_37dp, playButtonIcon());

        click(host, R.id.btn_play);
        assertTrue(StreamManager.getInstance().isPlaying());
        assertEquals(R.drawable.ic_pause_white_37dp, playButtonIcon());
    }

    @Test
    public void notificationButtonsWaitWhileLoading() throws Exception {
        // A decoder that takes a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(AppHost.DAY, 1000));
        ListView list = launcherList();
        shadowOf(list).performItemClick(0);
        host.pump();
        // With a prepare time of 1000 ms, one pump leaves the player still loading.
        assertTrue(StreamManager.getInstance().isLoading());

        // Both clicks come while loading: the checks below expect them to be ignored.
        click(host, R.id.btn_next);
        click(host, R.id.btn_play);
        host.waitUntil(() -> {
            // Each round moves the looper clock on 100 ms, so the 1000 ms prepare finishes within
            // the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return host.has("ACTION_PLAY");
        });

        // One ACTION_LOADING, no ACTION_PAUSE and the first station still current show the next
        // and play clicks had no effect.
        assertEquals(1, host.count("ACTION_LOADING"));
        assertFalse(host.has("ACTION_PAUSE"));
        assertEquals("Boleros de Oro", StreamManager.getInstance().getCurrentStation().getName());
    }

    @Test
    public void nextAndPreviousMoveThroughStations() throws Exception {
        playStation(host, 0);

        // The next station's link is a .pls playlist.
        click(host, R.id.btn_next);
        // The second ACTION_PLAY means the playlist's stream was resolved and played.
        host.waitUntil(() -> host.count("ACTION_PLAY") == 2);
        assertEquals("Rancheras", text(host.notificationView(), R.id.tv_radio_name));
        assertTrue(StreamManager.getInstance().isPlaying());

        // From index 1 previous goes to 0, then from 0 it wraps to the last, index 2.
        host.send("ACTION_PREVIOUS");
        assertEquals("Boleros de Oro", StreamManager.getInstance().getCurrentStation().getName());
        host.send("ACTION_PREVIOUS");
        assertEquals("Noticias", StreamManager.getInstance().getCurrentStation().getName());
        // Only the last previous is waited for, giving a third ACTION_PLAY.
        host.waitUntil(() -> host.count("ACTION_PLAY") == 3);
    }

    @Test
    public void nextWithoutStationsEndsWithError() throws Exception {
        // An empty list makes StreamManager's next step return null.
        StreamManager.getInstance().setStations(new ArrayList<>(), null);

        host.send("ACTION_NEXT");

        // The service reports the error and stops itself, so pump has already destroyed it.
        assertTrue(host.has("ACTION_ERROR"));
        assertNull(host.service);
    }

    @Test
    public void notificationStopButtonEndsService() throws Exception {
        playStation(host, 0);

        // The stop button ends the service and removes the notification.
        click(host, R.id.btn_stop);

        assertTrue(host.has("ACTION_STOP"));
        assertNull(host.notification());
        assertNull(host.service);
        assertFalse(StreamManager.getInstance().isPlaying());
    }

    @Test
    public void streamTitlesShowAsNowPlaying() throws Exception {
        playStation(host, 0);

        // Three distinct titles arrive from the stream before the notification is read.
        host.waitUntil(() -> host.count("ACTION_UPDATE_INFO") == 3);
        assertEquals("Trío Los Dandys - Gema", text(host.notificationView(), R.id.tv_info));
        host.stop();

        // A stream without metadata resets the info, and the station's description shows.
        playStation(host, 2);
        host.waitFor("ACTION_RESET_INFO");
        assertEquals("News and talk, not for recording", text(host.notificationView(), R.id.tv_info));
    }

    @Test
    public void coverArtOfEachTitleIsBroadcast() throws Exception {
        playStation(host, 0);

        // The largest image that the catalogue has, and none for a track that it doesn't know.
        host.waitUntil(() -> host.has("ACTION_UPDATE_COVER_ART") && host.has("ACTION_UPDATE_COVER_ART=http://localhost:8000/covers/174s/besame-mucho.png"));
        // This track's image list is expected to yield its 300x300 entry.
        assertTrue(host.has("ACTION_UPDATE_COVER_ART=http://localhost:8000/covers/300x300/sabor-a-mi.png"));
    }

    @Test
    public void notificationOpensTheMainScreen() throws Exception {
        playStation(host, 0);
        assertEquals(XMultiRadioMainActivity.class.getName(),
                shadowOf(host.notification().contentIntent).getSavedIntent().getComponent().getClassName());
        host.stop();

        // A data file of one station: the launcher opens the single-station screen.
        ArrayList<RadioModel> radios = AppDataManager.getInstance(host.app).getRadios();
        List<RadioModel> shipped = new ArrayList<>(radios);
        // Clearing the sublist from index 1 leaves only the first station.
        radios.subList(1, radios.size()).clear();
        try {
            Activity launcher = Robolectric.buildActivity(XMultiRadioMainActivity.class).setup().get();
            assertEquals(XSingleRadioMainActivity.class.getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

            Activity single = Robolectric.buildActivity(XSingleRadioMainActivity.class).setup().get();
            assertEquals("Boleros de Oro", text(single.getWindow().getDecorView(), R.id.tv_radio_name));
            single.findViewById(R.id.btn_play).performClick();
            host.waitFor("ACTION_PLAY");
            assertEquals(XSingleRadioMainActivity.class.getName(),
                    shadowOf(host.notification().contentIntent).getSavedIntent().getComponent().getClassName());
            // The single-station notification has no next button.
            assertNull(host.notificationView().findViewById(R.id.btn_next));
        } finally {
            // The list is restored in finally, because later tests share the same instance.
            radios.clear();
            radios.addAll(shipped);
        }
    }
}
