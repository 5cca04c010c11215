/*
 * Runs a voice or video call inside a WebView that loads only the bundled call page, while native
 * code handles permissions, audio routing and authenticated backend requests. onCreate checks the
 * intent extras, configures the WebView, and then either loads the page or asks for permissions
 * first. When the page finishes loading it receives its config through initCall, and the peer
 * avatar is fetched in the background. The page talks back through the CallNative bridge: requests
 * run on a two-thread pool and answer through nativeReply on the UI thread, and each answer is
 * dropped once finished is set. onDestroy posts an end request, shuts the pool and restores the
 * audio state saved before the call.
 */
package com.obvozo.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class VideoCallActivity extends Activity {
  /**
   * Base of the only URL the WebView is given content for; permission requests are also compared
   * against it.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net";
  WebView web;
  /**
   * Defaults are replaced by intent extras, which may be null; a null kind fails every
   * "video".equals check, so the call is treated as audio-only.
   */
  String token = "", callId = "", peerName = "", peerId = "", kind = "video";
  boolean incoming = false, loaded = false, finished = false;
  AudioManager audio;
  /**
   * Valid only once audioStateSaved is true; it is saved a single time so later prepareAudioRoute
   * calls don't overwrite the pre-call state with in-call state.
   */
  int previousAudioMode = 0;
  boolean previousSpeaker = false;
  boolean audioStateSaved = false;
  /**
   * Every caller checks isShutdown before execute, because onDestroy shuts the pool down.
   */
  final ExecutorService network = Executors.newFixedThreadPool(2);

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    token = getIntent().getStringExtra("auth_token");
    callId = getIntent().getStringExtra("call_id");
    peerName = getIntent().getStringExtra("peer_name");
    peerId = getIntent().getStringExtra("peer_id");
    kind = getIntent().getStringExtra("kind");
    incoming = getIntent().getBooleanExtra("incoming", false);
    // The call id must be 36 hex digits or hyphens, in UUID form, because it is placed straight
    // into request paths. On failure the activity ends before web is created, so onDestroy skips
    // the WebView teardown.
    if (token == null || token.isEmpty() || callId == null || !callId.matches("[0-9a-fA-F-]{36}")) { finish(); return; }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    prepareAudioRoute();
    web = new WebView(this);
    setContentView(web);
    web.setBackgroundColor(0xFF080809);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.addJavascriptInterface(new Bridge(), "CallNative");
    web.setWebViewClient(new WebViewClient() {
      // Only the bundled call page is served; every other request gets an empty response.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        if ((ORIGIN + "/call.html").equals(r.getUrl().toString())) {
          try { return new WebResourceResponse("text/html","UTF-8",getAssets().open("call.html")); } catch (Exception ignored) {}
        }
        return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
      }
      @Override public void onPageFinished(WebView v, String url) {
        // onPageFinished can fire more than once, so loaded makes initCall and the avatar fetch
        // run once per activity.
        if (!(ORIGIN + "/call.html").equals(url) || loaded) return;
        loaded = true;
        JSONObject cfg = new JSONObject();
        // A failed put is ignored and the rest of the config is still sent.
        try { cfg.put("peerName", peerName); cfg.put("kind", kind); cfg.put("incoming", incoming); cfg.put("autoAccept", getIntent().getBooleanExtra("auto_accept", false)); } catch (Exception ignored) {}
        v.evaluateJavascript("initCall("+cfg.toString()+")", null);
        loadPeerAvatar();
      }
      // Returning true blocks every navigation away from the loaded page.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        runOnUiThread(() -> {
          // The origin may end in a slash, so one trailing slash is stripped before comparing.
          if (!ORIGIN.equals(request.getOrigin().toString().replaceAll("/$", ""))) { request.deny(); return; }
          ArrayList<String> allowed = new ArrayList<>();
          for (String resource : request.getResources()) {
            // Grants are all-or-nothing: every requested resource must be added here. For example,
            // audio plus video on an audio-only call adds only audio, so 1 differs from 2 and the
            // whole request is denied.
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == 0) allowed.add(resource);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) if ("video".equals(kind) && checkSelfPermission(Manifest.permission.CAMERA) == 0) allowed.add(resource);
          }
          if (allowed.size() == request.getResources().length) request.grant(allowed.toArray(new String[0])); else request.deny();
        });
      }
    });
    boolean hasAudio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == 0;
    // Audio-only calls need no camera, so hasVideo counts as true for them.
    boolean hasVideo = !"video".equals(kind) || checkSelfPermission(Manifest.permission.CAMERA) == 0;
    if (hasAudio && hasVideo) load(); else requestPermissions("video".equals(kind) ? new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA} : new String[]{Manifest.permission.RECORD_AUDIO}, 803);
  }

  void loadPeerAvatar() {
    // The peer id must match the same pattern as the call id before it goes into the path.
    if (peerId == null || !peerId.matches("[0-9a-fA-F-]{36}") || network.isShutdown()) return;
    network.execute(() -> {
      String[] r = request("GET", "/profiles/" + peerId + "/profile-media", "");
      // Any status other than 200, including the "0" that request returns on failure, leaves the
      // default avatar in place.
      if (!"200".equals(r[0])) return;
      try {
        JSONObject avatar = new JSONObject(r[1]).optJSONObject("avatar");
        if (avatar == null) return;
        String data = avatar.optString("data", "");
        String mime = avatar.optString("mime", "image/jpeg");
        if (data.isEmpty()) return;
        String source = "data:" + mime + ";base64," + data;
        // quote turns the data URL into a JavaScript string literal, and the check skips the call
        // once the activity is being destroyed.
        runOnUiThread(() -> { if (web != null && !finished) web.evaluateJavascript("setPeerAvatar("+JSONObject.quote(source)+")", null); });
      } catch (Exception ignored) {}
    });
  }

  void prepareAudioRoute() {
    try {
      audio = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (audio == null) return;
      // Keep the state from before the call so onDestroy can restore it.
      if (!audioStateSaved) {
        previousAudioMode = audio.getMode();
        previousSpeaker = audio.isSpeakerphoneOn();
        audioStateSaved = true;
      }
      // Communication mode with speakerphone on is the call's audio route; the volume keys then
      // control the voice-call stream.
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
      audio.setSpeakerphoneOn(true);
      setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
      audio.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
      // On API 31 and later, the first built-in speaker found is chosen as the communication
      // device.
      if (Build.VERSION.SDK_INT >= 31) for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { audio.setCommunicationDevice(d); break; }
    } catch (Exception ignored) {}
  }

  /**
   * The state is already saved by now, so this only reapplies the routing before the page loads.
   */
  void load() { prepareAudioRoute(); web.loadUrl(ORIGIN + "/call.html"); }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
    super.onRequestPermissionsResult(code, perms, grants);
    if (code != 803) return;
    // Every returned grant must be PERMISSION_GRANTED; one denial shows the toast and closes the
    // call.
    boolean ok = true; for (int g : grants) ok = ok && g == PackageManager.PERMISSION_GRANTED;
    if (ok) load(); else { Toast.makeText(this, "Servono i permessi per la chiamata", Toast.LENGTH_LONG).show(); finish(); }
  }

  class Bridge {
    @JavascriptInterface public void request(String id, String method, String route, String body) {
      // Anything outside these patterns is dropped without a reply: an id of 1 to 10 digits, a
      // method of GET or POST, a body of at most 70000 chars, and one of four routes. For example,
      // "signals?after=42" becomes /calls/<callId>/signals?after=42.
      if (!id.matches("[0-9]{1,10}") || !route.matches("config|accept|end|signals(\\?after=[0-9]{1,16})?") || !method.matches("GET|POST") || body.length() > 70000) return;
      // config is the only route not scoped to this call.
      String path = "config".equals(route) ? "/calls/config" : "/calls/" + callId + "/" + route;
      if (network.isShutdown()) return;
      network.execute(() -> {
        String[] result = VideoCallActivity.this.request(method, path, body);
        // The reply goes into the script as a JavaScript expression, so only the JSON object parsed
        // from result[1], written out again, is inserted; any other text becomes {}.
        try { result[1] = new JSONObject(result[1]).toString(); } catch (Exception e) { result[1] = "{}"; }
        // result[0] is a decimal status, so it goes in as a number literal, and the id is quoted
        // as a string.
        runOnUiThread(() -> { if (web != null && !finished) web.evaluateJavascript("nativeReply("+JSONObject.quote(id)+","+result[0]+","+result[1]+")", null); });
      });
    }
    /**
     * JavascriptInterface methods run off the UI thread, so the audio and finish calls are posted
     * to it.
     */
    @JavascriptInterface public void prepareAudio() { runOnUiThread(() -> prepareAudioRoute()); }
    @JavascriptInterface public void close() { runOnUiThread(() -> finish()); }
  }

  /**
   * Returns {status, body}; any exception yields status "0" with an error JSON. Redirects are not
   * followed, so a 3xx comes back as it is.
   */
  String [] request(String method, String route, String body) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(PromoObvozoActivity.backendUrl() + route).openConnection();
      c.setInstanceFollowRedirects(false); c.setRequestMethod(method); c.setConnectTimeout(10000); c.setReadTimeout(12000);
      c.setRequestProperty("Authorization","Bearer "+token); c.setRequestProperty("Content-Type","application/json");
      if (!body.isEmpty()) { c.setDoOutput(true); try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); } }
      int code = c.getResponseCode();
      // Codes of 400 or more are read from the error stream, which may be null; the body then
      // becomes "{}".
      InputStream i = code >= 400 ? c.getErrorStream() : c.getInputStream();
      String text = i == null ? "{}" : new String(readAll(i), StandardCharsets.UTF_8);
      if (i != null) i.close();
      return new String [] {String.valueOf(code), text};
    } catch (Exception e) { return new String [] {"0","{\"error\":\"Connessione non disponibile\"}"}; }
    finally { if (c != null) c.disconnect(); }
  }

  /**
   * Reads in 4096-byte chunks until end of stream and leaves closing the stream to the caller.
   */
  static byte[] readAll(InputStream input) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096]; int n;
    while ((n = input.read(buffer)) != -1) out.write(buffer,0,n);
    return out.toByteArray();
  }

  @Override protected void onPause() { super.onPause(); }
  @Override protected void onDestroy() {
    // Set first so that UI callbacks still queued find finished and skip the destroyed WebView.
    finished = true;
    if (web != null) { web.removeJavascriptInterface("CallNative"); web.destroy(); web = null; }
    // The end request is submitted before shutdown; shutdown still runs tasks already submitted,
    // so it is sent.
    if (callId != null && callId.matches("[0-9a-fA-F-]{36}") && token != null && !token.isEmpty() && !network.isShutdown()) network.execute(() -> request("POST", "/calls/" + callId + "/end", "{}"));
    network.shutdown();
    // Undoes prepareAudioRoute in reverse, putting the speaker and mode back to their pre-call
    // values.
    try { if (audio != null) { if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice(); audio.abandonAudioFocus(null); audio.setSpeakerphoneOn(previousSpeaker); audio.setMode(previousAudioMode); } } catch (Exception ignored) {}
    super.onDestroy();
  }
}
