/*
 * Replaces the bottom navigation with five equal-width tabs and reloads the home screen from GET
 * /me. Each late reply is checked against the loading label's attachment, so a stale response does
 * not draw over whatever is showing now. Profile load errors add one retry and one back-to-login
 * button per status label.
 */
package com.obvozo.app;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class V181NavigationFixActivity extends V18CleanHomeActivity {
  @Override
  LinearLayout nav() {
    LinearLayout n = h();
    n.setBackgroundColor(Color.rgb(14, 12, 12));
    n.setGravity(Gravity.CENTER);
    String[] labels = {"Home", "Scopri", "Stasera", "Chat", "Profilo"};
    String[] icons = {"⌂", "⌕", "🔥", "●", "♙"};
    for (int i = 0; i < labels.length; i++) {
      int index = i;
      LinearLayout item = v();
      item.setGravity(Gravity.CENTER);
      TextView icon = txt(icons[i], 21, GOLD);
      icon.setGravity(Gravity.CENTER);
      TextView label = txt(labels[i], 11, CREAM);
      label.setGravity(Gravity.CENTER);
      item.addView(icon);
      item.addView(label);
      item.setOnClickListener(
          v -> {
            // The final branch is a catch-all, so index 4 opens me().
            if (index == 0) home();
            else if (index == 1) browse();
            else if (index == 2) tonightSetup();
            else if (index == 3) chats();
            else me();
          });
      // Width 0 with weight 1 gives each of the five items an equal share; labels, icons and the
      // index branches must stay in the same order.
      n.addView(item, new LinearLayout.LayoutParams(0, dp(62), 1));
    }
    return n;
  }

  @Override
  void home() {
    screen(true);
    TextView loading = txt("Caricamento Home…", 14, MUTED);
    root.addView(loading);
    request(
        "GET",
        "/me",
        null,
        true,
        (c, b) -> {
          // A 401 sends the user back to sign in, but only while this home screen's loading label
          // is still attached.
          if (c == 401) {
            runOnUiThread(
                () -> {
                  if (loading.isAttachedToWindow())
                    recoverSession("La sessione è scaduta. Accedi di nuovo.");
                });
            return;
          }
          if (c != 200) {
            runOnUiThread(
                () -> {
                // Other failures replace the text and add a retry button that runs home() again.
                if (!loading.isAttachedToWindow()) return;
                loading.setText("Home non disponibile");
                loading.setTag("home-error");
                root.addView(btn("Riprova", true, v -> home()));
                });
            return;
          }
          try {
            JSONObject p = new JSONObject(b).optJSONObject("profile");
            // A reply that parses but has no profile object is handled like an expired session.
            if (p == null) {
              runOnUiThread(
                  () -> {
                    if (loading.isAttachedToWindow()) recoverSession("Accedi di nuovo per continuare.");
                  });
              return;
            }
            displayName = p.optString("display_name", displayName);
            type = p.optString("profile_type", type);
            country = p.optString("country", country);
            province = p.optString("province", province);
            city = p.optString("city", city);
            // The home* fields are seeded from the profile only while empty, so later reloads keep
            // any value already stored there.
            if (homeCountry.isEmpty()) homeCountry = country;
            if (homeProvince.isEmpty()) homeProvince = province;
            if (homeCity.isEmpty()) homeCity = city;
            runOnUiThread(() -> {
              if (!loading.isAttachedToWindow()) return;
              renderHome();
            });
          } catch (Exception e) {
            runOnUiThread(() -> { if (loading.isAttachedToWindow()) loading.setText("Home non disponibile"); });
          }
        });
  }

  @Override
  void showProfileLoadError(TextView status, int code) {
    // The tag guard means a repeated call for the same label returns early instead of adding
    // another pair of buttons. Code 0 gives the unreachable-server text, 404 gives 'Non riesco a
    // caricare il profilo · errore 404', and a negative code drops the suffix.
    if (status == null || !status.isAttachedToWindow() || "profile-error".equals(status.getTag())) return;
    status.setTag("profile-error");
    status.setText(
        code == 0
            ? "Server momentaneamente non raggiungibile"
            : "Non riesco a caricare il profilo" + (code > 0 ? " · errore " + code : ""));
    root.addView(btn("Riprova", true, v -> me()));
    root.addView(btn("Torna ad Accedi", false, v -> recoverSession("Accedi di nuovo per continuare.")));
  }
}
