// Stand-in for the site's own backend on the allowed domains: an HTTPS server on this machine
// (127.0.0.1:443) that the start command and the tests run, with the JVM settings of the pom
// pointing the domains here. /api/app-entry answers from site.json, signed with this server's own
// EC key; /api/push/app-token stores push tokens; /api/push/open records push opens; other paths
// serve the files beside site.json.
package site;

import app.domains.AppEntry;
import app.domains.AppEntryResolver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
   /**
    * How it answers: "" as the real site; "challenge" with Cloudflare's challenge header, "503"
    * with that status, "otherhost" signed for another host, "v1" with the version 1 payload.
    */
   public static volatile String mode = "";
   public static final KeyPair key = newKey();
   public static final Path folder = Path.of(System.getProperty("site.data", "stubs/site")).toAbsolutePath().normalize();
   public static JSONObject data;
   /** Every request, as "METHOD https://host/path?query body". */
   public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
   /** The push tokens stored, by host. */
   public static final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<>());
   private static HttpsServer server;

   public static synchronized void start() throws Exception {
      if (server != null) return;
      data = new JSONObject(Files.readString(folder.resolve("site.json")));
      char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
         store.load(in, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keys.getKeyManagers(), null, null);
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.createContext("/", SiteServer::handle);
      server.start();
   }

   public static synchronized void stop() {
      if (server != null) server.stop(0);
      server = null;
   }

   private static KeyPair newKey() {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
         generator.initialize(256);
         return generator.generateKeyPair();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private static void handle(HttpExchange exchange) throws IOException {
      try {
         String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
         String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         received.add(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
         String path = exchange.getRequestURI().getPath();
         if (mode.equals("challenge")) {
            // Cloudflare sends this header with status 403 and a full challenge page; here the
            // body is a fixed one-line page.
            exchange.getResponseHeaders().set("cf-mitigated", "challenge");
            send(exchange, 403, "text/html", "<html>challenge</html>".getBytes(StandardCharsets.UTF_8));
         } else if (mode.equals("503")) {
            send(exchange, 503, "text/plain", new byte[0]);
         } else if (path.equals("/api/app-entry")) {
            sendJson(exchange, entry(host, query(exchange.getRequestURI().getRawQuery())));
         } else if (path.equals("/api/push/app-token")) {
            tokens.put(host, new JSONObject(body).getString("token"));
            sendJson(exchange, new JSONObject().put("ok", true).put("sessionCookie", "sid"));
         } else if (path.equals("/api/push/open")) {
            sendJson(exchange, new JSONObject().put("ok", true));
         } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, "application/octet-stream", found ? Files.readAllBytes(file) : new byte[0]);
         }
      } catch (Exception e) {
         send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
   }

   private static JSONObject entry(String host, Map<String, String> query) throws Exception {
      String answerHost = mode.equals("otherhost") ? "other." + host : host;
      String nonce = query.getOrDefault("n", "");
      JSONArray domainArray = data.getJSONArray("domains");
      List<String> domains = new ArrayList<>();
      for (int i = 0; i < domainArray.length(); i++) domains.add(domainArray.getString(i));
      JSONObject latest = data.getJSONObject("latest");
      boolean v2 = "2".equals(query.get("v")) && !mode.equals("v1");
      String payload = v2
            ? AppEntryResolver.Companion.buildSignedPayload(answerHost, nonce, domains,
                  new AppEntry(latest.getInt("code"), latest.getString("name"), latest.getString("path")))
            : AppEntryResolver.Companion.buildLegacyPayload(answerHost, nonce, domains);
      Signature signer = Signature.getInstance("SHA256withECDSA");
      signer.initSign(key.getPrivate());
      signer.update(payload.getBytes(StandardCharsets.UTF_8));
      JSONObject answer = new JSONObject().put("ok", true).put("host", answerHost).put("domains", domainArray)
            .put("sig", Base64.getEncoder().encodeToString(signer.sign()));
      return v2 ? answer.put("v", 2).put("latest", latest) : answer;
   }

   private static Map<String, String> query(String raw) {
      Map<String, String> values = new HashMap<>();
      for (String pair : raw == null ? new String[0] : raw.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
      return values;
   }

   private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
      send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
   }

   private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }
}
