// Stand-in for the product's API server, which can't be had. A small HTTP server on loopback
// (com.sun.net.httpserver) that keeps accounts, sessions, payment cards, merchants (a fixed seed,
// see Seed), favourite cards, tabs and payments in memory and answers the endpoints the app calls,
// each answer computed from the request and this state. It also serves the images whose URLs it
// hands out (generated PNGs, uploaded profile pictures), the merchant menu pages, the two Twitter
// JSON endpoints and a static-map image computed from the seed, stores what the app posts to
// log/create and Hoptoad notices, and has one route the app never calls that stands in for a
// merchant's register adding items to a tab (POST stand-in/tabs/{id}/items). Nothing persists;
// no HTTPS; no merchant-side endpoints. Tests use the Java API (start, stop, port, merchants,
// addItem, logEntries, hoptoadNotices, expireSessions, addNotification, closeMerchant); the start
// script uses main.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class StandInServer {
  public static final int DEFAULT_PORT = 8089;

  private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  private static final Pattern POSTAL_CODE = Pattern.compile("\\d{5}(-?\\d{4})?");
  private static final int MIN_PASSWORD_LENGTH = 8;
  private static final int INCENTIVE_CENTS = 1000;
  private static final long FOUR_WEEKS_MS = 28L * 24 * 60 * 60 * 1000;

  /** An error answered as {@code {success:false, title, message}} with the given HTTP status. */
  static final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final String title;

    ApiError(int status, String title, String message) {
      super(message);
      this.status = status;
      this.title = title;
    }
  }

  /** One entry the app posted to log/create: the part's headers, category and body. */
  public static final class LogEntry {
    public final String category;
    public final String contentType;
    public final Map<String, String> headers;
    public final String body;

    LogEntry(String category, String contentType, Map<String, String> headers, String body) {
      this.category = category;
      this.contentType = contentType;
      this.headers = Collections.unmodifiableMap(headers);
      this.body = body;
    }

    @Override public String toString() {
      return "LogEntry{category=" + category + ", body=" + body + "}";
    }
  }

  /** One Hoptoad notice as posted, with the parts a test is likely to check read out of it. */
  public static final class HoptoadNotice {
    public final String xml;
    public final String apiKey;
    public final String errorClass;
    public final String errorMessage;

    HoptoadNotice(String xml, String apiKey, String errorClass, String errorMessage) {
      this.xml = xml;
      this.apiKey = apiKey;
      this.errorClass = errorClass;
      this.errorMessage = errorMessage;
    }
  }

  private static final class Account {
    final String id;
    final String email;
    String password;
    String name;
    final long createdAt;
    byte[] image;
    String imageType;
    int imageVersion;
    String twitter;
    String phone;
    String street1;
    String street2;
    String city;
    String state;
    String postalCode;
    boolean incentive;
    final JsonArray notifications = new JsonArray();
    final List<Source> sources = new ArrayList<Source>();
    final Map<String, Card> cards = new LinkedHashMap<String, Card>();

    Account(String id, String email, String password, String name, long createdAt) {
      this.id = id;
      this.email = email;
      this.password = password;
      this.name = name;
      this.createdAt = createdAt;
    }

    Source activeSource() {
      for (Source source : sources) {
        if (source.active) return source;
      }
      return null;
    }
  }

  private static final class Source {
    final String id;
    final String brand;
    final String suffix;
    boolean active = true;

    Source(String id, String brand, String suffix) {
      this.id = id;
      this.brand = brand;
      this.suffix = suffix;
    }
  }

  private static final class Card {
    final String id;
    final String merchantId;
    final boolean geofence;

    Card(String id, String merchantId, boolean geofence) {
      this.id = id;
      this.merchantId = merchantId;
      this.geofence = geofence;
    }
  }

  private static final class Tab {
    final String id;
    final String customerId;
    final String merchantId;
    final boolean autoTab;
    final long createdAt;
    String status = "open";
    long closedAt;
    String paymentId;
    final List<Item> items = new ArrayList<Item>();

    Tab(String id, String customerId, String merchantId, boolean autoTab, long createdAt) {
      this.id = id;
      this.customerId = customerId;
      this.merchantId = merchantId;
      this.autoTab = autoTab;
      this.createdAt = createdAt;
    }

    int subtotal() {
      int sum = 0;
      for (Item item : items) sum += item.priceCents * item.quantity;
      return sum;
    }

    int tax() {
      int sum = 0;
      for (Item item : items) sum += item.taxCents;
      return sum;
    }

    int amount() {
      return subtotal() + tax();
    }
  }

  private static final class Item {
    final String id;
    final String name;
    final String description;
    final int quantity;
    final int priceCents;
    final int taxCents;
    final long createdAt;

    Item(String id, String name, String description, int quantity, int priceCents, int taxCents,
        long createdAt) {
      this.id = id;
      this.name = name;
      this.description = description;
      this.quantity = quantity;
      this.priceCents = priceCents;
      this.taxCents = taxCents;
      this.createdAt = createdAt;
    }
  }

  private static final class Payment {
    final String id;
    final String customerId;
    final String merchantId;
    final String tabId;
    final String cardBrand;
    final String panSuffix;
    final long completedAt;

    Payment(String id, String customerId, String merchantId, String tabId, String cardBrand,
        String panSuffix, long completedAt) {
      this.id = id;
      this.customerId = customerId;
      this.merchantId = merchantId;
      this.tabId = tabId;
      this.cardBrand = cardBrand;
      this.panSuffix = panSuffix;
      this.completedAt = completedAt;
    }
  }

  /** What a route answers: status, content type and bytes. */
  private static final class Response {
    final int status;
    final String contentType;
    final byte[] body;

    Response(int status, String contentType, byte[] body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }
  }

  private final Gson gson = new Gson();
  private final SecureRandom random = new SecureRandom();
  private final int requestedPort;
  private final long startedAt = System.currentTimeMillis();

  // State; every access holds the lock on this object.
  private final List<Seed.Merchant> merchants = Seed.merchants();
  private final List<Seed.SeedTweet> customerTweets = Seed.customerTweets();
  private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  private final Map<String, String> sessions = new LinkedHashMap<String, String>();
  private final Map<String, Tab> tabs = new LinkedHashMap<String, Tab>();
  private final List<Payment> payments = new ArrayList<Payment>();
  private final List<LogEntry> logEntries = new ArrayList<LogEntry>();
  private final List<HoptoadNotice> hoptoadNotices = new ArrayList<HoptoadNotice>();
  private String incentiveOfferToken;
  private int nextAccount = 5001;
  private int nextSource = 3001;
  private int nextTab = 7001;
  private int nextItem = 1;
  private int nextPayment = 9001;

  private final Object lifecycle = new Object();
  private HttpServer server;
  private ExecutorService executor;

  /** A server for {@code port} on 127.0.0.1; 0 picks any free port (see {@link #port()}). */
  public StandInServer(int port) {
    this.requestedPort = port;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    StandInServer server = new StandInServer(port);
    server.start();
    System.out.println("Stand-in backend listening on " + server.baseUrl());
  }

  public void start() throws IOException {
    synchronized (lifecycle) {
      startServer();
    }
  }

  private void startServer() throws IOException {
    if (server != null) return;
    server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
    executor = Executors.newCachedThreadPool(new ThreadFactory() {
      @Override public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "stand-in-backend");
        t.setDaemon(true);
        return t;
      }
    });
    server.setExecutor(executor);
    server.createContext("/", new HttpHandler() {
      @Override public void handle(HttpExchange exchange) throws IOException {
        serve(exchange);
      }
    });
    server.start();
  }

  public void stop() {
    synchronized (lifecycle) {
      if (server == null) return;
      server.stop(0);
      executor.shutdownNow();
      server = null;
      executor = null;
    }
  }

  /** The port the server listens on (the free port chosen when it was built with 0). */
  public int port() {
    synchronized (lifecycle) {
      if (server == null) throw new IllegalStateException("not started");
      return server.getAddress().getPort();
    }
  }

  /** The API base URL, {@code http://127.0.0.1:<port>/}, under which every route lives. */
  public String baseUrl() {
    return "http://127.0.0.1:" + port() + "/";
  }

  // ---- Test API ------------------------------------------------------------------------------

  /** The seeded merchants. */
  public List<Seed.Merchant> merchants() {
    return Collections.unmodifiableList(merchants);
  }

  /** The seeded merchant with this id, or null. */
  public Seed.Merchant merchant(String id) {
    for (Seed.Merchant m : merchants) {
      if (m.id.equals(id)) return m;
    }
    return null;
  }

  /** Takes the merchant out of the directory, as when a shop closes; kept cards stay. */
  public synchronized void closeMerchant(String id) {
    merchants.remove(merchant(id));
  }

  /** The id of the account's open tab at the merchant, or null when there is none. */
  public synchronized String openTabId(String email, String merchantId) {
    Account account = accountByEmail(email);
    if (account == null) return null;
    Tab tab = openTab(account.id, merchantId);
    return tab == null ? null : tab.id;
  }

  /**
   * What a merchant's register does to an open tab: adds {@code quantity} of an item at
   * {@code priceCents} each, taxed at the merchant's rate. Returns the tab JSON as
   * {@code GET tabs/{id}} would. Same as {@code POST stand-in/tabs/{id}/items}.
   */
  public synchronized JsonObject addItem(String tabId, String name, int priceCents, int quantity) {
    return tabJson(addItem(tabId, name, null, priceCents, quantity, null));
  }

  /** Everything the app has posted to log/create, oldest first. */
  public synchronized List<LogEntry> logEntries() {
    return new ArrayList<LogEntry>(logEntries);
  }

  /** Every Hoptoad notice posted, oldest first. */
  public synchronized List<HoptoadNotice> hoptoadNotices() {
    return new ArrayList<HoptoadNotice>(hoptoadNotices);
  }

  /**
   * Makes incentive-advertisement-attributes offer {@code token} (null: no offer); an account
   * created with it gets a $10 incentive.
   */
  public synchronized void setIncentiveOffer(String token) {
    incentiveOfferToken = token;
  }

  /** Makes account/status hand the account's user this (non-lock-out) notification from now on. */
  public synchronized void addNotification(String email, String deliveryId, String title,
      String message) {
    JsonObject o = new JsonObject();
    o.addProperty("delivery_id", deliveryId);
    o.addProperty("title", title);
    o.addProperty("message", message);
    o.addProperty("lock_out", false);
    accountByEmail(email).notifications.add(o);
  }

  /** Forgets every session, as when they time out: calls that need one are answered 401. */
  public synchronized void expireSessions() {
    sessions.clear();
  }

  /**
   * An account made as if signed up on another device; with {@code ready}, it also has a picture
   * and an active card, so that it can open tabs.
   */
  public synchronized void addCustomer(String email, String password, String name, boolean ready) {
    Account account = new Account(String.valueOf(nextAccount++), email, password, name,
        System.currentTimeMillis());
    if (ready) {
      account.image = Png.framed(64, 64, 0x3366cc);
      account.imageType = "image/png";
      account.imageVersion++;
      account.sources.add(new Source(String.valueOf(nextSource++), "visa", "1111"));
    }
    accounts.put(account.id, account);
  }

  // ---- HTTP plumbing -------------------------------------------------------------------------

  private void serve(HttpExchange exchange) throws IOException {
    Response response;
    try {
      Request request = Request.read(exchange);
      try {
        synchronized (this) {
          response = route(request);
        }
      } catch (ApiError e) {
        response = json(e.status, error(e.title, e.getMessage()));
      }
    } catch (RuntimeException e) {
      response = json(500, error("Server error", String.valueOf(e)));
    }
    // stop() closes every connection; a reply is written whole before that or not at all.
    synchronized (lifecycle) {
      try {
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
      } finally {
        exchange.close();
      }
    }
  }

  private Response route(Request r) {
    String p = r.path;
    String[] s = p.split("/");

    // Outside hosts the app reaches through a setting that points them here.
    if (p.endsWith("statuses/user_timeline.json")) return twitterTimeline(expect(r, "GET"));
    if (p.endsWith("search.json")) return twitterSearch(expect(r, "GET"));
    if (p.endsWith("maps/api/staticmap")) return staticMap(expect(r, "GET"));
    if (p.endsWith("notices")) return hoptoad(expect(r, "POST"));

    if (p.equals("login")) return login(expect(r, "POST"));
    if (p.equals("logout")) return logout(expect(r, "POST"));
    if (p.equals("account/create")) return createAccount(expect(r, "POST"));
    if (p.equals("account/status")) return accountStatus(expect(r, "POST"));
    if (p.equals("account/update")) return updateAccount(expect(r, "POST"));
    if (p.equals("password/deliver")) return deliverPassword(expect(r, "POST"));
    if (p.equals("incentive-advertisement-attributes")) return incentive(expect(r, "POST"));
    if (p.equals("faq")) return faq(expect(r, "GET"));
    if (p.equals("payment-sources/create")) return createPaymentSource(expect(r, "POST"));
    if (s.length == 2 && s[0].equals("payment-sources")) {
      return removePaymentSource(expect(r, "DELETE"), s[1]);
    }

    if (p.equals("directory/merchants/views/home")) return homeView(expect(r, "GET"));
    if (p.equals("directory/merchants/relevant")) return relevant(expect(r, "GET"));
    if (p.equals("directory/merchants/views/map")) return mapView(expect(r, "GET"));
    if (s.length == 4 && p.startsWith("directory/merchants/entity/")) {
      return merchantByToken(expect(r, "GET"), s[3]);
    }
    if (s.length == 2 && s[0].equals("merchants")) return merchantById(expect(r, "GET"), s[1]);

    if (p.equals("card-case/merchant-cards")) return merchantCards(expect(r, "GET"));
    if (s.length == 3 && p.startsWith("card-case/merchant-cards/")) {
      if (r.method.equals("PUT")) return putMerchantCard(r, s[2]);
      return deleteMerchantCard(expect(r, "DELETE"), s[2]);
    }
    if (p.equals("card-case/merchants")) return merchantCardUsers(expect(r, "GET"));

    if (p.equals("tabs")) return openTabs(expect(r, "GET"));
    if (p.equals("tabs/open")) return openTab(expect(r, "POST"));
    if (p.equals("tabs/close")) return closeTab(expect(r, "POST"));
    if (s.length == 2 && s[0].equals("tabs")) return tabStatus(expect(r, "GET"), s[1]);
    if (p.equals("payments")) return listPayments(expect(r, "GET"));

    if (p.equals("log/create")) return log(expect(r, "POST"));

    if (s.length == 4 && p.startsWith("stand-in/tabs/") && s[3].equals("items")) {
      return registerAddsItem(expect(r, "POST"), s[2]);
    }

    if (s.length == 4 && p.startsWith("images/merchants/")) {
      return merchantImage(expect(r, "GET"), s[2], s[3]);
    }
    if (s.length == 4 && p.startsWith("images/profiles/")) {
      return profileImage(expect(r, "GET"), s[2]);
    }
    if (s.length == 3 && p.startsWith("images/twitter/")) {
      return twitterImage(expect(r, "GET"), s[2]);
    }
    if ((s.length == 2 || (s.length == 3 && s[2].equals("menu"))) && s[0].equals("places")) {
      return placePage(expect(r, "GET"), s[1]);
    }
    if (s.length == 3 && s[0].equals("help")) return helpPage(expect(r, "GET"), s[1], s[2]);

    throw new ApiError(404, "Not found", "Nothing is served at /" + p + ".");
  }

  private static Request expect(Request r, String method) {
    if (!r.method.equals(method)) {
      throw new ApiError(405, "Method not allowed", r.method + " is not allowed on /" + r.path
          + "; use " + method + ".");
    }
    return r;
  }

  private Response json(JsonElement body) {
    return json(200, body);
  }

  private Response json(int status, JsonElement body) {
    return new Response(status, "application/json; charset=UTF-8", utf8(gson.toJson(body)));
  }

  private static Response bytes(String contentType, byte[] body) {
    return new Response(200, contentType, body);
  }

  private static JsonObject ok() {
    JsonObject o = new JsonObject();
    o.addProperty("success", true);
    return o;
  }

  private static JsonObject error(String title, String message) {
    JsonObject o = new JsonObject();
    o.addProperty("success", false);
    o.addProperty("title", title);
    o.addProperty("message", message);
    return o;
  }

  private static byte[] utf8(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  private static String iso(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }

  private String newToken() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  private static String required(Request r, String name, String label) {
    String value = r.param(name);
    if (value == null || value.trim().length() == 0) {
      throw new ApiError(422, "Missing " + label, "Please enter " + label + ".");
    }
    return value.trim();
  }

  // ---- Sessions and accounts -----------------------------------------------------------------

  private Account accountByEmail(String email) {
    if (email == null) return null;
    for (Account account : accounts.values()) {
      if (account.email.equalsIgnoreCase(email.trim())) return account;
    }
    return null;
  }

  /** The account of the request's session; 401 without a known session. */
  private Account session(Request r) {
    String token = r.sessionToken();
    String accountId = token == null ? null : sessions.get(token);
    if (accountId == null) {
      throw new ApiError(401, "Session expired", "Please sign in again.");
    }
    return accounts.get(accountId);
  }

  private Response login(Request r) {
    String email = r.param("email");
    String password = r.param("password");
    Account account = accountByEmail(email);
    if (account == null || password == null || !account.password.equals(password)) {
      throw new ApiError(401, "Unable to sign in", "Unknown email or password.");
    }
    String token = newToken();
    sessions.put(token, account.id);
    JsonObject o = ok();
    o.addProperty("session_token", token);
    return json(o);
  }

  private Response logout(Request r) {
    Account account = session(r);
    // Signing out ends the account's check-ins, as the app asks with tabs/close right after.
    for (Tab tab : new ArrayList<Tab>(tabs.values())) {
      if (tab.customerId.equals(account.id) && tab.status.equals("open")) close(tab);
    }
    sessions.remove(r.sessionToken());
    return json(ok());
  }

  private Response createAccount(Request r) {
    String email = required(r, "email", "an email address");
    String password = r.param("password");
    String name = required(r, "name", "your name");
    if (!EMAIL.matcher(email).matches()) {
      throw new ApiError(422, "Invalid email", email + " is not an email address.");
    }
    if (password == null || password.trim().length() < MIN_PASSWORD_LENGTH) {
      throw new ApiError(422, "Password too short",
          "Passwords need at least " + MIN_PASSWORD_LENGTH + " characters.");
    }
    if (accountByEmail(email) != null) {
      JsonObject o = error("Account exists", "An account already uses " + email + ".");
      o.addProperty("duplicate", true);
      return json(422, o);
    }
    Account account = new Account(String.valueOf(nextAccount++), email, password, name,
        System.currentTimeMillis());
    Multipart.Part image = r.files.get("profile_image");
    if (image != null) setImage(account, image);
    String offer = r.param("incentive_offer_token");
    account.incentive = offer != null && offer.equals(incentiveOfferToken);
    accounts.put(account.id, account);

    JsonObject o = ok();
    o.addProperty("duplicate", false);
    o.add("features", features());
    return json(o);
  }

  private static void setImage(Account account, Multipart.Part image) {
    String type = imageType(image);
    if (type == null) {
      throw new ApiError(422, "Unsupported picture", "Profile pictures must be JPEG, PNG or GIF.");
    }
    account.image = image.body;
    account.imageType = type;
    account.imageVersion++;
  }

  /** The MIME type of an uploaded picture, from its bytes; null when it is not JPEG/PNG/GIF. */
  private static String imageType(Multipart.Part part) {
    byte[] b = part.body;
    if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
      return "image/png";
    }
    if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
    if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
    return null;
  }

  private static String extension(String type) {
    if ("image/png".equals(type)) return "png";
    if ("image/gif".equals(type)) return "gif";
    return "jpg";
  }

  private String profileImageUrl(Account account) {
    if (account.image == null) return null;
    return baseUrl() + "images/profiles/" + account.id + "/" + account.imageVersion + "."
        + extension(account.imageType);
  }

  private static JsonObject features() {
    JsonObject f = new JsonObject();
    f.addProperty("open_tabs", true);
    f.addProperty("payment_cards", true);
    f.addProperty("use_debug_menu", false);
    f.addProperty("sms", false);
    f.addProperty("variable_capture", true);
    f.addProperty("url_api", false);
    f.addProperty("square_pay", false);
    f.addProperty("background_capture", false);
    f.addProperty("close_tabs_immediately", false);
    f.addProperty("be_tab_merchant", false);
    f.addProperty("activate_post_signup", false);
    f.addProperty("activate_in_app", false);
    f.addProperty("use_android_iaa", false);
    f.addProperty("bank_link_post_signup_android", false);
    f.addProperty("bank_link_in_app_android", false);
    f.addProperty("use_wallet", false);
    f.addProperty("skip_signatures_for_small_payments", false);
    return f;
  }

  /** The {@code Images} JSON of the app's User: four URLs, smallest first. */
  static JsonObject imagesJson(String small, String medium, String large, String original) {
    JsonObject o = new JsonObject();
    o.addProperty("small_url", small);
    o.addProperty("medium_url", medium);
    o.addProperty("large_url", large);
    o.addProperty("original_url", original);
    return o;
  }

  private JsonObject userJson(Account account) {
    JsonObject o = new JsonObject();
    o.addProperty("id", account.id);
    o.addProperty("name", account.name);
    o.addProperty("email", account.email);
    String image = profileImageUrl(account);
    if (image != null) {
      o.addProperty("profile_image_square400_url", image);
      o.add("image", imagesJson(image, image, image, image));
    }
    o.addProperty("pin_set", false);
    if (account.twitter != null) o.addProperty("twitter", account.twitter);
    if (account.phone != null) o.addProperty("phone", account.phone);
    if (account.street1 != null) o.addProperty("street1", account.street1);
    if (account.street2 != null) o.addProperty("street2", account.street2);
    if (account.city != null) o.addProperty("city", account.city);
    if (account.state != null) o.addProperty("state", account.state);
    if (account.postalCode != null) o.addProperty("postal_code", account.postalCode);
    return o;
  }

  private static JsonObject sourceJson(Source source) {
    JsonObject o = new JsonObject();
    o.addProperty("id", source.id);
    o.addProperty("type", "card");
    o.addProperty("card_suffix", source.suffix);
    o.addProperty("card_brand", source.brand);
    o.addProperty("active", source.active);
    o.addProperty("origin", "in_app");
    return o;
  }

  private static JsonArray sourcesJson(Account account) {
    JsonArray a = new JsonArray();
    for (Source source : account.sources) a.add(sourceJson(source));
    return a;
  }

  private Response accountStatus(Request r) {
    Account account = session(r);
    JsonObject o = ok();
    o.add("user", userJson(account));
    JsonObject limits = new JsonObject();
    limits.addProperty("transaction_min_cents", 100);
    limits.addProperty("transaction_max_cents", 300000);
    o.add("limits", limits);
    o.add("features", features());
    JsonArray incentives = new JsonArray();
    if (account.incentive && !hasPaymentAfter(account, account.createdAt)) {
      JsonObject incentive = new JsonObject();
      incentive.addProperty("available_amount_cents", INCENTIVE_CENTS);
      incentive.addProperty("currency_code", "USD");
      incentive.addProperty("expires_at", iso(account.createdAt + FOUR_WEEKS_MS));
      incentive.addProperty("one_time_use", true);
      incentives.add(incentive);
    }
    o.add("incentives", incentives);
    o.add("notifications", account.notifications);
    JsonObject alerts = new JsonObject();
    alerts.addProperty("swipe_failures_before_initial_alert", 2);
    alerts.addProperty("swipe_failures_before_secondary_alert", 10000);
    o.add("onboarding_alerts", alerts);
    o.addProperty("contact_support_phone_number", "(415) 555-0100");
    o.add("payment_sources", sourcesJson(account));
    JsonObject preferences = new JsonObject();
    preferences.addProperty("tipping_enabled", false);
    preferences.addProperty("tipping_use_custom_percentages", false);
    preferences.add("tipping_custom_percentages", new JsonArray());
    preferences.addProperty("tax_enabled", false);
    preferences.addProperty("tax_rate", "0");
    preferences.addProperty("skip_signature", false);
    o.add("preferences", preferences);
    o.addProperty("bank_account_status", "none");
    return json(o);
  }

  private boolean hasPaymentAfter(Account account, long time) {
    for (Payment payment : payments) {
      if (payment.customerId.equals(account.id) && payment.completedAt >= time) return true;
    }
    return false;
  }

  private Response updateAccount(Request r) {
    Account account = session(r);
    boolean changed = false;
    if (r.params.containsKey("name")) {
      String name = r.param("name");
      if (name == null || name.trim().length() == 0) {
        throw new ApiError(422, "Missing your name", "Please enter your name.");
      }
      account.name = name.trim();
      changed = true;
    }
    Multipart.Part image = r.files.get("profile_image");
    if (image != null) {
      setImage(account, image);
      changed = true;
    }
    // The address form of account/update (not used by this app, accepted all the same).
    if (r.param("twitter") != null) account.twitter = r.param("twitter");
    if (r.param("phone_number") != null) account.phone = r.param("phone_number");
    if (r.param("street1") != null) account.street1 = r.param("street1");
    if (r.param("street2") != null) account.street2 = r.param("street2");
    if (r.param("city") != null) account.city = r.param("city");
    if (r.param("state") != null) account.state = r.param("state");
    if (r.param("postal_code") != null) account.postalCode = r.param("postal_code");
    changed |= r.param("twitter") != null || r.param("phone_number") != null
        || r.param("street1") != null || r.param("street2") != null || r.param("city") != null
        || r.param("state") != null || r.param("postal_code") != null;
    if (!changed) {
      throw new ApiError(400, "Nothing to update", "The request changed nothing.");
    }
    return json(ok());
  }

  private Response deliverPassword(Request r) {
    String email = required(r, "email", "an email address");
    Account account = accountByEmail(email);
    if (account == null) {
      throw new ApiError(404, "Unknown email", "No account uses " + email + ".");
    }
    JsonObject o = ok();
    o.addProperty("message", "We sent password reset instructions to " + account.email + ".");
    return json(o);
  }

  private Response incentive(Request r) {
    JsonObject o = ok();
    o.addProperty("geo_data_required", false);
    if (incentiveOfferToken != null) o.addProperty("incentive_offer_token", incentiveOfferToken);
    return json(o);
  }

  private static final String[][] FAQ = {
      {"how-paying-works", "How does paying by name work?",
          "Open a tab at a shop, give your name at the register, and the shop closes the tab."},
      {"which-cards", "Which cards can I use?",
          "Visa, MasterCard, American Express, Discover and JCB cards work."},
      {"cancel-tab", "How do I cancel a tab?",
          "Open the shop and tap the check-in button again before anything is added."},
      {"receipts", "Where are my receipts?",
          "Every payment shows in the shop's visit history."}};

  private Response faq(Request r) {
    String product = r.param("product");
    JsonObject o = ok();
    JsonArray list = new JsonArray();
    if ("card_case".equals(product)) {
      for (String[] entry : FAQ) {
        JsonObject item = new JsonObject();
        item.addProperty("title", entry[1]);
        item.addProperty("url", baseUrl() + "help/" + product + "/" + entry[0]);
        list.add(item);
      }
    }
    o.add("faq", list);
    return json(o);
  }

  private Response helpPage(Request r, String product, String slug) {
    for (String[] entry : FAQ) {
      if ("card_case".equals(product) && entry[0].equals(slug)) {
        return bytes("text/html; charset=UTF-8", utf8("<html><head><title>" + html(entry[1])
            + "</title></head><body><h1>" + html(entry[1]) + "</h1><p>" + html(entry[2])
            + "</p></body></html>"));
      }
    }
    throw new ApiError(404, "Not found", "No help page " + slug + ".");
  }

  private static String html(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // ---- Payment cards -------------------------------------------------------------------------

  private Response createPaymentSource(Request r) {
    Account account = session(r);
    String pan = required(r, "pan", "a card number").replaceAll("[ -]", "");
    String expiration = required(r, "expiration_date", "the expiration date");
    String securityCode = r.param("security_code");
    String postalCode = required(r, "postal_code", "the billing postal code");

    if (!pan.matches("\\d{12,19}") || !luhn(pan)) {
      throw new ApiError(422, "Card declined", "The card number is not valid.");
    }
    String brand = brand(pan);
    if (!expiration.matches("\\d{4}")) {
      throw new ApiError(422, "Card declined", "The expiration date must be given as YYMM.");
    }
    int year = 2000 + Integer.parseInt(expiration.substring(0, 2));
    int month = Integer.parseInt(expiration.substring(2));
    java.util.Calendar now = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    int thisYear = now.get(java.util.Calendar.YEAR);
    int thisMonth = now.get(java.util.Calendar.MONTH) + 1;
    if (month < 1 || month > 12) {
      throw new ApiError(422, "Card declined", "The expiration month is not valid.");
    }
    if (year < thisYear || (year == thisYear && month < thisMonth)) {
      throw new ApiError(422, "Card declined", "The card has expired.");
    }
    if (securityCode != null) {
      int length = brand.equals("american_express") ? 4 : 3;
      if (!securityCode.matches("\\d{" + length + "}")) {
        throw new ApiError(422, "Card declined", "The security code is not valid.");
      }
    }
    if (!POSTAL_CODE.matcher(postalCode).matches()) {
      throw new ApiError(422, "Card declined", "The postal code is not valid.");
    }

    for (Source source : account.sources) source.active = false;
    Source source = new Source(String.valueOf(nextSource++), brand,
        pan.substring(pan.length() - 4));
    account.sources.add(source);
    JsonObject o = ok();
    o.add("entities", sourcesJson(account));
    return json(o);
  }

  static boolean luhn(String digits) {
    int sum = 0;
    boolean twice = false;
    for (int i = digits.length() - 1; i >= 0; i--) {
      int d = digits.charAt(i) - '0';
      if (twice) {
        d *= 2;
        if (d > 9) d -= 9;
      }
      sum += d;
      twice = !twice;
    }
    return sum % 10 == 0;
  }

  /** The app's brand name (see CardBrands) for a card number. */
  static String brand(String pan) {
    int two = Integer.parseInt(pan.substring(0, 2));
    int three = Integer.parseInt(pan.substring(0, 3));
    int four = Integer.parseInt(pan.substring(0, 4));
    if (two == 34 || two == 37) return "american_express";
    if (pan.startsWith("4")) return "visa";
    if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "mastercard";
    if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) return "discover";
    if ((three >= 300 && three <= 305) || two == 36 || two == 38) return "discover_diners";
    if (two == 35) return "jcb";
    return "unknown";
  }

  private Response removePaymentSource(Request r, String id) {
    Account account = session(r);
    for (Iterator<Source> it = account.sources.iterator(); it.hasNext(); ) {
      if (it.next().id.equals(id)) {
        it.remove();
        return json(ok());
      }
    }
    throw new ApiError(404, "Unknown card", "There is no card " + id + " on this account.");
  }

  // ---- Merchants -----------------------------------------------------------------------------

  private Seed.Merchant merchantByTokenOrNull(String token) {
    for (Seed.Merchant m : merchants) {
      if (m.token.equals(token)) return m;
    }
    return null;
  }

  private JsonArray merchantsJson(List<Seed.Merchant> list, int limit) {
    JsonArray a = new JsonArray();
    for (int i = 0; i < list.size() && i < limit; i++) {
      a.add(Seed.merchantJson(list.get(i), baseUrl()));
    }
    return a;
  }

  /** Merchants ordered by distance from the request's Geo-Position, or by name without one. */
  private List<Seed.Merchant> ordered(Request r, List<Seed.Merchant> list) {
    List<Seed.Merchant> sorted = new ArrayList<Seed.Merchant>(list);
    double[] position = geoPosition(r.header("Geo-Position"));
    if (position == null) {
      Collections.sort(sorted, new Comparator<Seed.Merchant>() {
        @Override public int compare(Seed.Merchant a, Seed.Merchant b) {
          return a.name.compareToIgnoreCase(b.name);
        }
      });
    } else {
      sortByDistance(sorted, position[0], position[1]);
    }
    return sorted;
  }

  private static void sortByDistance(List<Seed.Merchant> list, final double lat,
      final double lng) {
    Collections.sort(list, new Comparator<Seed.Merchant>() {
      @Override public int compare(Seed.Merchant a, Seed.Merchant b) {
        return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
      }
    });
  }

  /** The first two numbers of a Geo-Position header ({@code lat;lng;alt ...}), or null. */
  static double[] geoPosition(String header) {
    if (header == null) return null;
    String[] parts = header.split(";");
    if (parts.length < 2) return null;
    try {
      return new double[] {Double.parseDouble(parts[0].trim()),
          Double.parseDouble(parts[1].trim().split(" ")[0])};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static double distance(Seed.Merchant m, double lat, double lng) {
    double dLat = m.latitude - lat;
    double dLng = (m.longitude - lng) * Math.cos(Math.toRadians(lat));
    return dLat * dLat + dLng * dLng;
  }

  private static boolean matches(Seed.Merchant m, String query) {
    if (query == null || query.trim().length() == 0) return true;
    String text = (m.name + " " + m.bio + " " + m.street1 + " " + m.city + " " + m.twitter)
        .toLowerCase(Locale.US);
    for (String word : query.toLowerCase(Locale.US).trim().split("\\s+")) {
      if (!text.contains(word)) return false;
    }
    return true;
  }

  private Response homeView(Request r) {
    int limit = r.intParam("limit", 10);
    int curatedLimit = r.intParam("curated_limit", 5);
    List<Seed.Merchant> all = ordered(r, merchants);
    List<Seed.Merchant> curated = new ArrayList<Seed.Merchant>();
    for (Seed.Merchant m : all) {
      if (m.curated) curated.add(m);
    }
    JsonObject o = ok();
    o.add("entities", merchantsJson(all, limit));
    o.add("curated", merchantsJson(curated, curatedLimit));
    return json(o);
  }

  private Response relevant(Request r) {
    int limit = r.intParam("limit", 15);
    String query = r.param("q");
    List<Seed.Merchant> found = new ArrayList<Seed.Merchant>();
    for (Seed.Merchant m : ordered(r, merchants)) {
      if (matches(m, query)) found.add(m);
    }
    JsonObject o = ok();
    o.add("entities", merchantsJson(found, limit));
    o.add("curated", new JsonArray());
    return json(o);
  }

  private Response mapView(Request r) {
    String box = r.param("box");
    double[] b = new double[4];
    String[] parts = box == null ? new String[0] : box.split(",");
    try {
      if (parts.length != 4) throw new NumberFormatException();
      for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(parts[i].trim());
    } catch (NumberFormatException e) {
      throw new ApiError(400, "Bad request",
          "box must be swLng,swLat,neLng,neLat, not " + box + ".");
    }
    double swLng = b[0], swLat = b[1], neLng = b[2], neLat = b[3];
    String query = r.param("q");
    int limit = r.intParam("limit", 20);
    List<Seed.Merchant> inside = new ArrayList<Seed.Merchant>();
    for (Seed.Merchant m : merchants) {
      boolean inLat = m.latitude >= swLat && m.latitude <= neLat;
      boolean inLng = swLng <= neLng
          ? m.longitude >= swLng && m.longitude <= neLng
          : m.longitude >= swLng || m.longitude <= neLng; // box across the 180th meridian
      if (inLat && inLng && matches(m, query)) inside.add(m);
    }
    sortByDistance(inside, (swLat + neLat) / 2, (swLng + neLng) / 2);
    JsonObject o = ok();
    o.add("entities", merchantsJson(inside, limit));
    o.add("suggestions", new JsonArray());
    return json(o);
  }

  private Response merchantById(Request r, String id) {
    Seed.Merchant m = merchant(id);
    if (m == null) throw new ApiError(404, "Unknown merchant", "There is no merchant " + id + ".");
    return json(Seed.merchantJson(m, baseUrl()));
  }

  private Response merchantByToken(Request r, String token) {
    Seed.Merchant m = merchantByTokenOrNull(token);
    if (m == null) {
      throw new ApiError(404, "Unknown merchant", "There is no merchant at " + token + ".");
    }
    JsonObject o = ok();
    o.add("entity", Seed.merchantJson(m, baseUrl()));
    return json(o);
  }

  private Response placePage(Request r, String token) {
    Seed.Merchant m = merchantByTokenOrNull(token);
    if (m == null) {
      throw new ApiError(404, "Unknown merchant", "There is no merchant at " + token + ".");
    }
    // The menu: every item this merchant's register has rung up so far, once each.
    Map<String, Integer> menu = new LinkedHashMap<String, Integer>();
    for (Tab tab : tabs.values()) {
      if (!tab.merchantId.equals(m.id)) continue;
      for (Item item : tab.items) menu.put(item.name, item.priceCents);
    }
    StringBuilder page = new StringBuilder();
    page.append("<html><head><title>").append(html(m.name)).append("</title></head><body>");
    page.append("<h1>").append(html(m.name)).append("</h1><p>").append(html(m.bio)).append("</p>");
    page.append("<p>").append(html(m.street1)).append(", ").append(html(m.city)).append("</p>");
    page.append("<ul>");
    for (Map.Entry<String, Integer> e : menu.entrySet()) {
      page.append("<li>").append(html(e.getKey())).append(" ")
          .append(String.format(Locale.US, "$%d.%02d", e.getValue() / 100, e.getValue() % 100))
          .append("</li>");
    }
    page.append("</ul></body></html>");
    return bytes("text/html; charset=UTF-8", utf8(page.toString()));
  }

  // ---- Favourite cards -----------------------------------------------------------------------

  private static JsonObject cardJson(Card card) {
    JsonObject o = new JsonObject();
    o.addProperty("id", card.id);
    o.addProperty("merchant_id", card.merchantId);
    o.addProperty("geofence", card.geofence);
    return o;
  }

  private Response merchantCards(Request r) {
    Account account = session(r);
    JsonArray a = new JsonArray();
    for (Card card : account.cards.values()) a.add(cardJson(card));
    JsonObject o = ok();
    o.add("entities", a);
    return json(o);
  }

  private Response merchantCardUsers(Request r) {
    Account account = session(r);
    JsonArray a = new JsonArray();
    for (Card card : account.cards.values()) {
      Seed.Merchant m = merchant(card.merchantId);
      if (m != null) a.add(Seed.merchantJson(m, baseUrl()));
    }
    JsonObject o = ok();
    o.add("entities", a);
    o.add("curated", new JsonArray());
    return json(o);
  }

  private Response putMerchantCard(Request r, String id) {
    Account account = session(r);
    String merchantId;
    boolean geofence;
    if (r.json != null && r.json.isJsonObject()) {
      JsonObject body = r.json.getAsJsonObject();
      JsonObject entity = body.has("entity") && body.get("entity").isJsonObject()
          ? body.getAsJsonObject("entity") : body;
      merchantId = entity.has("merchant_id") && !entity.get("merchant_id").isJsonNull()
          ? entity.get("merchant_id").getAsString() : null;
      geofence = entity.has("geofence") && !entity.get("geofence").isJsonNull()
          && entity.get("geofence").getAsBoolean();
    } else {
      merchantId = r.param("merchant_id");
      geofence = r.boolParam("geofence");
    }
    if (merchantId == null) {
      throw new ApiError(400, "Bad request", "The card has no merchant_id.");
    }
    if (merchant(merchantId) == null) {
      throw new ApiError(404, "Unknown merchant", "There is no merchant " + merchantId + ".");
    }
    // One card per merchant: a card kept again under a new id replaces the old one.
    for (Iterator<Card> it = account.cards.values().iterator(); it.hasNext(); ) {
      Card other = it.next();
      if (other.merchantId.equals(merchantId) && !other.id.equals(id)) it.remove();
    }
    Card card = new Card(id, merchantId, geofence);
    account.cards.put(id, card);
    JsonObject o = ok();
    o.add("entity", cardJson(card));
    return json(o);
  }

  private Response deleteMerchantCard(Request r, String id) {
    Account account = session(r);
    Card card = account.cards.remove(id);
    JsonObject o = ok();
    if (card != null) {
      o.add("entity", cardJson(card));
    } else {
      JsonObject entity = new JsonObject();
      entity.addProperty("id", id);
      entity.addProperty("geofence", false);
      o.add("entity", entity);
    }
    return json(o);
  }

  // ---- Tabs ----------------------------------------------------------------------------------

  private Tab openTab(String accountId, String merchantId) {
    for (Tab tab : tabs.values()) {
      if (tab.customerId.equals(accountId) && tab.merchantId.equals(merchantId)
          && tab.status.equals("open")) {
        return tab;
      }
    }
    return null;
  }

  private Tab ownTab(Account account, String id) {
    Tab tab = id == null ? null : tabs.get(id);
    if (tab == null || !tab.customerId.equals(account.id)) {
      throw new ApiError(404, "Unknown tab", "There is no tab " + id + " on this account.");
    }
    return tab;
  }

  private JsonObject itemJson(Item item) {
    JsonObject o = new JsonObject();
    o.addProperty("item_id", item.id);
    o.addProperty("item_version", "1");
    o.addProperty("quantity", item.quantity);
    o.addProperty("price_cents", item.priceCents);
    o.addProperty("tax_cents", item.taxCents);
    o.addProperty("currency_code", "USD");
    o.addProperty("name", item.name);
    if (item.description != null) o.addProperty("description", item.description);
    o.addProperty("created_at", iso(item.createdAt));
    return o;
  }

  private JsonArray itemsJson(Tab tab) {
    JsonArray a = new JsonArray();
    for (Item item : tab.items) a.add(itemJson(item));
    return a;
  }

  private JsonObject tabJson(Tab tab) {
    JsonObject o = ok();
    o.addProperty("id", tab.id);
    o.addProperty("customer_agreed", true);
    o.addProperty("merchant_agreed", !tab.items.isEmpty());
    o.addProperty("amount_cents", tab.amount());
    o.addProperty("authorized_amount_cents", tab.amount());
    o.addProperty("subtotal_amount_cents", tab.subtotal());
    o.addProperty("remaining_incentive_amount_cents", 0);
    o.addProperty("tax_cents", tab.tax());
    o.addProperty("tip_amount_cents", 0);
    o.add("tipping_options", new JsonArray());
    o.add("merchant", Seed.merchantJson(merchant(tab.merchantId), baseUrl()));
    o.add("customer", userJson(accounts.get(tab.customerId)));
    o.add("itemizations", itemsJson(tab));
    o.addProperty("created_at", iso(tab.createdAt));
    if (tab.closedAt != 0) o.addProperty("closed_at", iso(tab.closedAt));
    o.addProperty("status", tab.status);
    o.addProperty("regular_customer", false);
    return o;
  }

  private Response openTab(Request r) {
    Account account = session(r);
    String merchantId = r.param("merchant_id");
    if (merchantId == null || merchant(merchantId) == null) {
      throw new ApiError(404, "Unknown merchant", "There is no merchant " + merchantId + ".");
    }
    if (account.activeSource() == null) {
      throw new ApiError(422, "No card on file", "Add a payment card before opening a tab.");
    }
    Tab tab = openTab(account.id, merchantId);
    boolean duplicate = tab != null;
    if (tab == null) {
      tab = new Tab(String.valueOf(nextTab++), account.id, merchantId, r.boolParam("auto_tab"),
          System.currentTimeMillis());
      tabs.put(tab.id, tab);
    }
    JsonObject o = ok();
    o.addProperty("id", tab.id);
    o.addProperty("duplicate", duplicate);
    return json(o);
  }

  private Response tabStatus(Request r, String id) {
    Tab tab = ownTab(session(r), id);
    // A closed tab with a payment moves on one step with each poll: closed, processing, settled.
    if (tab.status.equals("closed")) {
      tab.status = "processing";
    } else if (tab.status.equals("processing")) {
      tab.status = "settled";
    }
    return json(tabJson(tab));
  }

  private Response openTabs(Request r) {
    Account account = session(r);
    if (!"customer".equals(r.param("as"))) {
      throw new ApiError(400, "Bad request", "Only as=customer is served.");
    }
    JsonArray a = new JsonArray();
    for (Tab tab : tabs.values()) {
      if (tab.customerId.equals(account.id) && tab.status.equals("open")) a.add(tabJson(tab));
    }
    JsonObject o = ok();
    o.add("entities", a);
    return json(o);
  }

  private Response closeTab(Request r) {
    Account account = session(r);
    Tab tab = ownTab(account, r.param("id"));
    if (tab.status.equals("open")) close(tab);
    JsonObject o = tabJson(tab);
    if (tab.paymentId != null) o.addProperty("payment_id", tab.paymentId);
    return json(o);
  }

  /**
   * Ends an open tab: without items it is cancelled (settled at zero); with items it is paid with
   * the account's active card, or declined when there is none.
   */
  private void close(Tab tab) {
    long now = System.currentTimeMillis();
    tab.closedAt = now;
    if (tab.items.isEmpty()) {
      tab.status = "settled";
      return;
    }
    Source source = accounts.get(tab.customerId).activeSource();
    if (source == null) {
      tab.status = "declined";
      return;
    }
    Payment payment = new Payment(String.valueOf(nextPayment++), tab.customerId, tab.merchantId,
        tab.id, source.brand, source.suffix, now);
    payments.add(payment);
    tab.paymentId = payment.id;
    tab.status = "closed";
  }

  private Tab addItem(String tabId, String name, String description, int priceCents, int quantity,
      Integer taxCents) {
    Tab tab = tabs.get(tabId);
    if (tab == null) throw new ApiError(404, "Unknown tab", "There is no tab " + tabId + ".");
    if (!tab.status.equals("open")) {
      throw new ApiError(409, "Tab closed", "Tab " + tabId + " is " + tab.status + ".");
    }
    if (name == null || name.trim().length() == 0) {
      throw new ApiError(400, "Bad request", "An item needs a name.");
    }
    if (priceCents < 0 || quantity < 1) {
      throw new ApiError(400, "Bad request", "price_cents must be >= 0 and quantity >= 1.");
    }
    int tax = taxCents != null ? taxCents
        : (int) Math.round(priceCents * (double) quantity
            * merchant(tab.merchantId).taxBasisPoints / 10000.0);
    tab.items.add(new Item(String.valueOf(nextItem++), name.trim(), description, quantity,
        priceCents, tax, System.currentTimeMillis()));
    return tab;
  }

  private Response registerAddsItem(Request r, String tabId) {
    String tax = r.param("tax_cents");
    Tab tab = addItem(tabId, r.param("name"), r.param("description"),
        r.intParam("price_cents", -1), r.intParam("quantity", 1),
        tax == null ? null : Integer.valueOf(r.intParam("tax_cents", 0)));
    return json(tabJson(tab));
  }

  // ---- Payments ------------------------------------------------------------------------------

  private JsonObject paymentJson(Payment payment) {
    Tab tab = tabs.get(payment.tabId);
    Seed.Merchant m = merchant(payment.merchantId);
    JsonObject o = new JsonObject();
    o.addProperty("id", payment.id);
    o.addProperty("type", "tab");
    o.addProperty("card_brand", payment.cardBrand);
    o.addProperty("card_authorization_status",
        tab.status.equals("settled") ? "captured" : "pending");
    o.addProperty("time_completed", iso(payment.completedAt));
    o.addProperty("description", "Tab at " + m.name);
    o.addProperty("receipt_number", "R" + payment.id);
    o.addProperty("pan_suffix", payment.panSuffix);
    o.addProperty("amount_cents", tab.amount());
    o.addProperty("tip_amount_cents", 0);
    o.addProperty("tax_cents", tab.tax());
    o.add("merchant", Seed.merchantJson(m, baseUrl()));
    o.add("tab", tabJson(tab));
    o.add("itemizations", itemsJson(tab));
    return o;
  }

  private Response listPayments(Request r) {
    Account account = session(r);
    if (!"customer".equals(r.param("as"))) {
      throw new ApiError(400, "Bad request", "Only as=customer is served.");
    }
    int limit = r.intParam("limit", 15);
    String merchantId = r.param("merchant_id");
    String before = r.param("before");
    List<Payment> mine = new ArrayList<Payment>();
    for (int i = payments.size() - 1; i >= 0; i--) { // newest first
      Payment payment = payments.get(i);
      if (!payment.customerId.equals(account.id)) continue;
      if (merchantId != null && !payment.merchantId.equals(merchantId)) continue;
      mine.add(payment);
    }
    int start = 0;
    if (before != null) {
      start = mine.size();
      for (int i = 0; i < mine.size(); i++) {
        if (mine.get(i).id.equals(before)) start = i + 1;
      }
    }
    JsonArray a = new JsonArray();
    for (int i = start; i < mine.size() && i < start + limit; i++) a.add(paymentJson(mine.get(i)));
    JsonObject o = ok();
    o.add("entities", a);
    return json(o);
  }

  // ---- Logs and error notices ----------------------------------------------------------------

  private Response log(Request r) {
    String contentType = r.contentType();
    String boundary = contentType == null ? null : Multipart.headerParam(contentType, "boundary");
    int stored = 0;
    if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("multipart/")
        && boundary != null) {
      for (Multipart.Part part : Multipart.parse(r.body, boundary)) {
        logEntries.add(new LogEntry(part.header("X-Category"), part.contentType(), part.headers,
            part.text()));
        stored++;
      }
    } else {
      logEntries.add(new LogEntry(r.header("X-Category"), contentType, r.headers(),
          new String(r.body, java.nio.charset.StandardCharsets.UTF_8)));
      stored++;
    }
    JsonObject o = ok();
    o.addProperty("stored", stored);
    return json(o);
  }

  /**
   * Any api-key that is present is accepted and the notice is stored, whereas the Hoptoad service
   * checks the key against a project and refuses a notice whose key belongs to none.
   */
  private Response hoptoad(Request r) {
    String xml = new String(r.body, java.nio.charset.StandardCharsets.UTF_8);
    Document doc;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
    } catch (Exception e) {
      return new Response(422, "application/xml; charset=UTF-8",
          utf8("<errors><error>Not a notice: " + html(String.valueOf(e.getMessage()))
              + "</error></errors>"));
    }
    String apiKey = text(doc, "api-key");
    if (!"notice".equals(doc.getDocumentElement().getNodeName()) || apiKey == null) {
      return new Response(422, "application/xml; charset=UTF-8",
          utf8("<errors><error>A notice needs an api-key.</error></errors>"));
    }
    String errorClass = null;
    String message = null;
    NodeList errors = doc.getElementsByTagName("error");
    if (errors.getLength() > 0) {
      org.w3c.dom.Element error = (org.w3c.dom.Element) errors.item(0);
      errorClass = childText(error, "class");
      message = childText(error, "message");
    }
    hoptoadNotices.add(new HoptoadNotice(xml, apiKey, errorClass, message));
    int id = hoptoadNotices.size();
    return new Response(200, "application/xml; charset=UTF-8",
        utf8("<notice><id>" + id + "</id><url>" + baseUrl() + "notices/" + id
            + "</url></notice>"));
  }

  private static String text(Document doc, String tag) {
    NodeList list = doc.getElementsByTagName(tag);
    return list.getLength() == 0 ? null : list.item(0).getTextContent();
  }

  private static String childText(org.w3c.dom.Element parent, String tag) {
    NodeList list = parent.getElementsByTagName(tag);
    return list.getLength() == 0 ? null : list.item(0).getTextContent();
  }

  // ---- Images --------------------------------------------------------------------------------

  private Response merchantImage(Request r, String merchantId, String file) {
    Seed.Merchant m = merchant(merchantId);
    int[] size = size(file.endsWith(".png") ? file.substring(0, file.length() - 4) : null);
    if (m == null || size == null) {
      throw new ApiError(404, "Not found", "No image " + merchantId + "/" + file + ".");
    }
    return bytes("image/png", Png.framed(size[0], size[1], m.rgb()));
  }

  /** Reads {@code WxH} with both sides 1..1280, else null. */
  private static int[] size(String text) {
    if (text == null || !text.matches("\\d{1,4}x\\d{1,4}")) return null;
    String[] parts = text.split("x");
    int w = Integer.parseInt(parts[0]);
    int h = Integer.parseInt(parts[1]);
    if (w < 1 || h < 1 || w > 1280 || h > 1280) return null;
    return new int[] {w, h};
  }

  private Response profileImage(Request r, String accountId) {
    Account account = accounts.get(accountId);
    if (account == null || account.image == null) {
      throw new ApiError(404, "Not found", "No profile picture for " + accountId + ".");
    }
    return bytes(account.imageType, account.image);
  }

  private Response twitterImage(Request r, String file) {
    String screenName = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
    Seed.Merchant m = merchantByTwitter(screenName);
    int rgb = m != null ? m.rgb() : Png.mix(screenName.hashCode() & 0xffffff, 0x808080, 0.5);
    return bytes("image/png", Png.framed(48, 48, rgb));
  }

  /**
   * Every parameter but size and scale is ignored, so center, zoom and markers do not change the
   * picture. A missing or unreadable size falls back to 200x200 here, where Google Static Maps
   * requires size and refuses a request without it. Here both sides are capped at 1280 after
   * scaling, so a size of 900x900 at scale 2 gives 1280x1280.
   */
  private Response staticMap(Request r) {
    int[] size = size(r.param("size"));
    if (size == null) size = new int[] {200, 200};
    int scale = r.intParam("scale", 1) == 2 ? 2 : 1;
    int w = Math.min(1280, size[0] * scale);
    int h = Math.min(1280, size[1] * scale);
    return bytes("image/png", Png.map(w, h));
  }

  // ---- Twitter -------------------------------------------------------------------------------

  private Seed.Merchant merchantByTwitter(String screenName) {
    for (Seed.Merchant m : merchants) {
      if (m.twitter.equalsIgnoreCase(screenName)) return m;
    }
    return null;
  }

  private static String tweetDate(String pattern, long time) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }

  private long tweetTime(Seed.SeedTweet tweet) {
    return startedAt - tweet.minutesAgo * 60000L;
  }

  private static String twitterUserId(String screenName) {
    return String.valueOf(100000L + (screenName.toLowerCase(Locale.US).hashCode() & 0x7fffffff));
  }

  private static final Comparator<Seed.SeedTweet> NEWEST_FIRST =
      new Comparator<Seed.SeedTweet>() {
        @Override public int compare(Seed.SeedTweet a, Seed.SeedTweet b) {
          return a.minutesAgo - b.minutesAgo;
        }
      };

  /**
   * Only the Twitter names of seeded merchants are known here. Any other name, even one that
   * exists on Twitter, gets the code 34 error. Paging parameters such as since_id, max_id and page
   * are ignored, so a call always starts at the newest seeded tweet.
   */
  private Response twitterTimeline(Request r) {
    String screenName = r.param("screen_name");
    Seed.Merchant m = screenName == null ? null : merchantByTwitter(screenName);
    if (m == null) {
      JsonObject error = new JsonObject();
      error.addProperty("message", "Sorry, that page does not exist");
      error.addProperty("code", 34);
      JsonArray errors = new JsonArray();
      errors.add(error);
      JsonObject o = new JsonObject();
      o.add("errors", errors);
      return json(404, o);
    }
    int count = Math.max(1, Math.min(200, r.intParam("count", 20)));
    List<Seed.SeedTweet> list = new ArrayList<Seed.SeedTweet>(m.tweets);
    Collections.sort(list, NEWEST_FIRST);
    JsonArray a = new JsonArray();
    for (int i = 0; i < list.size() && i < count; i++) {
      Seed.SeedTweet t = list.get(i);
      JsonObject user = new JsonObject();
      user.addProperty("id_str", twitterUserId(t.screenName));
      user.addProperty("name", t.userName);
      user.addProperty("screen_name", t.screenName);
      user.addProperty("profile_image_url", baseUrl() + "images/twitter/" + t.screenName + ".png");
      JsonObject o = new JsonObject();
      o.addProperty("created_at", tweetDate("EEE MMM dd HH:mm:ss Z yyyy", tweetTime(t)));
      o.addProperty("id_str", t.id);
      o.addProperty("text", t.text);
      o.add("user", user);
      a.add(o);
    }
    return json(a);
  }

  /**
   * The whole trimmed query is matched as one case-insensitive substring of the tweet text, so
   * "open tab" finds only tweets holding that exact run of characters. Twitter search instead
   * matches each word anywhere in a tweet and understands operators. Only rpp limits the results
   * here; since_id and page are ignored.
   */
  private Response twitterSearch(Request r) {
    String query = r.param("q");
    if (query == null || query.trim().length() == 0) {
      JsonObject o = new JsonObject();
      o.addProperty("error", "You must enter a query.");
      return json(403, o);
    }
    int rpp = Math.max(1, Math.min(100, r.intParam("rpp", 15)));
    String needle = query.trim().toLowerCase(Locale.US);
    List<Seed.SeedTweet> all = new ArrayList<Seed.SeedTweet>(customerTweets);
    for (Seed.Merchant m : merchants) all.addAll(m.tweets);
    List<Seed.SeedTweet> found = new ArrayList<Seed.SeedTweet>();
    for (Seed.SeedTweet t : all) {
      if (t.text.toLowerCase(Locale.US).contains(needle)) found.add(t);
    }
    Collections.sort(found, NEWEST_FIRST);
    JsonArray results = new JsonArray();
    for (int i = 0; i < found.size() && i < rpp; i++) {
      Seed.SeedTweet t = found.get(i);
      JsonObject o = new JsonObject();
      o.addProperty("created_at", tweetDate("EEE, dd MMM yyyy HH:mm:ss Z", tweetTime(t)));
      o.addProperty("from_user", t.screenName);
      o.addProperty("from_user_id_str", twitterUserId(t.screenName));
      o.addProperty("from_user_name", t.userName);
      o.addProperty("id_str", t.id);
      o.addProperty("profile_image_url", baseUrl() + "images/twitter/" + t.screenName + ".png");
      o.addProperty("text", t.text);
      results.add(o);
    }
    JsonObject o = new JsonObject();
    o.add("results", results);
    o.addProperty("query", query);
    o.addProperty("results_per_page", rpp);
    return json(o);
  }
}
