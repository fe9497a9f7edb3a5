/*
 * Exercises the UI calls of the bridge under Robolectric: an alert whose answer arrives as an
 * async callback, a policy dialog that reports taps as engine events, a share chooser, and UUID
 * generation. Each test starts the app without Play services. It reads the dialog or the started
 * intent through Robolectric shadows and clicks views directly. Engine.idle must run after a
 * click, so that the answer posted to the main looper reaches ShadowNativeBridge before it is
 * read.
 */
package gms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ralvilor.rt.AppActivity;
import com.zenvoro.mobilesdk.R;

import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Engine;
import org.cocos2dx.lib.ShadowNativeBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UINativeTest {

    // The alert shows its buttons and a press answers its name; no title answers cancel.
    @Test
    public void alertViewAnswersPressedButton() throws Exception {
        Engine.start(false);
        // Null means no callback has come yet, because the answer waits for a button press.
        assertNull(Engine.callAsync("ui_alert_view", "{\"title\":\"T\",\"text\":\"Sure?\",\"okButtonText\":\"Yes\","
                + "\"cancelButtonText\":\"No\",\"neutralButtonText\":\"Later\"}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Joins the message and the positive button text, so one assert checks both.
        assertEquals("Sure? Yes", shadowOf(dialog).getMessage() + " " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Engine.idle();
        List<String[]> callbacks = ShadowNativeBridge.callbacks;
        // The newest callback holds the neutral button's answer.
        assertEquals("{\"result\":\"neutral\"}", callbacks.get(callbacks.size() - 1)[1]);

        // Without a title the call answers cancel at once. assertSame then shows that no new
        // dialog was created.
        assertEquals("cancel", Engine.callAsync("ui_alert_view", "{\"text\":\"x\",\"okButtonText\":\"Yes\"}").getString("result"));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    // The policy dialog shows title and linked text; the policy link answers cancel, accept ok.
    @Test
    public void privatePolicyViewSendsEvents() throws Exception {
        AppActivity activity = Engine.start(false).get();
        Engine.call("ui_private_policy_view", "{\"title\":\"Policy\",\"text\":\"Read %private_policy%\","
                + "\"okButtonText\":\"Accept\",\"privatePolicyText\":\"this\",\"privatePoliceUrl\":\"https://p.test/\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.text_content);
        // %private_policy% in the text is replaced by privatePolicyText, so "Read
        // %private_policy%" shows as "Read this".
        assertEquals("Policy Read this", ((TextView) dialog.findViewById(R.id.text_title)).getText() + " " + text.getText());
        ((Spanned) text.getText()).getSpans(0, 9, ClickableSpan.class)[0].onClick(text);
        assertEquals("https://p.test/", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.button_accept).performClick();
        Engine.idle();
        // The link tap sent cancel and the accept button sent ok, in that order, both as
        // PrivatePolicyEvent.
        assertEquals("[{\"result\":\"cancel\"}, {\"result\":\"ok\"}]", Engine.events("PrivatePolicyEvent").toString());
        // Accepting also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    // Share starts a chooser carrying the text; each call gives a new UUID.
    @Test
    public void shareTextAndUuid() throws Exception {
        AppActivity activity = Engine.start(false).get();
        Engine.call("ui_share_text", "{\"data\":\"hello\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent under EXTRA_INTENT, and that intent carries the
        // text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        String first = Engine.call("UuidGenerator_generate", "{}").getJSONObject("result").getString("result");
        JSONObject second = Engine.call("UuidGenerator_generate", "{}").getJSONObject("result");
        // Version 4 is the random kind, and two calls give different values.
        assertEquals(4, UUID.fromString(first).version());
        assertNotEquals(first, second.getString("result"));
    }
}
