package com.ixravio.ion.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Helper class to perform operations and tests on {@link CernRequest}s.
 *
 */
public final class RequestHelper {
    private static final String    TAG                = RequestHelper.class.getSimpleName();

    /**
     * Both sets are guarded by locking on the set itself; every access must hold that lock.
     * Membership follows CernRequest equality, so adding the same request twice keeps one entry.
     */
    private static final Set<CernRequest<?>> failedRequests      = new HashSet<>();
    private static final Set<CernRequest<?>> notConnectedRequests = new HashSet<>();

    private RequestHelper() {
        // Don't construct
    }

    /**
     * Gets the application name. If it cannot be determined this will return
     * '(unknown)'.
     *
     * @param context
     *            The app context
     *
     * @return The app name or '(unknown)' if it cannot be determined
     */
    public static String getApplicationName(final Context context) {
        final PackageManager pm = context.getPackageManager();
        // Stays null when the package lookup fails, which selects the "(unknown)" label below.
        ApplicationInfo ai      = null;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // Ignore exception
        }

        // Should ALWAYS be found but just in case
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Returns whether or not the device is connected to the internet
     *
     * @param context
     * @return {@code true} if the device is connected to the internet,
     *         {@code false} otherwise
     */
    public static boolean isConnected(final Context context) {
        // getSystemService may return null, which is treated as not connected.
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (cm != null) {
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, both count as offline.
            connected = activeNetwork != null && activeNetwork.isConnected();
        }

        return connected;
    }

    /**
     * Returns whether or not the {@link VolleyError} is a communication error.
     *
     * @param throwable
     * @return {@code true} if it is a communication error, {@code false}
     *         otherwise
     */
    public static boolean isCommunicationError(final VolleyError throwable) {
        // If there is a no network response then it is some sort of
        // communication issue
        return throwable == null || throwable.networkResponse == null;
    }

    /**
     * Returns whether or not the {@link VolleyError} is indicating a server
     * error.
     *
     * @param throwable
     * @return {@code true} if it is a server error, {@code false} otherwise
     */
    public static boolean isServerError(final VolleyError throwable) {
        // If the status code is >= 500 then this is a server error
        return throwable.networkResponse != null && throwable.networkResponse.statusCode > 499;
    }

    /**
     * Adds a {@link CernRequest} to the not connected request queue. Requests are added
     * to this queue if they are made and the device is not connected to the
     * internet. The not connected request queue can be cleared using
     * {@link #clearNotConnectedRequests()}. Should be called in conjunction
     * with {@link #cancelPendingFailedRequests(String)} to allow for the added
     * requests to be cancelled if necessary.
     *
     * This method is thread safe.
     *
     * @param request
     *            The {@link CernRequest} to add
     */
    public static void addNotConnectedRequest(final CernRequest<?> request) {
        // Locks on the set so adds never interleave with a drain or a cancel pass.
        synchronized (notConnectedRequests) {
            notConnectedRequests.add(request);
        }
    }

    /**
     * Clears the not connected request queue. These requests are typically
     * re-tried later upon reconnect.
     *
     * This method is thread safe.
     *
     * @return The collection of requests that were cleared
     */
    public static Collection<CernRequest<?>> clearNotConnectedRequests() {
        final Collection<CernRequest<?>> result = new ArrayList<>();
        // Copy then clear under one lock, so a request added concurrently lands either in this
        // result or in the next drain, never lost and never returned twice.
        synchronized (notConnectedRequests) {
            if (!notConnectedRequests.isEmpty()) {
                // Add all into the result set and then clear out the previous
                // queue
                result.addAll(notConnectedRequests);
                notConnectedRequests.clear();
            }
        }

        // Never null; an empty list when nothing was queued.
        return result;
    }

    /**
     * Adds a {@link CernRequest} to the failed request queue. Requests are added
     * to this queue if there is an error. The failed request queue can then be
     * cleared using {@link #clearFailedRequests()} and the requests sent a
     * single time.
     *
     * This method is thread safe.
     *
     * @param request
     *            The {@link CernRequest} to add
     */
    public static void addFailedRequest(final CernRequest<?> request) {
        synchronized (failedRequests) {
            failedRequests.add(request);
        }
    }

    /**
     * Clears the failed request queue. These requests are typically re-tried
     * later.
     *
     * This method is thread safe.
     *
     * @return The collection of requests that were cleared
     */
    public static Collection<CernRequest<?>> clearFailedRequests() {
        // Clear the failed request queue in a thread safe manner and return
        // those requests
        final Collection<CernRequest<?>> result = new ArrayList<>();
        // Same copy-then-clear under one lock as the not-connected drain, so no request is dropped
        // or returned twice.
        synchronized (failedRequests) {
            if (!failedRequests.isEmpty()) {
                // Add all into the result set and then clear out the previous
                // queue
                result.addAll(failedRequests);
                failedRequests.clear();
            }
        }

        return result;
    }

    /**
     * Cancels all failed requests in failed queues which have a matching tag
     * with the supplied tag string.
     *
     * This method is thread safe.
     *
     * @param tag
     *            The string to match; cancels all pending failed requests with
     *            tags matching this string
     */
    public static void cancelPendingFailedRequests(final String tag) {
        // Go through each queue and cancel failed requests that match the
        // supplied tag
        synchronized (notConnectedRequests) {
            // Locks are always taken in this order, not-connected first and then failed; any other
            // method holding both must follow the same order or the two can deadlock.
            Iterator<CernRequest<?>> iterator = notConnectedRequests.iterator();
            while (iterator.hasNext()) {
                final CernRequest<?> request = iterator.next();
                // tag is the receiver, so a null tag throws NullPointerException, while requests
                // with a null tag are simply skipped.
                if (tag.equals(request.getTag())) {
                    // Cancel it and then remove it
                    request.cancel();

                    // If it is canceled then it didn't have a response yet, so
                    // we can remove
                    // it from the pending failed requests
                    if (request.isCanceled()) {
                        // Only requests that report canceled are removed; one that stays
                        // uncanceled after cancel() stays queued.
                        iterator.remove();
                    }
                }
            }

            // Do the same for failed requests
            synchronized (failedRequests) {
                // The iterator variable is reused for the second set while the outer lock is still
                // held.
                iterator = failedRequests.iterator();
                while (iterator.hasNext()) {
                    final CernRequest<?> request = iterator.next();
                    if (tag.equals(request.getTag())) {
                        // Cancel it and then remove it
                        request.cancel();

                        // If it is canceled then it didn't have a response yet,
                        // so we can remove
                        // it from the pending failed requests
                        if (request.isCanceled()) {
                            // Same rule as above: removal only when the request reports canceled.
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }
}
