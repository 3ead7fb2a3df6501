/*
 * Sends one JSON POST over HttpURLConnection and returns the whole reply body as UTF-8 text,
 * closing the connection on return or throw.
 */
package com.eq4096.up.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Http {
    /** POSTs body as UTF-8 JSON and returns the response body; an I/O failure throws. */
    public static String http_post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Needed before getOutputStream can send a body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // For an error status such as 404 this throws instead of returning the body.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
