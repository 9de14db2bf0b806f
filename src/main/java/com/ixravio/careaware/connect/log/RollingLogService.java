/*
 * Runs a started Android service that launches a logcat command as a child process and copies
 * every line it prints into size-capped rolling log files. onStartCommand reads optional intent
 * extras into static settings, may promote the service to the foreground, builds a FileRoller over
 * a SizeBasedRollingPolicy and starts a single LoggerThread. That thread keeps restarting the
 * command whenever its output ends, until onDestroy sets the thread's stop flag, closes the roller
 * and kills the process. The settings are static, so values taken from one start intent carry over
 * to later starts in the same process.
 */
package com.ixravio.careaware.connect.log;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * A reusable logging service is started. Logcat is called internally and output is streamed to a file.
 */
public class RollingLogService extends Service implements Thread.UncaughtExceptionHandler
{
    //~--- static fields ---------------------------------------------------

    private static final String TAG = RollingLogService.class.getSimpleName();

    /**
     * Default command, replaced only when a start intent carries a non-empty
     * EXTRA_LOG_CAT_COMMAND.
     */
    private static String logCatCommand = "logcat -v threadtime";

    private static String logDirectoryName = "ConnectLogs";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per file before the policy asks for a rollover.
     */
    private static int             maxBytes         = 5 * 1024 * 1024;
    private static int             maxNumberOfFiles = 20;
    private static final int       LOGGER_SERVICE_NOTIFICATION_ID = 390183710;
    public static final String    EXTRA_FOREGROUND_NOTIFICATION  = "foregroundNotification";
    public static final String    EXTRA_LOG_CAT_COMMAND          = "extraCatCommand";
    public static final String    EXTRA_LOG_DIRECTORY_NAME       = "extraLogDirectoryName";
    public static final String    EXTRA_LOG_MAX_FILES            = "extraLogMaxFiles";
    public static final String    EXTRA_LOG_MAX_BYTES            = "extraLogMaxBytes";
    /**
     * When true, every file in the log directory is deleted after the new roller has opened its
     * file, so the next write finds that file missing, fails and the capture loop rolls over to a
     * new one.
     */
    public static final String    EXTRA_PURGE_DATA               = "shouldPurgeData";

    //~--- fields ---------------------------------------------------------

    private FileRoller      roller;
    private LoggerThread    loggerThread;
    private Process loggingProcess;

    //~--- methods --------------------------------------------------------

    @Override
    public IBinder onBind(final Intent intent)
    {

        // Used only in case of bound services.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        Log.i(TAG, "onStartCommand issued");

        //capture log cat command
        if( intent != null && !TextUtils.isEmpty(intent.getStringExtra(EXTRA_LOG_CAT_COMMAND))) {
            logCatCommand = intent.getStringExtra(EXTRA_LOG_CAT_COMMAND);
        }
        Log.d(TAG, "LogCat Command being used: " + logCatCommand);

        //capture logging directory
        if(intent != null && !TextUtils.isEmpty(intent.getStringExtra(EXTRA_LOG_DIRECTORY_NAME))) {
            logDirectoryName = intent.getStringExtra(EXTRA_LOG_DIRECTORY_NAME);
        }
        Log.d(TAG, "Logging capture directory: " + logDirectoryName);

        // A null intent leaves every setting, including the foreground state, as it already is.
        if(intent != null)
        {
            //capture file capture max bytes and max number of files
            int fileLength = intent.getIntExtra(EXTRA_LOG_MAX_FILES, 20);
            int maxFileSize = intent.getIntExtra(EXTRA_LOG_MAX_BYTES, 5 * 1024 * 1024);

            // Zero or negative extras are ignored, e.g. EXTRA_LOG_MAX_FILES of 0 keeps the
            // previous count (default 20).
            if(fileLength > 0)
            {
                maxNumberOfFiles = fileLength;
            }

            if (maxFileSize > 0)
            {
                maxBytes = maxFileSize;
            }

            //get an Android notification object to run the service in the foreground
            Notification foregroundNotification = intent.getParcelableExtra(EXTRA_FOREGROUND_NOTIFICATION);

            if(foregroundNotification != null)
            {
                Log.i(TAG, "Running logger service as foreground service.");
                startForeground(LOGGER_SERVICE_NOTIFICATION_ID, foregroundNotification);
            }

        }

        Log.d(TAG, "Logging max number of files: " + maxNumberOfFiles);

        //try to start the unencrypted file roller
        try
        {
            // a second start replaces the roller, so the old one's file is closed first
            if (roller != null)
            {
                roller.closeStream();
            }
            // Constructing the roller purges surplus old files and reopens the newest matching log
            // for appending, so a restart continues the previous file; the directory is recomputed
            // from the storage state at each start.
            roller = new FileRoller(new SizeBasedRollingPolicy(getLogDirectory(), this.getPackageName(), maxBytes,
                    maxNumberOfFiles), this);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error opening unencrypted file roller. Logger service will not be started", e);
            // If this was the first start, roller stays null, so no logger thread is started
            // below.
            stopSelf();
        }

        //purge all previous log files if requested
        if(intent != null && intent.getBooleanExtra(EXTRA_PURGE_DATA, false))
        {
            try
            {
                Log.d(TAG, "Deleting previous log files");
                FileUtils.cleanDirectory(new File(getLogDirectory()));
            }
            catch(IOException e)
            {
                Log.e(TAG, "Log file directory could not be cleared", e);
            }
        }

        // At most one capture thread per service instance; a later start swaps the roller, and the
        // running thread picks up the new one on its next write through the field.
        if (loggerThread == null && roller != null)
        {
            loggerThread = new LoggerThread();
            loggerThread.start();
        }

        // If the process dies, the system restarts the service and redelivers the last intent, so
        // the same extras are applied again.
        return START_REDELIVER_INTENT;
    }

    /*
     * If external storage is unavailable, then the log directory will be placed within the private application data
     * directory.
     */
    private String getLogDirectory()
    {
        File directoryPath;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // A public top-level directory named by logDirectoryName, e.g. "ConnectLogs", is used
            // while external storage is mounted.
            directoryPath = Environment.getExternalStoragePublicDirectory(logDirectoryName);
        }
        else
        {
            directoryPath = new File(getFilesDir().getAbsolutePath() + File.separator + logDirectoryName);
        }

        Log.d(TAG, "DirectoryPath = " + directoryPath.getAbsolutePath());

        return directoryPath.getAbsolutePath();
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy()");

        if (loggerThread != null)
        {
            // This only sets the flag; the thread checks it between capture runs, so a run blocked
            // in readLine ends when the process is killed below.
            loggerThread.shouldInterrupt = true;
        }

        try
        {
            if (roller != null)
            {
                roller.closeStream();
            }
        }
        catch (IOException roll)
        {
            Log.e(TAG, "File roller couldn't be closed.", roll);
        }
        finally
        {
            // Killing this process also ends the logger thread and whatever it was doing.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        Log.w(TAG, "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        Log.w(TAG, "onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex)
    {
        // Only logs the throwable; nothing is restarted.
        Log.e(TAG, "Uncaught exception occurred!", ex);
    }

    //~--- inner classes --------------------------------------------------

    private class LoggerThread extends Thread
    {
        /**
         * Written from onDestroy, read by run on this thread.
         */
        private boolean shouldInterrupt = false;

        //~--- methods ----------------------------------------------------

        @Override
        public void run()
        {
            try
            {
                // Each captureLogs call returns when the command's output ends or reading fails,
                // and the command is then started again at once.
                while (!shouldInterrupt)
                {
                    captureLogs();
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Logger thread either couldn't start or was interrupted", e);

            }
            finally
            {
                Log.d(TAG, "LoggerThread, executing final block");
                // Destroys the last child process the loop started.
                if(loggingProcess != null)
                {
                    loggingProcess.destroy();
                }
            }
        }

        private void captureLogs()
        {
            Log.d(TAG, "Starting capture");
            try
            {
                Log.v(TAG, "Current package name:: " + getPackageName());
                // The previous child is destroyed before a new one starts, so at most one command
                // runs per thread.
                if(loggingProcess != null)
                {
                    loggingProcess.destroy();
                }

                loggingProcess = Runtime.getRuntime().exec(logCatCommand);
                // Lines are decoded with the default charset and later re-encoded as UTF-8 by
                // FileRoller.write.
                BufferedReader reader = new BufferedReader(new InputStreamReader(loggingProcess.getInputStream(), Charset.defaultCharset()));

                String line;
                while ((line = reader.readLine()) != null)
                {
                    try
                    {
                        // readLine strips the line terminator, so it is appended again.
                        roller.write(line + "\n");
                    }
                    catch (IOException e)
                    {
                        Log.w(TAG, "An error occurred attempting to write to file.  A new file " +
                                "will be attempted.", e);
                        // Retries once on a fresh file; if that write also fails, the exception
                        // leaves this loop, is logged by the outer catch and the command is
                        // restarted.
                        roller.rollover();
                        roller.write(line + "\n");
                    }
                }
            }
            catch (IOException exception)
            {
                Log.e(TAG, "Log couldn't be captured. IO Exception", exception);
            }
        }
    }
}
