/*
 * Asks for long-term focus on the music stream, with this object as the listener, and maps each
 * focus change to one AudioFocusable callback. Call abandonFocus with the same helper so the
 * system drops the same listener.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the music stream's audio focus, and passes its changes on to an
 * AudioFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusable focusable;

    public AudioFocusHelper(Context context, AudioFocusable focusable) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    public boolean requestFocus() {
        // True only when the request is granted at once; any other result counts as refused.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only these four changes are passed on; any other code, such as a transient gain, is
        // ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusable.onFocusLost();
                break;
            // A transient loss that does not allow ducking reports canDuck as false.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onDuckingChanged(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onDuckingChanged(true);
                break;
        }
    }
}
