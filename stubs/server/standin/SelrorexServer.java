// Stand-in for the Selrorex web service and its Amazon S3 storage, for tests and local runs.
// One in-memory HTTP server on 127.0.0.1 answers both: paths under /BUCKET are S3, the rest is
// the service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SelrorexServer {

  public static final String BUCKET = "selrorex-galleries";
  public static final String S3_ID = "STANDINS3ACCESSKEY";
  public static final String S3_SECRET = "standin-s3-secret";
  public static final String USER_SECRET = "standin-user-secret";

  static final DateTimeFormatter HTTP_DATE =
    DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
  static final DateTimeFormatter S3_DATE =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  /** An account; tests may change its fields directly. */
  public static class Account {
    public final String username;
    public volatile String password;
    public volatile String email;
    public volatile String level = "trial";
    public volatile String status = "active";
    public volatile LocalDate termEnd = LocalDate.now().plusDays(30);
    public volatile String digest;
    public volatile Map<String, String> params;
    // key -> form parameters as sent (including "digest")
    public final Map<String, Map<String, String>> themes = Collections.synchronizedMap(new TreeMap<>());
    public final Map<String, Map<String, String>> sources = Collections.synchronizedMap(new TreeMap<>());
    public final Map<String, Map<String, String>> items = Collections.synchronizedMap(new TreeMap<>());

    Account(String username, String password, String email) {
      this.username = username;
      this.password = password;
      this.email = email;
    }

    Map<String, Map<String, String>> store(String resource) {
      switch (resource) {
        case "theme": return themes;
        case "source": return sources;
        case "item": return items;
        default: return null;
      }
    }
  }

  /** Accounts by username as registered. */
  public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
  /** S3 objects by key within the bucket (e.g. "alice/1.jpg"), and their last-modified times. */
  public final SortedMap<String, byte[]> objects = Collections.synchronizedSortedMap(new TreeMap<>());
  public final Map<String, Instant> modified = Collections.synchronizedMap(new TreeMap<>());
  /** Feedback posts: the form parameters as sent. */
  public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
  /** Every request received, as "METHOD /path" (raw path, no query), in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  private final boolean unavailable;
  private final String minVersion;
  private final int clockOffsetMinutes;
  private final HttpServer http;
  private final ExecutorService executor;

  private SelrorexServer(int port, boolean unavailable, String minVersion, int clockOffsetMinutes)
      throws IOException {
    this.unavailable = unavailable;
    this.minVersion = minVersion;
    this.clockOffsetMinutes = clockOffsetMinutes;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newFixedThreadPool(8);
    http.setExecutor(executor);
    http.createContext("/", this::handle);
    http.start();
  }

  /** Starts a server; port 0 takes any free port. minVersion may be null (accept all). */
  public static SelrorexServer start(int port, boolean unavailable, String minVersion,
      int clockOffsetMinutes) throws IOException {
    return new SelrorexServer(port, unavailable, minVersion, clockOffsetMinutes);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    boolean unavailable = false;
    String minVersion = null;
    int offset = 0;
    if (args.length == 0) {
      usage();
    }
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("--unavailable")) {
        unavailable = true;
      }
      else if (args[i].equals("--min-version") && i + 1 < args.length) {
        minVersion = args[++i];
      }
      else if (args[i].equals("--clock-offset-minutes") && i + 1 < args.length) {
        offset = Integer.parseInt(args[++i]);
      }
      else {
        usage();
      }
    }
    SelrorexServer server = start(Integer.parseInt(args[0]), unavailable, minVersion, offset);
    System.out.println("Selrorex stand-in listening on http://127.0.0.1:" + server.port() + "/");
  }

  private static void usage() {
    System.err.println("usage: SelrorexServer PORT [--unavailable] [--min-version X.Y] "
      + "[--clock-offset-minutes N]");
    System.exit(2);
  }

  // ---- dispatch ----

  private void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getRawPath();
      requests.add(method + " " + path);
      byte[] body = ex.getRequestBody().readAllBytes();
      if (path.equals("/" + BUCKET) || path.startsWith("/" + BUCKET + "/")) {
        S3.handle(this, ex, method, path, body);
      }
      else if (unavailable) {
        send(ex, 503, null);
      }
      else {
        service(ex, method, path, form(new String(body, StandardCharsets.UTF_8)));
      }
    }
    catch (IllegalArgumentException e) {
      // bad Base64 or URL encoding from the client
      trySend(ex, 400);
    }
    catch (Exception e) {
      e.printStackTrace();
      trySend(ex, 500);
    }
    finally {
      ex.close();
    }
  }

  /** Sends an error status unless a reply was already started. */
  private static void trySend(HttpExchange ex, int status) {
    try {
      if (ex.getResponseCode() == -1) {
        ex.sendResponseHeaders(status, -1);
      }
    }
    catch (IOException e) {
      // the client is gone
    }
  }

  private void service(HttpExchange ex, String method, String path, Map<String, String> params)
      throws Exception {
    String[] parts = path.substring(1).split("/", 2);
    if (path.equals("/user") && method.equals("POST")) {
      register(ex, params);
      return;
    }
    if (path.equals("/feedback") && method.equals("POST")) {
      feedback.add(params);
      send(ex, 200, new Properties());
      return;
    }
    Account account = authenticate(ex);
    if (account == null) {
      return;
    }
    if (path.equals("/user") && method.equals("GET")) {
      login(ex, account);
    }
    else if (path.equals("/user") && method.equals("PUT")) {
      account.params = params;
      account.digest = params.get("digest");
      send(ex, 200, new Properties());
    }
    else if (path.equals("/sign") && method.equals("POST")) {
      Properties reply = new Properties();
      for (Map.Entry<String, String> e : params.entrySet()) {
        String toSign = new String(Base64.getDecoder().decode(e.getValue()), StandardCharsets.UTF_8);
        reply.setProperty(e.getKey(), hmac(S3_SECRET, toSign));
      }
      send(ex, 200, reply);
    }
    else if (parts.length == 2 && account.store(parts[0]) != null && !parts[1].isEmpty()) {
      resource(ex, method, account.store(parts[0]), URLDecoder.decode(parts[1], StandardCharsets.UTF_8),
        params);
    }
    else {
      send(ex, 404, null);
    }
  }

  // ---- service ----

  private void register(HttpExchange ex, Map<String, String> params) throws IOException {
    String username = params.get("username");
    String password = params.get("password");
    if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
      send(ex, 400, null);
      return;
    }
    synchronized (accounts) {
      if (find(username) != null) {
        send(ex, 409, null);
        return;
      }
      accounts.put(username, new Account(username, password, params.get("email")));
    }
    send(ex, 200, new Properties());
  }

  /** Answers 404 or 401 itself and returns null when the Basic credentials do not match. */
  private Account authenticate(HttpExchange ex) throws IOException {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String[] credentials = null;
    if (auth != null && auth.startsWith("Basic ")) {
      try {
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
          StandardCharsets.UTF_8);
        credentials = decoded.contains(":") ? decoded.split(":", 2) : null;
      }
      catch (IllegalArgumentException e) {
        credentials = null;
      }
    }
    if (credentials == null) {
      send(ex, 401, null);
      return null;
    }
    Account account = find(credentials[0]);
    if (account == null) {
      send(ex, 404, null);
      return null;
    }
    if (!account.password.equals(credentials[1])) {
      send(ex, 401, null);
      return null;
    }
    return account;
  }

  private void login(HttpExchange ex, Account account) throws Exception {
    if (!dateInRange(ex.getRequestHeaders().getFirst("Date"))) {
      send(ex, 412, null);
      return;
    }
    if (minVersion != null && compareVersions(version(ex), minVersion) < 0) {
      send(ex, 403, null);
      return;
    }
    Properties reply = new Properties();
    reply.setProperty("level", account.level);
    reply.setProperty("status", account.status);
    LocalDate termEnd = account.termEnd;
    if (termEnd != null) {
      reply.setProperty("term-days-left", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), termEnd)));
    }
    reply.setProperty("signature", hmac(USER_SECRET, account.username));
    reply.setProperty("s3-id", S3_ID);
    reply.setProperty("s3-host", "127.0.0.1:" + port());
    reply.setProperty("s3-bucket", BUCKET);
    if (account.digest != null) {
      reply.setProperty("digest", account.digest);
    }
    send(ex, 200, reply);
  }

  private void resource(HttpExchange ex, String method, Map<String, Map<String, String>> store,
      String key, Map<String, String> params) throws IOException {
    if (key.equals("digests") && method.equals("GET")) {
      Properties reply = new Properties();
      synchronized (store) {
        for (Map.Entry<String, Map<String, String>> e : store.entrySet()) {
          reply.setProperty(e.getKey(), e.getValue().getOrDefault("digest", ""));
        }
      }
      send(ex, 200, reply);
    }
    else if (method.equals("POST") || method.equals("PUT")) {
      store.put(key, params);
      send(ex, 200, new Properties());
    }
    else if (method.equals("DELETE")) {
      if (store.remove(key) == null) {
        send(ex, 404, null);
      }
      else {
        send(ex, 200, new Properties());
      }
    }
    else {
      send(ex, 404, null);
    }
  }

  /** Finds an account by username, ignoring case. */
  private Account find(String username) {
    synchronized (accounts) {
      for (Account a : accounts.values()) {
        if (a.username.equalsIgnoreCase(username)) {
          return a;
        }
      }
    }
    return null;
  }

  /** True when the HTTP date is within 15 minutes of the server's (offset) clock. */
  private boolean dateInRange(String date) {
    if (date == null) {
      return false;
    }
    try {
      Instant sent = ZonedDateTime.parse(date, HTTP_DATE).toInstant();
      Instant now = Instant.now().plus(Duration.ofMinutes(clockOffsetMinutes));
      return Duration.between(sent, now).abs().compareTo(Duration.ofMinutes(15)) <= 0;
    }
    catch (Exception e) {
      return false;
    }
  }

  /** The program version in the User-Agent: text after "Selrorex/" up to the first space. */
  private static String version(HttpExchange ex) {
    String agent = ex.getRequestHeaders().getFirst("User-Agent");
    int i = agent == null ? -1 : agent.indexOf("Selrorex/");
    if (i < 0) {
      return "";
    }
    String rest = agent.substring(i + "Selrorex/".length());
    int space = rest.indexOf(' ');
    return space < 0 ? rest : rest.substring(0, space);
  }

  /** Compares dotted numbers numerically; missing or non-numeric parts count as 0. */
  static int compareVersions(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int c = Integer.compare(number(x, i), number(y, i));
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private static int number(String[] parts, int i) {
    try {
      return i < parts.length ? Integer.parseInt(parts[i]) : 0;
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  // ---- helpers ----

  static Map<String, String> form(String body) {
    Map<String, String> params = new LinkedHashMap<>();
    for (String pair : body.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
        URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  static String hmac(String secret, String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
  }

  static String md5Hex(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Sends the status with the properties as body, or no body when reply is null. */
  static void send(HttpExchange ex, int status, Properties reply) throws IOException {
    if (reply == null) {
      ex.sendResponseHeaders(status, -1);
      return;
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    reply.store(buf, null);
    send(ex, status, "text/plain; charset=ISO-8859-1", buf.toByteArray());
  }

  static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
