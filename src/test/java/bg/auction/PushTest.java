/*
 * Plays the push server by calling MyFirebaseMessagingService directly and reads the results back
 * from the shadow NotificationManager, cookies and a local HTTPS server. A new token must appear
 * as a cookie on the next launch. A newUnreadMessages key must post one notification whose text
 * follows the last started page's language. A checkNewUnreadMessagesCount key must fetch the count
 * with the session cookie and notify only above zero. Volley answers are awaited by running the
 * main looper and counting log lines.
 */
package bg.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The push-message server's part is played by calling the service's callbacks, as its client library does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Built anew in setUp for each test from the intent that the manifest maps to the service.
     */
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Launcher.forgetSingletons();
        // The assert fails the test if the manifest does not register the service for the
        // messaging event action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("bg.auction");
        assertEquals(MyFirebaseMessagingService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);
        service = Robolectric.buildService(MyFirebaseMessagingService.class, event).create().get();
    }

    @Test
    public void newTokenIsSetAsCookieOnNextLaunch() {
        // Only stores the token, so the cookie found after the launch shows that MainActivity
        // reads it back.
        service.onNewToken("token-1");

        Launcher.launch(Launcher.launcherIntent());
        // endsWith expects the token cookie after the cookies that LaunchTest lists.
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.host).endsWith("; firebaseToken=token-1"));
    }

    @Test
    public void newUnreadMessagesPostsNotificationThatOpensTheInbox() {
        receive("newUnreadMessages");

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Имате нови съобщения", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_apple_touch_icon_180x180, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // getSavedIntent gives the intent wrapped in the PendingIntent, which is what a tap would
        // start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("android.intent.action.newMessagesNotification", tap.getAction());
    }

    @Test
    public void notificationTextFollowsTheLanguageOfTheLastStartedPage() {
        receive("newUnreadMessages");
        assertEquals("Имате нови съобщения", title());

        MainActivity activity = Launcher.launch(Launcher.launcherIntent()).get();
        for (String lang : new String[]{"en", "bg"}) {
            String page = MainActivity.protocol + MainActivity.host + "/" + lang + "/home";
            activity.webView.loadUrl(page);
            // The engine would make this call itself; it is the step at which the page's language
            // is recorded.
            shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, page, null);
            receive("newUnreadMessages");
            // title() reads the first notification in the list, so the new text must appear there
            // after each receive.
            assertEquals(lang.equals("en") ? "You have new messages" : "Имате нови съобщения", title());
        }
    }

    @Test
    public void countCheckAsksTheSiteWithTheSessionAndNotifiesOnlyAboveZero() throws Exception {
        // The certificate names MainActivity.host, and the default SSL factory trusts it, so the
        // service's HTTPS request is accepted by the local server.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(MainActivity.host).build();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // This session cookie must reach the server in the request's Cookie header.
        CookieManager.getInstance().setCookie(MainActivity.host, "PHPSESSID=session-1");
        try (MockWebServer site = new MockWebServer()) {
            site.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            // Listens on loopback at 443, the default HTTPS port, so a URL without a port reaches
            // it.
            site.start(InetAddress.getByName("127.0.0.1"), 443);

            // A count of 0 posts nothing, a count of 2 posts one notification, and a 500 error
            // posts none. posted holds the expected running totals: 0, 1, 1.
            String[] answers = {"{\"count\":0}", "{\"count\":2}", null};
            int[] posted = {0, 1, 1};
            for (int i = 0; i < answers.length; i++) {
                site.enqueue(answers[i] == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(answers[i]));
                receive("checkNewUnreadMessagesCount");

                // Waits up to ten seconds; if no request arrives, the result is null and the next
                // line fails.
                RecordedRequest request = site.takeRequest(10, TimeUnit.SECONDS);
                assertEquals("GET", request.getMethod());
                assertEquals("/services/Messages/MessageService.getNewUnreadMessagesCount.json", request.getPath());
                assertTrue(request.getHeader("Cookie").contains("PHPSESSID=session-1"));
                // i + 1 because every answer, the 500 error included, is expected to add one
                // VOLLEY log line.
                awaitVolleyAnswer(i + 1);
                assertEquals(posted[i], notifications().size());
            }
        }
        // Each check's queue is stopped once answered: none of Volley's threads is left.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Volley threads are recognised by their class's package; each gets five seconds to
            // end.
            if (thread.getClass().getName().startsWith("com.android.volley.")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void dataWithNeitherKeyPostsNothing() {
        receive("somethingElse");
        assertTrue(notifications().isEmpty());
    }

    /**
     * A data-only message with the given key set to "1", as the push server would send it.
     */
    private void receive(String key) {
        Bundle data = new Bundle();
        data.putString(key, "1");
        service.onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String title() {
        return notifications().get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    /** Volley answers on the main looper: it is run until the n-th answer has been logged. */
    private static void awaitVolleyAnswer(int n) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds in all. Each round idles the main looper,
        // where Volley delivers its answer. The log count is cumulative over the test, hence the
        // comparison with n.
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogsForTag("AuctionBG").stream().filter(log -> log.msg.startsWith("VOLLEY")).count() >= n)
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer from Volley");
    }
}
