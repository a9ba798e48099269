/*
 * Starts HomeActivity, which copies the bundled database and lists its categories, then compares
 * the shown names in order with the catogreis string array. It prints the title and each name,
 * tagged when its new marker shows. A second test checks that DatabaseSetupTask reports
 * IN_PROGRESS right after construction and reaches READY with no listener attached.
 */
package com.dalvevio.LovePics;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvevio.LovePics.database2.DatabaseSetupTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The start: HomeActivity copies the bundled database, then shows its categories. Also what the
 * README's start command runs; it prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeShowsTheCategoriesOfTheBundledDatabase() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView shown = Backend.categories(home);
        List<String> names = new ArrayList<>();
        StringBuilder screen = new StringBuilder(home.getSupportActionBar().getTitle());
        for (int i = 0; i < shown.getChildCount(); i++) {
            names.add(((TextView) shown.getChildAt(i).findViewById(R.id.text1)).getText().toString());
            // A row is new when its imageNew view is VISIBLE; this only marks the printout and is
            // not asserted.
            boolean isNew = shown.getChildAt(i).findViewById(R.id.imageNew).getVisibility() == View.VISIBLE;
            screen.append("\n  ").append(names.get(i)).append(isNew ? "  [new]" : "");
        }
        System.out.println("LovePics shows: " + screen);
        assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.catogreis)), names);
    }

    @Test
    public void setupIsReadyOnceTheCopyEndsWithNoListener() throws Exception {
        DatabaseSetupTask setup = new DatabaseSetupTask(RuntimeEnvironment.getApplication());
        // Read immediately after the constructor, before the copy can finish.
        assertEquals(DatabaseSetupTask.SetupState.IN_PROGRESS, setup.getState());
        Backend.await(() -> setup.getState() == DatabaseSetupTask.SetupState.READY);
    }
}
