package com.brilevan.aromaclock_xl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
