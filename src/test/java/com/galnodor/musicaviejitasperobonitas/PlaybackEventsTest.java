/*
 * Robolectric tests that start a station through PlayStationTest.playStation, feed it events
 * through host.send, audio focus callbacks or a noisy broadcast, and then check the host's
 * recorded broadcasts, StreamManager's playing state, the service reference and the record file.
 * Each test gets a fresh AppHost set to the test radio server in setUp, and tearDown stops it and
 * removes the record file. Time moves only when advanceClock idles the main looper, so the sleep
 * timer, record lengths and scheduled decoder errors fire at exact points. The service's
 * MediaPlayer is reached by reflection to read the ducked volume.
 */
package com.galnodor.musicaviejitasperobonitas;

import static com.galnodor.musicaviejitasperobonitas.PlayStationTest.playStation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppDataManager;
import unnamed.RadioModel;
import unnamed.SettingManager;
import unnamed.StreamManager;

/**
 * What happens to a playing station: recording, the sleep timer, a lost connection, the stream's
 * end or failure, audio focus and unplugged headphones.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEventsTest {

    private AppHost host;
    private File recordFile;

    @Before
    public void setUp() throws Exception {
        AppHost.useTestRadioServer();
        host = new AppHost();
        // The test file the app records into; tests check its existence and its bytes against the
        // served audio.
        recordFile = new File(AppDataManager.getInstance(host.app).getRecordDirectory(host.app), "temp_record");
    }

    @After
    public void tearDown() {
        host.stop();
        // Deleted after each test so a record left by one test cannot pass another test's
        // existence check; a missing file only makes delete return false.
        recordFile.delete();
    }

    private static void advanceClock(Duration duration) {
        // idleFor moves the paused main looper's clock forward and runs every task due within that
        // span, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void recordingKeepsTheStreamAudioWithoutMetadata() throws Exception {
        playStation(host, 0);

        host.send("ACTION_RECORD_START");
        host.waitFor("ACTION_RECORD_START");
        host.waitFor("ACTION_COMPLETE");
        // Three seconds of looper time puts the record past the two-second minimum that
        // recordingUnderTwoSecondsIsDeleted shows, so it is kept.
        advanceClock(Duration.ofSeconds(3));
        host.send("ACTION_RECORD_STOP");

        assertTrue(host.has("ACTION_RECORD_FINISH"));
        assertRecordIsTheStreamsEnd();
    }

    /** The record holds the stream's audio up to its end, with nothing left unwritten. */
    private void assertRecordIsTheStreamsEnd() throws Exception {
        byte[] audio = Files.readAllBytes(Path.of("stubs", "data", "audio.wav"));
        byte[] recorded = Files.readAllBytes(recordFile.toPath());
        assertTrue(recorded.length > 0);
        // The record must match the last bytes of audio.wav, since recording began mid-stream:
        // with 80000 bytes served and 30000 recorded, it is compared to audio[50000..80000). Any
        // ICY metadata written into it would break the match.
        assertArrayEquals(Arrays.copyOfRange(audio, audio.length - recorded.length, audio.length), recorded);
    }

    @Test
    public void stoppingPlaybackClosesTheRecording() throws Exception {
        playStation(host, 0);

        host.send("ACTION_RECORD_START");
        host.waitFor("ACTION_COMPLETE");
        // No ACTION_RECORD_STOP is sent: stopping playback alone must leave a complete record
        // file.
        host.send("ACTION_STOP");

        assertRecordIsTheStreamsEnd();
    }

    @Test
    public void recordingUnderTwoSecondsIsDeleted() throws Exception {
        playStation(host, 0);

        host.send("ACTION_RECORD_START");
        host.waitFor("ACTION_RECORD_START");
        // Stopped with no clock advance, so the record is shorter than two seconds and must be
        // removed.
        host.send("ACTION_RECORD_STOP");

        assertTrue(host.has("ACTION_RECORD_ERROR_SHORT_TIME"));
        assertFalse(recordFile.exists());
    }

    @Test
    public void stationWithRecordingDisabledRecordsNothing() throws Exception {
        // Station 2 has recording disabled, so the start request must produce no
        // ACTION_RECORD_START. Waiting for the stream's end gives any recording time to appear.
        playStation(host, 2);

        host.send("ACTION_RECORD_START");
        host.waitFor("ACTION_COMPLETE");

        assertFalse(host.has("ACTION_RECORD_START"));
        assertFalse(recordFile.exists());
    }

    @Test
    public void sleepTimerCountsDownAndEndsPlayback() throws Exception {
        // The sleep time is in minutes: 1 gives 60000 ms, so one second later the broadcast
        // reports 59000. commit writes it before the station starts.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt(SettingManager.KEY_SLEEP_TIME, 1).commit();
        playStation(host, 0);

        host.send("ACTION_UPDATE_SLEEP_MODE");
        advanceClock(Duration.ofSeconds(1));
        assertTrue(host.has("ACTION_UPDATE_SLEEP_MODE=59000"));
        advanceClock(Duration.ofSeconds(59));
        host.pump();

        assertTrue(host.has("ACTION_UPDATE_SLEEP_MODE=0"));
        assertTrue(host.has("ACTION_STOP"));
        // A null service means the timer's stop ended the service, not only the stream.
        assertNull(host.service);
    }

    @Test
    public void sleepTimeOfZeroTurnsTheTimerOff() throws Exception {
        playStation(host, 0);

        host.send("ACTION_UPDATE_SLEEP_MODE");
        advanceClock(Duration.ofMinutes(1));

        // A minute would end a one-minute timer, so the missing ACTION_STOP shows the timer stayed
        // off; the count of two zero reports must be exact.
        assertEquals(2, host.count("ACTION_UPDATE_SLEEP_MODE=0"));
        assertFalse(host.has("ACTION_STOP"));
    }

    @Test
    public void lostConnectionStopsAndToggleRestarts() throws Exception {
        playStation(host, 0);

        host.send("ACTION_CONNECTION_LOST");
        assertTrue(host.has("ACTION_CONNECTION_LOST"));
        assertFalse(StreamManager.getInstance().isPlaying());

        host.send("ACTION_TOGGLE_PLAYBACK");
        // The station's start gave the first ACTION_PLAY, so a second one means the toggle started
        // the stream again.
        host.waitUntil(() -> host.count("ACTION_PLAY") == 2);
        assertTrue(StreamManager.getInstance().isPlaying());
    }

    @Test
    public void streamEndCompletesAndToggleRestarts() throws Exception {
        playStation(host, 0);

        host.waitFor("ACTION_COMPLETE");
        assertFalse(StreamManager.getInstance().isPlaying());

        host.send("ACTION_TOGGLE_PLAYBACK");
        host.waitUntil(() -> host.count("ACTION_PLAY") == 2);
        assertTrue(StreamManager.getInstance().isPlaying());
    }

    @Test
    public void failingStreamOrDecoderEndsWithError() throws Exception {
        // A station whose URL points at a path with no stream behind it, to make the stream fail.
        List<RadioModel> stations = new ArrayList<>(List.of(new RadioModel("Gone", "", "http://localhost:8000/gone", false)));
        XMultiRadioMainActivity.playStation(host.app, new ArrayList<>(stations), stations.get(0));

        host.waitFor("ACTION_ERROR");
        assertNull(host.service);
        assertNull(host.notification());
        // The host is stopped here so the second case starts from a new one.
        host.stop();

        // A decoder that fails once it plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            // A day of media with no preparation delay, failing 500 ms into playback; the
            // one-second advance below passes that point.
            ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(AppHost.DAY, 0);
            mediaInfo.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return mediaInfo;
        });
        playStation(host, 0);
        advanceClock(Duration.ofSeconds(1));
        host.pump();
        assertTrue(host.has("ACTION_ERROR"));
        assertNull(host.service);
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // Reads the service's private field "player" and then that object's private field
        // "mediaPlayer"; renaming either field breaks this helper.
        Field player = host.service.get().getClass().getDeclaredField("player");
        player.setAccessible(true);
        Object streamPlayer = player.get(host.service.get());
        Field mediaPlayer = streamPlayer.getClass().getDeclaredField("mediaPlayer");
        mediaPlayer.setAccessible(true);
        return (MediaPlayer) mediaPlayer.get(streamPlayer);
    }

    private void changeFocus(int focusChange) {
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener from the app's latest focus request, as the system would, then pumps
        // the host so the reaction is visible.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        host.pump();
    }

    @Test
    public void audioFocusPausesDucksAndResumes() throws Exception {
        playStation(host, 0);

        changeFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(StreamManager.getInstance().isPlaying());
        // Ducking keeps the stream playing at 0.1 volume.
        assertEquals(0.1f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);

        changeFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(StreamManager.getInstance().isPlaying());

        changeFocus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(StreamManager.getInstance().isPlaying());
        // Regaining focus resumes and restores full volume.
        assertEquals(1.0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);

        // Playing again, a toggle pauses.
        host.send("ACTION_TOGGLE_PLAYBACK");
        assertFalse(StreamManager.getInstance().isPlaying());
    }

    @Test
    public void focusGainLeavesAUserPauseAlone() throws Exception {
        playStation(host, 0);

        host.send("ACTION_TOGGLE_PLAYBACK");
        changeFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The user paused before the focus loss, so regaining focus must not resume the stream.
        changeFocus(AudioManager.AUDIOFOCUS_GAIN);

        assertFalse(StreamManager.getInstance().isPlaying());
    }

    @Test
    public void permanentFocusLossPauses() throws Exception {
        playStation(host, 0);

        changeFocus(AudioManager.AUDIOFOCUS_LOSS);

        assertFalse(StreamManager.getInstance().isPlaying());
        // Even a permanent loss only pauses, and the pause is broadcast.
        assertTrue(host.has("ACTION_PAUSE"));
    }

    @Test
    public void unpluggedHeadphonesPauseButNeverStart() throws Exception {
        playStation(host, 0);

        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertFalse(StreamManager.getInstance().isPlaying());
        // Exactly one ACTION_PAUSE comes from the first unplug.
        assertEquals(1, host.count("ACTION_PAUSE"));

        // A second noisy broadcast while paused must not start playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertFalse(StreamManager.getInstance().isPlaying());
    }
}
