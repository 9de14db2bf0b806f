package com.ixravio.careaware.sso.common;

import android.content.Context;

import java.io.File;

/**
 * Util class for finding the user authentication storage files
 * which are the contact ID, tenant ID, and user name and the like.
 */
public class SSOFileUtils {
    /**
     * This name is also how the observer filters directory events and how the manager builds the
     * path it reads, so all three must agree.
     */
    public static final String SSO_FILENAME = "sso.json";

    private SSOFileUtils() {

    }

    /**
     * Returns the expected location that one would find the json storage file containing
     * the user authentication values.
     *
     * @param context The context.
     * @return The private application file that has the user authentication json data.
     */
    public static File getLocalAppFile(Context context) {
        // The path sits in this application's private files directory, joined with "/" before the
        // file name.
        return new File(context.getFilesDir().getPath() + "/" + SSO_FILENAME);
    }
}
