package com.pelbelix.trajectory;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
