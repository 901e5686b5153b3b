/*
 * Keeps one push-message device token in the app's private preferences, behind a lazily created
 * shared instance that holds the application context. saveDeviceToken writes under a fixed key and
 * getDeviceToken reads it back, returning null until a token has been saved.
 */
package bg.auction;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    private static final String SHARED_PREF_NAME = "FCMSharedPref";
    private static final String TAG_TOKEN = "tagtoken";
    private static Context mCtx;
    private static SharedPrefManager mInstance;

    private SharedPrefManager(Context context) {
        // Only the application context is kept, so the static field never holds the caller's
        // activity.
        mCtx = context.getApplicationContext();
    }

    /**
     * Synchronized so two first callers cannot both construct an instance; after the first call
     * the context argument is ignored.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    public boolean saveDeviceToken(String token) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TAG_TOKEN, token);
        // apply writes in the background, and the method returns true in every case.
        editor.apply();
        return true;
    }

    public String getDeviceToken() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(TAG_TOKEN, null);
    }
}
