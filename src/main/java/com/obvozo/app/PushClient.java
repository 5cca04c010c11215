package com.obvozo.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's push client. While the app runs, it reads the account's notifications
 * (GET /notifications) every 5 seconds, the pace of the app's other polls, and posts each new
 * unread one on the app's channel. A tap opens the launcher on the profile it is about.
 */
final class PushClient implements Runnable {
    static final String CHANNEL = "obvozo";
    /** One background thread for the reads; it does not keep the process alive. */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "push"); t.setDaemon(true); return t; });
    /** The running client, or null when stopped. A replaced client's pending work finds it is no longer current and stops. */
    private static PushClient current;
    private static boolean permissionAsked;

    private final Context context;
    private final String token;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The ids already posted, so each notification is posted once. */
    private final Set<String> posted = new HashSet<>();
    private boolean reading;

    private PushClient(Context context, String token) { this.context = context; this.token = token; }

    /** Starts polling for the token; the same token on the same app changes nothing. */
    static void start(Context context, String token, String app) {
        Context appContext = context.getApplicationContext();
        if (token == null || token.isEmpty() || current != null && current.token.equals(token) && current.context == appContext) return;
        stop(context);
        enable(context);
        current = new PushClient(appContext, token);
        current.handler.post(current);
    }

    static void stop(Context context) {
        if (current != null) current.handler.removeCallbacks(current);
        current = null;
    }

    /** Creates the channel and, once per run of the app, asks Android 13 and later for the permission to post. */
    static void enable(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Obvozo", NotificationManager.IMPORTANCE_HIGH));
        if (Build.VERSION.SDK_INT >= 33 && context instanceof Activity && !permissionAsked && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != 0) {
            permissionAsked = true;
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 804);
        }
    }

    /** One poll: reads in the background unless a read is still running, then shows the answer on the main thread. */
    @Override public void run() {
        if (current != this) return;
        handler.postDelayed(this, 5000);
        if (reading) return;
        reading = true;
        NET.execute(() -> PromoObvozoActivity.call("GET", "/notifications", null, token,
            (code, text) -> handler.post(() -> { reading = false; if (current == this && code == 200) post(text); })));
    }

    private void post(String text) {
        try {
            JSONArray list = new JSONArray(text);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            for (int i = 0; i < list.length(); i++) {
                JSONObject n = list.optJSONObject(i);
                String id = n == null ? "" : n.optString("id");
                if (id.isEmpty() || n.optBoolean("read") || !posted.add(id)) continue;
                Intent open = new Intent(context, V29PublicContactsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                String profile = n.optString("profile_user_id");
                if (!profile.isEmpty()) open.putExtra("open_profile_user_id", profile);
                Notification shown = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.logo)
                    .setContentTitle(n.optString("title", "Obvozo")).setContentText(n.optString("body")).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
                manager.notify(id, 0, shown);
            }
        } catch (Exception ignored) {}
    }
}
