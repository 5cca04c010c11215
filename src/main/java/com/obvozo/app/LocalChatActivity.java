package com.obvozo.app;

public class LocalChatActivity extends android.app.Activity {
}
