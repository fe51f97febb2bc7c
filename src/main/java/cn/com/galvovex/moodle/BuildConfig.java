package cn.com.galvovex.moodle;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
