/*
 * Plays the WebView engine by calling the clients that MainActivity installed, on a phone
 * simulated with a gallery, a camera app and a Pictures directory. setUp launches the app through
 * the manifest and stores the controller, activity, WebView and client in fields that the tests
 * and helpers share. loadPage stands in for a page load and returns its header check;
 * requestPictures and picked stand in for the page's file request and the gallery's answer. The
 * tests cover link routing with searchHistory, the back key, the header check with its progress
 * bar, retries and error page, reloads on resume, and picture results.
 */
package bg.auction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The WebView engine's part is played by calling the clients that the activity set on its WebView;
 * the phone's by answering the intents the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * The page the launcher start loads; several tests compare against it to show that no later
     * loadUrl happened.
     */
    private static final String HOME = "https://auction.example/home";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    /**
     * Read from the shadow after launch, so it is whatever client MainActivity set during setup.
     */
    private WebViewClient client;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Clears Translate's and SharedPrefManager's instances so a saved language or token from
        // an earlier test cannot leak in.
        Launcher.forgetSingletons();
        controller = Launcher.launch(Launcher.launcherIntent());
        activity = controller.get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();

        // The phone: a gallery and a camera app, and the public Pictures directory in its storage.
        install(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "gallery.app");
        // Registered with the package manager so that intent queries find these two apps; the
        // picture tests check their package names.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera.app");
        java.io.File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // External storage is set to the parent of Pictures, so FileProvider roots and the
        // camera's output file lie in the directory created here.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // FileProvider keeps the roots it found in an earlier test's storage.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a static map in FileProvider; clearing it forces roots to be found again under
        // this test's storage.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void linksLoadInTheWebViewOrOpenInAnotherAppAndArePushed() {
        // These links must go to another app: the client returns true and an ACTION_VIEW intent
        // carrying the URL is started.
        for (String url : new String[]{"https://auction.example/terms.pdf", "https://www.econt.com/izprati/?mediator=auctionbg"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertViewed(url);
        }
        String own = "https://auction.example/profile", payment = "https://www.paypal.com/pay", other = "https://example.org/";
        // Pages on the own host and the payment page must load in the WebView itself, and the
        // client still returns true.
        for (String url : new String[]{own, payment}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, other));
        assertViewed(other);
        // The outside link leaves the WebView on the payment page. searchHistory gets the three
        // followed links, but not the two handed to viewers at the start.
        assertEquals(payment, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList(own, payment, other), activity.searchHistory);

        // A scheme that no installed app handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws when no app resolves a started intent;
        // the client must still return true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "viber://chat"));
    }

    @Test
    public void showMessageLinksReloadExceptAuctionRightAfterSell() {
        // A #show-message link must reload the current page, except for an auction link that comes
        // right after /sell, which must load instead.
        String message = "https://auction.example/messages/5#show-message", sell = "https://auction.example/sell";
        String auction = "https://auction.example/auction/7#show-message";
        client.shouldOverrideUrlLoading(webView, message);
        // One reload and no load for the first message link.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        client.shouldOverrideUrlLoading(webView, sell);
        client.shouldOverrideUrlLoading(webView, auction);
        // Right after /sell, the auction link is loaded and the reload count stays at 1.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(auction, shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, auction);
        // The second time, the same link only reloads.
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        // Links answered by a reload do not enter searchHistory, so only /sell and the first
        // auction visit appear.
        assertEquals(Arrays.asList(sell, auction), activity.searchHistory);
    }

    @Test
    public void backKeyGoesBackThroughTheHistoryThenFallsThrough() {
        String first = "https://auction.example/a", second = "https://auction.example/b";
        // Following a, b and c leaves three entries in searchHistory.
        for (String url : new String[]{first, second, "https://auction.example/c"})
            client.shouldOverrideUrlLoading(webView, url);

        for (String previous : new String[]{second, first}) {
            // While searchHistory holds an earlier entry, the back key loads it and returns false,
            // so the key is consumed.
            assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(previous, shadowOf(webView).getLastLoadedUrl());
        }
        // With only the first page left, the back key returns true, empties the history and loads
        // nothing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.searchHistory.isEmpty());
        assertEquals(first, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageLoadShowsProgressSavesLanguageAndHidesProgressWhenHeaderIsFound() {
        // A /ro/ page is expected to save en as the user language and to run a header check in
        // JavaScript.
        ValueCallback<String> headerCheck = loadPage("https://auction.example/ro/home");
        assertEquals("en", Translate.getInstance(activity).getUserLang());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getElementById(\"header\")"));

        // A result of "true" means the header element exists, so the progress bar is hidden.
        headerCheck.onReceiveValue("true");
        assertEquals(View.GONE, progressBar());

        // An image or script of the page that fails is no error of the page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (request, method, args) -> false);
        // Three such errors must neither start a new header check nor load anything, as the next
        // two assertions show.
        for (int retry = 0; retry < 3; retry++)
            client.onReceivedError(webView, image, null);
        assertEquals(headerCheck, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        assertEquals("https://auction.example/ro/home", shadowOf(webView).getLastLoadedUrl());
        // A new page start shows the progress bar again.
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, progressBar());
    }

    @Test
    public void pagesOffTheHostHideProgressAndUnfinishedPagesAreCheckedByTheWatchdog() {
        // On a page off the host, the progress bar is hidden and no header check runs.
        loadPage("https://www.paypal.com/pay");
        assertEquals(View.GONE, progressBar());
        assertNull(shadowOf(webView).getLastEvaluatedJavascriptCallback());

        webView.loadUrl(HOME);
        client.onPageStarted(webView, HOME, null);
        // The page was started but never finished; within three seconds the watchdog must still
        // run the header check.
        idle(3000);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getElementById(\"header\")"));
    }

    @Test
    public void missingHeaderRetriesTwiceThenShowsTheErrorPageInTheSavedLanguage() {
        String page = "https://auction.example/en/home?tab=1";
        // The first two failed checks must each load the same page again; loading about:blank in
        // between proves that each check loads it anew.
        for (int retry = 0; retry < 2; retry++) {
            ValueCallback<String> headerCheck = loadPage(page);
            webView.loadUrl("about:blank");
            headerCheck.onReceiveValue("false");
            assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        }
        // The third failure shows the error page through evaluated JavaScript, in English because
        // the URL's /en/ was saved as the language.
        loadPage(page).onReceiveValue("false");

        String errorPage = shadowOf(webView).getLastEvaluatedJavascript();
        // The refresh link is the original URL with an added _rp parameter whose digits end in 1.
        Matcher refresh = Pattern.compile("href=\"(https://auction\\.example/en/home\\?tab=1&_rp=\\d+1)\"").matcher(errorPage);
        assertTrue(errorPage, refresh.find());
        assertTrue(errorPage.contains("There might be a problem with the internet connection of your device."));
        assertTrue(errorPage.contains("Please, check and refresh the content using the button below."));
        assertEquals(View.GONE, progressBar());

        // The refresh link fails too: the page shows again at once, with the same refresh URL.
        loadPage(refresh.group(1)).onReceiveValue("false");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("href=\"" + refresh.group(1) + "\""));
    }

    @Test
    public void resumeDoesNotReloadAfterAPickerResultNorAGeneratedPage() {
        // Resuming right after a picker result must not call loadUrl, so HOME stays the last
        // loaded URL.
        shadowOf(activity).receiveResult(requestPictures().intent, Activity.RESULT_CANCELED, null);
        resumeShowing("https://auction.example/sell");
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

        // A fresh launch, with no picker result, shows that a generateBlank page is not reloaded
        // on resume either.
        controller = Launcher.launch(Launcher.launcherIntent());
        webView = controller.get().webView;
        resumeShowing("https://auction.example/print?action=generateBlank");
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    /** Pauses and resumes the activity while its WebView shows a document under the given URL. */
    private void resumeShowing(String url) {
        // Inline HTML with a base URL makes the WebView show that URL without a call to loadUrl.
        webView.loadDataWithBaseURL(url, "<html></html>", "text/html", "UTF-8", url);
        controller.pause().resume();
    }

    @Test
    public void pictureRequestOffersGalleryAndCameraAndReturnsThePickedImages() {
        ShadowActivity.IntentForResult chooser = requestPictures();
        // The chooser uses request code 42. Its main intent is the camera, writing under the app's
        // FileProvider authority; the gallery is offered as an initial intent.
        assertEquals(42, chooser.requestCode);
        Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("camera.app", camera.getPackage());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().startsWith("content://bg.auction.fileprovider/"));
        assertEquals("gallery.app", ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());

        Uri first = Uri.parse("content://media/1"), second = Uri.parse("content://media/2");
        // Several picks arrive as ClipData, and both URIs must reach the callback in order.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked(first, second));
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));
    }

    @Test
    public void pictureResultsReachTheCallbacks() {
        Uri picked = Uri.parse("content://media/1");
        // A single pick arrives as the result's data URI.
        shadowOf(activity).receiveResult(requestPictures().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // An OK result with no data counts as a camera shot: the callback gets a file URI for a
        // timestamped abg_ JPEG in Pictures.
        shadowOf(activity).receiveResult(requestPictures().intent, Activity.RESULT_OK, null);
        assertTrue(answers.get(1)[0].toString(), answers.get(1)[0].toString().matches("file:.*/Pictures/abg_\\d{8}_\\d{6}_.*\\.jpg"));

        // A cancelled result must pass null to the callback.
        shadowOf(activity).receiveResult(requestPictures().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        requestPictures();
        // A second request while the first is open must answer the first callback with null.
        Intent chooser = requestPictures().intent;
        assertNull(answers.get(3));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        List<Uri> legacy = new ArrayList<>();
        ((MainActivity.PQChromeClient) shadowOf(webView).getWebChromeClient()).openFileChooser(legacy::add);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                picked(picked, Uri.parse("content://media/2")));
        assertEquals(Arrays.asList(picked), legacy);
    }

    /**
     * Callback answers in arrival order, so entry n belongs to the n-th answered request.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /** The page asks for a file. */
    private ShadowActivity.IntentForResult requestPictures() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // onShowFileChooser must return true, so the page waits for the result.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, null));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A gallery's answer with several images. */
    private static Intent picked(Uri first, Uri second) {
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", first));
        result.getClipData().addItem(new ClipData.Item(second));
        return result;
    }

    private void install(Intent intent, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        // A fake app whose activity resolves the given intent, so the package manager's queries
        // return it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** Starts and finishes a page as the engine does and returns the header check's callback. */
    private ValueCallback<String> loadPage(String url) {
        // loadUrl comes first so that the shadow records the URL; after start and finish, 500 ms
        // of idling lets a delayed header check run. The returned callback is null if no script
        // was evaluated.
        webView.loadUrl(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        idle(500);
        return shadowOf(webView).getLastEvaluatedJavascriptCallback();
    }

    private void assertViewed(String url) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    private int progressBar() {
        return activity.findViewById(R.id.progress_bar).getVisibility();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running each task that falls due within the given
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
