/*
 * Drains the queue where the phantom references of collected SecureStrings land, and wipes the
 * char array each one holds. freeUpSecureStrings schedules a single delayed drain through the
 * core's runOnMainThread. A flag stops further scheduling until that drain has run, and the flag
 * is cleared afterwards even if the drain throws.
 */
package com.zenvovo.imda.sdk.utils.secure;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

public final class SecureStringsManager
{
  public static SecureStringsManager getInstance()
  {
    // Lazy holder idiom: the instance is built when Singleton is first loaded, which is on the
    // first call here.
    return Singleton.sInstance;
  }
  
  ReferenceQueue<SecureString> getCharArrayReferenceQueue()
  {
    return mReferenceQueue;
  }

  public void freeUpSecureStrings()
  {
    // A call made while a drain is pending returns at once; the pending drain also picks up
    // references enqueued since it was scheduled.
    if( mIsReferenceQueueCleaningScheduled )
      return;

    mIsReferenceQueueCleaningScheduled = true;

    @SuppressWarnings("UnnecessaryLocalVariable")
    SecureStringsManager secureStringsManager = this;

    // Run the cleanup on the main thread after a delay of SECURE_STRINGS_CLEANING_DELAY_MS.
    MdaSdkCore.getInstance().runOnMainThread(new Runnable()
    {
      public void run()
      {
        try {
          secureStringsManager.doFreeUpSecureStrings();
        } catch (Exception e) {
          MdaSdkLogger.x("Caught Exception doing SecureString data clearing", e);
        }

        // Assign this after doFreeUpSecureStrings() for thread safety
        mIsReferenceQueueCleaningScheduled = false;
      }
    }, SECURE_STRINGS_CLEANING_DELAY_MS);
  }

  private synchronized void doFreeUpSecureStrings()
  {
      while(true) {
        // poll does not block; null means the queue is empty right now, which ends the loop.
        final Reference<? extends SecureString> pollingRef = mReferenceQueue.poll();

        if (pollingRef == null) {
          return;
        }

        // Each reference leaves the static set and has its array passed to
        // SecureStringUtils.cleanup. A reference of another type is logged and skipped so the loop
        // keeps draining.
        try {
          ((SecureStringReference) pollingRef).cleanupSecureStringData();
        } catch (ClassCastException e) {
          MdaSdkLogger.x("SecureStringsManager.freeUpSecureStrings() - reference is not SecureStringReference", e);
        }
      }
  }

  private static class Singleton
  {
    private final static SecureStringsManager sInstance = new SecureStringsManager();
  }
  
  private SecureStringsManager()
  {
  }

  private ReferenceQueue<SecureString> mReferenceQueue = new ReferenceQueue<>();
  private boolean mIsReferenceQueueCleaningScheduled;
  /**
   * Delay between the request and the drain, one second.
   */
  private static final long SECURE_STRINGS_CLEANING_DELAY_MS = 1000;
}
