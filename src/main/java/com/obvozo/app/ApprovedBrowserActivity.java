/*
 * Hosts a full-screen WebView tied to one HTTPS host and hands main-frame links to other places to
 * an external ACTION_VIEW intent. The two web clients route file picks, camera and microphone
 * requests and location prompts through Android dialogs. Each one parks the page's callback in a
 * field until onActivityResult or onRequestPermissionsResult answers it by request code 741, 742
 * or 743. After a page loads, restorePreviousLogin may seed a saved token into localStorage once,
 * and then a 13-second loop reads it back to start or stop PushClient. The destroyed flag and
 * onDestroy end the loop and answer a pending file pick or media request.
 */
package com.obvozo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApprovedBrowserActivity extends Activity {
    /**
     * The only approved host, compared case-insensitively in isApprovedPage; SITE is the page
     * loaded at startup.
     */
    private static final String HOST = "portal.example";
    private static final String SITE = "https://" + HOST + "/";
    /**
     * Chooses what restorePreviousLogin does next: the push-token loop when false,
     * installMessengerEntry when true.
     */
    private static final boolean MESSENGER = false;
    /**
     * Bound to the main looper, so each rerun of pollPushToken calls the WebView on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView browser;
    private ProgressBar loader;
    /**
     * The file-chooser callback waiting for onActivityResult; a null value tells the page the pick
     * was cancelled.
     */
    private ValueCallback<Uri[]> pendingFilePick;
    /**
     * The token last passed to PushClient.start; empty means none is registered, so comparing
     * against it detects a new or removed token.
     */
    private String registeredPushToken = "";
    /**
     * Token to seed into the page; empty skips the injection step in restorePreviousLogin.
     */
    private String legacyAuthToken = "";
    /**
     * Quoted into the messenger script; an empty id makes the script open the message list instead
     * of one peer.
     */
    private String requestedPeerId = "";
    private String requestedPeerName = "";
    /**
     * Set before the injection script runs, so the reload it triggers cannot inject again.
     */
    private boolean legacyAuthChecked = false;
    /**
     * Checked by pollPushToken and its async result, because evaluateJavascript results can arrive
     * after onDestroy.
     */
    private boolean destroyed = false;
    /**
     * The media request or geolocation callback held between requestPermissions and its result.
     */
    private PermissionRequest pendingWebPermission;
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xff120b0d);
        legacyAuthToken = getSharedPreferences("obvozo_online", MODE_PRIVATE).getString("token", "");
        // Con lo sblocco biometrico attivo il token salvato non viene reinserito nella pagina.
        if (getSharedPreferences("obvozo_online", MODE_PRIVATE).getBoolean("bio_enabled", false)) {
            legacyAuthToken = "";
        }
        // The intent extra is read after the biometric check, so a non-empty auth_token is used
        // even when biometric unlock cleared the stored one.
        if (getIntent() != null) {
            String token = getIntent().getStringExtra("auth_token");
            if (token != null && !token.isEmpty()) legacyAuthToken = token;
        }
        if (requestedPeerId == null) requestedPeerId = "";
        if (requestedPeerName == null) requestedPeerName = "";
        getWindow().setNavigationBarColor(0xff100d0e);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff080708);
        // The listener returns the insets unchanged, so child views still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Applica come padding le aree di status bar e barra di navigazione.
            int top;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets rootInsets = insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                top = rootInsets.top;
                bottom = rootInsets.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Padding is set only when it differs, which avoids a new layout pass on every
            // unchanged insets dispatch.
            if (view.getPaddingTop() != top || view.getPaddingBottom() != bottom) {
                view.setPadding(0, top, 0, bottom);
            }
            return insets;
        });

        browser = new WebView(this);
        browser.setBackgroundColor(0xff080708);
        browser.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        browser.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // HTTP subresources are blocked on HTTPS pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setGeolocationEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
        root.addView(browser, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        loader = new ProgressBar(this);
        // A 42 by 42 pixel spinner centred over the page; onProgressChanged and onPageFinished
        // hide it.
        root.addView(loader, new FrameLayout.LayoutParams(42, 42, Gravity.CENTER));
        setContentView(root);

        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false keeps approved pages inside the WebView; any other main-frame
                // URL is sent to an external app, and returning true cancels it here.
                if (isApprovedPage(uri)) return false;
                // Le navigazioni nei frame secondari restano nella WebView.
                if (!request.isForMainFrame()) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    Toast.makeText(ApprovedBrowserActivity.this, "Impossibile aprire il collegamento", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
                // Runs after each load, including the reload started by the injection script; that
                // second pass reaches pollPushToken through the early branch.
                restorePreviousLogin();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors in subframes are ignored, so a failing embedded resource does not show
                // the connection toast.
                if (!request.isForMainFrame()) return;
                loader.setVisibility(View.GONE);
                Toast.makeText(ApprovedBrowserActivity.this, "Connessione non disponibile. Riprova.", Toast.LENGTH_LONG).show();
            }
        });
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                loader.setVisibility(progress < 95 ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Un solo selettore di file alla volta: quello precedente viene annullato.
                if (pendingFilePick != null) pendingFilePick.onReceiveValue(null);
                pendingFilePick = callback;
                try {
                    // Code 741 is matched in onActivityResult to hand the result back to
                    // pendingFilePick.
                    startActivityForResult(params.createIntent(), 741);
                    return true;
                } catch (Exception ignored) {
                    pendingFilePick = null;
                    // Returning true means this code owns the callback, so it must be answered
                    // here when no chooser can start.
                    callback.onReceiveValue(null);
                    Toast.makeText(ApprovedBrowserActivity.this, "Non riesco ad aprire la galleria", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // La richiesta viene gestita sul thread principale.
                runOnUiThread(() -> requestMediaPermission(request));
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Uri uri = Uri.parse(origin);
                // Le origini non approvate ricevono subito un rifiuto.
                if (!isApprovedPage(uri)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // The last argument false asks WebView not to remember the decision.
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) callback.invoke(origin, true, false);
                else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Both precisions are requested; the result grants location if either one is
                    // granted.
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 743);
                }
            }
        });

        browser.loadUrl(SITE);
    }

    private boolean isApprovedPage(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost());
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects only the Android permissions still missing for audio or video capture; when none
     * are missing it answers at once, otherwise it parks the request under code 742.
     */
    private void requestMediaPermission(PermissionRequest request) {
        if (!isApprovedPage(request.getOrigin())) { request.deny(); return; }
        java.util.List<String> androidPermissions = new java.util.ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && !hasPermission(Manifest.permission.RECORD_AUDIO)) androidPermissions.add(Manifest.permission.RECORD_AUDIO);
            else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && !hasPermission(Manifest.permission.CAMERA)) androidPermissions.add(Manifest.permission.CAMERA);
        }
        if (androidPermissions.isEmpty()) { grantAvailableResources(request); return; }
        pendingWebPermission = request;
        requestPermissions(androidPermissions.toArray(new String[0]), 742);
    }

    /**
     * Grants the subset backed by a held permission. For example, if audio and video are requested
     * but only RECORD_AUDIO is held, only audio is granted; if neither is held, the request is
     * denied. Other resource types are never granted.
     */
    private void grantAvailableResources(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.RECORD_AUDIO)) granted.add(resource);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.CAMERA)) granted.add(resource);
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The current permission state is checked again instead of reading grantResults, and the
        // field is cleared first so a later result cannot answer it twice.
        if (requestCode == 742 && pendingWebPermission != null) {
            PermissionRequest request = pendingWebPermission;
            pendingWebPermission = null;
            grantAvailableResources(request);
        }
        if (requestCode == 743 && geoCallback != null) {
            GeolocationPermissions.Callback callback = geoCallback;
            String origin = geoOrigin;
            geoCallback = null;
            geoOrigin = null;
            // An empty or cancelled result gives hasPermission false for both, so the page is
            // refused.
            callback.invoke(origin, hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 741 && pendingFilePick != null) {
            ValueCallback<Uri[]> callback = pendingFilePick;
            pendingFilePick = null;
            // parseResult yields null on cancel, which the page treats as no file chosen.
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
    }

    private void restorePreviousLogin() {
        // This branch is taken once injection has been tried or when there is no token to inject.
        if (legacyAuthChecked || legacyAuthToken.isEmpty()) {
            if (!MESSENGER) pollPushToken();
            else installMessengerEntry();
            return;
        }
        legacyAuthChecked = true;
        // Sets the token only when localStorage lacks one, then reloads and returns true;
        // JSONObject.quote makes the token a valid JavaScript string literal.
        String script = "(function(){try{if(!localStorage.getItem('sb_web_token')){localStorage.setItem('sb_web_token',"
            + JSONObject.quote(legacyAuthToken) + ");location.reload();return true;}}catch(e){}return false;})()";
        // "true" means a reload is pending and its onPageFinished carries on; any other result
        // goes straight to the next step.
        browser.evaluateJavascript(script, result -> { if (!"true".equals(result)) { if (!MESSENGER) pollPushToken(); else installMessengerEntry(); } });
    }

    private void installMessengerEntry() {
        String peer = JSONObject.quote(requestedPeerId);
        String display = JSONObject.quote(requestedPeerName);
        // The window flag keeps one interval per page. It checks every 800 ms and stops after 1800
        // tries, which is 1,440,000 ms or 24 minutes, or once a peer or the message list is
        // opened.
        browser.evaluateJavascript("(function(){if(window.__sbNativeChatInstalled)return;window.__sbNativeChatInstalled=true;"
            + "var tries=0;var handle=setInterval(function(){try{if(window.__sbAndroid&&window.__sbAndroid.ready()) {"
            + "if(!window.__sbNativeChatOpened){window.__sbNativeChatOpened=true;var target=" + peer + ";var name=" + display + ";"
            + "if(target)window.__sbAndroid.openPeer(target,name);else window.__sbAndroid.openMessages();clearInterval(handle)}}"
            + "if(++tries>1800)clearInterval(handle)}catch(e){}},800)})()", null);
    }

    private void pollPushToken() {
        if (destroyed || browser == null) return;
        browser.evaluateJavascript("(function(){try{return localStorage.getItem('sb_web_token')||''}catch(e){return ''}})()", result -> {
            if (destroyed || result == null) return;
            try {
                // The result is JSON-encoded, so a page value abc arrives as "\"abc\""; wrapping
                // it in brackets and reading index 0 decodes it back to abc.
                String token = new JSONArray("[" + result + "]").optString(0, "");
                if (token.isEmpty() && !registeredPushToken.isEmpty()) {
                    // Token rimosso dalla pagina: il client push viene fermato.
                    registeredPushToken = "";
                    PushClient.stop(this);
                    return;
                }
                // A new or changed token re-registers; an unchanged token does nothing.
                if (!token.isEmpty() && !token.equals(registeredPushToken)) {
                    registeredPushToken = token;
                    PushClient.enable(this);
                    PushClient.start(this, token, "obvozo");
                }
            } catch (Exception ignored) { }
        });
        // Ricontrolla il token ogni 13 secondi.
        handler.removeCallbacksAndMessages(null);
        // Clearing the handler first means repeated calls from each onPageFinished leave only one
        // pending poll instead of stacking loops.
        handler.postDelayed(this::pollPushToken, 13_000);
    }

    @Override
    public void onBackPressed() {
        if (browser == null) { super.onBackPressed(); return; }
        // La pagina gestisce per prima il tasto indietro; con 'none' si torna nella cronologia o si chiude.
        browser.evaluateJavascript(
            "(window.__sbAndroid&&window.__sbAndroid.handleBack)?window.__sbAndroid.handleBack():'none'",
            result -> {
                // The page's answer arrives JSON-encoded, so 'none' is compared as "\"none\""; any
                // other value means the page handled back itself.
                if (!"\"none\"".equals(result)) return;
                // browser is checked again because this callback may run after onDestroy has
                // cleared it.
                if (browser != null && browser.canGoBack()) browser.goBack();
                else finish();
            });
    }

    @Override protected void onResume() { super.onResume(); if (browser != null) browser.onResume(); }
    @Override protected void onPause() { if (browser != null) browser.onPause(); super.onPause(); }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Stops the poll loop before the WebView is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (pendingFilePick != null) { pendingFilePick.onReceiveValue(null); pendingFilePick = null; }
        if (pendingWebPermission != null) { pendingWebPermission.deny(); pendingWebPermission = null; }
        if (browser != null) {
            browser.stopLoading();
            // The WebView is detached from its parent before destroy().
            if (browser.getParent() instanceof ViewGroup) ((ViewGroup) browser.getParent()).removeView(browser);
            browser.destroy();
            browser = null;
        }
        super.onDestroy();
    }
}
