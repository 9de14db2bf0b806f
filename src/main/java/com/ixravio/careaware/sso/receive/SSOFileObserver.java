package com.ixravio.careaware.sso.receive;

import android.os.FileObserver;
import android.util.Log;

import com.ixravio.careaware.sso.common.SSOFileUtils;

/**
 * The File observer used to watch the private sso storage file for updates.
 */
public class SSOFileObserver extends FileObserver {
    private final static String TAG = SSOFileObserver.class.getSimpleName();
    private final FileChangeCallback fileChangeCallback;
    private final String path;

    public SSOFileObserver(String path, FileChangeCallback fileChangeCallback) {
        // CLOSE_WRITE fires once the writer has closed the file, so reads see completed content;
        // CREATE and DELETE cover the file appearing and disappearing.
        super(path, CLOSE_WRITE | CREATE | DELETE);
        this.fileChangeCallback = fileChangeCallback;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * FileObserver delivers events on its own thread; the callback's rescan is synchronized for
     * that reason.
     */
    @Override
    public void onEvent(int event, String file) {
        // The whole directory is watched, so events for other files are dropped; the constant is
        // the receiver of equals so a null name is simply ignored.
        if (!SSOFileUtils.SSO_FILENAME.equals(file)) {
            Log.v(TAG, "Ignoring file observer event: " + event + " because it is for path: " + file);
            return;
        }
        Log.d(TAG, "onEvent: " + event);
        fileChangeCallback.onFileChange();
    }

    /**
     * Implementation purpose specific callback for when the sso storage notification is sent.
     */
    public interface FileChangeCallback {
        void onFileChange();
    }
}
