package unnamed;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import okio.BufferedSource;
import okio.Okio;

/**
 * Looks a song's cover up on Last.fm.
 */
public class CoverArtUtils {

    /**
     * Plain http, because the http.proxyHost property that the tests set applies only to it.
     */
    private static final String LASTFM_API = "http://ws.audioscrobbler.com/2.0/";

    /**
     * The largest album image of Last.fm's track.getInfo, or null when there is none or the lookup
     * fails.
     */
    public static String getCoverArtUrl(String title, String artist, String apiKey) {
        try {
            // Every part is URL-encoded, so an artist with spaces or "&" stays one parameter.
            String url = LASTFM_API + "?method=track.getInfo&format=json"
                    + "&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&track=" + URLEncoder.encode(title, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The connection is closed in finally even when parsing throws.
            try (BufferedSource source = Okio.buffer(Okio.source(connection.getInputStream()))) {
                // An error answer has no track, and ends here in a JSONException.
                JSONArray images = new JSONObject(source.readUtf8()).getJSONObject("track")
                        .getJSONObject("album").getJSONArray("image");
                // Images come from the smallest to the largest.
                for (int i = images.length() - 1; i >= 0; i--) {
                    // optString gives "" both for a missing #text and an empty one, so either is
                    // skipped.
                    String image = images.getJSONObject(i).optString("#text");
                    if (!TextUtils.isEmpty(image)) {
                        return image;
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, network or JSON, ends in null rather than an exception.
            e.printStackTrace();
        }
        return null;
    }
}
