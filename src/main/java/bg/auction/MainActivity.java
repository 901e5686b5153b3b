/*
 * Hosts the auction website in a full-screen WebView and handles navigation, page checks, error
 * recovery and photo uploads around it. onCreate sets cookies and WebView settings, and onResume
 * then loads the inbox, the current page or /home. PQClient keeps in-app and listed outside hosts
 * in the WebView and sends other links to other apps. It also treats pages without a "header"
 * element as failures and shows a bundled error page after repeated failures. PQChromeClient
 * stores the page's file callback and opens a chooser whose result comes back through
 * onActivityResult with request code 42. The back key is served from searchHistory, which
 * shouldOverrideUrlLoading fills.
 */
package bg.auction;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to true in onResume and false in onPause; because it is static, it reflects the last
     * such call of any instance.
     */
    private static boolean activityVisible;
    /**
     * Epoch milliseconds of the last picker result, which onResume compares against its 2000 ms
     * window.
     */
    public long lastActivityResultTime = 0;
    private static final String TAG = "AuctionBG";
    public static final String host = "auction.example";
    public static final String protocol = "https://";

    /**
     * Grows by one entry for each navigation that reaches the history step of
     * shouldOverrideUrlLoading, and shrinks only through the back key in onKeyDown.
     */
    public ArrayList<String> searchHistory = new ArrayList<>();
    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any cookie is set; on older platform versions cookies are synced through
        // this manager.
        CookieSyncManager.createInstance(this);

        // These cookies are set before onResume makes the first load, so the first request to the
        // host already carries them.
        CookieManager.getInstance().setCookie(host, "cookieConsent=1");

        CookieManager.getInstance().setCookie(host, "mobile_os=android");
        CookieManager.getInstance().setCookie(host, "mobile_os_ver=" + Build.VERSION.RELEASE);
        CookieManager.getInstance().setCookie(host, "mobile_model=" + Build.MODEL);


        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.main_web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("");
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLoadWithOverviewMode(true);

        // The token cookie is added only when SharedPrefManager has stored a token.
        String refreshedToken = SharedPrefManager.getInstance(this).getDeviceToken();
        if (refreshedToken != null)
            CookieManager.getInstance().setCookie(host, "firebaseToken=" + refreshedToken);

        // Every in-page navigation and load error goes through PQClient, and file inputs go
        // through PQChromeClient.
        webView.setWebViewClient(new PQClient());

        webView.setWebChromeClient(new PQChromeClient());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Log.d(TAG, "INTENT ACTION: " + getIntent().getAction());

    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onResume() {
        super.onResume();

        activityVisible = true;

        // Skips the reload just after a picker result, so the page that asked for files keeps its
        // state. Example: a result at 10 000 ms and a resume at 11 500 ms differ by 1500, which is
        // under 2000, so nothing is loaded.
        if ((new Date().getTime() - lastActivityResultTime) < 2000) {
            return;
        }

        String loadUrl;
        // Notification and OPEN_INBOX intents open the inbox on their first resume. Otherwise the
        // current page is reloaded, falling back to /home when there is none.
        if (getIntent().getAction().equals("android.intent.action.newMessagesNotification") ||
                getIntent().getAction().equals("OPEN_INBOX")) {
            loadUrl = protocol + host + "/messages/inbox";
            // Resetting the action means later resumes reload the current page instead of opening
            // the inbox again.
            getIntent().setAction(Intent.ACTION_MAIN);
        } else {
            // On the first resume the WebView has no URL yet, so this falls back to /home.
            loadUrl = webView.getUrl();
            if (loadUrl == null || loadUrl.equals("about:blank") || loadUrl.length() == 0) {
                loadUrl = protocol + host + "/home";
            }
        }

        // URLs containing action=generateBlank are never reloaded here.
        if (!loadUrl.contains("action=generateBlank")) {
            webView.loadUrl(loadUrl);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        activityVisible = false;
    }

    private void setProgressBarVisibility(@View.Visibility int visible) {
        findViewById(R.id.progress_bar).setVisibility(visible);
    }

    /**
     * Shares lastUrl and reCheck between onPageStarted, onPageFinished, onReceivedError and the
     * timeout runnable, so these four parts work as one load-check-retry cycle.
     */
    public class PQClient extends WebViewClient {
        /**
         * Records whether the previous routed URL was a /sell or /add-images page; the
         * #show-message rule reads it before it is updated.
         */
        private boolean prevPageIsSell = false;

        final Handler loadUrlCompleteHandler = new Handler();

        /**
         * Fallback for loads that never report a finish. onPageStarted schedules it 2500 ms out,
         * and it runs the same finish check with lastUrl.
         */
        final Runnable loadUrlCompleteRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TIMEOUT FINISH");
                PQClient.this.onPageFinished(webView, lastUrl);
            }
        };

        /**
         * Every branch returns true, so the WebView never navigates on its own. In-app pages load
         * only through the explicit loadUrl calls below, and everything else goes to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);

            if (url.endsWith(".pdf")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.contains("/izprati/?mediator=auctionbg")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.contains("#show-message") && (
                    url.contains("/messages/") ||
                            url.contains("/profile") ||
                            (!prevPageIsSell && url.contains("/auction")) ||
                            url.contains("/sales") ||
                            url.contains("/sell") ||
                            (url.contains("/watched-auctions")))) {

                // Reloads the current page instead of following the #show-message link. Because
                // prevPageIsSell still holds the earlier page, an /auction link reached straight
                // after a /sell page is not reloaded and falls through to be loaded.
                view.reload();
                return true;
            }

            // Updated only after the reload rule and only for URLs that reach here; PDF, mediator
            // and reload branches leave it unchanged.
            prevPageIsSell = (url.contains("/sell") || url.contains("/add-images"));

            // PDF, mediator and reload branches return early, so they never enter the history that
            // the back key replays.
            searchHistory.add(url);

            if (url.startsWith(protocol + host)) {
                view.loadUrl(url);
                return true;
            }
            else if (url.startsWith("https://gate.borica.bg") ||
                    url.startsWith("https://gatet.borica.bg") ||
                    url.startsWith("https://ee.econt.com") ||
                    url.startsWith("http://ee.econt.com") ||
                    url.startsWith("https://demo.econt.com") ||
                    url.startsWith("http://demo.econt.com") ||
                    url.startsWith("https://www.paypal.com") ||
                    url.startsWith("https://paypal.com")) {
                view.loadUrl(url);
                return true;
            }

            // When no app can open the URL, the exception is swallowed and the link does nothing.
            try {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Below LOLLIPOP the load is blocked without routing; otherwise the request's URL goes
            // through the string overload so both entry points share one set of rules.
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * URL of the last started load; the retry, the error page's refresh link and the timeout
         * all use it.
         */
        private String lastUrl = "";

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "START: " + url);

            String translateLang = null;

            // The language is taken from the WebView's current URL, not the started one: /bg/
            // saves "bg", and /en/, /ro/ and /el/ save "en". Other paths leave the saved language
            // unchanged.
            if (webView.getUrl().startsWith("https://auction.example/bg/"))
                translateLang = "bg";
            else if (webView.getUrl().startsWith("https://auction.example/en/"))
                translateLang = "en";
            else if (webView.getUrl().startsWith("https://auction.example/ro/"))
                translateLang = "en";
            else if (webView.getUrl().startsWith("https://auction.example/el/"))
                translateLang = "en";
            if (translateLang != null)
                Translate.getInstance(getApplicationContext()).saveUserLang(translateLang);

            lastUrl = url;
            setProgressBarVisibility(View.VISIBLE);

            // Removing before posting keeps at most one timeout pending, restarted by each new
            // page start.
            loadUrlCompleteHandler.removeCallbacks(loadUrlCompleteRunnable);
            loadUrlCompleteHandler.postDelayed(loadUrlCompleteRunnable, 2500);
        }

        /**
         * Counts consecutive failed loads; each successful finish check resets it to 0.
         */
        private int reCheck = 0;

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.d(TAG, "FINISHED");

            // The check runs 500 ms after the finish, giving the page time to build its DOM before
            // it is inspected.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (!url.startsWith(protocol + host)) {
                            setProgressBarVisibility(View.GONE);
                            reCheck = 0;
                        } else {
                            // evaluateJavascript returns the JSON form of the result, so the
                            // callback receives the text "true" or "false". An on-host page with
                            // no element of id "header" counts as a failed load.
                            webView.evaluateJavascript("(function() {return (document.getElementById(\"header\") ? true : false);})();", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    if (s.equals("false")) {
                                        // A null request passes the main-frame filter in
                                        // onReceivedError, so a page without a header is counted
                                        // and retried like a network error.
                                        onReceivedError(webView, null, null);
                                    } else {
                                        setProgressBarVisibility(View.GONE);
                                        reCheck = 0;
                                    }
                                }
                            });
                        }
                    } else {
                        // Before KITKAT no script can be evaluated, so every finished page counts
                        // as a success.
                        setProgressBarVisibility(View.GONE);
                        reCheck = 0;
                    }
                }
            }, 500);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the page itself counts: a failed image or script on it is no page error.
            if (request != null && !request.isForMainFrame()) {
                return;
            }

            // Example: the first and second failures set reCheck to 1 and 2 and reload lastUrl,
            // and the third sets 3, which is over 2, so the error page is shown.
            reCheck += 1;

            Log.d(TAG, "ERROR: " + reCheck);

            // After repeated failures show the bundled error page instead of retrying
            if (reCheck > 2) {
                StringBuilder buf = new StringBuilder();
                BufferedReader reader = null;
                try {
                    InputStream errorPage = getAssets().open("WebView/defaultErrorPage.html");
                    reader = new BufferedReader(new InputStreamReader(errorPage, "UTF-8"));
                    String str;
                    // The refresh link points to the last page when it was in-app, otherwise to
                    // the site root.
                    String url = lastUrl.startsWith(protocol + host) ? lastUrl : protocol + host;
                    String random = (url.contains("_rp=") ? "" : ((url.contains("?") ? "&" : "?") + "_rp=" + (new Random().nextInt(99999)) + "1"));

                    String refreshUrl = url + random;
                    // readLine drops line breaks, so the page is joined into one line, which keeps
                    // it usable inside the single script string below. Each line gets the refresh
                    // URL, and its two fixed message sentences are replaced by what Translate.me
                    // returns for them.
                    while ((str = reader.readLine()) != null) {
                        // Translate
                        str = str.replace("[REFRESH_URL]", refreshUrl);
                        str = str.replace("Верояте" +
                                "н проблем с интернет свързаността на устройството ви.", Translate.getInstance(getApplicationContext()).me("Верояте" +
                                "н проблем с интернет свързаността на устройството ви."));
                        str = str.replace("Моля, проверете и обновете съдържанието " +
                                "чрез бутона по-долу.", Translate.getInstance(getApplicationContext()).me("Моля, проверете и обновете съдържанието " +
                                "чрез бутона по-долу."));
                        buf.append(str);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // On KITKAT and later, the document's markup is replaced by script, so the WebView
                // keeps the failed page's URL; double quotes are escaped before injection. Older
                // versions load the markup as a new data page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("(function() {\n" +
                            "document.documentElement.innerHTML = '" + buf.toString().replaceAll("\"", "\\\"") + "';\n" +
                            "return true;\n" +
                            "})();", null);
                } else {
                    view.loadData(buf.toString(), "text/html; charset=utf-8", "UTF-8");
                }
                // The progress bar is hidden here because the error page has no finish check to
                // hide it.
                setProgressBarVisibility(View.GONE);
            } else {
                // Retries the last started URL; the outcome comes back through onPageFinished or
                // here.
                view.loadUrl(lastUrl);
            }
        }
    }

    /**
     * Pending file-chooser callbacks, one for the legacy single-URI API and one for the array API.
     * Each is delivered once in onActivityResult and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Camera output target set by getPickImageIntent; onActivityResult falls back to it when the
     * result carries no URI.
     */
    private File photoFile;

    /**
     * Creates abg_<yyyyMMdd_HHmmss>_<random>.jpg in the public Pictures folder. The permission
     * request is asynchronous, so on a first run createTempFile can still throw IOException, which
     * getPickImageIntent catches.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "abg_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        verifyStoragePermissions(this);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private static final int REQUEST_WRITE_STORAGE = 1;

    /**
     * Only the write permission is checked, but read and write are requested together under
     * REQUEST_WRITE_STORAGE. The call does not wait for the user's answer.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42 is the request code used by openPicturePicker; other results are ignored.
        if (requestCode == 42) {
            lastActivityResultTime = new Date().getTime();

            ArrayList<Uri> result = new ArrayList<>();
            if (resultCode == Activity.RESULT_OK) {
                Uri dataResult = null;

                if (data != null) {
                    ClipData clipData = data.getClipData();
                    // Multiple selections arrive as ClipData, and a single pick arrives in
                    // getData.
                    if (clipData != null && clipData.getItemCount() > 0) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            result.add(clipData.getItemAt(i).getUri());
                        }
                    } else {
                        dataResult = data.getData();
                    }
                }

                if (dataResult != null) {
                    result.add(dataResult);
                }

                // An OK result with no URI is taken to be a camera shot written to photoFile. When
                // photoFile is null, Uri.fromFile throws, the exception is swallowed and the
                // result stays empty.
                if (result.isEmpty()) {
                    try {
                        result.add(Uri.fromFile(photoFile));
                    } catch (Exception ignored) {
                    }
                }
            }

            // A cancelled or empty pick still answers with null, so the WebView is not left
            // waiting and can open a chooser again. The legacy callback takes only the first URI.
            if (mUploadMessage != null) {
                if (result.isEmpty()) {
                    mUploadMessage.onReceiveValue(null);
                } else {
                    mUploadMessage.onReceiveValue(result.get(0));
                }
                mUploadMessage = null;
            }

            if (mFilePathCallback != null) {
                if (result.isEmpty()) {
                    mFilePathCallback.onReceiveValue(null);
                } else {
                    // The array callback receives every selected URI in ClipData order.
                    mFilePathCallback.onReceiveValue(result.toArray(new Uri[0]));
                }
                mFilePathCallback = null;
            }
        }
    }

    private void openPicturePicker() {
        startActivityForResult(getPickImageIntent(this), 42);
    }

    public class PQChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // An earlier unanswered request is answered with null before it is replaced, so only
            // one callback is ever pending.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;

            openPicturePicker();
            // Returning true takes ownership of the callback, which onActivityResult must answer.
            return true;
        }

        /**
         * The three openFileChooser overloads all end here; acceptType and capture are not used.
         */
        void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }

            mUploadMessage = uploadMsg;

            openPicturePicker();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    /**
     * Builds one package-targeted intent per app, first for the gallery and then for the camera.
     * The last one found becomes the chooser's main intent, and the rest become its initial
     * intents. Example: with two gallery apps G1, G2 and one camera C, the list is [G1, G2, C], so
     * C is the main intent and G1, G2 are extras. Returns null when no app resolves.
     */
    public Intent getPickImageIntent(Context context) {
        List<Intent> intents = new ArrayList<>();
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // photoFile is created here on each chooser opening, and on failure it is set to null so a
        // stale file is not reused.
        try {
            photoFile = createImageFile();
            // The authority must match the FileProvider declared in the manifest. If the file
            // cannot be created, the camera intent goes out without EXTRA_OUTPUT and no earlier
            // file is kept.
            Uri photoURI = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".fileprovider",
                    photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        } catch (IOException ignored) {
            photoFile = null;
        }

        intents = addIntentsToList(context, intents, galleryIntent);
        intents = addIntentsToList(context, intents, cameraIntent);

        if (intents.size() > 0) {
            Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), "Take or select a photo");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
            return chooserIntent;
        }

        return null;
    }

    /**
     * Adds copies of the intent to list and returns the same list, each copy bound to one package
     * that can handle it.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }
        return list;
    }

    public void jsonRequest(String action, JSONObject data) {


    }

    /**
     * Example: with history [A, B, C], C is dropped, B is loaded and the key is reported not
     * handled. With history [A], the list empties and the default back behaviour runs. An empty
     * previous entry returns false without loading.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !searchHistory.isEmpty()) {
            // Drop the current page and go back to the previous one
            searchHistory.remove(searchHistory.size() - 1);

            if (searchHistory.size() > 0) {
                String previousPage = searchHistory.get(searchHistory.size() - 1);
                if (previousPage.isEmpty()) {
                    return false;
                } else {
                    webView.loadUrl(previousPage);
                    Log.d(TAG, "searchHistory: " + searchHistory.toString());
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown, and only when onCreate got
        // far enough to create it.
        if (webView != null)
            webView.destroy();

        super.onDestroy();
    }

}
