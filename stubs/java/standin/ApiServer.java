// Stand-in for the auction house's server, which can't be had here: the JSON API that ApiClient and
// MainActivity call, written from what they send and read. State lives in memory; the product names
// for barcode look-ups come from products.tsv beside it. Errors answer {"error": "..."} with a 4xx
// status. Photos are served back from absolute http URLs on this server.
// Start: see README.md (mvn exec:java with the port as argument, the password as -Dnma.admin.password).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request passes through the synchronized handle method, so the maps and counters below are
 * only touched by one request at a time and need no further locking.
 */
public class ApiServer {
  private final HttpServer http;
  private final String password;
  private final SecureRandom random = new SecureRandom();
  /**
   * Holds each token handed out by the login route; signedIn accepts a request whose nma_session
   * cookie value is in this set.
   */
  private final Set<String> sessions = new HashSet<>();
  private final Map<String, String[]> products = new HashMap<>();   // upc -> {brand, title}
  /**
   * LinkedHashMap keeps creation order, so the pallet list and the by-upc lot search answer in the
   * order things were made.
   */
  private final Map<String, JSONObject> pallets = new LinkedHashMap<>();
  private final Map<String, JSONObject> lots = new LinkedHashMap<>();
  /**
   * Keyed by lot id, photo number and ".jpg", e.g. "l3-2.jpg" for the second photo of lot l3;
   * handle serves these under /photos/.
   */
  private final Map<String, byte[]> photos = new HashMap<>();
  /**
   * Both counters only grow, so ids such as p1, p2 and l1, l2 are not reused within one run.
   */
  private int lastLotNo = 0, lastPalletNo = 0;

  /**
   * Thrown from api to choose the HTTP status; handle turns its message into the {"error": ...}
   * body.
   */
  private static final class Refused extends Exception {
    final int status;
    Refused(int status, String msg) { super(msg); this.status = status; }
  }

  public ApiServer(int port, String password) throws IOException {
    this.password = password;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        ApiServer.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
      // Lines with fewer than three tab-separated fields are skipped.
      for (String line; (line = r.readLine()) != null; ) {
        // The limit of 3 keeps tabs inside the title: "123\tAcme\tWidget\tBlue" gives {"123",
        // "Acme", "Widget\tBlue"}.
        String[] f = line.split("\t", 3);
        if (f.length == 3) products.put(f[0], new String[] {f[1], f[2]});
      }
    }
    // Binding to "localhost" keeps the server off other network interfaces; with port 0 the system
    // picks a free port, which port() then reports.
    http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }

  public static void main(String[] args) throws IOException {
    String pw = System.getProperty("nma.admin.password", "");
    if (args.length != 1 || pw.isEmpty()) {
      System.err.println("usage: -Dnma.admin.password=PASSWORD standin.ApiServer PORT");
      System.exit(2);
    }
    System.out.println("API stand-in at http://localhost:" + new ApiServer(Integer.parseInt(args[0]), pw).port());
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    int status = 200;
    String type = "application/json";
    byte[] out;
    try {
      String path = ex.getRequestURI().getPath();
      // substring(8) strips the eight characters of "/photos/"; an unknown photo key falls through
      // to api, which answers 404 for it.
      if (path.startsWith("/photos/") && photos.containsKey(path.substring(8))) {
        out = photos.get(path.substring(8));
        type = "image/jpeg";
      } else {
        out = api(ex, ex.getRequestMethod() + " " + path).toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {   // a Refused carries its own status; anything else is a bad request
      // Anything other than Refused, such as a body that is not JSON or bad base64, becomes 400; a
      // null message is written as the text "null".
      status = e instanceof Refused ? ((Refused) e).status : 400;
      out = ("{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    // The body is never empty here, because photos of zero bytes are refused before being stored,
    // so the length is never 0, which HttpServer would take as a chunked reply.
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(out); }
  }

  private JSONObject api(HttpExchange ex, String route) throws Exception {
    // For "POST /api/admin/pallets/p2/finish" this gives length 6 with the id in part[4];
    // String.split drops trailing empty parts, so a route ending in "/" loses its last segment.
    String[] part = route.split("/");   // "POST ", "api", "admin", ...
    // The body is read for every route, GETs included; an empty body becomes an empty object so
    // the opt calls give their defaults.
    JSONObject body = readBody(ex);
    if (route.equals("POST /api/admin/login")) {
      if (!password.equals(body.optString("password"))) throw new Refused(401, "Wrong password.");
      byte[] raw = new byte[16];   // 16 random bytes: the base64 token ends in "=" padding
      random.nextBytes(raw);
      String token = Base64.getEncoder().encodeToString(raw);
      sessions.add(token);
      ex.getResponseHeaders().add("Set-Cookie", "nma_session=" + token + "; Path=/");
      return new JSONObject().put("ok", true);
    }
    // Login is the only route that works without a session; every route after this line needs one.
    if (!signedIn(ex.getRequestHeaders().getFirst("Cookie"))) throw new Refused(401, "Not signed in.");
    if (route.equals("GET /api/me")) return new JSONObject().put("user", new JSONObject().put("role", "admin"));
    if (route.equals("GET /api/admin/pallets")) {
      JSONArray list = new JSONArray();
      for (JSONObject p : pallets.values()) list.put(withItemCount(p));
      return new JSONObject().put("pallets", list);
    }
    if (route.equals("POST /api/admin/pallets")) {
      String name = body.optString("name").trim();
      // A missing landedCost defaults to 0 and is refused; the negated test also refuses NaN,
      // since comparisons with NaN are false.
      double cost = body.optDouble("landedCost", 0);
      if (name.isEmpty()) throw new Refused(400, "A pallet needs a name.");
      if (!(cost > 0)) throw new Refused(400, "The landed cost must be above 0.");
      JSONObject p = new JSONObject().put("id", "p" + (++lastPalletNo)).put("name", name)
          .put("supplier", body.optString("supplier").trim()).put("landedCost", cost).put("status", "open");
      pallets.put(p.getString("id"), p);
      return new JSONObject().put("pallet", withItemCount(p));
    }
    if (part.length == 6 && route.startsWith("POST /api/admin/pallets/") && part[5].equals("finish")) {
      JSONObject p = pallets.get(part[4]);
      if (p == null) throw new Refused(404, "No such pallet.");
      // Finishing sets the stored pallet to "ready"; doing it again gives the same answer.
      return new JSONObject().put("pallet", withItemCount(p.put("status", "ready")));
    }
    // An empty UPC ends the route in "/", so split leaves five parts and the request falls through
    // to 404.
    if (part.length == 6 && route.startsWith("GET /api/admin/lots/by-upc/")) {
      JSONArray found = new JSONArray();
      for (JSONObject lot : lots.values()) if (lot.getString("upc").equals(part[5])) found.put(lot);
      return new JSONObject().put("lots", found);
    }
    if (part.length == 5 && route.startsWith("GET /api/admin/upc-lookup/")) {
      String[] product = products.get(part[4]);
      // An unknown UPC is an ordinary answer with found false, not an error.
      if (product == null) return new JSONObject().put("found", false);
      return new JSONObject().put("found", true).put("brand", product[0]).put("title", product[1]);
    }
    if (route.equals("POST /api/admin/lots")) {
      // An empty palletId is allowed and stored as "", so withItemCount never counts that lot on
      // any pallet.
      String palletId = body.optString("palletId", "");
      if (!palletId.isEmpty() && !pallets.containsKey(palletId)) throw new Refused(400, "No such pallet.");
      int lotNo = ++lastLotNo;
      JSONObject lot = new JSONObject().put("id", "l" + lotNo).put("lotNo", lotNo)
          .put("title", body.optString("title")).put("upc", body.optString("upc"))
          .put("photos", new JSONArray()).put("status", "draft".equals(body.optString("status")) ? "draft" : "live")
          .put("palletId", palletId).put("needsLabel", body.optBoolean("needsLabel"));
      lots.put(lot.getString("id"), lot);
      return new JSONObject().put("lot", lot);
    }
    if (part.length == 6 && route.startsWith("POST /api/admin/lots/") && part[5].equals("photos")) {
      JSONObject lot = lots.get(part[4]);
      if (lot == null) throw new Refused(404, "No such lot.");
      String dataUrl = body.optString("dataUrl");
      int comma = dataUrl.indexOf(";base64,");
      // comma + 8 skips the eight characters of ";base64,"; any data:image/ type is accepted but
      // is stored under .jpg and served as image/jpeg.
      byte[] bytes = dataUrl.startsWith("data:image/") && comma > 0 ? Base64.getDecoder().decode(dataUrl.substring(comma + 8)) : new byte[0];
      if (bytes.length == 0) throw new Refused(400, "That is not an image.");
      JSONArray list = lot.getJSONArray("photos");
      // Numbering follows the list length, so the first photo of lot l3 is "l3-1.jpg".
      String key = lot.getString("id") + "-" + (list.length() + 1) + ".jpg";
      photos.put(key, bytes);
      // The URL is built from the Host header, so it points back at whatever host and port the
      // client used.
      list.put("http://" + ex.getRequestHeaders().getFirst("Host") + "/photos/" + key);
      return new JSONObject().put("photos", list);
    }
    throw new Refused(404, "No such API: " + route);
  }

  private boolean signedIn(String cookies) {
    if (cookies != null) {
      for (String c : cookies.split(";")) {
        c = c.trim();
        // substring(12) skips "nma_session="; the token's own "=" padding stays part of the value.
        if (c.startsWith("nma_session=") && sessions.contains(c.substring(12))) return true;
      }
    }
    return false;
  }

  /**
   * The count is recomputed on every call and written into the stored pallet itself, which is then
   * returned.
   */
  private JSONObject withItemCount(JSONObject pallet) throws Exception {
    int n = 0;
    for (JSONObject lot : lots.values()) if (lot.getString("palletId").equals(pallet.getString("id"))) n++;
    return pallet.put("itemCount", n);
  }

  private static JSONObject readBody(HttpExchange ex) throws Exception {
    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
  }
}
