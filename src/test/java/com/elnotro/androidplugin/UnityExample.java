/*
 * Acts as the Unity host so the plug-in can be tried from the command line. It launches
 * MainActivity, makes one named call with string arguments, runs every activity the app starts,
 * and prints what Unity received plus the last toast.
 */
package com.elnotro.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Does the host's part, and no more, so that the plug-in can be tried by hand:
 * mvn -B test -Dtest=UnityExample -Dcall="ShowWebView|https://example.com/|Help"
 * Android (Robolectric) launches MainActivity, the call is made by name with string arguments as
 * the game's scripts make it, each activity started is started as Android would, and what Unity
 * receives and the last toast are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device's storage is mounted and has its camera folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The DCIM folder is created because SavePhoto sends nothing without it.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("launched: MainActivity");
        // Runs the activity that launch started before the call is made.
        startWhatWasStarted(app);

        // The -1 limit keeps trailing empty fields, so "Name|a|" passes a second, empty argument.
        // Without the property, GetVersion is called with no arguments.
        String[] call = System.getProperty("call", "GetVersion").split("\\|", -1);
        Object[] args = Arrays.copyOfRange(call, 1, call.length);
        boolean found = false;
        // getMethods lists public methods, including inherited ones, and every overload with a
        // matching name and count is invoked. A parameter that isn't a String makes invoke throw
        // IllegalArgumentException.
        for (Method method : MainActivity.class.getMethods()) {
            if (method.getName().equals(call[0]) && method.getParameterCount() == args.length) {
                found = true;
                System.out.println("called: " + call[0] + Arrays.toString(args) + " returned: " + method.invoke(main, args));
            }
        }
        if (!found)
            System.out.println("MainActivity has no public " + call[0] + " taking " + args.length + " arguments");
        // Work the call posted to the main looper runs first, so activities it starts are
        // included.
        shadowOf(Looper.getMainLooper()).idle();
        startWhatWasStarted(app);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("Unity received: " + item.msg);
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Drains started intents until none remain, and picks up any that a newly built activity
     * starts. Only activities in the app's own package are built; system intents are only printed.
     */
    private static void startWhatWasStarted(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + intent + " " + intent.getExtras());
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        }
    }
}
