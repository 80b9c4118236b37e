/*
 * Checks that the package's launch intent resolves to MainActivity. It then checks that the
 * screen, built through Robolectric with that intent, shows "PelriNia" in the first child of its
 * layout's root.
 */
package com.pelrinia.pagetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainActivityWithItsLayout() {
        // Going through the package manager tests the manifest's launcher entry, not just the
        // class; getLaunchIntentForPackage gives null when the package has no launchable activity,
        // which the next assertion catches.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelrinia.pagetest");
        assertNotNull(launcher);
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The casts expect the layout's root to be a ViewGroup whose first child is the title
        // TextView; a layout with another view first fails here with a ClassCastException.
        View root = content.getChildAt(0);
        TextView title = (TextView) ((ViewGroup) root).getChildAt(0);
        assertEquals("PelriNia", title.getText().toString());
    }
}
