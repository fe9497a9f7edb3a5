/*
 * Opens native Android dialogs and a share sheet on request from native code via NativeBridge.
 * init records the host activity's class and registers three functions, and each call fetches the
 * current Activity reflectively through that class's static getContext. The alert dialog answers
 * through its async callback, while the privacy-policy dialog and its links report "ok", "cancel"
 * or "neutral" as PrivatePolicyEvent events. stop clears the class reference, which silences
 * sendResult and sendResultToEvent, and re-registers the alert and privacy names to answer at once
 * without UI.
 */
package gms.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dialog.AlertDialogBuilder;

import com.zenvoro.mobilesdk.R;

import gms.nativeBridge.NativeBridge;

import org.json.JSONObject;

public class UINative {
    private static String TAG = "UINative";
    /**
     * Holds the callback of the most recent ui_alert_view call. sendResult uses it for early
     * "cancel" answers.
     */
    private static NativeBridge.NativeFunctionCallback _callback;
    /**
     * Null before init and after stop. sendResult, sendResultToEvent and link clicks check it to
     * decide whether to report anything.
     */
    private static Class<?> _activityClass;

    static public void init(Activity mainActivity){
        _activityClass = mainActivity.getClass();

        NativeBridge.registerAsyncFunction("ui_alert_view", (jsonObject, nativeFunctionCallback) -> {
            // Each dialog's buttons answer the callback of the call that opened it.
            _callback = nativeFunctionCallback;
            try{
                String title, text, okButtonText, cancelButtonText, neutralButtonText;
                boolean isCancelable;
                // The host activity class exposes the current activity through a static getContext()
                Activity activity =
                        (Activity)_activityClass.getMethod("getContext").invoke(null);
                // A finishing or destroyed activity can't host a dialog, so the caller gets
                // "cancel" at once instead of waiting for a button.
                if(activity.isFinishing() || activity.isDestroyed()) {
                    sendResult("cancel");
                    return;
                }
                // title, text and okButtonText are required. If one is missing, the exception is
                // logged and the caller is answered "cancel".
                title = jsonObject.getString("title");
                text = jsonObject.getString("text");
                okButtonText = jsonObject.getString("okButtonText");
                // optString yields "" when a field is absent, so the empty checks below leave out
                // the cancel and neutral buttons. isCancelable defaults to false.
                cancelButtonText = jsonObject.optString("cancelButtonText");
                neutralButtonText = jsonObject.optString("neutralButtonText");
                isCancelable = jsonObject.optBoolean("isCancelable");

                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(activity,
                        com.google.android.material.R.style.c);
                dialogBuilder
                    .setTitle(title)
                    .setMessage(text)
                    .setCancelable(isCancelable)
                    .setPositiveButton(okButtonText, (dialog, id) -> nativeFunctionCallback.call(makeResult("ok")));

                if(!cancelButtonText.isEmpty()) {
                    dialogBuilder
                        .setNegativeButton(cancelButtonText, (dialog, id) -> nativeFunctionCallback.call(makeResult("cancel")));
                }
                if(!neutralButtonText.isEmpty()){
                    dialogBuilder
                        .setNeutralButton(neutralButtonText, (dialog, id) -> nativeFunctionCallback.call(makeResult("neutral")));
                    }
                // create and show are posted to the activity's UI thread, so the handler returns
                // before the dialog appears and the answer arrives later from a button listener.
                activity.runOnUiThread(() -> {
                    dialogBuilder.create().show();
                });
            } catch (Exception e) {
                // Any failure, including a missing required field or a failed reflective lookup,
                // answers "cancel" so the async caller still gets a result.
                sendResult("cancel");
                Log.e(TAG, e.getMessage());
            }
        });

        NativeBridge.registerFunction("ui_private_policy_view", (JSONObject jsonObject) -> {
            try {
                Activity activity =
                        (Activity)_activityClass.getMethod("getContext").invoke(null);
                if(activity.isFinishing() || activity.isDestroyed()) {
                    sendResultToEvent("cancel");
                    return new JSONObject();
                }

                // Read before posting so that the dialog window can copy the activity's system UI
                // flags after it is shown.
                final int currentUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                activity.runOnUiThread(() -> {
                    String title, okButtonText, privatePolicyText, privatePolicyUrl,
                            userTermsText, userTermsUrl, text;
                    CustomDialog dialog;
                    int currentTheme;
                    boolean isCancelable;

                    title = jsonObject.optString("title");
                    text = jsonObject.optString("text");
                    okButtonText = jsonObject.optString("okButtonText");
                    privatePolicyText = jsonObject.optString("privatePolicyText");
                    privatePolicyUrl = jsonObject.optString("privatePoliceUrl");
                    userTermsText = jsonObject.optString("userTermsText");
                    userTermsUrl = jsonObject.optString("userTermsUrl");
                    // optInt gives 0 when themeId is missing, and that 0 is passed unchanged to
                    // the Dialog constructor.
                    currentTheme = jsonObject.optInt("themeId");
                    isCancelable = jsonObject.optBoolean("isCancelable");

                    dialog = new CustomDialog(activity, currentTheme);
                    dialog.setContentView(R.layout.dialog_private_policy);
                    dialog.setCancelable(isCancelable);

                    // View lookups must follow setContentView, or they find nothing.
                    Button btnAccept = dialog.findViewById(R.id.button_accept);
                    btnAccept.setText(okButtonText);
                    btnAccept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // The bridge call itself returns an empty object, so the accept
                            // outcome reaches native code only through this PrivatePolicyEvent.
                            sendResultToEvent("ok");
                            dialog.dismiss();
                        }
                    });

                    TextView headTextTitle = dialog.findViewById(R.id.text_title);
                    headTextTitle.setText(title);

                    String rawTextHTML;
                    // Placeholders become anchors: "Read %private_policy%" with URL u and text
                    // "Policy" becomes "Read <a href='u'>Policy</a>". Text without a placeholder
                    // is kept as is.
                    rawTextHTML = text.replace("%private_policy%",
                        "<a href='"+ privatePolicyUrl +"'>" + privatePolicyText + "</a>");
                    rawTextHTML = rawTextHTML.replace("%user_terms%",
                        "<a href='"+ userTermsUrl +"'>" + userTermsText + "</a>");

                    TextView textView = dialog.findViewById(R.id.text_content);
                    textView.setClickable(true);
                    setTextViewHTML(textView, rawTextHTML, privatePolicyUrl);

                    dialog.show();
                    // Reapplies the flags read from the activity so that the dialog window shows
                    // the same system bar state.
                    dialog.getWindow().getDecorView().setSystemUiVisibility(currentUiVisibility);
                });
            } catch (Exception e){
                // Failures here are only logged: no event is sent, and the caller still receives
                // an empty object.
                Log.e(TAG, e.getMessage());
            }
            JSONObject result = new JSONObject();
            return result;
        });

        NativeBridge.registerFunction("ui_share_text", (JSONObject jsonObject) -> {
            try {
                Activity activity =
                        (Activity)_activityClass.getMethod("getContext").invoke(null);
                String data = jsonObject.getString("data");
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, data);
                // createChooser shows the app picker on every share instead of a remembered
                // default.
                activity.startActivity(Intent.createChooser(shareIntent, "Share"));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            JSONObject result = new JSONObject();
            return result;
        });
    }

    protected static void
    makeLinkClickable(SpannableStringBuilder spannableHtml, URLSpan span, String privateLink) {
        // Position and flags are read before replacement so that the ClickableSpan covers exactly
        // the text of the URLSpan.
        int start = spannableHtml.getSpanStart(span);
        int end = spannableHtml.getSpanEnd(span);
        int flags = spannableHtml.getSpanFlags(span);

        spannableHtml.setSpan(
            new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if(_activityClass != null) {
                        try {
                            // A link whose URL equals privateLink reports "cancel", and any other
                            // link reports "neutral". Both then open the URL in a viewer. Here
                            // privateLink is the privacy-policy URL, so the user-terms link
                            // reports "neutral".
                            if (span.getURL().equals(privateLink)) {
                                sendResultToEvent("cancel");
                            } else {
                                sendResultToEvent("neutral");
                            }

                            Activity activity =
                                    (Activity) _activityClass.getMethod("getContext").invoke(null);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, start, end, flags);
        // Removing the URLSpan leaves only the ClickableSpan, so a tap runs this handler alone.
        spannableHtml.removeSpan(span);
    }

    /**
     * Wraps a command as {"result": command}, the shape that every answer and event in this class
     * uses.
     */
    protected static JSONObject makeResult(String command) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", command);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Passes CustomDialog focus changes on to the current activity, so the activity gets focus
     * notifications while the dialog covers it.
     */
    private static void onWindowFocusChanged(boolean hasWindowFocus) {
        try {
            Activity activity =
                    (Activity) _activityClass.getMethod("getContext").invoke(null);
            activity.onWindowFocusChanged(hasWindowFocus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog subclass used for the privacy dialog so that its focus changes also reach the host
     * activity.
     */
    static class CustomDialog extends Dialog {

        public CustomDialog(@NonNull Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            UINative.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Answers the most recently stored alert callback. It does nothing before init, after stop, or
     * before any alert call.
     */
    protected static void sendResult(String command) {
        if(_callback != null && _activityClass != null) {
            _callback.call(makeResult(command));
        }
    }

    /**
     * Event dispatch stops once stop has cleared _activityClass.
     */
    protected static void sendResultToEvent(String command) {
        if(_activityClass == null) {
            return;
        }
        NativeBridge.dispatchEvent("PrivatePolicyEvent", makeResult(command));
    }

    protected static void setTextViewHTML(TextView textView, String html, String privateLink){
        // Html.fromHtml turns anchors into URLSpans, which are then collected and replaced one by
        // one.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for(URLSpan span : urls) {
            Log.e(TAG, "span string " + span.getURL());
            makeLinkClickable(strBuilder, span, privateLink);
        }
        textView.setText(strBuilder);
        // LinkMovementMethod routes taps on the text to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    static public void stop() {
        // Clearing the class turns link clicks, sendResult and sendResultToEvent into no-ops for
        // dialogs still on screen.
        _activityClass = null;
        // After stop, alert requests answer "cancel" and privacy-policy requests answer "ok" at
        // once, without showing UI.
        NativeBridge.registerAsyncFunction("ui_alert_view", (jsonObject, nativeFunctionCallback) ->
                nativeFunctionCallback.call(makeResult("cancel")));
        NativeBridge.registerAsyncFunction("ui_private_policy_view",
                (jsonObject, nativeFunctionCallback) ->
                        nativeFunctionCallback.call(makeResult("ok")));
    }
}
