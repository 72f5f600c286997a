/*
 * Process-wide image-loading preferences kept in the application's SharedPreferences; both flags
 * default to true when unset. canLoadImages combines them with the current network: on Wi-Fi only
 * the main flag matters, and otherwise the 3G flag must also be on. Example: main on, 3G off,
 * mobile data gives false.
 */
package ru.vellevan.bfm.util;

import ru.vellevan.bfm.BfmApplication;

public class Settings {
    private final static String LOAD_IMAGE_FLAG = "LOAD_IMAGE_FLAG";
    private final static String LOAD_IMAGE_3G_FLAG = "LOAD_IMAGE_3G_FLAG";

    private static Settings instance;

    public boolean canLoadImages() {
        boolean isEnable = isLoadImages();
        boolean isWifi = Connectivity.isConnectedWifi(BfmApplication.getContext());
        return isEnable && isWifi || isEnable && !isWifi && isLoadImagesVia3g();
    }

    public boolean isLoadImages() {
        return BfmApplication.getPreferences().getBoolean(LOAD_IMAGE_FLAG, true);
    }

    public void setLoadImages(boolean loadImages) {
        // commit() writes synchronously and blocks the calling thread until the value is saved.
        BfmApplication.getPreferences().edit().putBoolean(LOAD_IMAGE_FLAG, loadImages).commit();
    }

    public boolean isLoadImagesVia3g() {
        return BfmApplication.getPreferences().getBoolean(LOAD_IMAGE_3G_FLAG, true);
    }

    public void setLoadImagesVia3g(boolean loadImages) {
        BfmApplication.getPreferences().edit().putBoolean(LOAD_IMAGE_3G_FLAG, loadImages).commit();
    }

    public static Settings getInstance() {
        return instance;
    }

    static {
        instance = new Settings();
    }

}
