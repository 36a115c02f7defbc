package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import okio.BufferedSource;
import okio.Okio;

/**
 * A station of the app's data file, with the song that it plays now.
 */
public class RadioModel {

    private final String name;
    private final String description;
    private final String link;
    private final boolean recordDisabled;

    private String songTitle;
    private String artist;

    public RadioModel(String name, String description, String link, boolean recordDisabled) {
        this.name = name;
        this.description = description;
        this.link = link;
        this.recordDisabled = recordDisabled;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRecordDisabled() {
        return recordDisabled;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * "Artist - Title", or the title alone when no artist is known.
     */
    public String getSongInfo() {
        // With no title either, this gives null.
        if (TextUtils.isEmpty(artist)) {
            return songTitle;
        }
        return artist + " - " + songTitle;
    }

    /**
     * The link itself, or for a .pls or .m3u playlist the first stream that it lists (null when it
     * can't be read). Reads the network: call it off the main thread.
     */
    public String getStreamUrl(Context context) {
        // The suffix test ignores case, so "LIST.PLS" counts. A link with a query after the
        // extension, like "x.pls?id=1", is returned as it is.
        String lowerLink = link.toLowerCase(Locale.US);
        if (!lowerLink.endsWith(".pls") && !lowerLink.endsWith(".m3u")) {
            return link;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            try (BufferedSource source = Okio.buffer(Okio.source(connection.getInputStream()))) {
                String line;
                while (null != (line = source.readUtf8Line())) {
                    // A .pls entry reads "File1=http://...", an .m3u entry is the URL alone.
                    line = line.trim();
                    if (line.toLowerCase(Locale.US).startsWith("file")) {
                        line = line.substring(line.indexOf('=') + 1).trim();
                    }
                    // Headers like "[playlist]" or "#EXTM3U" are skipped. https links count too,
                    // since they start with "http".
                    if (line.startsWith("http")) {
                        return line;
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A playlist without any http line also gives null.
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
