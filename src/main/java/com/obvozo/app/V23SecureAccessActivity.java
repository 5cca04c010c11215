package com.obvozo.app;

import android.widget.LinearLayout;

public class V23SecureAccessActivity extends V22HomeHelpActivity {
    boolean bioUnlocked = false;
    String freshProfileResponse = "";
    long freshProfileTime = 0;
    void offerRegistrationBiometric() {}
    void forgetBiometric() {}
    void addPasswordEyes(LinearLayout container) {}
}
