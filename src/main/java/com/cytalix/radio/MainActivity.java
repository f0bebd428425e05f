package com.cytalix.radio;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher's screen: Capacitor's web shell with the app's two native plugins. */
public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ImpPlayerPlugin.class);
        registerPlugin(ImpUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        // A web update applied earlier is served again on every start.
        ImpUpdatePlugin.applySaved(this);
    }
}
