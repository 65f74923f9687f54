/*
 * Holds process-wide static state that names which app variant is running. setAppBuild picks a
 * variant by searching the lower-cased package name for one of five words. The is*Build checks and
 * getAppName then read that choice. Until setAppBuild runs, the variant is FREE and the name is
 * Digifit.
 */
package com.elvalio.kit.app;

/**
 * Which of the apps this build is, picked from a word of the package name.
 */
public class AppBuild {

    private static final int FREE = 0;
    private static final int ICARDIO = 1;
    private static final int IBIKER = 2;
    private static final int IRUNNER = 3;
    private static final int ISPIN = 4;
    private static final int BECOLORADO = 5;

    /**
     * Static, so one value is shared by every caller in the process and the last setAppBuild call
     * wins.
     */
    private static int appBuild = FREE;
    // Kept for the account.
    private static String appVersion;

    public static void setAppBuild(String packageName) {
        String name = packageName.toLowerCase();
        // The substring tests run in a fixed order and the first match wins. For example, a name
        // containing both icardio and ispin becomes ICARDIO, and a name containing none of the
        // words becomes FREE.
        if (name.contains("icardio")) {
            appBuild = ICARDIO;
        } else if (name.contains("ibiker")) {
            appBuild = IBIKER;
        } else if (name.contains("irunner")) {
            appBuild = IRUNNER;
        } else if (name.contains("ispin")) {
            appBuild = ISPIN;
        } else if (name.contains("becolorado")) {
            appBuild = BECOLORADO;
        } else {
            appBuild = FREE;
        }
    }

    public static void setAppVersion(String version) {
        // appVersion is only written in this class and no method here reads it back.
        appVersion = version;
    }

    public static boolean isICardioBuild() {
        return appBuild == ICARDIO;
    }

    public static boolean isIBikerBuild() {
        return appBuild == IBIKER;
    }

    public static boolean isIRunnerBuild() {
        return appBuild == IRUNNER;
    }

    public static boolean isISpinBuild() {
        return appBuild == ISPIN;
    }

    public static boolean isBeColoradoBuild() {
        return appBuild == BECOLORADO;
    }

    public static boolean isFreeBuild() {
        return appBuild == FREE;
    }

    public static String getAppName() {
        // FREE and any unlisted value fall through to the default name.
        switch (appBuild) {
            case ICARDIO:
                return "iCardio";
            case IBIKER:
                return "iBiker";
            case IRUNNER:
                return "iRunner";
            case ISPIN:
                return "iSpin";
            case BECOLORADO:
                return "BeColorado";
            default:
                return "Digifit";
        }
    }
}
