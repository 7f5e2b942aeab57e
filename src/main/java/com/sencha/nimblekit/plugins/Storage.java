/*
 * Keeps two purchase lists, pending and complete, as strings in one private SharedPreferences
 * file, each under its own key. A list reads back as "[]" when it was never saved. The single
 * instance is created eagerly and holds no state; each call takes a Context, and commit writes
 * synchronously before returning.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    private final static String KEY = "sencha_purchase_plugin_prefs";
    private final static Storage INSTANCE = new Storage();
    private final static String KEY_PENDING_PURCHASES = "key_pending_purchases";
    private final static String KEY_COMPLETE_PURCHASES = "key_complete_purchases";

    public static Storage getInstance() {
        return INSTANCE;
    }

    private Storage() {
    }

    /**
     * Static, unlike the other methods. It returns every entry in the file as map text, such as
     * {key_pending_purchases=[]}.
     */
    public static String getDumpSharedPrefs(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE);
        String str = settings.getAll().toString();
        return str;
    }

    public void savePurchases(Context context, String purchases) {
        SharedPreferences settings = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The whole pending list is replaced with the given string; nothing is merged.
        editor.putString(KEY_PENDING_PURCHASES, purchases);
        editor.commit();
    }

    public String getPurchases(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE);
        return settings.getString(KEY_PENDING_PURCHASES, "[]");
    }

    public void saveCompletePurchases(Context context, String purchases) {
        SharedPreferences settings = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_COMPLETE_PURCHASES, purchases);
        editor.commit();
    }

    public String getCompletePurchases(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                KEY, Context.MODE_PRIVATE);
        return settings.getString(KEY_COMPLETE_PURCHASES, "[]");
    }
}
