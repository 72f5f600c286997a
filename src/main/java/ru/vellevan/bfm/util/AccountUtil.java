/*
 * Keeps the signed-in account in the application's shared preferences, which every method reads or
 * writes. An account is a name, a SID and a flag choosing its kind; a Facebook account also needs
 * a token under its own key. A temporary login name is stored apart from the account name.
 */
package ru.vellevan.bfm.util;

import ru.vellevan.bfm.BfmApplication;

public class AccountUtil {
    private static final String USER_SID_KEY = "USER_SID_KEY";
    private static final String USER_NAME_KEY = "USER_NAME_KEY";
    private static final String USER_NAME_KEY_TMP = "USER_NAME_KEY_TMP";
    private static final String USER_FB_KEY = "USER_FB_KEY";
    private static final String IS_FACEBOOK = "IS_FACEBOOK";

    public static boolean hasBFMLogin() {
        // The flag defaults to false, so a SID stored without it counts as a direct login.
        return BfmApplication.getPreferences().contains(USER_SID_KEY) && !BfmApplication.getPreferences().getBoolean(IS_FACEBOOK, false);
    }

    public static boolean hasFacebook() {
        // Here the flag defaults to true, so a token with no flag still counts.
        return BfmApplication.getPreferences().contains(USER_FB_KEY) && BfmApplication.getPreferences().getBoolean(IS_FACEBOOK, true);
    }

    public static String getUserName() {
        return BfmApplication.getPreferences().getString(USER_NAME_KEY, null);
    }

    public static boolean isLogon() {
        return hasBFMLogin() || hasFacebook();
    }

    public static String getUserSID() {
        return BfmApplication.getPreferences().getString(USER_SID_KEY, null);
    }

    public static void addUser(String name, String sid, boolean isFacebook) {
        // commit writes synchronously; its boolean result is ignored here.
        BfmApplication.getPreferences().edit().putString(USER_NAME_KEY, name).putString(USER_SID_KEY, sid).putBoolean(IS_FACEBOOK, isFacebook).commit();
    }

    public static String getLogin() {
        return BfmApplication.getPreferences().getString(USER_NAME_KEY_TMP, null);
    }

    public static void addLogin(String login) {
        BfmApplication.getPreferences().edit().putString(USER_NAME_KEY_TMP, login).commit();
    }

    public static void removeLogin() {
        BfmApplication.getPreferences().edit().remove(USER_NAME_KEY_TMP).commit();
    }

    public static void addFacebook(String token, String userSID, String userName) {
        BfmApplication.getPreferences().edit().putString(USER_FB_KEY, token).commit();
        addUser(userName, userSID, true);
    }

    public static void addBFMLogin(String sid, String name) {
        addUser(name, sid, false);
    }

    public static boolean signOut() {
        // Only the SID is removed; name, flag and any Facebook token stay.
        return BfmApplication.getPreferences().edit().remove(USER_SID_KEY).commit();
    }

    public static boolean signOutFromFaceBook() {
        // Only the token is removed; the flag stays true, so hasBFMLogin still reports false.
        return BfmApplication.getPreferences().edit().remove(USER_FB_KEY).commit();
    }


}
