package bg.auction;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Translate {

    private static final String TAG = "AuctionBG";
    private static final String SHARED_PREF_NAME = "TranslatePref";
    private static final String TAG_USER_LANG = "taguserlang";
    private static Context mCtx;
    private static Translate mInstance;
    private Map<String, Map<String, String>> translations = new HashMap<>();

    private Translate(Context context) {
        mCtx = context.getApplicationContext();
    }

    public static synchronized Translate getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Translate(context);
        }
        return mInstance;
    }

    public boolean saveUserLang(String userLang) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TAG_USER_LANG, userLang);
        editor.apply();
        return true;
    }

    public String getUserLang() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(TAG_USER_LANG, null);
    }

    public String me(String bgText) {
        if (translations.isEmpty()) {
            Map<String, String> enDict = new HashMap<>();
            enDict.put("Назад", "Back");
            enDict.put("Имате нови съобщения", "You have new messages");
            enDict.put("Вероятен проблем с интернет свързаността на устройството ви.", "There might be a problem with the internet connection of your device.");
            enDict.put("Моля, проверете и обновете съдържанието чрез бутона по-долу.", "Please, check and refresh the content using the button below.");
            translations.put("en", enDict);
        }
        if (translations.get(getUserLang()) == null) {
            return bgText;
        }
        String translatedBGText = translations.get(getUserLang()).get(bgText);
        return translatedBGText != null ? translatedBGText : bgText;
    }
}
