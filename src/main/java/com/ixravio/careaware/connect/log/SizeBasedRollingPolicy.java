package com.ixravio.careaware.connect.log;

import android.util.Log;

import com.ixravio.ion.util.Validate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * RollingPolicy that utilizes size and file count to prompt rollover.  A new log file will be created after the
 * defined maximum file size is reached, and the oldest files will be deleted once the maximum file count is
 * reached.
 */
public class SizeBasedRollingPolicy implements RollingPolicy
{
    private static final String TAG = SizeBasedRollingPolicy.class.getSimpleName();

    /**
     * Used to extract the date component of a filename.
     */
    private static final Pattern LOG_FILE_PATTERN = Pattern.compile("\\-\\d+");

    /**
     * The path to the directory to put the logging file
     */
    final String directory;
    /**
     * The prefix of the logging file names
     */
    final String filePrefix;
    /**
     * The current name of the active file
     */
    private String activeFileName;
    /**
     * Maximum number of files to store before deleting oldest files in {@code directory} matching {@code filePrefix}
     */
    final int maxFiles;
    /**
     * The file size when the active file should be rolled over
     */
    private final long maxFileSize;

    /**
     * Sorts log files by the date contained as part of the file name, newest first.
     */
    final Comparator<File> comparatorByDate = new Comparator<File>()
    {
        @Override
        public int compare(File lhs, File rhs)
        {
            final Matcher lhsMatcher = LOG_FILE_PATTERN.matcher(lhs.getName());
            final Matcher rhsMatcher = LOG_FILE_PATTERN.matcher(rhs.getName());
            int result;

            // Both files contain timestamp
            if (lhsMatcher.find() && rhsMatcher.find())
            {
                Long rightDate = Long.valueOf(rhsMatcher.group().substring(1));
                Long leftDate = Long.valueOf(lhsMatcher.group().substring(1));

                // The arguments are reversed so larger numbers sort first. For "-200" vs "-100"
                // the result makes the -200 file come first.
                result = rightDate.compareTo(leftDate);
            }
            else if (lhsMatcher.find())
            {
                result = -1;
            }
            // Left doesn't have date - right not on top
            else if (rhsMatcher.find())
            {
                result = 1;
            }
            // Neither has a date
            else
            {
                result = 0;
            }
            return result;
        }

    };

    /**
     * SimpleDateFormat configured to create file names from a {@link java.util.Date}.
     */
    static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>()
    {
        protected SimpleDateFormat initialValue()
        {
            // 15 fixed-width digits, so comparing them as numbers orders names by time.
            // SimpleDateFormat keeps state, so each thread gets its own instance.
            return new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
        }
    };

    /**
     * Constructs a new rolling policy.
     *
     * @param directory   the absolute path to the directory holding the log files.
     * @param filePrefix  the prefix of the output file names.
     * @param maxFileSize the maximum size allowed in bytes for a file before rolling over to a new one.
     * @param maxFiles    maximum number of rolled over files to keep before discarding oldest
     */
    public SizeBasedRollingPolicy(final String directory, final String filePrefix, final long maxFileSize, final int maxFiles)
    {
        Validate.notNullOrBlank(directory, "directory");
        Validate.notNullOrBlank(filePrefix, "filePrefix");
        Validate.isPositive(maxFileSize, "maxFileSize");
        Validate.isPositive(maxFiles, "maxFiles");

        this.maxFileSize = maxFileSize;
        this.maxFiles = maxFiles;
        this.directory = directory;
        this.filePrefix = filePrefix;
    }

    @Override
    public boolean shouldTriggerRollover(final File activeFile, final byte[] bytes)
    {

        Validate.notNull(activeFile, "activeFile");
        Validate.notNull(bytes, "bytes");

        // Uses >=, so a write that would exactly reach the limit rolls over first. With a limit of
        // 5,242,880, a file of 5,242,800 bytes and an 80-byte write roll over. A single write at
        // or above the limit triggers a rollover every time, even on an empty file.
        return (activeFile.length() + bytes.length) >= this.maxFileSize;
    }

    @Override
    public synchronized void rollover()
            throws RolloverException
    {
        // Purging runs before the new name exists, so the new file is never counted or deleted.
        purgeOldFiles();
        // Create a new file name to write to.
        activeFileName = generateFilename();
    }

    @Override
    public synchronized String getActiveFileName()
    {
        if (activeFileName == null)
        {
            // Generated once and kept until the next rollover.
            activeFileName = generateFilename();
        }
        return activeFileName;
    }

    /**
     * Generates a file name based on the current date, appended to the directory and filePrefix.
     *
     * @return a file name.
     */
    String generateFilename()
    {
        // For directory "/d" and prefix "p" this gives "/d/p-" plus 15 digits plus ".log". Two
        // calls in the same millisecond give the same name.
        return this.directory + File.separator + this.filePrefix + "-" + DATE_FORMAT.get().format(new Date()) + ".log";
    }

    /**
     * Keeps up to {@link #maxFiles} by deleting the oldest files found in {@link #directory} matching {@link #filePrefix}.
     */
    @Override
    public synchronized void purgeOldFiles()
    {
        final File previousLogs = new File(directory);

        if (previousLogs.exists())
        {
            // Pattern.quote makes the dots in a package-name prefix match literally. The regex
            // must match the whole file name.
            final String regex = Pattern.quote(filePrefix) + "-\\d+\\.log";
            List<File> newestFiles = lookupNewestFiles(previousLogs, regex, maxFiles);

            // Deletes the log files with this prefix, except the newest ones; other files are kept.
            final File[] filesToDelete = previousLogs.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if (filesToDelete == null || filesToDelete.length == 0)
            {
                return;
            }

            for (File deletionPending : filesToDelete)
            {
                // Check if 'deletionPending' file should be one of the new files to keep
                if (deletionPending.getName().matches(regex) && !newestFiles.contains(deletionPending))
                {
                    Log.d(TAG, "Deleting file: " + deletionPending.getName());
                    // A failed delete is ignored and the file stays.
                    FileUtils.deleteQuietly(deletionPending);
                }
            }
        }
    }

    /**
     * The newest log file, judged by the date in its name.
     *
     * @return the newest file, or null if no such file exists.
     */
    public File getLatestFile()
    {
        File latestFile = null;
        File previousLogs = new File(directory);

        if (previousLogs.exists())
        {
            final String regex = Pattern.quote(filePrefix) + "-\\d+\\.log";
            @SuppressWarnings({"unchecked", "CastToConcreteClass"}) List<File> files =
                    (List<File>) FileUtils.listFiles(previousLogs, new RegexFileFilter(regex),
                            FalseFileFilter.INSTANCE);

            // An empty result leaves null, and the caller then creates a new file.
            if (files.size() > 0)
            {
                Collections.sort(files, comparatorByDate);
                latestFile = files.get(0);
            }
        }
        return latestFile;
    }

    /**
     * Returns a list of the newest files that match the file name pattern. The number of files returned will always be
     * maxFiles - 1 in the event there is an open file handle pointing to one of the examined files.
     * If there are already fewer files than maxFilesToKeep, then those files are returned.
     *
     * @param directory the directory containing the log files.
     * @param regex the regular expression used to match file names in the directory.
     * @param maxFilesToKeep the maximum number of files to retrieve.
     * @return returns the maxFiles minus one of the newest files.
     */
    List<File> lookupNewestFiles(File directory, String regex, int maxFilesToKeep)
    {
        // FalseFileFilter stops recursion, so only files directly in this directory are
        // considered.
        List<File> files =  (List<File>)FileUtils.listFiles(directory, new RegexFileFilter(regex), FalseFileFilter.INSTANCE);

        // With fewer files than the limit all are kept. At the limit or above, maxFilesToKeep - 1
        // are kept, leaving room for the next file. With 20 allowed and 20 present, 19 stay. With
        // 1 allowed, none stay.
        if (files.size() < maxFilesToKeep)
        {
            return files;
        }

        Collections.sort(files, comparatorByDate);
        return files.subList(0, maxFilesToKeep - 1);
    }
}
