package tsi.apro.btcontrolcenter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
