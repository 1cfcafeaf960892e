package com.quadeno.android.kmf.zombie.gun.shooting.multiplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
