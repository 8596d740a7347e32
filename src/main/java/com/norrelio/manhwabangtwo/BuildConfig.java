package com.norrelio.manhwabangtwo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
