package com.lorravel.fishing;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's launcher activity. It starts the billing bridge and ends its connection.
 */
public class AppActivity extends Cocos2dxActivity {
    static AppActivity m_sAppActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_sAppActivity = this;
        PSGooglePlayUtil.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        PSGooglePlayUtil.getInstance().destroy();
        super.onDestroy();
    }
}
