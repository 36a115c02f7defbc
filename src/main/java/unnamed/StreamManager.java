/*
 * Holds, as one shared instance, the station list and current station, the live player and its
 * loading, recording and stream-info flags. The activities set the list, the service steps through
 * it and sets the player. isPlaying and isPrepared read these from any thread.
 */
package unnamed;

import java.util.ArrayList;

/**
 * What the app shares about playback: the station list, the current station, the player and its
 * flags.
 */
public class StreamManager {

    private static StreamManager instance;

    /**
     * Replaced by reference in setStations: the list passed in is kept, not copied.
     */
    private ArrayList<RadioModel> stations = new ArrayList<>();
    /**
     * These fields are volatile, so a value written on one thread is seen by readers on others.
     */
    private volatile RadioModel currentStation;
    private volatile StreamPlayer player;
    private volatile boolean loading;
    private volatile boolean recording;
    private volatile StreamPlayer.StreamInfo streamInfo;

    public static synchronized StreamManager getInstance() {
        if (null == instance) {
            instance = new StreamManager();
        }
        return instance;
    }

    public void setStations(ArrayList<RadioModel> stations, RadioModel currentStation) {
        this.stations = stations;
        this.currentStation = currentStation;
    }

    public RadioModel getCurrentStation() {
        return currentStation;
    }

    public RadioModel nextStation() {
        return moveStation(1);
    }

    public RadioModel previousStation() {
        return moveStation(-1);
    }

    /**
     * Moves one step through the list, wrapping at the ends.
     */
    private synchronized RadioModel moveStation(int step) {
        if (stations.isEmpty()) {
            return null;
        }
        // floorMod wraps: with 3 stations and current at 0, step -1 gives floorMod(-1, 3) = 2, the
        // last one. A current station not in the list has index -1, so next goes to 0 and previous
        // to floorMod(-2, 3) = 1.
        int index = Math.floorMod(stations.indexOf(currentStation) + step, stations.size());
        currentStation = stations.get(index);
        return currentStation;
    }

    public void setPlayer(StreamPlayer player) {
        this.player = player;
    }

    public void onPlayerReleased() {
        player = null;
    }

    public boolean isPlaying() {
        // Copied once, so a release on another thread between the null check and the call cannot
        // make it null.
        StreamPlayer streamPlayer = player;
        return null != streamPlayer && streamPlayer.isPlaying();
    }

    public boolean isPrepared() {
        // Prepared means a player exists and is no longer loading.
        return null != player && !loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setStreamInfo(StreamPlayer.StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    /**
     * Drops the player, its flags and the stream's info; the stations stay, so play works again.
     */
    public void releaseAll() {
        // The stations and the current station are kept, so a later play can restart from them.
        player = null;
        loading = false;
        recording = false;
        streamInfo = null;
    }
}
