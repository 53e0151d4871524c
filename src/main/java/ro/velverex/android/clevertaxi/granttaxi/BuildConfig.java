package ro.velverex.android.clevertaxi.granttaxi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
