/*
 * Sets up process-wide behaviour when the app starts. Every activity gets the window flag that
 * keeps its content out of screenshots and the recent-apps preview. Firebase is then set up from
 * push settings stored in the "sb_push" preferences, but only when a project id has been stored
 * and no FirebaseApp exists yet. Any setup failure is swallowed, so startup carries on without
 * push.
 */
package com.obvozo.app;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class ObvozoApplication extends Application {
    @Override public void onCreate() { super.onCreate(); registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() { private void secure(Activity a) { a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); }
        // The secure flag is added again on create, start and resume, so each activity has it
        // whichever callback runs. The remaining callbacks do nothing.
        @Override public void onActivityCreated(Activity a, Bundle b) { secure(a); } @Override public void onActivityResumed(Activity a) { secure(a); } @Override public void onActivityStarted(Activity a) { secure(a); }
        @Override public void onActivityPaused(Activity a) {} @Override public void onActivityStopped(Activity a) {} @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {} @Override public void onActivityDestroyed(Activity a) {}
    }); SharedPreferences p = getSharedPreferences("sb_push", MODE_PRIVATE); if (p.contains("projectId")) try { if (FirebaseApp.getApps(this).isEmpty()) { FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setProjectId(p.getString("projectId",""))
        .setApplicationId(p.getString("applicationId",""))
        .setApiKey(p.getString("apiKey",""))
        .setGcmSenderId(p.getString("senderId","")).build()); } } catch (Exception ignored) { } }
}
