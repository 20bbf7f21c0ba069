package com.dratatec.ownengine;

/**
 * Written by hand here; Android's build generates this class for each build type.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
