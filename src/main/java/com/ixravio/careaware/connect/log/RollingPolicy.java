package com.ixravio.careaware.connect.log;

import java.io.File;

/**
 * Defines a RollingPolicy for managing logging files. Rolling policies help determine whether a new file is needed
 * or whether a {@link RolloverException} needs to be thrown.
 */
public interface RollingPolicy
{

    /**
     * Returns true if the policy deems both the active file and the bytes to be appended should prompt
     * a rollover to a new file name.

     * @param activeFile the file being appended
     * @param bytes the bytes that may be appended to the file
     * @return true if a rollover should take place, false otherwise.
     */
    boolean shouldTriggerRollover(final File activeFile, final byte[] bytes);

    /**
     * Rolls the active file over into a new file as defined by this policy.
     */
    void rollover() throws RolloverException;

    /**
     * Returns the name of the current file that should be written to.
     *
     * @return current active file name
     */
    String getActiveFileName();

    /**
     * @return the latest file that's been rolled over to.
     */
    File getLatestFile();

    /**
     * Deletes rolled over log files created by the rolling logger as necessary.
     */
    void purgeOldFiles();

}
