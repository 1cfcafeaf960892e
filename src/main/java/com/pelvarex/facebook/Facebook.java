package com.pelvarex.facebook;

import android.app.Activity;

import org.cocos2dx.cpp.AppActivity;

/**
 * Gives the Facebook dialogs the game's activity to run on.
 */
public class Facebook {
    public static Activity getActivity() {
        return AppActivity.s_Activity;
    }
}
