package com.cyroza.gentlemaps.paopao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
