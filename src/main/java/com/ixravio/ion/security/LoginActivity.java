package com.ixravio.ion.security;

import android.os.Bundle;

/**
 * Base of the login screens: the intent extras they take and the title they show.
 */
public abstract class LoginActivity extends IonActivity {
    /** A title or message for the login screen. */
    public static final String TITLE_EXTRA = LoginActivity.class.getName() + ".TITLE";
    /** Whether the login unlocks the existing session. */
    public static final String UNLOCKING_EXTRA = LoginActivity.class.getName() + ".UNLOCKING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the activity keeps its own title.
        String title = getIntent().getStringExtra(TITLE_EXTRA);
        if (title != null) {
            setTitle(title);
        }
    }
}
