package bg.auction;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: the intent is resolved through the project's manifest and the
 * activity it names is launched with it.
 */
final class Launcher {

    static Intent launcherIntent() {
        return packageManager().getLaunchIntentForPackage("bg.auction");
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        assertEquals(MainActivity.class.getName(), packageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The app's singletons outlive a test's application: each test starts with none. */
    static void forgetSingletons() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{Translate.class, SharedPrefManager.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }
}
