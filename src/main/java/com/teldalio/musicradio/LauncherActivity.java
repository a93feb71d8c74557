/*
 * Lists the station_titles array as one-line rows and, on a tap, starts the activity named at the
 * same position in station_classes.
 */
package com.teldalio.musicradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Lists the station screens and opens the chosen one. */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The arrays are matched by index, so both must list stations in the same order.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.station_classes)[position]));
    }
}
