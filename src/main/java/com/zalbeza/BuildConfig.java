package com.zalbeza;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
