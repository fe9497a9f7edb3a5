/*
 * Sends each intent it receives, both at creation and when the activity is reused, on to
 * AppActivity. It does this by retargeting the same Intent object, so extras such as notifId
 * travel with it.
 */
package com.ralvilor.rt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IntentForwardingActivity extends Activity {

    private void forwardToAppActivity(Intent intent) {
        intent.setClass(this, AppActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardToAppActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forwardToAppActivity(intent);
    }

}
