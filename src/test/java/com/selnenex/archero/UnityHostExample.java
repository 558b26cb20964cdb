/*
 * Starts the plug-in as the game engine would. It does the host's part and no more: an Activity,
 * mounted storage with the expansion file in its OBB folder (the device's and store's part), the
 * products listed on the store stand-in (the store console's part); then it calls the plug-in as
 * the engine's scripts do and prints the plug-in's log and every UnitySendMessage (tag Unity).
 * Run: mvn -q test -Dtest=UnityHostExample
 */
package com.selnenex.archero;

import android.app.Activity;

import com.android.billingclient.api.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File obb = new File(activity.getObbDir(), "main.1.com.selnenex.archero.obb");
        Files.copy(Paths.get("src/main/obb/main.1.com.selnenex.archero.obb"), obb.toPath());
        Store.listProduct("gem1", "inapp", "$0.99", 990000, "USD");
        Store.listProduct("gem2", "inapp", "$4.99", 4990000, "USD");
        Store.listProduct("vip_month", "subs", "$9.99", 9990000, "USD");

        ActivityManager.GetInstance().SetCurrentActivity(activity);
        OBBManager obbManager = new OBBManager(activity);
        System.out.println("CheckOBBMD5: " + obbManager.CheckOBBMD5());
        byte[] bytes = Files.readAllBytes(obb.toPath());
        bytes[0] ^= 1;
        Files.write(obb.toPath(), bytes);
        System.out.println("CheckOBBMD5 once a byte changed: " + obbManager.CheckOBBMD5());

        BillingClientManager billing = BillingClientManager.GetInstance();
        billing.ConnectServer(activity);
        billing.QuerySkuDetails("gem1,gem2;vip_month");
        billing.Purchase("", "gem1");
        billing.Purchase("", "gem_never_queried");
        billing.QueryPurchases();
        billing.Destroy();
    }
}
