package bg.auction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AuctionBG";
    private static final int ID_SMALL_NOTIFICATION = 235;

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        SharedPrefManager.getInstance(getApplicationContext()).saveDeviceToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "NEW MESSAGE: " + message);
        if (message.getData().size() > 0) {
            try {
                JSONObject data = new JSONObject(message.getData().toString());
                Log.d(TAG, "NEW MESSAGE DATA: " + data);
                if (data.has("checkNewUnreadMessagesCount")) {
                    checkForNewMessages();
                } else if (data.has("newUnreadMessages")) {
                    showNewMessages();
                }
            } catch (JSONException e) {
                Log.e(TAG, "NEW MESSAGE JSON EXCEPTION: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "NEW MESSAGE EXCEPTION: " + e.getMessage());
            }
        }
    }

    private void showNewMessages() {
        Context context = getApplicationContext();
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction("android.intent.action.newMessagesNotification");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, ID_SMALL_NOTIFICATION, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Translate translate = Translate.getInstance(getApplicationContext());
        String notificationText = translate.me("Имате нови съобщения");
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_apple_touch_icon_180x180)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher3))
                .setTicker(notificationText)
                .setContentTitle(notificationText)
                .setContentText("BidHouse")
                .setWhen(0)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setVibrate(new long[]{700, 700})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ID_SMALL_NOTIFICATION, notification);
    }

    private void checkForNewMessages() {
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(cache, network);
        queue.start();
        String url = MainActivity.protocol + MainActivity.host + "/services/Messages/MessageService.getNewUnreadMessagesCount.json";
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "VOLLEY RESPONSE: " + response.toString());
                        queue.stop();
                        try {
                            int count = response.getInt("count");
                            if (count > 0) {
                                showNewMessages();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "NEW MESSAGE JSON EXCEPTION: " + e.getMessage());
                        } catch (Exception e) {
                            Log.e(TAG, "NEW MESSAGE EXCEPTION: " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        if (error.networkResponse != null) {
                            String statusCode = String.valueOf(error.networkResponse.statusCode);
                            String body = "";
                            if (error.networkResponse.data != null) {
                                try {
                                    body = new String(error.networkResponse.data, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.d(TAG, "VOLLEY ERROR CODE: " + statusCode);
                            Log.d(TAG, "VOLLEY ERROR BODY: " + body);
                        } else {
                            Log.d(TAG, "VOLLEY ERROR: " + error.toString());
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(MainActivity.host);
                headers.put("Cookie", cookies);
                return headers;
            }
        };
        queue.add(getRequest);
    }
}
