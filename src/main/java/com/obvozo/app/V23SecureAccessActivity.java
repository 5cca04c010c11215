package com.obvozo.app;

import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Secure access: while bio_enabled is on in the session prefs, a stored session opens only after
 * the system's biometric prompt succeeds. Also the show/hide toggles of password fields.
 */
public class V23SecureAccessActivity extends V22HomeHelpActivity {
    /** Set by a successful prompt; every new start of the activity is locked again. */
    boolean bioUnlocked = false;
    /** The session reply of the newest sign-up or email confirmation, and when it came (elapsedRealtime). */
    String freshProfileResponse = "";
    long freshProfileTime = 0;

    /**
     * While locked the stored token stays out of memory, so nothing that opens the session (home,
     * profile, push and call polling, the message counter, a profile opened from an intent) can
     * run, and a push client still running from an earlier start of the activity is stopped: the
     * landing offers only the prompt and switching the lock off, which signs out.
     */
    @Override void welcome() {
        if (prefs == null) prefs = getSharedPreferences("obvozo_online", MODE_PRIVATE);
        if (bioUnlocked || !prefs.getBoolean("bio_enabled", false) || prefs.getString("token", "").isEmpty()) { super.welcome(); return; }
        token = ""; PushClient.stop(this);
        screen(false); root.addView(space(18)); brand();
        root.addView(btn("Accedi con impronta digitale", true, v -> biometricPrompt(() -> { bioUnlocked = true; welcome(); startServices(); })));
        root.addView(btn("Disattiva accesso con impronta", false, v -> { forgetBiometric(); logoutOnline(); }));
    }

    /** Push and call polling; V28 fills it in. Called once a prompt has unlocked the session. */
    void startServices() {}

    /** BiometricManager exists from API 29. */
    boolean canUseBiometric() {
        if (Build.VERSION.SDK_INT < 29) return false;
        BiometricManager manager = getSystemService(BiometricManager.class);
        return (Build.VERSION.SDK_INT >= 30 ? manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) : manager.canAuthenticate()) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Shows the system's biometric prompt (API 28 and later); success runs on the main thread. */
    void biometricPrompt(Runnable success) {
        if (Build.VERSION.SDK_INT < 28) return;
        new BiometricPrompt.Builder(this).setTitle(tr("Impronta digitale")).setNegativeButton(tr("Annulla"), getMainExecutor(), (d, w) -> {}).build()
            .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { success.run(); }
            });
    }

    /** After a new account's session: offered only where the device can authenticate with a biometric. */
    void offerRegistrationBiometric() {
        if (!canUseBiometric()) return;
        new AlertDialog.Builder(this).setTitle(tr("Impronta digitale")).setNegativeButton(tr("Annulla"), null)
            .setPositiveButton(tr("Attiva accesso con impronta digitale"), (d, w) -> biometricPrompt(() -> { prefs.edit().putBoolean("bio_enabled", true).apply(); bioUnlocked = true; })).show();
    }

    void forgetBiometric() { bioUnlocked = false; prefs.edit().remove("bio_enabled").apply(); }

    /** Puts a show/hide toggle under every password field among the container's children. */
    void addPasswordEyes(LinearLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof EditText) || (((EditText) child).getInputType() & InputType.TYPE_MASK_VARIATION) != InputType.TYPE_TEXT_VARIATION_PASSWORD) continue;
            EditText field = (EditText) child; TextView eye = txt("Mostra password", 14, GOLD); eye.setPadding(0, dp(6), 0, dp(10));
            eye.setOnClickListener(v -> {
                boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
                field.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                field.setSelection(field.length()); eye.setText(tr(hidden ? "Nascondi password" : "Mostra password"));
            });
            container.addView(eye, ++i);
        }
    }
}
