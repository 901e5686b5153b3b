/*
 * Starts MainActivity through intents that the manifest resolves, and checks what it does. The
 * launcher intent must set the site's cookies, show the web view and progress bar, and load the
 * home page. The notification and OPEN_INBOX intents must load the inbox and keep a later page
 * across pause and resume.
 */
package bg.auction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Clears the Translate and SharedPrefManager instances so state from an earlier test
        // cannot leak in.
        Launcher.forgetSingletons();
    }

    @Test
    public void launcherIntentSetsCookiesShowsLayoutAndLoadsHome() {
        MainActivity activity = Launcher.launch(Launcher.launcherIntent()).get();

        // The expected cookie is built from the simulated device's Build values, whatever release
        // and model Robolectric reports.
        assertEquals("cookieConsent=1; mobile_os=android; mobile_os_ver=" + Build.VERSION.RELEASE
                + "; mobile_model=" + Build.MODEL, CookieManager.getInstance().getCookie(MainActivity.host));
        assertEquals(activity.webView, activity.findViewById(R.id.main_web_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("https://auction.example/home", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void notificationAndOpenInboxIntentsLoadTheInbox() {
        // The notification names the activity; a push notification's click action goes by the manifest.
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("android.intent.action.newMessagesNotification");
        // Launcher.launch asserts that each intent resolves to MainActivity before the activity is
        // started.
        for (Intent intent : new Intent[]{notification, new Intent("OPEN_INBOX").setPackage("bg.auction")}) {
            ActivityController<MainActivity> controller = Launcher.launch(intent);
            WebView webView = controller.get().webView;
            assertEquals("https://auction.example/messages/inbox", shadowOf(webView).getLastLoadedUrl());

            // The user goes on to another page; the screen goes off and on again.
            webView.loadUrl("https://auction.example/profile");
            // The profile page must still be the last loaded URL, so resuming must not reload the
            // inbox.
            controller.pause().resume();
            assertEquals("https://auction.example/profile", shadowOf(webView).getLastLoadedUrl());
        }
    }
}
