package com.ixravio.ion.security;

import android.os.Bundle;

/**
 * A launcher activity whose splash is its content and shows the progress of the authentication.
 */
public class IonPlatformActivity extends IonAuthnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set after super.onCreate, which has already run the CREATE step of the
        // authentication life cycle.
        setContentView(R.layout.splash);
    }
}
