package com.ixravio.ion.security;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.SDCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Device-level data of the SDK, such as the provisioned tenants, saved as JSON in the app's files.
 * Before Android R the same file in the shared .ixravio directory is merged in.
 */
public final class DeviceStorageUtil {
    /**
     * The tag used for every log line of this class.
     */
    private static final String TAG = DeviceStorageUtil.class.getSimpleName();
    private static final String FILE_NAME = "device_storage.json";

    private static DeviceStorageUtil instance;

    private final Context context;
    private final Map<String, String> storage = new HashMap<>();
    private boolean discoveryInProgress;

    private DeviceStorageUtil(Context context) {
        this.context = context;
        storage.putAll(read(localFile()));
    }

    /**
     * @return the device storage of the running application
     */
    public static synchronized DeviceStorageUtil getInstance() {
        // A new storage is made when the application object has changed, so the storage always
        // reads and writes the files directory of the running application.
        if (instance == null || instance.context != IonApplication.getInstance()) {
            instance = new DeviceStorageUtil(IonApplication.getInstance());
        }
        return instance;
    }

    /**
     * @return true before Android R (11), when the shared external directory may be used
     */
    public static boolean isBeforeR() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * Merges the entries of the shared .ixravio file that are not stored locally, and saves them.
     */
    public synchronized void migrateDeviceStorageFromSharedFiles() {
        for (Map.Entry<String, String> entry : read(new File(SDCardUtil.getIxravioDirectory(), FILE_NAME)).entrySet()) {
            // Only keys missing locally are taken from the shared file, so a local value always
            // wins over the shared one.
            storage.putIfAbsent(entry.getKey(), entry.getValue());
        }
        // The storage is saved even when the shared file added nothing.
        save();
    }

    /**
     * Loads the local file into the storage.
     *
     * @param context the context
     */
    public synchronized void initializeDeviceStorageMapFromLocalAndDiscover(Context context) {
        discoveryInProgress = true;
        try {
            // The file's values overwrite the same keys in memory, while keys held only in memory
            // stay.
            storage.putAll(read(localFile()));
        } finally {
            // The flag is cleared even if the load throws, so it cannot stay true.
            discoveryInProgress = false;
        }
    }

    /**
     * @return true while the storage is being initialized
     */
    public synchronized boolean isDiscoveryInitializationInProgress() {
        return discoveryInProgress;
    }

    /**
     * @return the stored value, or null
     */
    public synchronized String get(String key) {
        return storage.get(key);
    }

    /**
     * Stores the value and saves the storage.
     */
    public synchronized void put(String key, String value) {
        storage.put(key, value);
        save();
    }

    private File localFile() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private static Map<String, String> read(File file) {
        if (file.isFile()) {
            try {
                // AtomicFile reads the backup left by an interrupted write, if there is one,
                // instead of a partial file.
                Map<String, String> map = new Gson().fromJson(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {
                        }.getType());
                // Gson returns null for a blank document, which becomes an empty map below.
                if (map != null) {
                    return map;
                }
            } catch (IOException | RuntimeException e) {
                Logger.e(TAG, "Could not read " + file, e);
            }
        }
        // A missing, unreadable or malformed file yields an empty map instead of an exception.
        return new HashMap<>();
    }

    private void save() {
        AtomicFile file = new AtomicFile(localFile());
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            // The whole map is written on every save.
            out.write(new Gson().toJson(storage).getBytes(StandardCharsets.UTF_8));
            // The new content replaces the old file only once it is fully written. On failure the
            // previous file stays as it was.
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            Logger.e(TAG, "Could not save the device storage", e);
        }
    }
}
