/*
 * Shows the data file's first station by name, with a play button. The button starts that station
 * through XMultiRadioMainActivity.playStation and passes the whole list, so StreamManager can
 * still step through it.
 */
package com.galnodor.musicaviejitasperobonitas;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppDataManager;
import unnamed.RadioModel;

/**
 * The app's screen when its data file lists one station: the station's name and a play button.
 */
public class XSingleRadioMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<RadioModel> radios = AppDataManager.getInstance(getApplicationContext()).getRadios();
        // The launcher opens this screen only when the list holds exactly one station; an empty
        // list would throw here.
        RadioModel station = radios.get(0);

        TextView nameView = new TextView(this);
        // The fixed ids let a view be found by R.id, as the tests do with the name and the play
        // button.
        nameView.setId(R.id.tv_radio_name);
        nameView.setText(station.getName());

        Button playButton = new Button(this);
        playButton.setId(R.id.btn_play);
        playButton.setText(R.string.title_play);
        playButton.setOnClickListener(view -> XMultiRadioMainActivity.playStation(this, radios, station));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameView);
        layout.addView(playButton);
        setContentView(layout);
    }
}
