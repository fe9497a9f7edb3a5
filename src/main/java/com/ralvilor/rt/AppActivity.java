/*
 * Hosts the Cocos2d-x game and ties its platform services to the activity lifecycle. onCreate
 * initialises the bridge, storage, purchases, analytics, notifications and ads. It then registers
 * two functions that native code calls through NativeBridge. The lifecycle overrides forward
 * pause, resume, stop, focus and activity results to the services, and purchases resume only while
 * the window has focus. The id of the notification that opened the activity is kept in
 * lastNotificationId. It is set from the launch intent and from each new intent, and it is cleared
 * when native code pops it.
 */
package com.ralvilor.rt;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.ralvilor.RoadTrip.R$string;
import com.helpshift.HelpshiftBridge;

import gms.adv.Adv;
import gms.buildData.BuildData;
import gms.clipboard.Clipboard;
import gms.crashlyticsLog.CrashlyticsLogger;
import gms.deviceInfo.DeviceInfo;
import gms.easyndk.AndroidNDKHelper;
import gms.facebook.FacebookService;
import gms.gameUserId.GameUserIdService;
import gms.haptic.HapticFeedback;
import gms.internetReachability.InternetReachability;
import gms.market.Market;
import gms.nativeBridge.NativeBridge;
import gms.notifications.NotificationsService;
import gms.purchases.PurchasesService;
import gms.secureStorage.SecureStorage;
import gms.statistics.AnalyticsSender;
import gms.ui.UINative;
import gms.utils.ApplicationLifecycleCallback;
import gms.uuid.UuidGenerator;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Holds the id from the opening intent's "notifId" extra, with -1 meaning none. Each pop
     * resets it to -1, so native code reads a given id once.
     */
    private int lastNotificationId = -1;

    /**
     * Copies the notifId extra and defaults to -1 when the key is absent. If the intent has no
     * extras at all, the previous value is left unchanged.
     */
    private void extractLastOpenedNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.i("RT", "extractLastOpenedNotification: empty extras");
            return;
        }

        lastNotificationId = extras.getInt("notifId", -1);
    }

    private void initAds() {
        // Pairs each ad placement key with its unit ID from string resources.
        Map<String, String> unitIds = new HashMap<>();
        unitIds.put("regular", this.getString(R$string.regularAdUnitId));
        unitIds.put("branded", this.getString(R$string.brandedAdUnitId));
        unitIds.put("interstitial_ad_unit_regular", this.getString(R$string.interstitialRegularAdUnitId));
        unitIds.put("interstitial_ad_unit_branded", this.getString(R$string.interstitialBrandedAdUnitId));
        unitIds.put("rewarded_video_ad_unit_regular", this.getString(R$string.rewardedRegularAdUnitId));
        unitIds.put("rewarded_video_ad_unit_branded", this.getString(R$string.rewardedBrandedAdUnitId));
        unitIds.put("banner_ad_unit", this.getString(R$string.bannerAdUnitId));
        Adv.init(unitIds, this, true);
    }

    private void registerExternalCachePathFunction() {
        // Returns {"externalCachePath": path}. A JSONException is only printed, and the object
        // comes back empty.
        NativeBridge.registerFunction("getExternalCachePath", args -> {
            JSONObject result = new JSONObject();
            try {
                result.put("externalCachePath", this.getExternalCacheDir().getAbsolutePath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        });
    }

    private void registerPopLastOpenedNotificationFunction() {
        // Returns the stored id and then clears it. For example, a first call returns
        // {"notificationId": 7} and a second call with no new intent returns {"notificationId":
        // -1}.
        NativeBridge.registerFunction("popLastOpenedNotification", args -> {
            JSONObject result = new JSONObject();
            try {
                result.put("notificationId", lastNotificationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            lastNotificationId = -1;
            return result;
        });
        // Reads the launch intent right after registering, so the id from the intent that started
        // the activity is ready for the first pop.
        extractLastOpenedNotification(getIntent());
    }

    /**
     * Both onResume and onWindowFocusChanged call this, so PurchasesService.onResume runs only at
     * a point where the window reports focus.
     */
    public void resumePurchasesIfFocused() {
        if (hasWindowFocus()) {
            PurchasesService.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookService.onActivityResult(requestCode, resultCode, data);
        PurchasesService.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AndroidNDKHelper.setNDKReceiver(this);

        // A failed support SDK install is only printed, so the rest of onCreate still runs.
        try {
            HelpshiftBridge.install(
                    this,
                    this.getString(R$string.helpshiftApiKey),
                    this.getString(R$string.helpshiftDomain)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // NativeBridge is initialised here, before the two functions below are registered with it.
        NativeBridge.init(this);
        SecureStorage.init(this);
        DeviceInfo.init(this);
        Clipboard.init(this);
        BuildData.init(this);
        UINative.init(this);
        UuidGenerator.init(this);
        PurchasesService.init(this);
        CrashlyticsLogger.init();
        GameUserIdService.init(this);
        Market.init(this);
        HapticFeedback.init(this);
        FacebookService.init(this);

        registerPopLastOpenedNotificationFunction();
        registerExternalCachePathFunction();

        // If the metadata lookup throws NameNotFoundException, notifications are skipped too,
        // because both calls share this try.
        try {
            AnalyticsSender.init(this, getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData);
            NotificationsService.init(this, AlarmReceiver.class, getResources().getString(R$string.notificationChannelName));
            // Remote notification registration happens only when checkPlayServices returns true.
            // Each uninstall token goes to analytics, and a failure there is only logged.
            if (NotificationsService.checkPlayServices()) {
                NotificationsService.registerForRemoveNotifications(uninstallToken -> {
                    try {
                        AnalyticsSender.updateServerUninstallToken(this, uninstallToken);
                    } catch (Exception e) {
                        Log.e("AnalyticsSender", e.getMessage());
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.getApplication().registerActivityLifecycleCallbacks(new ApplicationLifecycleCallback(this));
        initAds();
        // After initAds, whose Adv.init sets the default probe URL, so the setting wins.
        InternetReachability.init(this, this.getString(R$string.internetReachabilityUrl));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent);
        AnalyticsSender.onNewIntent(this, intent);
        extractLastOpenedNotification(intent);
        // lastNotificationId is updated before this empty event is dispatched, so the new id is
        // already stored when native code handles it.
        NativeBridge.dispatchEvent("onNewIntent", new JSONObject());
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onStop both stop reachability, ads and native UI, and onResume starts them
        // again. Only onPause also pauses purchases.
        InternetReachability.stop(this);
        Adv.onPause();
        UINative.stop();
        PurchasesService.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == NotificationsService.PERMISSION_REQUEST_CODE) {
            // The permission counts as granted only if the first result is PERMISSION_GRANTED. An
            // empty result array reports false.
            NotificationsService.onPermissionResponse(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        InternetReachability.start(this);
        Adv.onResume();
        // Re-initialised on each resume because onPause and onStop stop it.
        UINative.init(this);
        resumePurchasesIfFocused();
    }

    @Override
    public void onStop() {
        super.onStop();
        InternetReachability.stop(this);
        Adv.onPause();
        UINative.stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        resumePurchasesIfFocused();
    }

}
