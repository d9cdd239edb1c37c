package com.ZaldaTo.example;

import android.app.Application;

import com.ZaldaTo.core.RecPlay;

/** The example game's Application: it names its channel before the SDK starts. */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        RecPlay.setChannel(this, "example-channel", "example-channel-key");
    }
}
