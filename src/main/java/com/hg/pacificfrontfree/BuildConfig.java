package com.hg.pacificfrontfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
