package com.obvozo.app;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-app messenger that V20.internalDirect starts, the counterpart of the external SB Chat app
 * with the same extras: auth_token, current_user_id, current_email, target_user_id ("" opens the
 * conversation list) and target_name. It stands on V2ObvozoActivity, the version whose chats,
 * directThread and startDirect it redraws, so the UI kit, tr() and request() with the backend
 * address are the app's own. It shows no start screen and no navigation bar of the app: only the
 * list, whose back link closes it, and the threads, whose back link returns to the list.
 */
public class LocalChatActivity extends V2ObvozoActivity {
    /** The chain's onCreate calls welcome(); the messenger has no start screen and opens from its extras instead. */
    @Override void welcome() {}

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        token = extra("auth_token"); currentUserId = extra("current_user_id"); currentEmail = extra("current_email");
        String target = extra("target_user_id");
        if (target.isEmpty()) chats(); else startDirect(target, extra("target_name"));
    }

    /** premiumScreen's "‹ Profilo" calls me(): the messenger has no profile page of its own, so it closes and the app's screen underneath returns. */
    @Override void me() { finish(); }

    String extra(String name) { String v = getIntent().getStringExtra(name); return v == null ? "" : v; }

    /** The conversation list: peer, last message and unread count; a row opens the thread. */
    @Override void chats() {
        screen(false);
        TextView back = txt("‹ Indietro", 16, GOLD); back.setOnClickListener(v -> finish()); root.addView(back);
        root.addView(heading("Conversazioni"));
        TextView status = txt("Caricamento…", 14, MUTED); root.addView(status);
        LinearLayout page = root;
        request("GET", "/direct", null, true, (code, body) -> runOnUiThread(() -> {
            if (page != root) return;
            JSONArray a;
            try { if (code != 200) throw new Exception(); a = new JSONArray(body); } catch (Exception e) { status.setText("Errore"); return; }
            status.setText(a.length() == 0 ? tr("Nessuna conversazione ancora") : a.length() + " " + tr("Conversazioni").toLowerCase());
            for (int i = 0; i < a.length(); i++) {
                JSONObject t = a.optJSONObject(i); if (t == null) continue;
                String threadId = t.optString("id"), peer = t.optString("peer_name", "Profilo"), peerId = t.optString("peer_id", ""), last = t.optString("last_message", "");
                int unread = Math.max(0, t.optInt("unread_count", 0));
                root.addView(row(peer.isEmpty() ? "?" : peer.substring(0, 1).toUpperCase(), peer + (unread > 0 ? "  ✉ " + unread : ""), last.isEmpty() ? t.optString("peer_type", "") : last, v -> directThread(threadId, peer, peerId)));
            }
        }));
    }

    /** A chat with one account: the thread of the pair when there is one, else a first message that opens it. */
    @Override void startDirect(String userId, String name) {
        TextView status = header(name, "Caricamento…");
        LinearLayout page = root;
        request("GET", "/direct", null, true, (code, body) -> runOnUiThread(() -> {
            if (page != root) return;
            try {
                JSONArray a = new JSONArray(body);
                for (int i = 0; code == 200 && i < a.length(); i++) {
                    JSONObject t = a.optJSONObject(i);
                    if (t != null && userId.equals(t.optString("peer_id"))) { directThread(t.optString("id"), name.isEmpty() ? t.optString("peer_name") : name, userId); return; }
                }
            } catch (Exception ignored) {}
            status.setText(tr("Inizia la conversazione"));
            composer("/direct/" + userId, (s, r) -> {
                try { directThread(new JSONObject(r).getJSONObject("thread").getString("id"), name, userId); } catch (Exception e) { chats(); }
            });
        }));
    }

    /** One thread, oldest message first, own messages on the right; "Invia" sends and reloads it. */
    @Override void directThread(String threadId, String peerName, String peerId) {
        TextView status = header(peerName, "Caricamento messaggi…");
        LinearLayout page = root;
        request("GET", "/direct/" + threadId + "/messages", null, true, (code, body) -> runOnUiThread(() -> {
            if (page != root) return;
            JSONArray a;
            try { if (code != 200) throw new Exception(); a = new JSONArray(body); } catch (Exception e) { status.setText("Errore"); return; }
            status.setText(a.length() == 0 ? tr("Inizia la conversazione") : "");
            for (int i = 0; i < a.length(); i++) { JSONObject m = a.optJSONObject(i); if (m != null) bubble(m.optString("body", ""), currentUserId.equals(m.optString("sender_id"))); }
            composer("/direct/thread/" + threadId + "/messages", (s, r) -> directThread(threadId, peerName, peerId));
        }));
    }

    /** A chat screen's top: the back link to the list, the peer's name and a status line, which it returns. */
    TextView header(String name, String loading) {
        screen(false);
        TextView back = txt("‹ Chat", 16, GOLD); back.setOnClickListener(v -> chats()); root.addView(back);
        TextView h = heading(name); h.setGravity(Gravity.CENTER); root.addView(h);
        TextView status = txt(loading, 13, MUTED); root.addView(status);
        return status;
    }

    /** The message field and "Invia": a non-empty text goes to path; a 2xx reply reaches sent on the UI thread, and 402 opens V2's Premium paywall. */
    void composer(String path, Callback sent) {
        EditText msg = input("Scrivi un messaggio...", ""); root.addView(msg);
        root.addView(btn("Invia", true, v -> {
            String text = msg.getText().toString().trim(); if (text.isEmpty()) return;
            JSONObject b = new JSONObject(); try { b.put("body", text); } catch (Exception ignored) {}
            request("POST", path, b, true, (code, reply) -> runOnUiThread(() -> {
                if (code == 402) premiumChatPaywall(); else if (code >= 200 && code < 300) sent.done(code, reply); else Toast.makeText(this, "Errore", Toast.LENGTH_SHORT).show();
            }));
        }));
    }
}
