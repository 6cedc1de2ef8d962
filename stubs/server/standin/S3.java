// Stand-in for Amazon S3 as the Selrorex program uses it: AWS v2 signed PUT, DELETE and bucket
// listing of one bucket, kept in the SelrorexServer's memory.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves signed S3-style requests for one bucket from the server's in-memory object map: handle
 * checks the Authorization signature, then lists, stores or deletes by key, and list pages through
 * the sorted keys that come after a marker.
 */
final class S3 {

  private static final int PAGE = 20;

  private S3() {
  }

  static void handle(SelrorexServer server, HttpExchange ex, String method, String path, byte[] body)
      throws Exception {
    // Only the HMAC over the request is checked here, while S3 also rejects a Date too far from
    // its clock and a Content-MD5 that does not match the body.
    if (!signed(ex, method, path)) {
      SelrorexServer.send(ex, 403, null);
      return;
    }
    String bucket = "/" + SelrorexServer.BUCKET;
    String key = path.equals(bucket) ? "" : ex.getRequestURI().getPath().substring(bucket.length() + 1);
    if (key.isEmpty() && method.equals("GET")) {
      list(server, ex);
    }
    else if (!key.isEmpty() && method.equals("PUT")) {
      String md5 = SelrorexServer.md5Hex(body);
      synchronized (server.objects) {
        server.modified.put(key, Instant.now());
        server.objects.put(key, body);
      }
      ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
      ex.sendResponseHeaders(200, -1);
    }
    else if (!key.isEmpty() && method.equals("DELETE")) {
      byte[] removed;
      synchronized (server.objects) {
        removed = server.objects.remove(key);
        server.modified.remove(key);
      }
      // A key that is absent gives 404 here, while S3 answers the delete of an absent key with
      // 204.
      ex.sendResponseHeaders(removed == null ? 404 : 204, -1);
    }
    else {
      ex.sendResponseHeaders(404, -1);
    }
  }

  /** Checks "Authorization: AWS id:signature" against the request as received. */
  private static boolean signed(HttpExchange ex, String method, String path) throws Exception {
    Headers headers = ex.getRequestHeaders();
    String auth = headers.getFirst("Authorization");
    String prefix = "AWS " + SelrorexServer.S3_ID + ":";
    if (auth == null || !auth.startsWith(prefix)) {
      return false;
    }
    StringBuilder toSign = new StringBuilder();
    toSign.append(method).append('\n');
    toSign.append(value(headers, "Content-MD5")).append('\n');
    toSign.append(value(headers, "Content-Type")).append('\n');
    toSign.append(value(headers, "Date")).append('\n');
    Map<String, String> amz = new TreeMap<>();
    for (Map.Entry<String, List<String>> e : headers.entrySet()) {
      String name = e.getKey().toLowerCase();
      if (name.startsWith("x-amz-")) {
        amz.put(name, String.join(",", e.getValue()));
      }
    }
    for (Map.Entry<String, String> e : amz.entrySet()) {
      toSign.append(e.getKey()).append(':').append(e.getValue()).append('\n');
    }
    toSign.append(path);
    String expected = SelrorexServer.hmac(SelrorexServer.S3_SECRET, toSign.toString());
    return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
      auth.substring(prefix.length()).getBytes(StandardCharsets.UTF_8));
  }

  private static String value(Headers headers, String name) {
    String value = headers.getFirst(name);
    return value == null ? "" : value;
  }

  /** GET /BUCKET?prefix=P&marker=M: keys after the marker that start with the prefix. */
  private static void list(SelrorexServer server, HttpExchange ex) throws IOException {
    String query = ex.getRequestURI().getRawQuery();
    Map<String, String> params = SelrorexServer.form(query == null ? "" : query);
    String prefix = params.getOrDefault("prefix", "");
    String marker = params.getOrDefault("marker", "");
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult>");
    xml.append("<Name>").append(SelrorexServer.BUCKET).append("</Name>");
    xml.append("<Prefix>").append(escape(prefix)).append("</Prefix>");
    xml.append("<Marker>").append(escape(marker)).append("</Marker>");
    xml.append("<MaxKeys>").append(PAGE).append("</MaxKeys>");
    StringBuilder contents = new StringBuilder();
    int count = 0;
    boolean truncated = false;
    synchronized (server.objects) {
      for (Map.Entry<String, byte[]> e : server.objects.tailMap(marker).entrySet()) {
        String key = e.getKey();
        if (key.equals(marker) || !key.startsWith(prefix)) {
          continue;
        }
        if (count == PAGE) {
          truncated = true;
          break;
        }
        count++;
        contents.append("<Contents><Key>").append(escape(key)).append("</Key>");
        contents.append("<LastModified>").append(SelrorexServer.S3_DATE.format(server.modified.get(key)))
          .append("</LastModified>");
        contents.append("<ETag>\"").append(SelrorexServer.md5Hex(e.getValue())).append("\"</ETag>");
        contents.append("<Size>").append(e.getValue().length).append("</Size></Contents>");
      }
    }
    xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
    xml.append(contents).append("</ListBucketResult>");
    SelrorexServer.send(ex, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
      .replace("'", "&apos;");
  }
}
