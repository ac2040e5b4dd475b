package com.dravetra.upp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
