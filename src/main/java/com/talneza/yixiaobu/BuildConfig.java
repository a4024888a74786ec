package com.talneza.yixiaobu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
