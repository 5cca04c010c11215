package com.obvozo.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see the README): starts the backend replacement on a loopback port, launches
 * the manifest's launcher activity under Robolectric pointed at it, and prints the screen's texts.
 */
public class StartApp extends AppHarness {
    @SuppressWarnings("unchecked")
    @Test public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        app = (V29PublicContactsActivity) Robolectric.buildActivity(main, launcher).setup().get();
        settle();
        System.out.println("Backend replacement: http://127.0.0.1:" + backend.port() + " · " + main.getSimpleName() + " shows:");
        for (String t : texts()) System.out.println("  " + t);
    }
}
