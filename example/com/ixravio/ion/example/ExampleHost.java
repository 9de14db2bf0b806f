/*
 * Starts the server on the port of the default production base URL, then routes the launcher
 * intent. It then alternates settle and route until a settle returns no started intents. Two lists
 * live for the whole run and are shared by the steps. Every activity built by route is kept in one
 * list, and each for-result start is kept in another until the activity it started finishes.
 */
package com.ixravio.ion.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.server.IonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The Android host of the example app, run by Robolectric: it starts the ION server stand-in on
 * 127.0.0.1, launches the launcher activity, routes every started activity (and results back),
 * fetches custom-tab pages as a browser would and prints every screen. Filling forms and tapping
 * are the user's part, so it stops once nothing more happens by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * This application's shadow records every started activity, and settle drains it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities are only ever added to this list. Later settles keep polling them for for-result
     * starts and checking whether they are finishing.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Each entry is {started intent, calling activity, request code}; only the first two are read
     * back.
     */
    private final List<Object[]> pendingResults = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String baseUrl = IonApplication.getInstance().getBuildSettings().getDefaultBaseUrl(true);
        IonServer server = new IonServer(IonServer.load("stubs/ion-server/directory.properties"),
                Uri.parse(baseUrl).getPort()).start();
        System.out.println("ION server stand-in on " + baseUrl);
        try {
            route(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // The run ends at the first settle that yields no started intents.
            for (List<Intent> started = settle(); !started.isEmpty(); started = settle()) {
                for (Intent intent : started) {
                    route(intent);
                }
            }
            System.out.println("Nothing more happens without the user.");
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until a second passes without news, then gives the activities started meanwhile. */
    private List<Intent> settle() throws InterruptedException {
        // The loop always runs 20 rounds of idle plus a 50 ms sleep, about one second. This gives
        // background work, such as replies from the server, time to post back to the main looper.
        for (int quiet = 0; quiet < 20; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (Activity activity : activities) {
            for (ShadowActivity.IntentForResult forResult; (forResult = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                pendingResults.add(new Object[]{forResult.intent, activity, forResult.requestCode});
            }
        }
        // Results are handed back before new starts are collected. A finished activity's result
        // can reach its caller only in a settle after the one that routed it.
        deliverResults();
        LinkedList<Intent> started = new LinkedList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Adding at the front reverses the order in which the shadow hands the intents out.
            started.addFirst(intent);
        }
        return started;
    }

    /** Hands the result of each finished activity that was started for one back to its caller. */
    private void deliverResults() {
        for (Activity activity : activities) {
            // Only a finishing activity can return a result. It is matched to a caller through the
            // intent it was started with.
            Object[] pending = activity.isFinishing() ? pendingFor(activity.getIntent()) : null;
            if (pending != null) {
                // The entry is removed before delivery because a finished activity stays in the
                // activities list. Without this, a later settle would deliver the same result
                // again.
                pendingResults.remove(pending);
                System.out.println("Result " + shadowOf(activity).getResultCode() + " of " + activity.getClass().getSimpleName()
                        + " goes back to " + pending[1].getClass().getSimpleName());
                shadowOf((Activity) pending[1]).receiveResult((Intent) pending[0], shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
        }
    }

    private Object[] pendingFor(Intent intent) {
        for (Object[] pending : pendingResults) {
            // filterEquals ignores extras. Two starts of the same screen that differ only in
            // extras match whichever pending entry comes first.
            if (pending[0] == intent || ((Intent) pending[0]).filterEquals(intent)) {
                return pending;
            }
        }
        return null;
    }

    private void route(Intent intent) throws Exception {
        if (intent.getComponent() != null) {
            // Explicit intents are built in-process. setup drives the activity through create,
            // start and resume, and the idle lets posted work run before the screen is printed.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            activities.add(activity);
            shadowOf(Looper.getMainLooper()).idle();
            printScreen(activity);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null
                && intent.getDataString().startsWith("http")) {
            browse(intent);
        } else {
            System.out.println("No app here handles " + intent);
        }
    }

    /** Fetches a custom tab's page the way a browser would: its URL with its extra headers. */
    private static void browse(Intent customTab) throws Exception {
        System.out.println("== Browser (custom tab): GET " + customTab.getDataString());
        HttpURLConnection connection = (HttpURLConnection) new URL(customTab.getDataString()).openConnection();
        // These are the headers a custom tab adds to its request through Browser.EXTRA_HEADERS.
        Bundle headers = customTab.getBundleExtra(Browser.EXTRA_HEADERS);
        if (headers != null) {
            for (String name : headers.keySet()) {
                connection.setRequestProperty(name, headers.getString(name));
            }
            System.out.println("   headers: " + headers.keySet());
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // For a status of 400 or more the body comes from the error stream, so error pages are
        // still printed.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
        }
        // Named input and select tags are turned into field markers before all other tags are
        // stripped. For example, <input type="text" name="pin"> becomes "[pin field]". Whitespace
        // is then collapsed.
        System.out.println("   " + connection.getResponseCode() + ": " + page.toString("UTF-8")
                .replaceAll("<(input|select)[^>]*name=\"([^\"]+)\"[^>]*>", " [$2 field] ")
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
    }

    private static void printScreen(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("   title: " + activity.getTitle());
        System.out.println("   texts: " + texts(activity.getWindow().getDecorView(), new ArrayList<>()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A showing dialog belongs to this activity either through its owner or through a
            // context that unwraps to it.
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity || dialog.isShowing() && dialog.getContext() != null
                    && unwrap(dialog) == activity) {
                List<String> texts = texts(dialog.getWindow().getDecorView(), new ArrayList<>());
                System.out.println("   dialog: " + (texts.isEmpty() ? "(progress)" : texts));
            }
        }
    }

    private static Activity unwrap(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        // The walk goes down wrapper contexts, such as a theme wrapper, until it reaches an
        // activity. It returns null when the chain ends at something else.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static List<String> texts(View view, List<String> texts) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons are TextViews too, so they are marked with brackets, e.g. "[Log out]".
            texts.add((view instanceof Button ? "[" : "") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
