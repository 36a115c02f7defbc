package unnamed;

/**
 * What a player does when audio focus changes.
 */
public interface AudioFocusable {

    void onFocusGained();

    /**
     * A lasting loss: focus won't come back by itself.
     */
    void onFocusLost();

    /**
     * Focus is lost for a while: canDuck says whether playing on at a low volume is allowed.
     */
    void onDuckingChanged(boolean canDuck);
}
