package com.garvarel.watchdog;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
