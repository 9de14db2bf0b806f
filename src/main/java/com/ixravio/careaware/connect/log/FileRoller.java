package com.ixravio.careaware.connect.log;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.ixravio.ion.util.Validate;
import com.google.common.base.Charsets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * FileRoller creates file output streams, writes new files, and rolls over bytes to new files if a {@link RollingPolicy}
 * requires it.
 */
public class FileRoller {
    private static final String TAG = FileRoller.class.getSimpleName();

    OutputStream outputStream = null;

    /* RollingPolicy function for creating new file names. */
    final RollingPolicy rollingPolicy;
    /* The currently open file for writing. */
    File currentlyActiveFile;

    final Context context;
    private FileOutputStream fos;

    /**
     * Guards the stream and active file. Rollover holds it while swapping streams, so a write
     * never lands on a stream that is being closed or replaced.
     */
    private final Object fileLock = new Object();

    /**
     * Purges before opening, so the file picked up for appending is among those the policy keeps.
     */
    public FileRoller(RollingPolicy rollingPolicy, Context context)
            throws IOException {
        Validate.notNull(rollingPolicy, "rollingPolicy");
        Log.d(TAG, "Init unencrypted file roller");
        this.rollingPolicy = rollingPolicy;
        this.context = context;
        this.rollingPolicy.purgeOldFiles();

        // After purging old files, then try to get the current file.
        openExistingFile();
    }

    /**
     * Searches {@link RollingPolicy#getLatestFile()} to obtain the latest file for appending bytes.  If no file is
     * found, then this method will create a new file.
     */
    private synchronized void openExistingFile()
            throws IOException {
        Log.d(TAG, "openExistingFile()");
        // Null when the log directory is missing or holds no file matching the policy's name
        // pattern.
        currentlyActiveFile = rollingPolicy.getLatestFile();
        // No previous files exist.
        if (currentlyActiveFile == null)
        {
            Log.d(TAG, "No current file found, creating new file");
            currentlyActiveFile = new File(rollingPolicy.getActiveFileName());
            // The directory is created only when missing. Failing to create it aborts construction
            // with an IOException.
            if (!currentlyActiveFile.getParentFile().exists() && !currentlyActiveFile.getParentFile().mkdirs()) {
                throw new IOException("Unable to create parent directory for logger files");
            }
        }
        else
        {
            Log.d(TAG, "An existing log file was found.  Appending new logs to: " +
                    currentlyActiveFile.getName());
        }

        Log.d(TAG, "OpenExistingFile: Opening file to write: " + currentlyActiveFile.getName());

        // Opened in append mode, so a reopened file keeps its earlier content and grows.
        fos = new FileOutputStream(currentlyActiveFile, true);
        outputStream = new BufferedOutputStream(fos);
        // Every open writes the process header first, without a rollover check, so a file can
        // start with these bytes even when near the size limit.
        appendProcessInfoToLogFile();
    }

    public void write(final String message)
            throws IOException {
        if (message != null)
        {
            byte[] bytes = message.getBytes(Charsets.UTF_8);
            this.write(bytes);
        }
    }

    /**
     * Writes the specified bytes. It is the caller's responsibility to convert the object they are wanting to write
     * into bytes.
     *
     * @param bytes
     *         An array of bytes to be appended.
     * @throws IOException
     */
    void write(byte[] bytes)
            throws IOException {
        if (bytes != null)
        {
            // A null stream means an earlier failure or close, so a new file is opened. The size
            // check reads the on-disk length, which leaves out bytes still held in the buffer, so
            // a file can end somewhat above the limit.
            if (outputStream == null || rollingPolicy.shouldTriggerRollover(currentlyActiveFile, bytes))
            {
                this.rollover();
            }

            try
            {
                synchronized (this.fileLock)
                {
                    // A file deleted from outside would otherwise take writes without error.
                    // Throwing here sends control to the catch, which closes the stream so the
                    // next write rolls to a fresh file.
                    if (!currentlyActiveFile.exists())
                    {
                        throw new IOException("File doesn't exist and may have been deleted from the file system: " +
                                currentlyActiveFile.getAbsolutePath());
                    }
                    outputStream.write(bytes);
                }
            }
            catch (IOException e)
            {
                try
                {
                    // Leaves the stream null, so the next write opens a new file through rollover.
                    closeStream();
                }
                catch (IOException alsoFailed)
                {
                    Log.e(TAG, "An exception occurred while closing logger output stream", alsoFailed);
                }

                throw new IOException("Failed to write bytes.", e);
            }
        }
    }

    /**
     * Closes the current stream, lets the {@link RollingPolicy} roll over and opens the new active file.
     *
     * @throws IOException
     */
    public synchronized void rollover()
            throws IOException {
        // The order matters: close the stream first, then let the policy pick a new name, then
        // open it.
        synchronized (fileLock)
        {
            Log.d(TAG, "performing rollover");
            closeStream();
            rollingPolicy.rollover();
            attemptOpenFile();
        }
    }

    /**
     * Closes the buffered output stream and the underlying {@link java.io.FileOutputStream}.
     *
     * @throws IOException
     */
    public void closeStream()
            throws IOException {
        try
        {
            // Nulling after close lets repeated calls pass. The finally block closes the file
            // stream even if the buffered close threw.
            if (outputStream != null)
            {
                    outputStream.close();
                    outputStream = null;
            }
        }
        catch (IOException io)
        {
            throw new IOException("Failed to close logger stream.", io);
        }
        finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                    fos = null;
                }
            }
            catch (IOException ioe)
            {
                throw new IOException("Failed to close logger stream.", ioe);
            }
        }
    }

    /**
     * Opens a new {@link File} based on RollingPolicy#getActiveFileName()}.  Invocation of this method assumes that the
     * caller has called {@link RollingPolicy#rollover()}.
     *
     * @throws java.io.IOException
     */
    synchronized void attemptOpenFile()
            throws IOException {
        Log.d(TAG, "attemptOpenFile()");
        // Returns without reopening while a stream is open, so callers close the stream first.
        if (outputStream != null)
        {
            Log.d(TAG, "Output stream already open.");
            return;
        }
        currentlyActiveFile = new File(rollingPolicy.getActiveFileName());

        if (!currentlyActiveFile.getParentFile().exists() && !currentlyActiveFile.getParentFile().mkdirs())
        {
                throw new IOException("Unable to create parent directory for logger files");
        }

        Log.d(TAG, "attemptOpenFile: Opening file to write: " + currentlyActiveFile.getName());

        fos = new FileOutputStream(currentlyActiveFile, true);
        outputStream = new BufferedOutputStream(new FileOutputStream(currentlyActiveFile, true));

        appendProcessInfoToLogFile();
    }

    void appendProcessInfoToLogFile()
            throws IOException {
        Log.d(TAG, "Prepend at beginning of file");
        outputStream.write("/***** BEGINNING OF PID CAPTURE *****/\n".getBytes(Charset.defaultCharset()));

        // Append log file with process ID matrix
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo runProc : procInfos)
        {
            outputStream.write(String.format("Process: %s :: Process ID:%s\n", runProc.processName, runProc.pid).getBytes
                    (Charset.defaultCharset()));
        }
        outputStream.write("/***** END OF PID CAPTURE *****/\n\n".getBytes(Charset.defaultCharset()));
    }
}
