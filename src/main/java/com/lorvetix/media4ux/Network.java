/*
 * Performs outbound HTTP requests with time, size and redirect limits. valid accepts only absolute
 * http or https addresses that have a host and no user info, and get applies it to the first
 * address and to every redirect target. streaming posts a JSON body to one fixed endpoint, refuses
 * any redirect, and returns the reply's status and text wrapped in a JSON string. Both read
 * replies in chunks into memory, stop once a byte cap is passed, and disconnect in finally blocks.
 */
package com.lorvetix.media4ux;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Network {
  /**
   * Any parse failure, including a null source, yields false instead of an exception, and a
   * relative address such as /x has no scheme and is rejected.
   */
  static boolean valid(String source) {
    try {
      URI uri = new URI(source);
      return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null;
    } catch (Exception error) {
      return false;
    }
  }

  static String streaming(String body) throws Exception {
    byte[] data = body.getBytes(StandardCharsets.UTF_8);
    // The limit counts UTF-8 bytes, not characters, so 6001 three-byte characters give 18003 bytes
    // and are refused.
    if (data.length > 18000) throw new IOException("Request too large");
    String origin = "https://player.stream.example";
    if (!origin.startsWith("https://")) throw new IOException("Secure connection required");
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/api/streaming").openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(40000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // The declared length must equal data.length exactly, because the whole array is written in
    // one call below.
    connection.setFixedLengthStreamingMode(data.length);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Origin", origin);
    connection.setRequestProperty("User-Agent", "Media4UX/0.2.13-beta");
    try {
      try (OutputStream stream = connection.getOutputStream()) { stream.write(data); }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new IOException("Unexpected redirect");
      // Content length is -1 when the server does not declare it, so this check only catches
      // declared sizes, and the read loop enforces the cap as data arrives.
      if (connection.getContentLengthLong() > 8_000_000L) throw new IOException("Response too large");
      // Error statuses are still read and returned with their body, so callers must check the
      // status field themselves.
      try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
           ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
        if (stream == null) throw new IOException("Source unavailable");
        byte[] temp = new byte[16384];
        for (int read; (read = stream.read(temp)) != -1;) {
          buffer.write(temp, 0, read);
          if (buffer.size() > 8_000_000) throw new IOException("Response too large");
        }
        return new JSONObject().put("status", status).put("body", buffer.toString(StandardCharsets.UTF_8.name())).toString();
      }
    } finally {
      connection.disconnect();
    }
  }

  static String get(String source) throws Exception {
    if (!valid(source)) throw new IOException("Invalid address");
    // Five requests allow at most four redirects to be followed, and a fifth redirect ends the
    // loop and reaches the error below.
    for (int count = 0; count < 5; count++) {
      HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", "Media4UX/0.1.0");
      try {
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          // Redirects are followed by hand so that a downgrade from https can be refused
          String location = new URL(new URL(source), connection.getHeaderField("Location")).toString();
          // An http address may move to https, but because source is replaced on each hop, once it
          // is https every later hop must stay https.
          if (!valid(location) || (source.startsWith("https:") && !location.startsWith("https:"))) throw new IOException("Unsafe redirect");
          source = location;
          continue;
        }
        if (status < 200 || status >= 300) throw new IOException("Source unavailable");
        if (connection.getContentLengthLong() > 25_000_000L) throw new IOException("Source too large");
        try (InputStream stream = connection.getInputStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
          byte[] temp = new byte[16384];
          for (int read; (read = stream.read(temp)) != -1; ) {
            buffer.write(temp, 0, read);
            if (buffer.size() > 25_000_000) throw new IOException("Source too large");
          }
          // The body is decoded as UTF-8 whatever charset the server declares.
          return buffer.toString(StandardCharsets.UTF_8.name());
        }
      } finally {
        connection.disconnect();
      }
    }
    throw new IOException("Too many redirects");
  }
}
