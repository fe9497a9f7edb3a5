/*
 * Adds nothing to AlertDialog.Builder except a constructor that passes the context and theme
 * resource straight through.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert builder on Android's own AlertDialog.Builder, using the given dialog theme.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }
}
