package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small pool for network lookups, and one thread for playback so that starts run in order.
 */
public class AppExecutors {

    private static AppExecutors instance;

    /**
     * At most three lookups run at once; more wait in the queue.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(3);
    /**
     * One thread runs playback tasks one after another, so a later start never overtakes an
     * earlier one.
     */
    private final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();

    public static synchronized AppExecutors getInstance() {
        if (null == instance) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public Executor getPlaybackExecutor() {
        return playbackExecutor;
    }
}
