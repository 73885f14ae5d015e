package co.kr.obtazo.tksaga;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
