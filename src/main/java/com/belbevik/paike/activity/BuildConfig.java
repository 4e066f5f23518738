package com.belbevik.paike.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
