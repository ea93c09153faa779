package com.lorvora.appwidget;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
