package np.com.ankitgupta.shop;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads the per-app update manifest (latest.json) below the base URL and returns it when its
 * download URL also lies below the base URL.
 *
 * Runs off the main thread. Any failure (offline, bad JSON, no manifest) returns null.
 */
final class UpdateChecker {
    private UpdateChecker() {}

    static final class Update {
        final int versionCode;
        final String versionName;
        final String url;
        final String notes;

        Update(int versionCode, String versionName, String url, String notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.notes = notes;
        }
    }

    static Update fetch(String base, String app) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + app + "/latest.json").openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != 200) return null;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                // Stops reading once the manifest reaches 64 KiB.
                while ((count = input.read(chunk)) > 0 && buffer.size() < 65536) {
                    buffer.write(chunk, 0, count);
                }
                JSONObject json = new JSONObject(buffer.toString("UTF-8"));
                String url = json.getString("url");
                if (!url.startsWith(base)) return null;
                return new Update(
                        json.getInt("versionCode"),
                        json.optString("versionName"), url,
                        json.optString("notes"));
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
