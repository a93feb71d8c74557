/*
 * Prints what a station screen shows and asserts nothing. It reuses StationTest's helpers to start
 * the stub services and open the station through the launcher, then writes the toolbar title, each
 * laid-out row's title and description, five controls and the menu titles to standard output.
 */
package com.teldalio.musicradio;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens the station named by -Dstation from the launcher, with the stub
 * server and media, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StationTest.startServices();
        // Radio261577 is opened when no station property is given.
        Activity screen = StationTest.open(System.getProperty("station", "Radio261577"));
        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView rows = StationTest.rows(screen);
        // Only the children laid out in the 480 by 4000 area that rows() sets are printed, not
        // every adapter item.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.track_title, R.id.time_current}) {
            View view = screen.findViewById(id);
            System.out.println("Control " + screen.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        Menu menu = StationTest.menu(screen);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }
}
