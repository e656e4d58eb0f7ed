// Stand-in for the version 2 server's migration agent: a small HTTP server on localhost that serves one data
// folder (status.json, configuration/<type>.json, repositories/<name>.json, storage/<name>/<path>) and keeps
// the change log in memory. Once a repository is scanned, items added to or removed from its list later are
// recorded as ADD or DELETE changes. Usage: AgentStandIn <folder> <port> <token>
package agentstandin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings({"unchecked", "deprecation"})
public class AgentStandIn
{
  private static final String BASE = "/service/siesta/migrationagent/";

  private final ObjectMapper mapper = new ObjectMapper();

  private final List<Map<String, Object>> changes = new ArrayList<>();

  /** Items by path of each scanned repository, as last recorded. */
  private final Map<String, Map<String, Map<String, Object>>> scanned = new HashMap<>();

  private final Path folder;

  private final String token;

  private HttpServer server;

  public AgentStandIn(final Path folder, final String token) {
    this.folder = folder.toAbsolutePath();
    this.token = token;
  }

  public static void main(final String[] args) throws IOException {
    AgentStandIn agent = new AgentStandIn(Path.of(args[0]), args[2]);
    System.out.println("Agent stand-in serving " + agent.folder + " on http://127.0.0.1:" + agent.start(Integer.parseInt(args[1])));
  }

  public int start(final int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(final HttpExchange exchange) throws IOException {
    int status = 200;
    byte[] body = new byte[0];
    try {
      String path = exchange.getRequestURI().getPath();
      if (!token.equals(exchange.getRequestHeaders().getFirst("X-NX-Migration-Access-Token"))) {
        status = 401;
      }
      else if (!path.startsWith(BASE)) {
        status = 404;
      }
      else {
        body = answer(exchange.getRequestMethod(), path.substring(BASE.length()).split("/", 4),
            exchange.getRequestURI().getQuery());
      }
    }
    catch (NoSuchFileException e) {
      status = 404;
    }
    catch (RuntimeException | IOException e) {
      status = 500;
      body = String.valueOf(e).getBytes();
    }
    exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().contains("/content/")
        ? "application/octet-stream" : "application/json");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private byte[] answer(final String method, final String[] route, final String query) throws IOException {
    String route0 = method + " " + route[0] + (route.length > 2 ? "/*/" + route[2] : route.length > 1 ? "/*" : "");
    switch (route0) {
      case "GET status":
        return Files.readAllBytes(folder.resolve("status.json"));
      case "GET configuration/*":
        return Files.readAllBytes(folder.resolve("configuration").resolve(route[1] + ".json"));
      case "GET repositories/*": {
        Map<String, Object> repository = readRepository(route[1]);
        repository.remove("items");
        repository.put("name", route[1]);
        return mapper.writeValueAsBytes(repository);
      }
      case "GET repositories/*/content":
        return Files.readAllBytes(storage(route[1], route[3]));
      case "POST changelog/*":
        changes.clear();
        scanned.clear();
        return new byte[0];
      case "POST changelog/*/scan":
        scanned.put(route[1], new LinkedHashMap<>());
        record(route[1]);
        return new byte[0];
      case "GET changelog/*": {
        if (scanned.containsKey(route[1])) {
          record(route[1]);
        }
        Map<String, String> params = new HashMap<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
          params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        long from = Long.parseLong(params.getOrDefault("from", "0"));
        int count = Integer.parseInt(params.getOrDefault("count", "100"));
        return mapper.writeValueAsBytes(changes.stream()
            .filter(entry -> route[1].equals(entry.get("repository")) && (long) entry.get("position") >= from)
            .limit(count).map(entry -> Map.of("position", entry.get("position"), "change", entry.get("change")))
            .toList());
      }
      default:
        throw new NoSuchFileException(route0);
    }
  }

  private Map<String, Object> readRepository(final String name) throws IOException {
    return mapper.readValue(folder.resolve("repositories").resolve(name + ".json").toFile(), Map.class);
  }

  private Path storage(final String repository, final String path) {
    return folder.resolve("storage").resolve(repository).resolve(path.startsWith("/") ? path.substring(1) : path);
  }

  /**
   * Records an ADD for each item that is new since the last record, and a DELETE for each item that is gone.
   */
  private void record(final String repository) throws IOException {
    Map<String, Map<String, Object>> before = scanned.get(repository);
    Map<String, Map<String, Object>> now = new LinkedHashMap<>();
    ((List<Map<String, Object>>) readRepository(repository).getOrDefault("items", List.of()))
        .forEach(item -> now.put((String) item.get("path"), item));
    for (Map<String, Object> item : now.values()) {
      if (!before.containsKey(item.get("path"))) {
        addChange(repository, "ADD", item, asset(repository, item));
      }
    }
    for (Map<String, Object> item : before.values()) {
      if (!now.containsKey(item.get("path"))) {
        addChange(repository, "DELETE", item, null);
      }
    }
    scanned.put(repository, now);
  }

  private void addChange(final String repository, final String action, final Map<String, Object> item,
                         final Map<String, Object> asset)
  {
    Map<String, Object> change = new LinkedHashMap<>();
    change.put("action", action);
    change.put("path", item.get("path"));
    change.put("component", item.get("component"));
    change.put("asset", asset);
    changes.add(Map.of("repository", repository, "position", (long) changes.size(), "change", change));
  }

  private Map<String, Object> asset(final String repository, final Map<String, Object> item) throws IOException {
    String path = (String) item.get("path");
    Path file = storage(repository, path);
    byte[] content = Files.readAllBytes(file);
    String contentType = URLConnection.guessContentTypeFromName(file.getFileName().toString());
    Map<String, Object> asset = new LinkedHashMap<>();
    asset.put("name", item.getOrDefault("asset", path.substring(1)));
    asset.put("contentType", contentType == null ? "application/octet-stream" : contentType);
    asset.put("size", content.length);
    asset.put("storagePath", file.toString());
    asset.put("lastUpdated", Files.getLastModifiedTime(file).toInstant().toString());
    asset.put("hashes", Map.of("sha1", Hashing.sha1().hashBytes(content).toString(),
        "md5", Hashing.md5().hashBytes(content).toString()));
    asset.put("attributes", item.getOrDefault("attributes", Map.of()));
    return asset;
  }
}
