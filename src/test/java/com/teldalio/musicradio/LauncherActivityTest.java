/*
 * Checks that LauncherActivity lists one row for each entry of station_titles, that each title
 * follows from the class name at the same index of station_classes, and that tapping row i starts
 * that class.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheStationsAndOpensTheChosenOne() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        String[] titles = launcher.getResources().getStringArray(R.array.station_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.station_classes);
        // The list is taken as the first child of the content frame, so the activity has to set
        // the list as its root view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(classes.length, titles.length);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Each title must follow from its class name: for example,
            // com.teldalio.musicradio.Radio261577 must have the title Radio 261577.
            assertEquals(classes[i].replace("com.teldalio.musicradio.Radio", "Radio "), titles[i]);
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }
}
