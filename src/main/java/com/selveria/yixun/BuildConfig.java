package com.selveria.yixun;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
