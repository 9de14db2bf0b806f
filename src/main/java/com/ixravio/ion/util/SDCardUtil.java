package com.ixravio.ion.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.IOException;

public final class SDCardUtil {

    /**
     * Used only as the log tag.
     */
    private static final String TAG = SDCardUtil.class.getSimpleName();
    private static final String IXRAVIO_DIRECTORY_NAME = ".ixravio";

    private SDCardUtil() {
    }

    /**
     * Checks if the SDCard is mounted.
     * @param messageResource The message resource id to display if SDCard is not mounted.
     * @throws IOException If SDCard aren't mounted (and so the storage is not accessible).
     */
    public static void checkSDCardMounted(final int messageResource) throws IOException {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.d(
                    TAG,
                    "getStorageFile: external storage available, proceeding: " + state);
        } else {
            Logger.e(
                    TAG,
                    "getStorageFile: external storage not available! Throwing IOException. State: " + state);
            // Zero or a negative id means no toast; the IOException is thrown either way.
            if (messageResource > 0) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Toasts must be shown on the main looper; from any other thread the toast is
                // posted there and shown later, after this method has already thrown.
                if (Looper.myLooper() == mainHandler.getLooper()) {
                    createToast(messageResource).show();
                } else {
                  mainHandler.post(
                          () -> createToast(messageResource).show()
                  );
                }
            }
            // Thrown after the toast is shown or queued, so callers must handle the failure
            // themselves.
            throw new IOException("Media is not available or ready");
        }

    }

    private static Toast createToast(final int messageResource) {
        return Toast.makeText(IonApplication.getInstance(),
                messageResource, Toast.LENGTH_LONG);
    }


    /**
     * Gets the .ixravio directory.
     *
     * @return Returns the .ixravio directory.
     */
    public static File getIxravioDirectory() {
        // Resolves to a folder named .ixravio under public external storage; mount state is not
        // checked here.
        return Environment.getExternalStoragePublicDirectory(IXRAVIO_DIRECTORY_NAME);
    }
}
