package gms.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralvilor.rt.AppActivity;

import org.cocos2dx.lib.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private static void handles(String uri, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void openShowsTheStorePageElseTheWebPage() {
        AppActivity activity = Engine.start(true).get();
        // With activity checking on, starting an intent that nothing resolves throws. The module
        // can therefore only start an intent that has a handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String pkg = activity.getPackageName();
        // At first only the web URL has a handler, so the open must land on the http page.
        handles("http://play.google.com/store/apps/details?id=" + pkg, "web.browser");

        Engine.call("Market_open", "{}");
        assertEquals("http://play.google.com/store/apps/details?id=" + pkg,
                shadowOf(activity).getNextStartedActivity().getDataString());

        handles("market://details?id=" + pkg, "app.store");
        Engine.call("Market_open", "{}");
        assertEquals("market://details?id=" + pkg, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void askForReviewNeedsPlayServices() throws Exception {
        Engine.start(false);
        assertEquals("Play services is unavailable",
                Engine.callAsync("Market_asyncAskForReview", "{}").getString("error"));
        // Besides the error reply, the module must show an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        // Play services are turned on without restarting the app, and the same request then
        // reports `successful`.
        Engine.prepareDevice(true);
        assertTrue(Engine.callAsync("Market_asyncAskForReview", "{}").getBoolean("successful"));
    }
}
