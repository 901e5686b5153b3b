package bg.auction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as a phone's launcher does it: the launcher intent of the package is resolved
 * through the manifest and its activity launched with it. Prints what the app did. Not a test:
 * the default test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        View content = Robolectric.buildActivity(activity, launcher).setup().get().getWindow().getDecorView();

        String url = shadowOf(findWebView(content)).getLastLoadedUrl();
        String host = Uri.parse(url).getHost();
        System.out.println("Started " + launcher.getComponent().flattenToShortString());
        System.out.println("WebView loaded: " + url);
        System.out.println("Cookies on " + host + ": " + CookieManager.getInstance().getCookie(host));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
