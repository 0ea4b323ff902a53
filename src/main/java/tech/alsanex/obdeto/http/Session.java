package tech.alsanex.obdeto.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import tech.alsanex.obdeto.entity.Account;
import tech.alsanex.obdeto.entity.User;

/**
 * The signed-in Account and User, kept as JSON in SharedPreferences. Each getter reads a fresh
 * copy, so a change counts only once it is handed back to a setter.
 */
public class Session {
    private static final String PREFS = "session";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_USER = "user";
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public Session(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Account getAccount() {
        return gson.fromJson(preferences.getString(KEY_ACCOUNT, null), Account.class);
    }

    public void setAccount(Account account) {
        preferences.edit().putString(KEY_ACCOUNT, gson.toJson(account)).apply();
    }

    public User getUser() {
        return gson.fromJson(preferences.getString(KEY_USER, null), User.class);
    }

    public void setUser(User user) {
        preferences.edit().putString(KEY_USER, gson.toJson(user)).apply();
    }
}
