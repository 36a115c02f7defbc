/*
 * Plays radio streams as a started service. onStartCommand maps package-prefixed actions to
 * playback steps, tracked by the int playbackState, the audio focus, a sleep countdown and a
 * recording flag. Starting a station runs beginPlayback, then prepareStream, then URL resolution
 * on a background executor, then playUrl on a playback executor. Results come back through
 * StreamPlayer listener callbacks, and onPrepared moves the state to playing. Each change is
 * reported to other components as an ACTION_BROADCAST_PLAYER broadcast carrying a KEY_ACTION
 * extra, and to the user through a foreground notification whose buttons go through
 * YPYIntentReceiver. endPlayback releases the player, any recording and the foreground
 * notification, and then stops the service.
 */
package com.galnodor.musicaviejitasperobonitas.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.galnodor.musicaviejitasperobonitas.R;
import com.galnodor.musicaviejitasperobonitas.XMultiRadioMainActivity;
import com.galnodor.musicaviejitasperobonitas.XSingleRadioMainActivity;

import java.io.File;
import java.util.Locale;

import okio.BufferedSink;
import okio.Okio;

import unnamed.ApiUtils;
import unnamed.AppDataManager;
import unnamed.AppExecutors;
import unnamed.AudioFocusHelper;
import unnamed.AudioFocusable;
import unnamed.CoverArtUtils;
import unnamed.LogUtils;
import unnamed.NetworkUtils;
import unnamed.RadioModel;
import unnamed.SettingManager;
import unnamed.StreamManager;
import unnamed.StreamPlayer;

/**
 * The AudioFocusable callbacks below update audioFocus and then pause, duck or resume the player.
 */
public class YPYStreamService extends Service implements AudioFocusable {

    // Playback states
    private static final int STATE_PREPARING = 1;
    /**
     * PREPARING is set in playUrl and PLAYING in onPrepared. After COMPLETE or CONNECTION_LOST the
     * player is gone, so a toggle restarts the station instead of resuming it.
     */
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_ERROR = 5;
    private static final int STATE_COMPLETE = 6;
    private static final int STATE_CONNECTION_LOST = 7;

    /**
     * Created in onCreate; every use checks it for null.
     */
    private AudioFocusHelper focusHelper;
    // A class of its own: the notification's explicit broadcasts name YPYIntentReceiver, and only
    // the manifest's receiver is to get them.
    private final YPYIntentReceiver noisyReceiver = new YPYIntentReceiver() {
    };

    /**
     * Null between releasePlayer and createPlayer; each prepared stream gets a new StreamPlayer.
     */
    private StreamPlayer player;

    private NotificationManager notificationManager;
    /**
     * Taken from StreamManager in resumePlayback, nextStation or previousStation; the notification
     * and recording checks read it.
     */
    private RadioModel currentStation;

    /**
     * Starts as STOPPED, and releasePlayer(true) returns it there.
     */
    private int playbackState = STATE_STOPPED;

    /**
     * Set by a toggle to whether the state was PLAYING before the toggle, so true means the user
     * paused. onFocusGained resumes only when it is false. Skips, startPlayback and endPlayback
     * clear it.
     */
    private boolean autoResume;
    /**
     * Created on the thread that builds the service and carries only the sleep ticks, so
     * removeCallbacksAndMessages(null) cancels the countdown.
     */
    private Handler handler = new Handler();

    /**
     * True from beginPlayback until playResolvedUri has run; while set, further beginPlayback
     * calls are ignored. stopPlayerAndNotify and endPlayback also clear it.
     */
    private boolean startPending;
    /**
     * Remaining sleep time in milliseconds, lowered by 1000 on each tick.
     */
    private int sleepTimerMillis;

    /**
     * Indicates the audio focus
     */
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK,    // we don't have audio focus, and can't duck
        NO_FOCUS_CAN_DUCK,   // we don't have focus, but can duck (play at a low volume)
        FOCUSED              // we have full audio focus
    }

    /**
     * Used to keep track of the current audio focus
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    /**
     * Set by ACTION_RECORD_START; writeRecordChunk writes nothing while it is false.
     */
    private boolean recording;
    /**
     * False until the first chunk of a recording has opened the temp file.
     */
    private boolean recordStarted;
    /**
     * Zero when no recording is running. onAudioData's 20-minute check then sees a large
     * difference, but checkStopRecord does nothing unless recording is set.
     */
    private long recordStartTime;
    private BufferedSink recordSink;
    private File tempRecordFile;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Passing this as the callback target routes focus changes to the AudioFocusable methods
        // below.
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);

        // From Android 8 a manifest receiver no longer gets this implicit broadcast.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(noisyReceiver);

        // Service is being killed, so make sure we release our resources
        releaseService();

        // After releaseService the player is null, so this only abandons focus and marks it lost.
        onFocusLost();
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                String strPackage = getPackageName();
                // The first five actions match regardless of case; the later ones need an exact
                // match.
                if (action.equalsIgnoreCase(strPackage + ".action.ACTION_TOGGLE_PLAYBACK")) {
                    // After completion or a lost connection, the toggle restarts the station from
                    // scratch and resets the sleep timer.
                    if (playbackState != STATE_COMPLETE
                            && playbackState != STATE_CONNECTION_LOST) {
                        // For example, a toggle while PLAYING stores true and then pauses.
                        autoResume = playbackState == STATE_PLAYING;
                        togglePlayback();
                    } else {
                        updateSleepTimer();
                        startPlayback();
                    }
                } else if (action.equalsIgnoreCase(strPackage + ".action.ACTION_PLAY")) {
                    // The notification is posted first because it calls startForeground, which a
                    // service started with startForegroundService must do promptly.
                    updateNotification();
                    updateSleepTimer();
                    startPlayback();
                } else if (action.equalsIgnoreCase(strPackage + ".action.ACTION_NEXT")) {
                    updateNotification();
                    skipToNext();
                } else if (action.equalsIgnoreCase(strPackage + ".action.ACTION_PREVIOUS")) {
                    updateNotification();
                    skipToPrevious();
                } else if (action.equalsIgnoreCase(strPackage + ".action.ACTION_STOP")) {
                    updateNotification();
                    endPlayback();
                } else if (action.equals(strPackage + ".action.ACTION_UPDATE_SLEEP_MODE")) {
                    // Re-reads the sleep setting and restarts the countdown from it.
                    updateSleepTimer();
                } else if (action.equals(strPackage + ".action.ACTION_CONNECTION_LOST")) {
                    // The state is set before the player is released with the state kept, so a
                    // later toggle takes the restart branch.
                    playbackState = STATE_CONNECTION_LOST;
                    stopPlayerAndNotify();
                    broadcastAction(".action.ACTION_CONNECTION_LOST");
                } else if (action.equals(strPackage + ".action.ACTION_RECORD_START")) {
                    // Recording starts only while StreamManager reports playing, the station
                    // allows recording and no recording is running. stopRecord(null) clears
                    // leftover state without a broadcast, and the file itself is opened by the
                    // next audio chunk.
                    if (StreamManager.getInstance().isPlaying()) {
                        if (null != currentStation && !currentStation.isRecordDisabled() && !recording) {
                            stopRecord(null);
                            recording = true;
                            StreamManager.getInstance().setRecording(true);
                        }
                    }
                } else if (action.equals(strPackage + ".action.ACTION_RECORD_STOP")) {
                    // checkStopRecord chooses between a finish broadcast and a too-short error.
                    checkStopRecord(".action.ACTION_RECORD_FINISH");
                }
            }
        }
        // The system will not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onFocusGained() {
        try {
            // Requests focus again before the paused state is checked.
            updateAudioFocus();

            // Only a pause the user did not request is resumed. applyFocusVolume restarts the
            // player at the volume the new focus allows, and the state is playing again.
            if (playbackState == STATE_PAUSED) {
                if (!autoResume) {
                    playbackState = STATE_PLAYING;
                    applyFocusVolume();
                    updateNotification();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusLost() {
        try {
            if (null != focusHelper) {
                focusHelper.abandonFocus();
            }

            // With the focus marked lost, the toggle below reaches pausePlayback, because a
            // playing player's state is neither paused nor stopped.
            audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            if (null != player && player.isPlaying()) {
                togglePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDuckingChanged(boolean canDuck) {
        try {
            // Can-duck leads applyFocusVolume to set volume 0.1; no-duck makes it pause the
            // player.
            audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
            // Update the player state based on the change
            if (null != player && player.isPlaying()) {
                applyFocusVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleSleepTick() {
        try {
            if (sleepTimerMillis > 0) {
                // Each tick schedules the next one, one second apart, only while time remains.
                handler.postDelayed(() -> tickSleepTimer(), 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tickSleepTimer() {
        // For example, 15 minutes gives 900000 ms, which ends after 900 ticks, and each tick
        // broadcasts the remaining value.
        sleepTimerMillis -= 1000;
        broadcastActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", sleepTimerMillis);

        if (sleepTimerMillis <= 0) {
            // At zero, endPlayback stops the whole service and broadcasts ACTION_STOP.
            endPlayback();
        } else {
            scheduleSleepTick();
        }
    }

    private void stopPlayerAndNotify() {
        // Cleared so that the next beginPlayback is not blocked.
        startPending = false;
        try {
            if (null != player) {
                // false keeps the state the caller set, such as COMPLETE or CONNECTION_LOST.
                releasePlayer(false);
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void skipToNext() {
        try {
            // reset the state of the flag
            autoResume = false;

            // A null station means there is nothing to skip to, which ends playback with an error.
            currentStation = StreamManager.getInstance().nextStation();
            if (null != currentStation) {
                beginPlayback();
            } else {
                // ERROR makes endPlayback broadcast ACTION_ERROR instead of ACTION_STOP.
                playbackState = STATE_ERROR;
                endPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void skipToPrevious() {
        try {
            // reset the state of the flag
            autoResume = false;

            currentStation = StreamManager.getInstance().previousStation();
            if (null != currentStation) {
                beginPlayback();
            } else {
                playbackState = STATE_ERROR;
                endPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void endPlayback() {
        // reset the state of the flag
        startPending = false;
        autoResume = false;

        // Stop and release player
        boolean hasError = (playbackState == STATE_ERROR);
        try {
            // Stops the whole service: sleep ticks, the player, a recording, the foreground
            // notification and StreamManager.
            releaseService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Broadcast
        if (hasError) {
            broadcastAction(".action.ACTION_ERROR");
        } else {
            broadcastAction(".action.ACTION_STOP");
        }
    }

    private void togglePlayback() {
        try {
            // PREPARING, ERROR, COMPLETE and CONNECTION_LOST also go to pausePlayback. It pauses
            // only from PLAYING and ends with an error when no station or player exists.
            if (playbackState != STATE_PAUSED && playbackState != STATE_STOPPED) {
                pausePlayback();
            } else {
                resumePlayback(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pausePlayback() {
        if (null != currentStation && null != player) {
            try {
                if (playbackState == STATE_PLAYING) {
                    playbackState = STATE_PAUSED;

                    // Pause media player
                    player.pause();

                    updateNotification();
                    broadcastAction(".action.ACTION_PAUSE");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A player that fails to pause makes playback move on to the next station.
                skipToNext();
            }
        } else {
            playbackState = STATE_ERROR;
            endPlayback();
        }
    }

    private void startPlayback() {
        // next=true makes resumePlayback start the stream again whatever the current state.
        autoResume = false;

        resumePlayback(true);
    }

    private void resumePlayback(boolean next) {
        // The station is read from StreamManager on every call, so a selection made elsewhere is
        // picked up.
        currentStation = StreamManager.getInstance().getCurrentStation();
        if (null == currentStation) {
            playbackState = STATE_ERROR;
            endPlayback();
        } else {
            if (playbackState == STATE_STOPPED
                    || playbackState == STATE_PLAYING
                    || next) {
                // Rebuilds the player and stream from the start; ACTION_NEXT is broadcast in this
                // case too, including a start from STOPPED.
                beginPlayback();

                broadcastAction(".action.ACTION_NEXT");
            } else if (playbackState == STATE_PAUSED) {
                // A paused player is resumed without preparing again: focus is requested and
                // applyFocusVolume restarts the player at the allowed volume.
                playbackState = STATE_PLAYING;

                updateAudioFocus();

                applyFocusVolume();

                updateNotification();
            }
        }
    }

    private void releaseService() {
        // Cancels any pending sleep tick.
        handler.removeCallbacksAndMessages(null);

        // true resets the state to STOPPED.
        releasePlayer(true);

        // Closes a recording in progress, without a broadcast.
        stopRecord(null);

        try {
            // Stop foreground
            stopForeground(true);

            // stopSelf leads to onDestroy, which runs releaseService again; the null checks on the
            // player and sink make that second pass cheap.
            stopSelf();

            // release all
            StreamManager.getInstance().releaseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releasePlayer(boolean updatePlayerState) {
        try {
            if (null != player) {
                // StreamManager is told about the release before the field is cleared.
                player.release();
                StreamManager.getInstance().onPlayerReleased();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only stopPlayerAndNotify passes false, so that a COMPLETE or CONNECTION_LOST state
        // survives.
        if (updatePlayerState) {
            playbackState = STATE_STOPPED;
        }
    }

    private void broadcastAction(String action) {
        // -1 means no value extra is added.
        broadcastActionWithValue(action, -1);
    }

    private void broadcastActionWithValue(String action, long value) {
        try {
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            // Sleep countdowns step by 1000 from a multiple of 60000, so they reach 0, which is
            // sent, and never -1.
            if (value != -1) {
                intent.putExtra("value", value);
            }
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastActionWithString(String action, String value) {
        try {
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            intent.putExtra("value", value);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playUrl(String urlStream) {
        // A new player is built for every URL, and prepareStream already released the old one.
        createPlayer();

        try {
            if (null != player) {
                playbackState = STATE_PREPARING;
                // The result arrives through the listener's onPrepared or onError.
                player.prepareStream(urlStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while preparing ends the whole service with ACTION_ERROR.
            playbackState = STATE_ERROR;
            endPlayback();
        }
    }

    private boolean isRtlLayout() {
        try {
            Locale locale = Locale.getDefault();
            int direction = TextUtils.getLayoutDirectionFromLocale(locale);
            return direction == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void updateNotification() {
        try {
            AppDataManager dataManager = AppDataManager.getInstance(getApplicationContext());

            Intent itNotify;
            PendingIntent piNotify;
            // Single or multi mode picks the activity that the notification opens and the layout;
            // only the multi layout wires a next button.
            boolean isSingle = dataManager.isSingleRadio();
            String strPackage = getPackageName();
            if (isSingle) {
                itNotify = new Intent(getApplicationContext(), XSingleRadioMainActivity.class);
                itNotify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1000 with FLAG_CANCEL_CURRENT replaces the previous content intent
                // on each refresh.
                piNotify = PendingIntent.getActivity(getApplicationContext(),
                        1000, itNotify, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                itNotify = new Intent(getApplicationContext(), XMultiRadioMainActivity.class);
                itNotify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                piNotify = PendingIntent.getActivity(getApplicationContext(),
                        1000, itNotify, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            String channelId = getPackageName() + ".N2";
            String channelName = getPackageName() + "XRadioChannel";

            // Notification channels exist from API 26. Creating the same id again does not reset
            // settings the user has changed.
            if (ApiUtils.isOreoOrLater()) {
                try {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(this, channelId);
            builderNotification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builderNotification.setSmallIcon(R.drawable.ic_notification_24dp);
            builderNotification.setColor(getResources().getColor(R.color.color_noti_background));
            builderNotification.setShowWhen(false);

            // The three button intents share request code 100 but differ in action, so each one
            // yields its own PendingIntent.
            Intent itNextStation = new Intent(this, YPYIntentReceiver.class);
            itNextStation.setAction(strPackage + ".action.ACTION_NEXT");
            PendingIntent piNextStation = PendingIntent.getBroadcast(this, 100, itNextStation, 0);

            Intent itStop = new Intent(this, YPYIntentReceiver.class);
            itStop.setAction(strPackage + ".action.ACTION_STOP");
            PendingIntent piStop = PendingIntent.getBroadcast(this, 100, itStop, 0);

            Intent itTogglePlayback = new Intent(this, YPYIntentReceiver.class);
            itTogglePlayback.setAction(strPackage + ".action.ACTION_TOGGLE_PLAYBACK");
            PendingIntent piTogglePlayback = PendingIntent.getBroadcast(this, 100, itTogglePlayback, 0);

            int notificationLayout = R.layout.item_single_notification_music;
            if (!isSingle) {
                notificationLayout = R.layout.item_multi_notification_music;
            }
            RemoteViews remoteViews = new RemoteViews(getPackageName(), notificationLayout);

            // Listeners
            remoteViews.setOnClickPendingIntent(R.id.btn_stop, piStop);
            if (!isSingle) {
                remoteViews.setOnClickPendingIntent(R.id.btn_next, piNextStation);
            }
            remoteViews.setOnClickPendingIntent(R.id.btn_play, piTogglePlayback);

            // Station name
            remoteViews.setTextViewText(R.id.tv_radio_name,
                    null != currentStation ? currentStation.getName() : getString(R.string.app_name));

            // Mirror the next button for right-to-left layouts
            if (!isSingle && isRtlLayout()) {
                remoteViews.setImageViewResource(R.id.btn_next, R.drawable.ic_skip_previous_white_36dp);
            }

            String strInfo;

            // The station description is the base text, replaced by song info when a song title is
            // known, with the unknown title as fallback when the result is empty.
            if (null != currentStation) {
                strInfo = currentStation.getDescription();
            } else {
                strInfo = getString(R.string.title_unknown);
            }

            // Prefer the current song info when a title is known
            if (null != currentStation && !TextUtils.isEmpty(currentStation.getSongTitle())) {
                strInfo = currentStation.getSongInfo();
            }

            if (TextUtils.isEmpty(strInfo)) {
                strInfo = getString(R.string.title_unknown);
            }

            // Info
            remoteViews.setTextViewText(R.id.tv_info, strInfo);

            // The play button shows pause while StreamManager reports playing, and play otherwise.
            if (StreamManager.getInstance().isPlaying()) {
                remoteViews.setImageViewResource(R.id.btn_play, R.drawable.ic_pause_white_37dp);
            } else {
                remoteViews.setImageViewResource(R.id.btn_play, R.drawable.ic_play_arrow_white_37dp);
            }

            builderNotification.setCustomContentView(remoteViews);
            builderNotification.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Posted with id 1000 through startForeground on every refresh, so each call replaces
            // the shown notification.
            Notification notification = builderNotification.build();
            notification.contentIntent = piNotify;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Started.
            startForeground(1000, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Record

    private synchronized void writeRecordChunk(byte[] data, int offset, int size) {
        // Synchronized with stopRecord, so chunks written from the player's callback thread cannot
        // interleave with a sink being closed; a size of -1 is skipped.
        if (recording && null != data && size != -1) {
            try {
                // The first chunk deletes any old temp file, opens a new sink, writes the chunk,
                // starts the clock and broadcasts RECORD_START.
                if (!recordStarted) {
                    recordStarted = true;
                    File recordDir = AppDataManager.getInstance(this).getRecordDirectory(this);
                    if (null != recordDir) {
                        tempRecordFile = new File(recordDir, "temp_record");
                        if (tempRecordFile.exists() && tempRecordFile.isFile()) {
                            tempRecordFile.delete();
                        }

                        LogUtils.d("DCM", "====>startCheckRecord mTempRecordFile=" + tempRecordFile.getAbsolutePath());
                        recordSink = Okio.buffer(Okio.sink(tempRecordFile));
                        recordSink.write(data, offset, size);
                        recordStartTime = System.currentTimeMillis();

                        broadcastAction(".action.ACTION_RECORD_START");
                    } else {
                        // Without a record directory the recording is abandoned with the SD error
                        // broadcast.
                        stopRecord(".action.ACTION_RECORD_ERROR_SD");
                    }
                } else if (null != recordSink) {
                    // Later chunks are appended to the open sink.
                    recordSink.write(data, offset, size);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any write failure ends the recording with the unknown-error broadcast.
                stopRecord(".action.ACTION_RECORD_ERROR_UNKNOWN");
            }
        }
    }

    private synchronized void stopRecord(String action) {
        StreamManager.getInstance().setRecording(false);
        recording = false;
        recordStarted = false;
        recordStartTime = 0;

        try {
            if (null != recordSink) {
                // Closing the buffered sink flushes the bytes it still holds into the temp file.
                recordSink.close();
                recordSink = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The sink is dropped even when closing fails, so the next recording opens a fresh
            // one.
            recordSink = null;
        }

        // For stations with recording disabled, only the flags are cleared and the sink closed;
        // nothing is broadcast.
        if (null != currentStation && currentStation.isRecordDisabled()) {
            return;
        }

        LogUtils.d("DCM", "========>stopRecord action=" + action);

        // A null or empty action, as the internal cleanup calls pass, sends nothing.
        if (!TextUtils.isEmpty(action)) {
            broadcastAction(action);
        }
    }

    private void checkStopRecord(String action) {
        if (recording) {
            // For example, a stop 1500 ms after the first chunk gives the short-time error and
            // deletes the file, while a stop after 5000 ms broadcasts the given action.
            long time = System.currentTimeMillis() - recordStartTime;
            Log.e("DCM", "====>checkStopRecord=" + time);
            if (time < 2000) {
                // Too short: discard the temporary file
                stopRecord(".action.ACTION_RECORD_ERROR_SHORT_TIME");
                try {
                    // The delete runs after stopRecord has closed the sink.
                    if (null != tempRecordFile && tempRecordFile.isFile()) {
                        tempRecordFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                stopRecord(action);
            }
        }
    }

    private void updateAudioFocus() {
        try {
            // Focus is requested only when it is not already held; a refused request leaves the
            // value unchanged.
            if (null != audioFocus && audioFocus != AudioFocus.FOCUSED) {
                if (null != focusHelper && focusHelper.requestFocus()) {
                    audioFocus = AudioFocus.FOCUSED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyFocusVolume() {
        try {
            // Does nothing in any state but PLAYING or PAUSED.
            if (null != player && (playbackState == STATE_PLAYING
                    || playbackState == STATE_PAUSED)) {
                if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                    // we have no focus:
                    if (player.isPlaying())
                        // pause
                        togglePlayback();
                    // Returns before the start call and the ACTION_PLAY broadcast, so a player
                    // without focus stays paused.
                    return;
                } else if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK)
                    // we're allowed to play at a low volume instead
                    // of stopping:
                    player.setVolume(0.1f);
                else {
                    // we have full focus
                    player.setVolume(1.0f);
                }

                // Start playing
                if (!player.isPlaying()) {
                    // This resumes a paused player as well as starting a newly prepared one.
                    player.start();
                }

                // Broadcast on every call that reaches this point, including a volume change on a
                // player that is already running.
                broadcastAction(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createPlayer() {
        try {
            player = new StreamPlayer(this);
            player.setStreamListener(new StreamPlayer.OnStreamListener() {
                @Override
                public void onAudioData(byte[] data, int offset, int size) {
                    // Every chunk goes to writeRecordChunk, which ignores it unless recording is
                    // on.
                    writeRecordChunk(data, offset, size);

                    // Stop recording after the maximum duration
                    if (System.currentTimeMillis() - recordStartTime >= 20 * 60 * 1000) {
                        checkStopRecord(".action.ACTION_RECORD_MAXIMUM");
                    }
                }

                @Override
                public void onError() {
                    try {
                        // Loading is cleared before the error ends playback, so the loading state
                        // does not stay set.
                        StreamManager.getInstance().setLoading(false);
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        playbackState = STATE_ERROR;
                        endPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onUpdateInfo(StreamPlayer.StreamInfo trackInfo) {
                    StreamManager.getInstance().setStreamInfo(trackInfo);

                    if (null != trackInfo) {
                        String title = trackInfo.title;
                        String artist = trackInfo.artist;

                        if (null != currentStation) {
                            // Stored on the station so that updateNotification shows the song
                            // info.
                            currentStation.setSongTitle(title);
                            currentStation.setArtist(artist);
                        }

                        broadcastAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();

                        // The cover lookup runs only when online and a title or artist is present.
                        checkLoadCover(title, artist, trackInfo);
                    } else {
                        if (null != currentStation) {
                            // Clearing the title makes the notification fall back to the station
                            // description.
                            currentStation.setSongTitle(null);
                            currentStation.setArtist(null);
                        }

                        updateNotification();
                        broadcastAction(".action.ACTION_RESET_INFO");
                    }
                }

                @Override
                public void onPrepared() {
                    broadcastAction(".action.ACTION_DIMINISH_LOADING");
                    // The state must be PLAYING before applyFocusVolume, which acts only on
                    // PLAYING or PAUSED.
                    playbackState = STATE_PLAYING;
                    StreamManager.getInstance().setLoading(false);
                    applyFocusVolume();
                    updateNotification();
                }

                @Override
                public void onComplete() {
                    // Set before the stop so that a later toggle restarts the station.
                    playbackState = STATE_COMPLETE;
                    stopPlayerAndNotify();
                    broadcastAction(".action.ACTION_COMPLETE");
                }
            });

            // StreamManager is given the player it reports playing and prepared states for.
            StreamManager.getInstance().setPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();

            playbackState = STATE_ERROR;
            endPlayback();
        }
    }

    private void updateSleepTimer() {
        try {
            // The sleep time is read in minutes; zero or less turns the timer off.
            int sleepMinutes = SettingManager.getSleepTime(this);
            // Cancels a running countdown so that two chains of ticks never overlap.
            handler.removeCallbacksAndMessages(null);
            if (sleepMinutes > 0) {
                // For example, 30 minutes becomes 1800000 ms.
                sleepTimerMillis = sleepMinutes * 60 * 1000;
                scheduleSleepTick();
            } else {
                // A value of 0 reports that the timer is off.
                broadcastActionWithValue(".action.ACTION_UPDATE_SLEEP_MODE", 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void beginPlayback() {
        // Focus is requested even when a start already pending makes this call return without
        // doing anything else.
        updateAudioFocus();

        // While a start is pending, duplicate requests such as repeated next taps are ignored.
        if (!startPending) {
            playbackState = STATE_STOPPED;
            startPending = true;

            // Play station
            if (null == currentStation) {
                playbackState = STATE_ERROR;
                endPlayback();
                return;
            }

            if (null != player) {
                releasePlayer(true);
            }

            prepareStream();
        }
    }

    private synchronized void prepareStream() {
        if (null != currentStation) {
            // releasePlayer accepts a null player, so calling it a second time here does no harm.
            releasePlayer(true);

            broadcastAction(".action.ACTION_LOADING");

            updateNotification();

            // Cleared again in onPrepared or onError.
            StreamManager.getInstance().setLoading(true);

            // The URL is resolved off the calling thread.
            AppExecutors.getInstance().getBackgroundExecutor().execute(() -> resolveStreamUri());
        }
    }

    private void resolveStreamUri() {
        // Reads the currentStation field when the task runs, then hands the URL to the playback
        // executor.
        String urlStream = currentStation.getStreamUrl(this);
        Log.e("DCM", "========>uriStream=" + urlStream);

        AppExecutors.getInstance().getPlaybackExecutor().execute(() -> playResolvedUri(urlStream));
    }

    private void playResolvedUri(String urlStream) {
        playUrl(urlStream);

        // Cleared only after playUrl has returned, which lets beginPlayback start a stream again.
        startPending = false;
    }

    private void checkLoadCover(String title, String artist, StreamPlayer.StreamInfo trackInfo) {
        if (NetworkUtils.isOnline(this) && null != trackInfo && (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(artist))) {
            AppExecutors.getInstance().getBackgroundExecutor().execute(() -> loadCoverArt(title, artist, trackInfo));
        }
    }

    private void loadCoverArt(String title, String artist, StreamPlayer.StreamInfo trackInfo) {
        // The cover URL is built from title, artist and the image key that AppDataManager
        // provides.
        String urlCoverArt = CoverArtUtils.getCoverArtUrl(title, artist, AppDataManager.getInstance(getApplicationContext()).getImageApiKey());
        Log.e("DCM", "=====>startGetImageOfSong=" + urlCoverArt);
        if (!TextUtils.isEmpty(urlCoverArt)) {
            trackInfo.imageUrl = urlCoverArt;
        } else {
            // Stored as an empty string when no URL was found; the broadcast below still sends the
            // raw result.
            trackInfo.imageUrl = "";
        }

        broadcastActionWithString(".action.ACTION_UPDATE_COVER_ART", urlCoverArt);
    }

}
