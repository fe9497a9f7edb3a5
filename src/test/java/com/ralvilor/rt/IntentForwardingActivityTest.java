/*
 * Checks with Robolectric that the forwarding activity, on create alone, starts AppActivity with
 * the incoming intent's action, data and extras unchanged.
 */
package com.ralvilor.rt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentForwardingActivityTest {

    // A deep-link intent is relaunched on AppActivity with its data and extras.
    @Test
    public void relaunchesIntentOnAppActivity() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("roadtrip://open?deep_link_value=garage"));
        view.putExtra("notifId", 5);
        // Only create is run, so the forward must happen during onCreate.
        IntentForwardingActivity forwarding = Robolectric.buildActivity(IntentForwardingActivity.class, view).create().get();
        Intent started = shadowOf(forwarding).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("roadtrip://open?deep_link_value=garage", started.getDataString());
        // The default of -1 makes the test fail if the extra was dropped instead of copied.
        assertEquals(5, started.getIntExtra("notifId", -1));
    }
}
