package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** What the device brings beside the game, as the tests and the start run set it up. */
public class Host {
    /** Play services are installed on the device. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        packageManager().installPackage(info);
    }

    /** The store is installed, and binding its billing service reaches the given stand-in. */
    public static void installStore(BillingService service) {
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.BillingService");
        String action = "com.android.vending.billing.InAppBillingService.BIND";
        packageManager().addServiceIfNotPresent(component);
        packageManager().addIntentFilterForService(component, new IntentFilter(action));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage("com.android.vending"), component, service);
    }

    public static BillingService store(String... products) {
        return new BillingService(RuntimeEnvironment.getApplication(), products);
    }

    /** Runs the main looper until the condition holds, while other threads work; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    private static ShadowPackageManager packageManager() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager());
    }
}
