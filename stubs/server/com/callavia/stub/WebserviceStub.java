// Stand-in for the site's webservice, which can't be had here (compiled with the tests). HTTPS on
// 127.0.0.1 with the self-signed localhost certificate in stubs/server/localhost.p12; every call
// but the public live feed needs the API credentials that APIService's URLs carry. Users, tokens,
// login keys, asset lists, push registrations and topics, video markers and entitlements live in
// memory; the site's content comes from the JSON file it is given. Errors are 4xx with a JSON body.
package com.callavia.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceStub implements AutoCloseable {
  private static final String CREDENTIALS = "Basic " + Base64.getEncoder().encodeToString("API_USER:API_SECRET".getBytes(UTF_8));
  private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
  /** The live video schedule, an XML feed that needs no credentials. */
  public static final String FEED = "live/schedule.xml";

  private final JSONObject content;
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, User> tokens = new HashMap<>();
  private final Map<String, User> keys = new HashMap<>();
  private final Map<String, Set<String>> devices = new HashMap<>();
  private HttpsServer server;

  private static class User {
    String id, email, password, screenName;
    final Set<String> services = new TreeSet<>();
    final Map<String, Long> markers = new HashMap<>();
    final Map<String, Set<String>> lists = new LinkedHashMap<>();
  }

  private static class Fail extends Exception {
    final int status;

    Fail(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  public WebserviceStub(Path contentFile) throws IOException, JSONException {
    content = new JSONObject(new String(Files.readAllBytes(contentFile), UTF_8));
  }

  public void start() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
      keyStore.load(in, KEYSTORE_PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, KEYSTORE_PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  public String baseUrl() {
    return "https://localhost:" + server.getAddress().getPort() + "/";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** The key of the last instant-login mail sent to this email, which can't be sent from here. */
  public synchronized String loginKey(String email) {
    return keys.entrySet().stream().filter(e -> e.getValue().email.equals(email)).map(Map.Entry::getKey).findFirst().orElse(null);
  }

  /** The site's subscription desk: gives the user a service. */
  public synchronized void grant(String email, String service) {
    users.get(email).services.add(service);
  }

  public synchronized Long marker(String email, String assetId) {
    return users.get(email).markers.get(assetId);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String body;
    try {
      try {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(tncms/)?(webservice/v1/)?", "").replaceAll("/$", "");
        Map<String, String> p = params(exchange);
        if (path.equals(FEED)) {
          body = feed();
        } else if (!CREDENTIALS.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"webservice\"");
          throw new Fail(401, "API credentials required");
        } else {
          body = answer(path, p).toString();
        }
      } catch (Fail f) {
        status = f.status;
        body = new JSONObject().put("error", f.getMessage()).toString();
      }
    } catch (JSONException | RuntimeException e) {
      status = 500;
      body = "{\"error\": \"" + e + "\"}";
    }
    byte[] bytes = body.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "application/xml" : "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The query and the form body, decoded. */
  private static Map<String, String> params(HttpExchange exchange) throws IOException {
    Map<String, String> p = new HashMap<>();
    String query = exchange.getRequestURI().getRawQuery();
    String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
      if (!pair.isEmpty()) {
        String[] kv = pair.split("=", 2);
        p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
      }
    }
    return p;
  }

  private Object answer(String path, Map<String, String> p) throws Fail, JSONException {
    switch (path) {
      case "user/create": {
        String email = p.getOrDefault("email", ""), password = p.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) {
          throw new Fail(400, "email and password are required");
        }
        if (users.containsKey(email)) {
          throw new Fail(409, "email already registered");
        }
        User u = new User();
        u.id = String.valueOf(users.size() + 1);
        u.email = email;
        u.password = password;
        u.screenName = email.split("@")[0];
        users.put(email, u);
        JSONObject created = account(u);
        return "true".equals(p.get("return_auth")) ? created.put("authtoken", login(u)) : created;
      }
      case "user/authenticate": {
        User u = p.containsKey("key") ? keys.remove(p.get("key")) : users.get(p.get("user"));
        if (u == null || !p.containsKey("key") && !u.password.equals(p.get("password"))) {
          throw new Fail(401, p.containsKey("key") ? "unknown or spent login key" : "wrong user name or password");
        }
        return account(u).put("authtoken", login(u));
      }
      case "user/send_instant_login_email": {
        User u = users.get(p.get("user"));
        if (u == null) {
          throw new Fail(404, "no such user");
        }
        keys.values().remove(u);
        keys.put(UUID.randomUUID().toString(), u);
        return new JSONObject().put("sent", u.email);
      }
      case "user/check":
      case "user/get":
        return account(user(p));
      case "user/logout":
        user(p);
        tokens.remove(p.get("authtoken"));
        return JSONObject.quote("logged out");
      case "user/change_screen_name":
        return account(change(p, "screen_name")).put("changed", "screen_name");
      case "user/change_password":
        return account(change(p, "password")).put("changed", "password");
      case "user/get_public_profile":
        return found(content.getJSONObject("authors").optJSONObject(p.getOrDefault("user", "")), "user");
      case "editorial/get":
        return asset(p.get("id"));
      case "editorial/search":
        return search(p);
      case "app/profile_versions":
        return found(content.getJSONObject("profiles").optJSONObject(p.getOrDefault("id", "")), "app profile");
      case "eedition/list_publications":
        return content.getJSONArray("publications");
      case "eedition/list_editions":
        return new JSONArray(items("editions", "pub_id", p.get("pub_id")));
      case "eedition/list_pages":
        return new JSONObject().put("edition_id", p.get("edition_id")).put("pages", new JSONArray(items("pages", "edition_id", p.get("edition_id"))));
      case "eedition/get_page":
        return found(items("pages", "id", p.get("page_id")).stream().findFirst().orElse(null), "page");
      case "eedition/mergepdf": {
        List<JSONObject> edition = items("editions", "id", p.get("uuid"));
        found(edition.isEmpty() ? null : edition.get(0), "edition");
        return new JSONObject().put("uuid", p.get("uuid")).put("pages", items("pages", "edition_id", p.get("uuid")).size())
                .put("url", baseUrl() + "eedition/" + p.get("uuid") + ".pdf");
      }
      case "access/rules":
        if (!"app".equals(p.get("type"))) {
          throw new Fail(400, "unknown rule type");
        }
        return content.getJSONObject("rules");
      case "access/user":
        return new JSONObject().put("entitlements", new JSONArray(user(p).services));
      case "app/purchase":
        if (!"verify".equals(p.get("action"))) {
          throw new Fail(400, "unknown action");
        }
        // Billing is a stand-in: no purchase is ever paid.
        return new JSONObject().put("product_id", p.get("product_id")).put("valid", false).put("status", "unpaid");
      case "video/set_marker": {
        User u = user(p);
        u.markers.put(p.get("asset_id"), Long.parseLong(p.get("seconds")));
        return new JSONObject().put("asset_id", p.get("asset_id")).put("seconds", u.markers.get(p.get("asset_id")));
      }
      case "assetlist/add_asset":
      case "assetlist/remove_asset": {
        User u = user(p);
        String id = asset(p.get("asset")).getString("id");
        Set<String> list = u.lists.computeIfAbsent(p.getOrDefault("list", ""), k -> new TreeSet<>());
        if (path.endsWith("add_asset") ? !list.add(id) : !list.remove(id)) {
          throw new Fail(409, path.endsWith("add_asset") ? "asset already in list" : "asset not in list");
        }
        return new JSONObject().put("list", p.get("list")).put("assets", list.size());
      }
      case "assetlist/get_lists":
        return new JSONObject().put("results", new JSONArray(user(p).lists.keySet()));
      case "assetlist/get_assets": {
        JSONArray results = new JSONArray();
        for (String id : user(p).lists.getOrDefault(p.get("list"), Collections.emptySet())) {
          results.put(asset(id));
        }
        return new JSONObject().put("results", results);
      }
      case "app/notification":
        return notification(p);
      default:
        throw new Fail(404, "no such endpoint: " + path);
    }
  }

  private Object notification(Map<String, String> p) throws Fail, JSONException {
    String token = p.getOrDefault("token", "");
    if ("register".equals(p.get("action"))) {
      if (token.isEmpty()) {
        throw new Fail(400, "token required");
      }
      devices.putIfAbsent(token, new TreeSet<>());
    }
    Set<String> topics = devices.get(token);
    if (topics == null) {
      throw new Fail(404, "token not registered");
    }
    switch (p.getOrDefault("action", "")) {
      case "register":
      case "list_topics":
        break;
      case "subscribe":
        topics.add(p.get("topic"));
        break;
      case "unsubscribe":
        topics.remove(p.get("topic"));
        break;
      default:
        throw new Fail(400, "unknown action");
    }
    JSONArray list = new JSONArray();
    for (String id : topics) {
      list.put(new JSONObject().put("id", id));
    }
    return new JSONObject().put("token", token).put("topics", list);
  }

  private static JSONObject account(User u) throws JSONException {
    return new JSONObject().put("user_id", u.id).put("email", u.email).put("screen_name", u.screenName);
  }

  private String login(User u) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, u);
    return token;
  }

  private User user(Map<String, String> p) throws Fail {
    User u = tokens.get(p.getOrDefault("authtoken", ""));
    if (u == null) {
      throw new Fail(401, "invalid auth token");
    }
    return u;
  }

  private User change(Map<String, String> p, String field) throws Fail {
    User u = user(p);
    String value = p.getOrDefault(field, "");
    if (value.isEmpty()) {
      throw new Fail(400, field + " is required");
    }
    if (field.equals("password")) {
      u.password = value;
    } else {
      u.screenName = value;
    }
    return u;
  }

  private static JSONObject found(JSONObject item, String what) throws Fail {
    if (item == null) {
      throw new Fail(404, "no such " + what);
    }
    return item;
  }

  private JSONObject asset(String id) throws Fail, JSONException {
    return found(items("assets", "id", id).stream().findFirst().orElse(null), "asset");
  }

  /** The content items of a kind whose field has the value. */
  private List<JSONObject> items(String kind, String field, String value) throws JSONException {
    List<JSONObject> items = new ArrayList<>();
    JSONArray all = content.getJSONArray(kind);
    for (int i = 0; i < all.length(); i++) {
      if (all.getJSONObject(i).optString(field).equals(value)) {
        items.add(all.getJSONObject(i));
      }
    }
    return items;
  }

  private static Set<String> split(String list) {
    return list == null ? null : Arrays.stream(list.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
  }

  /** editorial/search: every filter given must match; newest first, then offset and limit. */
  private JSONObject search(Map<String, String> p) throws JSONException {
    Set<String> sections = split(p.get("c[]")), types = split(p.get("t"));
    List<String> words = Arrays.asList(p.getOrDefault("q", "").toLowerCase().split("\\s+"));
    List<JSONObject> found = new ArrayList<>();
    JSONArray assets = content.getJSONArray("assets");
    for (int i = 0; i < assets.length(); i++) {
      JSONObject a = assets.getJSONObject(i);
      JSONArray tagArray = a.getJSONArray("section_tags");
      Set<String> tags = new HashSet<>();
      for (int j = 0; j < tagArray.length(); j++) {
        tags.add(tagArray.getString(j));
      }
      String title = a.getString("title").toLowerCase();
      if ((sections == null || !Collections.disjoint(sections, tags)) && (types == null || types.contains(a.getString("type")))
              && (!p.containsKey("a") || p.get("a").equals(a.optString("author"))) && !tags.contains(p.get("nsa"))
              && words.stream().allMatch(title::contains)) {
        found.add(a);
      }
    }
    found.sort((x, y) -> y.optString("start_time").compareTo(x.optString("start_time")));
    int offset = Integer.parseInt(p.getOrDefault("o", "0")), limit = Integer.parseInt(p.getOrDefault("l", "10"));
    List<JSONObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
    return new JSONObject().put("total", found.size()).put("recommend", "true".equals(p.get("recommend"))).put("results", new JSONArray(page));
  }

  private String feed() throws JSONException {
    StringBuilder xml = new StringBuilder("<channel><schedule>");
    JSONArray schedule = content.getJSONArray("schedule");
    for (int i = 0; i < schedule.length(); i++) {
      JSONObject s = schedule.getJSONObject(i);
      xml.append("<instance>");
      for (String field : new String[]{"title", "start", "end"}) {
        String value = s.getString(field).replace("&", "&amp;").replace("<", "&lt;");
        xml.append('<').append(field).append('>').append(value).append("</").append(field).append('>');
      }
      xml.append("</instance>");
    }
    return xml.append("</schedule></channel>").toString();
  }
}
