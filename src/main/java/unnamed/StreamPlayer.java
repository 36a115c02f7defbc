package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import okio.BufferedSource;
import okio.Okio;

/**
 * Plays an internet radio stream. It reads the stream over HTTP on its own thread, cuts out the
 * ICY metadata that carries the song titles, and hands the audio to the listener and, through a
 * MediaDataSource, to a MediaPlayer. All callbacks but onAudioData reach the listener on the main
 * thread, and none after release.
 */
public class StreamPlayer {

    public interface OnStreamListener {

        /**
         * Called on the reading thread with each piece of audio, without the metadata.
         */
        void onAudioData(byte[] data, int offset, int size);

        void onError();

        /**
         * The stream's new title, or null when it has none.
         */
        void onUpdateInfo(StreamInfo streamInfo);

        void onPrepared();

        void onComplete();
    }

    /**
     * artist stays null when the title has no " - ". parseMetadata never sets imageUrl.
     */
    public static class StreamInfo {
        public String title;
        public String artist;
        public String imageUrl;
    }

    /**
     * Every callback but onAudioData goes through this handler, so the listener runs on the main
     * thread whichever thread posts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final StreamDataSource dataSource = new StreamDataSource();
    private OnStreamListener streamListener;
    private volatile HttpURLConnection connection;
    private volatile boolean released;

    public StreamPlayer(Context context) {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Routing through post keeps the rule of no callback after release, whichever thread
        // MediaPlayer calls back on.
        mediaPlayer.setOnPreparedListener(mp -> post(() -> streamListener.onPrepared()));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            post(() -> streamListener.onError());
            // Returning true marks the error handled, so MediaPlayer doesn't also call a
            // completion listener.
            return true;
        });
    }

    /**
     * Must be set before prepareStream: callbacks call it without a null check.
     */
    public void setStreamListener(OnStreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public void prepareStream(String url) {
        // The thread reads the whole stream, and this method returns at once.
        new Thread(() -> readStream(url), "StreamPlayer").start();
    }

    private void readStream(String url) {
        try {
            // The connection is stored before the read so release can disconnect it and end a
            // blocked read.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Without this header the server sends no titles and no icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            // Any status but 200 goes to the catch, which ends the data source and posts onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The metadata comes every metaInterval bytes of audio; 0 means the stream has none.
            int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInterval <= 0) {
                // A stream without titles reports null once, so the listener can clear the shown
                // song. The tests see it as ACTION_RESET_INFO.
                post(() -> streamListener.onUpdateInfo(null));
            }

            // The data source is set before any audio arrives. readAt waits for the bytes that the
            // loop below appends.
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepareAsync();

            BufferedSource source = Okio.buffer(Okio.source(connection.getInputStream()));
            byte[] buffer = new byte[4096];
            int untilMetadata = metaInterval;
            String lastMetadata = "";
            int count;
            // Each read is capped at the bytes left before the next metadata block, so no metadata
            // lands in the audio. With icy-metaint 16000 the reads are 4096, 4096, 4096, 3712,
            // then the block.
            while (!released && -1 != (count = source.read(buffer, 0,
                    metaInterval > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length))) {
                // The same buffer is reused by the next read, so the listener has to copy what it
                // keeps.
                streamListener.onAudioData(buffer, 0, count);
                dataSource.append(buffer, count);

                untilMetadata -= count;
                if (metaInterval > 0 && untilMetadata == 0) {
                    untilMetadata = metaInterval;
                    // One byte gives the block's length in 16s; an empty block keeps the title.
                    String metadata = source.readUtf8((source.readByte() & 0xff) * 16L);
                    // A repeated block is dropped, so each title is reported once per change.
                    if (!metadata.isEmpty() && !metadata.equals(lastMetadata)) {
                        lastMetadata = metadata;
                        // A block without a usable StreamTitle gives null, and the listener gets
                        // null.
                        StreamInfo streamInfo = parseMetadata(metadata);
                        post(() -> streamListener.onUpdateInfo(streamInfo));
                    }
                }
            }
            // At the end of the stream or after release, end wakes readAt so the MediaPlayer gets
            // -1 instead of waiting.
            dataSource.end();
            post(() -> streamListener.onComplete());
        } catch (Exception e) {
            // A disconnect from release also lands here, and post then drops its onError.
            e.printStackTrace();
            // The source is ended on error too, or a waiting readAt would block for good.
            dataSource.end();
            post(() -> streamListener.onError());
        }
    }

    /**
     * Reads "StreamTitle='Artist - Title';": null for an empty title, no artist without " - ".
     */
    static StreamInfo parseMetadata(String metadata) {
        // "StreamTitle='A - B';" gives artist "A" and title "B". Without the closing "';" the rest
        // of the block is taken.
        String key = "StreamTitle='";
        int start = metadata.indexOf(key);
        if (start == -1) {
            return null;
        }
        start += key.length();
        int end = metadata.indexOf("';", start);
        String streamTitle = (end == -1 ? metadata.substring(start) : metadata.substring(start, end)).trim();
        if (streamTitle.isEmpty()) {
            return null;
        }
        StreamInfo streamInfo = new StreamInfo();
        // Only the first " - " splits: "A - B - C" gives artist "A" and title "B - C".
        int split = streamTitle.indexOf(" - ");
        if (split == -1) {
            streamInfo.title = streamTitle;
        } else {
            streamInfo.artist = streamTitle.substring(0, split).trim();
            streamInfo.title = streamTitle.substring(split + 3).trim();
        }
        return streamInfo;
    }

    private void post(Runnable callback) {
        mainHandler.post(() -> {
            // released is checked when the callback runs, not when it is posted, so a release in
            // between still stops it.
            if (!released) {
                callback.run();
            }
        });
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Stops the reading and the MediaPlayer; no callback comes after it.
     */
    public void release() {
        // The flag goes first so the reading loop and pending posts stop before the connection is
        // cut.
        released = true;
        // A readAt waiting in the MediaPlayer returns -1 instead of blocking.
        dataSource.end();
        HttpURLConnection streamConnection = connection;
        if (null != streamConnection) {
            // Cutting the connection makes the reading thread's blocked read fail and end.
            streamConnection.disconnect();
        }
        // The final MediaPlayer can't be used after this, so a released StreamPlayer can't play
        // again.
        mediaPlayer.release();
    }

    /**
     * The audio read so far, for the MediaPlayer: a read past it waits for more, until the end.
     */
    private static class StreamDataSource extends MediaDataSource {

        /**
         * Grows to the larger of double the size or just enough: 64 KiB full plus 100 bytes
         * becomes 128 KiB.
         */
        private byte[] data = new byte[64 * 1024];
        private int size;
        private boolean ended;

        synchronized void append(byte[] chunk, int count) {
            if (size + count > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + count));
            }
            System.arraycopy(chunk, 0, data, size, count);
            size += count;
            // Wakes readAt calls waiting for these bytes.
            notifyAll();
        }

        synchronized void end() {
            ended = true;
            notifyAll();
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
            try {
                // This is a loop, not a single wait: a wake can come from an append that still
                // ends before position.
                while (position >= size && !ended) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Only after end does a read past the data give -1, the end of stream.
            if (position >= size) {
                return -1;
            }
            // position 100, size 150 and length 4096 give 50. A short read is allowed, and the
            // result fits an int because size does.
            int count = (int) Math.min(length, size - position);
            System.arraycopy(data, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public long getSize() {
            // -1 tells MediaPlayer the size is unknown, as for a live stream.
            return -1;
        }

        @Override
        public void close() {
            // Ending here also wakes any readAt still waiting.
            end();
        }
    }
}
