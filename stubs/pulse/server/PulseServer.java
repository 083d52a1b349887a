// Stand-in for the Pulse server, which can't be had here: a small HTTPS server on 127.0.0.1:443
// that the tests and the example start in their own process. stubs/hosts points the Pulse host
// names at it, and the keystore that the build makes, which the JVM trusts, is its key.
package pulse.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torviria.pulseandroid.PulsePayload;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PulseServer {
    /** A request as it arrived. */
    public record Request(String host, String path, String body) {}

    /** One data item of a pulse, with its payload's metadata and timestamp. */
    public record Event(String host, String path, String data, String metadata, String timestamp) {}

    private static final String GATEWAY_HOST = "gateway.pulse.example";
    private static final String GATEWAY_PREFIX = "/dev/v2";

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();
    /** Created users, by device id. */
    public final Map<String, JsonNode> users = new ConcurrentHashMap<>();

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpsServer server;

    public PulseServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(host, path, body));

        String route = !host.equals(GATEWAY_HOST) ? path
                : path.startsWith(GATEWAY_PREFIX + "/") ? path.substring(GATEWAY_PREFIX.length()) : "";
        int status = 200;
        String answer;
        try {
            answer = switch (route) {
                case "/android/createUser" -> createUser(body);
                case "/android/unsafePulse", "/android/pulse" -> pulse(host, route, body);
                case "/general/playtime", "/adjustInformation" -> "{\"received\":true}";
                case "/general/time" -> "{\"time\":" + System.currentTimeMillis() + "}";
                default -> throw new Refused(404, "no such path: " + path);
            };
        } catch (Refused e) {
            status = e.status;
            answer = e.getMessage();
        }
        System.out.println("[pulse server] " + exchange.getRequestMethod() + " " + host + path + " -> " + status
                + " " + body.replaceAll("\\s+", " "));

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String createUser(String body) throws Refused {
        JsonNode user = parse(body);
        for (String field : new String[] {"appIdentifier", "deviceId"}) {
            if (user.path(field).asText("").isEmpty()) {
                throw new Refused(400, field + " is missing");
            }
        }
        String deviceId = user.get("deviceId").asText();
        boolean newUser = users.put(deviceId, user) == null;
        ObjectNode answer = mapper.createObjectNode().put("deviceId", deviceId).put("newUser", newUser);
        return answer.toString();
    }

    private String pulse(String host, String route, String body) throws Refused {
        PulsePayload payload = PulsePayload.deserialize(body);
        if (payload == null) {
            throw new Refused(400, "body is no pulse payload");
        }
        JsonNode node = mapper.valueToTree(payload);
        JsonNode data = node.path("data");
        if (!data.isArray() || data.isEmpty()) {
            throw new Refused(400, "payload has no data");
        }
        for (JsonNode item : data) {
            events.add(new Event(host, route, item.asText(), node.path("metadata").asText(null),
                    node.path("dataTimestamp").asText(null)));
        }
        return "{\"received\":" + data.size() + "}";
    }

    private JsonNode parse(String body) throws Refused {
        try {
            return mapper.readTree(body);
        } catch (IOException e) {
            throw new Refused(400, "body is no JSON");
        }
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }
}
