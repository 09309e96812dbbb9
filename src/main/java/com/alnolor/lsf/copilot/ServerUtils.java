/*
 * Builds a form-encoded POST from a map of strings and reads the reply as UTF-8 JSON. Every
 * address first goes through url(), which can redirect all server traffic to one base host set as
 * a system property. PostToUrl reports any failure as null instead of throwing, so callers must
 * check for null.
 */
package com.alnolor.lsf.copilot;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ServerUtils {
    /**
     * The one setting that points the app's servers at another host: the system property
     * copilot.server, a base address such as http://127.0.0.1:8080. Unset, addresses stand as given.
     */
    public static String url(String address) {
        String base = System.getProperty("copilot.server");
        if (base == null || base.isEmpty()) return address;
        // Strips the scheme and host, keeping the path and query, and puts the base in front. An
        // address with no http or https scheme is appended whole.
        return base + address.replaceFirst("^https?://[^/]+", "");
    }

    /** Posts args as a form and parses the reply as JSON; null when the request or the parse fails. */
    public static JSONObject PostToUrl(String url, Map<String, String> args) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : args.entrySet()) {
                // Puts & only between pairs. The pair order follows the map's iteration order.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url(url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // A non-success status makes getInputStream throw, and a non-JSON body makes the parse
            // throw. Both end as null.
            return new JSONObject(read(connection.getInputStream()));
        } catch (Exception e) {
            return null;
        }
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        in.close();
        // Decodes the whole body at once, so multi-byte characters split across buffer reads stay
        // intact.
        return bytes.toString("UTF-8");
    }
}
