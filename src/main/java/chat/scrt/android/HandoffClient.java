package chat.scrt.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's server on home's origin: redeems a one-time handoff ticket, or a browser
 * connect code with its state and verifier, for the saved balance that it stands for.
 */
final class HandoffClient {
    /** Points the server calls at another origin, such as a server on this machine. */
    static final String SERVER_PROPERTY = "chat.scrt.server";
    private static final int TIMEOUT_MS = 15_000;

    /** A redeemed balance: the key to seed, and the balance and address that the dialog shows. */
    static final class ImportedBalance {
        final String accessKey;
        final String balanceUsd;
        final String addressSuffix;

        ImportedBalance(String accessKey, String balanceUsd, String addressSuffix) {
            this.accessKey = accessKey;
            this.balanceUsd = balanceUsd;
            this.addressSuffix = addressSuffix;
        }
    }

    private HandoffClient() {}

    static ImportedBalance redeem(String ticket) throws IOException, JSONException {
        return post("/api/android/handoff", new JSONObject().put("ticket", ticket));
    }

    static ImportedBalance redeemConnect(String code, String state, String verifier)
            throws IOException, JSONException {
        return post("/api/android/connect",
                new JSONObject().put("code", code).put("state", state).put("verifier", verifier));
    }

    /** Throws on a status other than 200 or a reply without a key. */
    private static ImportedBalance post(String path, JSONObject body) throws IOException, JSONException {
        URL url = new URL(System.getProperty(SERVER_PROPERTY, "https://scrt.chat") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Redemption refused: " + connection.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) reply.write(buffer, 0, read);
            }
            JSONObject balance = new JSONObject(reply.toString("UTF-8"));
            String key = balance.optString("accessKey");
            if (key.isEmpty()) throw new IOException("Redemption gave no key");
            return new ImportedBalance(key, balance.getString("balanceUsd"), balance.getString("addressSuffix"));
        } finally {
            connection.disconnect();
        }
    }
}
