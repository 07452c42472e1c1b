package com.lorvetix.media4ux;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Keeps the page's library and its streaming settings whole, one file each in private storage. */
final class Vault {
  static String read(Context context) throws Exception {
    File file = new File(context.getFilesDir(), "library.json");
    // Nothing stored yet reads as an empty object.
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}";
  }

  static void save(Context context, String json) throws Exception {
    Files.write(new File(context.getFilesDir(), "library.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
  }

  static String readStreaming(Context context) throws Exception {
    File file = new File(context.getFilesDir(), "streaming.json");
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}";
  }

  static void saveStreaming(Context context, String json) throws Exception {
    Files.write(new File(context.getFilesDir(), "streaming.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
  }
}
