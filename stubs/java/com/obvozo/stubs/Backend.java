/*
 * The working replacement of the Obvozo REST backend, a server that can't be had here. A small
 * in-memory HTTP server on 127.0.0.1 that does the real work of the routes the app calls: real
 * accounts, tokens, validation and state, kept in memory for the life of the process. Mail goes
 * to an outbox file instead of being sent. The route groups live in the *Routes classes beside it.
 */
package com.obvozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    /** One group of routes; answers null when the call is not one of its routes. */
    interface Routes { Reply handle(Call c) throws Exception; }

    /** Thrown by Call.user() when the call carries no valid token; answered with 401. */
    static final class Unauthorized extends RuntimeException { Unauthorized() { super(null, null, false, false); } }

    final HttpServer http;
    final Path outbox;
    /** The time every route reads; a test may move it. */
    Clock clock = Clock.systemUTC();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Bearer token -> account id. Revoking a token removes it here. */
    final Map<String, String> sessions = new HashMap<>();
    final List<Routes> routes = new ArrayList<>();
    /** The route groups, which also answer each other's questions (a venue, a tonight entry...). */
    final AccountRoutes accountRoutes = new AccountRoutes(this);
    final DiscoverRoutes discover = new DiscoverRoutes(this);
    final ProfileRoutes profiles = new ProfileRoutes(this);
    final VenueRoutes venues = new VenueRoutes(this);
    final DirectRoutes direct = new DirectRoutes(this);
    final CallRoutes calls = new CallRoutes(this);

    private Backend(int port, Path outbox) throws IOException {
        this.outbox = outbox;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::serve);
        routes.addAll(List.of(accountRoutes, discover, profiles, venues, direct, calls));
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static Backend start(int port, Path outbox) throws IOException {
        Backend b = new Backend(port, outbox);
        b.http.start();
        return b;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow(); }

    /** java ... com.obvozo.stubs.Backend [port] [outbox file] */
    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get(args.length > 1 ? args[1] : "target/outbox.txt"));
        System.out.println("Backend replacement on http://127.0.0.1:" + b.port() + " · outbox " + b.outbox.toAbsolutePath());
    }

    Instant now() { return clock.instant(); }

    /** Moves the server's time forward, so that tests can reach expiries. */
    public void advance(java.time.Duration by) { clock = Clock.offset(clock, by); }

    static String newId() { return UUID.randomUUID().toString(); }

    Account account(String id) { return id == null ? null : accounts.get(id); }

    /** Opens a session for the account and returns its new token. */
    String newSession(Account a) { String t = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""); sessions.put(t, a.id); return t; }

    /** Drops every token of the account. */
    void revokeSessions(Account a) { sessions.values().removeIf(a.id::equals); }

    /** Mail instead of sending: one line per mail, "address<TAB>code<TAB>text", appended to the outbox. */
    void mail(String to, String code, String text) {
        try {
            if (outbox.getParent() != null) Files.createDirectories(outbox.getParent());
            Files.write(outbox, (to + "\t" + code + "\t" + text.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { throw new IllegalStateException("outbox not writable: " + outbox, e); }
    }

    /** Keeps a notification for the account; GET /notifications reads them. */
    void notify(Account to, String title, String body, String profileUserId) {
        if (to == null) return;
        to.notifications.add(obj("id", newId(), "title", title, "body", body, "read", false,
            "profile_user_id", profileUserId == null ? "" : profileUserId, "created_at", now().toString()));
    }

    private void serve(HttpExchange x) throws IOException {
        Reply r;
        try {
            Call c = new Call(this, x);
            synchronized (this) {
                r = null;
                for (Routes g : routes) if ((r = g.handle(c)) != null) break;
                if (r == null) r = Reply.error(404, "not_found");
            }
        } catch (Unauthorized e) { r = Reply.error(401, "unauthorized"); }
        catch (JSONException | IllegalArgumentException e) { r = Reply.error(400, "invalid_request"); }
        catch (Exception e) { r = Reply.error(500, "server_error"); }
        byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(r.code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    /** A route's answer: a status and its JSON text. */
    static final class Reply {
        final int code; final String body;
        Reply(int code, String body) { this.code = code; this.body = body; }
        static Reply of(int code, Object json) { return new Reply(code, json == null ? "null" : json.toString()); }
        static Reply ok(Object json) { return of(200, json); }
        static Reply error(int code, String error) { return of(code, obj("error", error)); }
    }

    /** One request: its method (an override header included), path, query, JSON body and caller. */
    static final class Call {
        final Backend backend;
        final String method, path;
        final String[] parts;
        final Map<String, String> query = new LinkedHashMap<>();
        final String rawBody;
        final String token;
        /** The path parts that stood at the '*' of the last pattern matched by is(). */
        final List<String> args = new ArrayList<>();
        private JSONObject body;

        Call(Backend backend, HttpExchange x) throws IOException {
            this.backend = backend;
            String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = "POST".equals(x.getRequestMethod()) && override != null ? override.toUpperCase() : x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            String[] raw = path.replaceAll("^/+|/+$", "").split("/");
            parts = new String[raw.length];
            for (int i = 0; i < raw.length; i++) parts[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) if (!kv.isEmpty()) { int i = kv.indexOf('='); query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8)); }
            try (InputStream in = x.getRequestBody()) { rawBody = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }

        /** True when the method matches and the path matches the pattern, '*' standing for one part. */
        boolean is(String method, String pattern) {
            if (!method.equals(this.method)) return false;
            String[] p = pattern.replaceAll("^/+", "").split("/");
            if (p.length != parts.length) return false;
            List<String> found = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) { if (parts[i].isEmpty()) return false; found.add(parts[i]); }
                else if (!p[i].equals(parts[i])) return false;
            }
            args.clear(); args.addAll(found);
            return true;
        }

        String arg(int i) { return args.get(i); }

        /** The request body as a JSON object; an empty body reads as {}. */
        JSONObject body() throws JSONException {
            if (body == null) body = rawBody.isBlank() ? new JSONObject() : new JSONObject(rawBody);
            return body;
        }

        /** The caller's account, or null without a valid token. Each authenticated call counts as presence. */
        Account caller() {
            Account a = backend.account(backend.sessions.get(token));
            if (a != null) a.lastSeen = backend.now();
            return a;
        }

        /** The caller's account; without a valid token the call is answered with 401. */
        Account user() {
            Account a = caller();
            if (a == null) throw new Unauthorized();
            return a;
        }
    }

    /** A JSON object from name, value pairs (Android's put throws a checked exception). */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    /** A list of strings from a JSON array (absent -> empty). */
    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
