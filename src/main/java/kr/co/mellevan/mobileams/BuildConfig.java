package kr.co.mellevan.mobileams;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
