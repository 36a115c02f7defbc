package com.galnodor.musicaviejitasperobonitas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galnodor.musicaviejitasperobonitas.stream.service.YPYStreamService;

import java.util.ArrayList;

import unnamed.ApiUtils;
import unnamed.AppDataManager;
import unnamed.RadioModel;
import unnamed.StreamManager;

/**
 * The app's start: lists the stations of the data file, and a tap plays one. With a single
 * station it opens XSingleRadioMainActivity instead.
 */
public class XMultiRadioMainActivity extends Activity {

    /**
     * With one station this screen never shows. Finishing keeps it out of the back stack, and the
     * return skips building the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppDataManager dataManager = AppDataManager.getInstance(getApplicationContext());
        if (dataManager.isSingleRadio()) {
            startActivity(new Intent(this, XSingleRadioMainActivity.class));
            finish();
            return;
        }

        // This is the manager's live list, not a copy. The tapped position indexes the same
        // RadioModel objects that StreamManager later steps through.
        ArrayList<RadioModel> radios = dataManager.getRadios();
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, radios));
        listView.setOnItemClickListener((parent, view, position, id) -> playStation(this, radios, radios.get(position)));
        setContentView(listView);
    }

    /**
     * Hands StreamManager the list and the chosen station, and asks the service to play it.
     */
    static void playStation(Context context, ArrayList<RadioModel> radios, RadioModel station) {
        // The list goes in before the start command, so the service finds the chosen station and
        // next or previous step through this list.
        StreamManager.getInstance().setStations(radios, station);

        Intent intentService = new Intent(context, YPYStreamService.class);
        intentService.setAction(context.getPackageName() + ".action.ACTION_PLAY");
        // From Android 8 a service started this way must soon post its notification with
        // startForeground, or the system stops it.
        if (ApiUtils.isOreoOrLater()) {
            context.startForegroundService(intentService);
        } else {
            context.startService(intentService);
        }
    }
}
