package com.zennobex.android.qyqz.uc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
