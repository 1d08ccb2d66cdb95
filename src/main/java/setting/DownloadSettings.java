package setting;

public class DownloadSettings {

    private static boolean appInfoRequired = true;

    /**
     * Whether download ads show the app's details before downloading. On by default.
     */
    public static boolean isAppInfoRequired() {
        return appInfoRequired;
    }

    public static void setAppInfoRequired(boolean required) {
        appInfoRequired = required;
    }
}
