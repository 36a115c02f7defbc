/*
 * Routes playback broadcasts to YPYStreamService: headphone-noise events plus package-prefixed
 * next, toggle and stop actions, such as those sent by the notification buttons. Each accepted
 * action is forwarded as a service start intent with the same action suffix. Whether it is
 * forwarded depends on the player state reported by StreamManager. On Android 8 and later the
 * service is started as a foreground service.
 */
package com.galnodor.musicaviejitasperobonitas.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import unnamed.ApiUtils;
import unnamed.StreamManager;

public class YPYIntentReceiver extends BroadcastReceiver {

    public static final String TAG = YPYIntentReceiver.class.getSimpleName();

    public YPYIntentReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent or an empty action is ignored.
            if (null != intent && !TextUtils.isEmpty(intent.getAction())) {
                String action = intent.getAction();
                String packageName = context.getPackageName();

                // Audio becoming noisy is turned into a toggle only while playing, so it can pause
                // playback but never start it.
                if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    if (StreamManager.getInstance().isPlaying()) {
                        sendServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                    }
                } else if (action.equals(packageName + ".action.ACTION_NEXT")) {
                    // A next request is dropped while a stream is still loading.
                    if (!StreamManager.getInstance().isLoading()) {
                        sendServiceAction(context, ".action.ACTION_NEXT");
                    }
                } else if (action.equals(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
                    // A toggle is forwarded only once the player is prepared.
                    if (StreamManager.getInstance().isPrepared()) {
                        sendServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                    }
                } else if (action.equals(packageName + ".action.ACTION_STOP")) {
                    sendServiceAction(context, ".action.ACTION_STOP");
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed, so a failing broadcast never crashes the receiver.
            e.printStackTrace();
        }
    }

    private void sendServiceAction(Context context, String strAction) {
        try {
            Intent intentService = new Intent(context, YPYStreamService.class);
            // The action is rebuilt as package name plus suffix, the form that onStartCommand
            // compares against.
            intentService.setAction(context.getPackageName() + strAction);

            // On API 26 and later the started service must call startForeground soon after start,
            // which YPYStreamService does through its updateNotification.
            if (ApiUtils.isOreoOrLater()) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
