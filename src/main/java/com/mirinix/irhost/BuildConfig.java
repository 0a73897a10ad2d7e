package com.mirinix.irhost;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
