package com.obvozo.app;

import android.content.Context;

final class PushClient {
    static void start(Context context, String token, String app) {}
    static void stop(Context context) {}
    static void enable(Context context) {}
}
