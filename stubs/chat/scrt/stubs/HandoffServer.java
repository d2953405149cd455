package chat.scrt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here: an HTTP server on the loopback
 * interface. It keeps saved balances, mints one-time handoff tickets and redeems each once; it
 * serves the browser connect page, which sends the browser back to home's /android/import with a
 * one-time code, and redeems that code once, only with the verifier whose SHA-256 challenge the
 * page was given. A browser's saved balance is the one its session cookie names.
 */
public final class HandoffServer implements AutoCloseable {
    private static final class Balance {
        final String key;
        final String balanceUsd;
        final String address;

        Balance(String key, String balanceUsd, String address) {
            this.key = key;
            this.balanceUsd = balanceUsd;
            this.address = address;
        }
    }

    private static final class Code {
        final Balance balance;
        final String state;
        final String challenge;

        Code(Balance balance, String state, String challenge) {
            this.balance = balance;
            this.state = state;
            this.challenge = challenge;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Balance> sessions = new HashMap<>();
    private final Map<String, Balance> tickets = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final HttpServer server;

    public HandoffServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/android/handoff", this::redeemTicket);
        server.createContext("/api/android/connect", this::redeemCode);
        server.createContext("/android/connect", this::connectPage);
        server.start();
    }

    /** Where the app's server calls go: this machine's loopback address and the server's port. */
    public String origin() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Saves a balance in a browser; returns that browser's session cookie value. */
    public synchronized String save(String key, String balanceUsd, String address) {
        String session = token();
        sessions.put(session, new Balance(key, balanceUsd, address));
        return session;
    }

    /** Mints a one-time handoff ticket for the balance saved under the session. */
    public synchronized String mint(String session) {
        String ticket = token();
        tickets.put(ticket, sessions.get(session));
        return ticket;
    }

    private synchronized void redeemTicket(HttpExchange exchange) throws IOException {
        try {
            reply(exchange, tickets.remove(body(exchange).getString("ticket")));
        } catch (JSONException e) {
            reply(exchange, null);
        }
    }

    private synchronized void redeemCode(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = body(exchange);
            Code code = codes.remove(body.getString("code"));
            boolean valid = code != null && code.state.equals(body.getString("state"))
                    && code.challenge.equals(sha256(body.getString("verifier")));
            reply(exchange, valid ? code.balance : null);
        } catch (JSONException e) {
            reply(exchange, null);
        }
    }

    /** GET ?state=…&challenge=…, with the browser's cookie; redirects back to the app. */
    private synchronized void connectPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        String state = query.get("state");
        String challenge = query.get("challenge");
        if (state == null || challenge == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Balance saved = cookie == null ? null : sessions.get(cookie.replaceFirst("^.*\\bsession=([^;]*).*$", "$1"));
        String fragment;
        if (saved == null) {
            fragment = "error=no_saved_balance&state=" + state;
        } else {
            String code = token();
            codes.put(code, new Code(saved, state, challenge));
            fragment = "code=" + code + "&state=" + state;
        }
        exchange.getResponseHeaders().set("Location", "https://scrt.chat/android/import#" + fragment);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** 200 with the balance, or 400 when nothing was redeemed. */
    private static void reply(HttpExchange exchange, Balance balance) throws IOException {
        if (balance == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body;
        try {
            body = new JSONObject()
                    .put("accessKey", balance.key)
                    .put("balanceUsd", balance.balanceUsd)
                    .put("addressSuffix", balance.address.substring(Math.max(0, balance.address.length() - 6)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** 32 random bytes in base64url: 43 characters, the shape that the app accepts. */
    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
