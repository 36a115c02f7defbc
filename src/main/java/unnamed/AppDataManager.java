/*
 * Reads the radios.json asset once and keeps the result in one process-wide instance: the station
 * list and the image API key. Callers get the list object itself, not a copy, so a change made
 * through getRadios is seen by every later caller. getRecordDirectory does not depend on the
 * parsed data.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import okio.Okio;

/**
 * The app's data, read once from its data file in the assets: the stations and the Last.fm API
 * key.
 */
public class AppDataManager {

    private static final String DATA_FILE = "radios.json";

    private static AppDataManager instance;

    private final ArrayList<RadioModel> radios = new ArrayList<>();
    private String imageApiKey;

    private AppDataManager(Context context) {
        try (InputStream input = context.getAssets().open(DATA_FILE)) {
            // The whole asset is read into memory as one UTF-8 string before it is parsed.
            JSONObject data = new JSONObject(Okio.buffer(Okio.source(input)).readUtf8());
            // The key is read before the stations, so if it is missing getString throws and no
            // station is loaded.
            imageApiKey = data.getString("lastfm_api_key");
            JSONArray list = data.getJSONArray("radios");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // name and link are required, and a missing one stops the loop with the earlier
                // stations kept. description defaults to "" and record_disabled to false.
                radios.add(new RadioModel(item.getString("name"), item.optString("description"),
                        item.getString("link"), item.optBoolean("record_disabled")));
            }
        } catch (Exception e) {
            // A read or parse error is only logged: the object is still built, with a shorter or
            // empty list and perhaps a null key.
            e.printStackTrace();
        }
    }

    public static synchronized AppDataManager getInstance(Context context) {
        if (null == instance) {
            // Only the first call reads the asset; the context of later calls is ignored.
            instance = new AppDataManager(context.getApplicationContext());
        }
        return instance;
    }

    public ArrayList<RadioModel> getRadios() {
        return radios;
    }

    public boolean isSingleRadio() {
        return radios.size() == 1;
    }

    public String getImageApiKey() {
        return imageApiKey;
    }

    /**
     * The records folder in the app's external files, made if missing; null without external
     * storage.
     */
    public File getRecordDirectory(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        if (null == externalDir) {
            return null;
        }
        File recordDir = new File(externalDir, "records");
        // An existing folder is reused; when mkdirs fails the caller gets null, as without
        // external storage.
        if (!recordDir.isDirectory() && !recordDir.mkdirs()) {
            return null;
        }
        return recordDir;
    }
}
