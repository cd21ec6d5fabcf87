// Stand-in for a Matrix homeserver, which cannot be had here: only the endpoints the add-on and the start call, in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatrixServerStandIn {

  private static final String PREFIX = "/_matrix/client/v3/";
  private static final SecureRandom RANDOM = new SecureRandom();

  // An answer with its status.
  private static class Reply extends RuntimeException {
    final int status;
    final JSONObject body;

    Reply(int status, JSONObject body) {
      super(null, null, false, false);
      this.status = status;
      this.body = body;
    }
  }

  private final String serverName;
  private final String secret;
  // access token -> user id
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  // user id -> (app_id + "\n" + pushkey -> pusher), each map guarded by itself
  private final Map<String, Map<String, JSONObject>> pushers = new ConcurrentHashMap<>();
  // user id -> the "global" rule set, each guarded by itself
  private final Map<String, JSONObject> rules = new ConcurrentHashMap<>();
  // event id -> event
  private final Map<String, JSONObject> events = new ConcurrentHashMap<>();

  private MatrixServerStandIn(String serverName, String secret) {
    this.serverName = serverName;
    this.secret = secret;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8008;
    HttpServer server = start(port);
    System.out.println("Matrix stand-in ready on http://127.0.0.1:" + server.getAddress().getPort());
  }

  // Starts the stand-in on 127.0.0.1; port 0 picks a free port.
  public static HttpServer start(int port) throws IOException {
    MatrixServerStandIn standIn = new MatrixServerStandIn(
        System.getProperty("melbetro.matrix.server.name", "localhost"),
        System.getProperty("melbetro.matrix.jwt.secret", ""));
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", standIn::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      reply = new Reply(200, route(ex));
    } catch (Reply r) {
      reply = r;
    } catch (JSONException e) {
      reply = error(400, "M_NOT_JSON", "Bad JSON: " + e.getMessage());
    }
    byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(reply.status, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  private JSONObject route(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getRawPath();
    if (!path.startsWith(PREFIX)) {
      throw unrecognized();
    }
    List<String> seg = new ArrayList<>();
    for (String s : path.substring(PREFIX.length()).split("/")) {
      seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    int n = seg.size();
    if (method.equals("POST") && seg.equals(List.of("login"))) {
      return login(body(ex));
    }
    boolean known = (method.equals("GET") && seg.equals(List.of("pushers")))
        || (method.equals("POST") && seg.equals(List.of("pushers", "set")))
        || (method.equals("GET") && seg.equals(List.of("pushrules", "global")))
        || (method.equals("PUT") && n == 5 && seg.get(0).equals("pushrules")
            && seg.get(1).equals("global") && seg.get(4).equals("enabled"))
        || (method.equals("PUT") && n == 5 && seg.get(0).equals("rooms") && seg.get(2).equals("send"))
        || (method.equals("GET") && n == 4 && seg.get(0).equals("rooms") && seg.get(2).equals("event"));
    if (!known) {
      throw unrecognized();
    }
    String user = user(ex);
    switch (seg.get(0)) {
      case "pushers":
        return n == 1 ? getPushers(user) : setPusher(user, body(ex));
      case "pushrules":
        return n == 2 ? getRules(user) : setEnabled(user, seg.get(2), seg.get(3), body(ex));
      default:
        return n == 5 ? send(user, seg.get(1), seg.get(3), body(ex)) : getEvent(seg.get(1), seg.get(3));
    }
  }

  private JSONObject login(JSONObject req) {
    // Only the JWT login type is accepted here, unlike a Matrix homeserver, which also offers
    // other login types such as m.login.password. The JWT header is never read, the signature is
    // always checked as HMAC-SHA256, and no claim except sub is used.
    if (!"org.matrix.login.jwt".equals(req.optString("type"))) {
      throw error(403, "M_FORBIDDEN", "Only JWT login is supported");
    }
    String[] parts = req.optString("token").split("\\.", -1);
    if (parts.length != 3 || secret.isEmpty()) {
      throw error(403, "M_FORBIDDEN", "Invalid JWT");
    }
    JSONObject claims;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] want = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
      Base64.Decoder dec = Base64.getUrlDecoder();
      if (!MessageDigest.isEqual(want, dec.decode(parts[2]))) {
        throw error(403, "M_FORBIDDEN", "Invalid JWT signature");
      }
      claims = new JSONObject(new String(dec.decode(parts[1]), StandardCharsets.UTF_8));
    } catch (Reply r) {
      throw r;
    } catch (Exception e) {
      throw error(403, "M_FORBIDDEN", "Invalid JWT");
    }
    String sub = claims.optString("sub");
    if (sub.isEmpty()) {
      throw error(403, "M_FORBIDDEN", "JWT has no sub");
    }
    String userId = "@" + sub + ":" + serverName;
    String token = randomId(32);
    tokens.put(token, userId);
    return new JSONObject().put("user_id", userId).put("access_token", token)
        .put("device_id", randomId(10).toUpperCase());
  }

  private JSONObject getPushers(String user) {
    Map<String, JSONObject> mine = pushersOf(user);
    synchronized (mine) {
      return new JSONObject().put("pushers", new JSONArray(mine.values()));
    }
  }

  /**
   * The append field is ignored, and pushers are kept per user only, so another user's pusher with
   * the same app_id and pushkey stays. The Matrix spec has the homeserver remove those when append
   * is false, which is its default.
   */
  private JSONObject setPusher(String user, JSONObject req) {
    String key = req.optString("app_id") + "\n" + req.optString("pushkey");
    Map<String, JSONObject> mine = pushersOf(user);
    if (req.isNull("kind")) {
      synchronized (mine) {
        mine.remove(key);
      }
      return new JSONObject();
    }
    if ("http".equals(req.get("kind"))) {
      JSONObject data = req.optJSONObject("data");
      String url = data == null ? "" : data.optString("url");
      if (!validGateway(url)) {
        throw error(400, "M_INVALID_PARAM", "data.url must be an absolute http(s) URL to /_matrix/push/v1/notify");
      }
    }
    JSONObject pusher = new JSONObject();
    for (String f : new String[] {"app_id", "pushkey", "kind", "app_display_name",
        "device_display_name", "profile_tag", "lang", "data"}) {
      if (req.has(f)) {
        pusher.put(f, req.get(f));
      }
    }
    synchronized (mine) {
      mine.put(key, pusher);
    }
    return new JSONObject();
  }

  private static boolean validGateway(String url) {
    try {
      URI uri = new URI(url);
      return uri.isAbsolute() && uri.getHost() != null
          && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
          && "/_matrix/push/v1/notify".equals(uri.getPath());
    } catch (Exception e) {
      return false;
    }
  }

  private JSONObject getRules(String user) {
    JSONObject global = rulesOf(user);
    synchronized (global) {
      return new JSONObject(global.toString());
    }
  }

  private JSONObject setEnabled(String user, String kind, String ruleId, JSONObject req) {
    boolean enabled = req.getBoolean("enabled");
    JSONObject global = rulesOf(user);
    synchronized (global) {
      JSONArray list = global.optJSONArray(kind);
      for (int i = 0; list != null && i < list.length(); i++) {
        JSONObject rule = list.getJSONObject(i);
        if (rule.getString("rule_id").equals(ruleId)) {
          rule.put("enabled", enabled);
          return new JSONObject();
        }
      }
    }
    throw error(404, "M_NOT_FOUND", "Unknown push rule");
  }

  /**
   * The transaction id segment is never passed in, so a retry with the same transaction id makes a
   * second event here, where the Matrix spec has the homeserver return the first event's id. Room
   * membership is not checked either, so any logged-in user may send into any room id, where a
   * homeserver refuses senders who have not joined.
   */
  private JSONObject send(String user, String roomId, String type, JSONObject content) {
    String eventId = "$" + randomId(24);
    JSONObject event = new JSONObject().put("event_id", eventId).put("room_id", roomId)
        .put("sender", user).put("type", type).put("content", content)
        .put("origin_server_ts", System.currentTimeMillis());
    events.put(eventId, event);
    return new JSONObject().put("event_id", eventId);
  }

  /**
   * The caller is not checked, so any logged-in user reads any stored event. The spec's event
   * endpoint returns an event only to users allowed to see that room.
   */
  private JSONObject getEvent(String roomId, String eventId) {
    JSONObject event = events.get(eventId);
    if (event == null || !event.getString("room_id").equals(roomId)) {
      throw error(404, "M_NOT_FOUND", "Event not found");
    }
    return event;
  }

  private Map<String, JSONObject> pushersOf(String user) {
    return pushers.computeIfAbsent(user, u -> new LinkedHashMap<>());
  }

  private JSONObject rulesOf(String user) {
    return rules.computeIfAbsent(user, MatrixServerStandIn::defaultRules);
  }

  // The specification's server-default rules; conditions are left out, nothing evaluates them here.
  private static JSONObject defaultRules(String user) {
    String localpart = user.substring(1, user.indexOf(':'));
    JSONArray content = new JSONArray().put(
        rule(".m.rule.contains_user_name", "notify", "sound", "highlight").put("pattern", localpart));
    return new JSONObject()
        .put("override", new JSONArray()
            .put(rule(".m.rule.master").put("enabled", false))
            .put(rule(".m.rule.suppress_notices"))
            .put(rule(".m.rule.invite_for_me", "notify", "sound"))
            .put(rule(".m.rule.member_event"))
            .put(rule(".m.rule.is_user_mention", "notify", "highlight"))
            .put(rule(".m.rule.contains_display_name", "notify", "sound", "highlight"))
            .put(rule(".m.rule.is_room_mention", "notify", "highlight"))
            .put(rule(".m.rule.roomnotif", "notify", "highlight"))
            .put(rule(".m.rule.tombstone", "notify", "highlight"))
            .put(rule(".m.rule.reaction"))
            .put(rule(".m.rule.room.server_acl"))
            .put(rule(".m.rule.suppress_edits")))
        .put("content", content)
        .put("room", new JSONArray())
        .put("sender", new JSONArray())
        .put("underride", new JSONArray()
            .put(rule(".m.rule.call", "notify", "ring"))
            .put(rule(".m.rule.encrypted_room_one_to_one", "notify", "sound"))
            .put(rule(".m.rule.room_one_to_one", "notify", "sound"))
            .put(rule(".m.rule.message", "notify"))
            .put(rule(".m.rule.encrypted", "notify"))
            .put(rule(".im.vector.jitsi", "notify")));
  }

  // "sound" means the default sound, "ring" the ring sound, "highlight" the highlight tweak.
  private static JSONObject rule(String id, String... actions) {
    JSONArray list = new JSONArray();
    for (String a : actions) {
      switch (a) {
        case "sound" -> list.put(new JSONObject().put("set_tweak", "sound").put("value", "default"));
        case "ring" -> list.put(new JSONObject().put("set_tweak", "sound").put("value", "ring"));
        case "highlight" -> list.put(new JSONObject().put("set_tweak", "highlight"));
        default -> list.put(a);
      }
    }
    return new JSONObject().put("rule_id", id).put("default", true).put("enabled", true)
        .put("actions", list);
  }

  private String user(HttpExchange ex) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    if (user == null) {
      throw error(401, "M_UNKNOWN_TOKEN", "Unknown or missing access token");
    }
    return user;
  }

  private static JSONObject body(HttpExchange ex) throws IOException {
    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    return new JSONObject(text.isBlank() ? "{}" : text);
  }

  private static String randomId(int length) {
    String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    char[] out = new char[length];
    for (int i = 0; i < length; i++) {
      out[i] = chars.charAt(RANDOM.nextInt(chars.length()));
    }
    return new String(out);
  }

  private static Reply error(int status, String errcode, String message) {
    return new Reply(status, new JSONObject().put("errcode", errcode).put("error", message));
  }

  private static Reply unrecognized() {
    return error(404, "M_UNRECOGNIZED", "Unrecognized request");
  }
}
