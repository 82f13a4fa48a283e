package com.briririo.remote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
