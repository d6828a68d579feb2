// Stand-in for PE's HTTP services and the module Forge, which cannot be had here. It serves the
// JSON data files of a folder (stubs/standin/pe-data) on localhost, on the ports its start names,
// and answers the calls that PEClient makes. Start:
//   java standin.PeStandIn <data folder> <port>[=<status service>,...] ...
// Each port answers every route; its status lists the services named for it.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path dataDir;
    private final List<HttpServer> servers = new ArrayList<>();

    private record Reply(int status, String contentType, String body) { }

    public PeStandIn(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        var standIn = new PeStandIn(Path.of(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] portAndServices = args[i].split("=", 2);
            List<String> services = portAndServices.length > 1 ? List.of(portAndServices[1].split(",")) : List.of();
            int port = standIn.serve(Integer.parseInt(portAndServices[0]), services);
            System.out.println("PE stand-in on port " + port + ", status of " + services);
        }
    }

    /** Serves on the port (0 for a free one) and returns the port. */
    public int serve(int port, List<String> statusServices) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> handle(exchange, statusServices));
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private void handle(HttpExchange exchange, List<String> statusServices) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                reply = route(exchange, statusServices);
            } catch (Exception e) {
                reply = error(500, "server-error", e.toString());
            }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Reply route(HttpExchange exchange, List<String> statusServices) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String param;

        // The status endpoint and the Forge need no token.
        if (route.matches("GET .*/status/v1/services")) {
            String query = exchange.getRequestURI().getQuery();
            return json(statuses(statusServices, query != null && query.contains("level=debug")));
        }
        if ((param = param("GET .*/v3/modules/([^/]+)", route)) != null) {
            JsonNode module = data("forge").get(param);
            return module != null ? json(module)
                    : new Reply(404, "application/json", "{\"message\":\"404 Not Found\",\"errors\":[\"Module " + param + " not found\"]}");
        }

        String token = exchange.getRequestHeaders().getFirst("X-Authentication");
        JsonNode rbac = data("rbac");
        String userId = token == null ? null : rbac.path("tokens").path(token).asText(null);
        if (userId == null) {
            return error(401, "rbac/user-unauthenticated", "Authentication is required: no valid token was given.");
        }

        if (route.matches("GET .*/v1/groups")) {
            return json(data("classifier").get("groups"));
        }
        if (route.matches("GET .*/v1/environments")) {
            return json(data("classifier").get("environments"));
        }
        if (route.matches("GET .*/v1/users")) {
            return json(rbac.get("users"));
        }
        if (route.matches("GET .*/v1/users/current")) {
            return json(find(rbac.get("users"), "id", userId));
        }
        if (route.matches("GET .*/v1/roles")) {
            return json(rbac.get("roles"));
        }
        if ((param = param("GET .*/v1/roles/([^/]+)", route)) != null) {
            JsonNode role = find(rbac.get("roles"), "id", param);
            return role != null ? json(role) : error(404, "rbac/not-found", "No role with id " + param);
        }
        if (route.matches("POST .*/code-manager/v1/deploys/data")) {
            return json(data("code-manager").get("deploys"));
        }
        if (route.matches("GET .*/code-manager/v1/deploys/status")) {
            return json(data("code-manager").get("status"));
        }
        if (route.matches("GET .*/v1/current")) {
            return json(license());
        }
        if (route.matches("POST .*/pdb/query/v4")) {
            return queryPuppetDb(MAPPER.readTree(exchange.getRequestBody()));
        }
        return vulnerabilities(route);
    }

    private Reply vulnerabilities(String route) throws IOException {
        JsonNode vulnerabilities = data("vulnerabilities");
        String param;
        if (route.matches("GET .*/v1/vulnerabilities")) {
            ArrayNode summaries = MAPPER.createArrayNode();
            vulnerabilities.forEach(v -> summaries.add(summary(v)));
            return json(MAPPER.createObjectNode().set("vulnerabilities", summaries));
        }
        if ((param = param("GET .*/v1/vulnerabilities/([^/]+)", route)) != null) {
            JsonNode vulnerability = find(vulnerabilities, "id", param);
            if (vulnerability == null) {
                return error(404, "not-found", "No vulnerability with id " + param);
            }
            ObjectNode detail = vulnerability.deepCopy();
            detail.remove("nodes");
            detail.put("nodes_affected", vulnerability.get("nodes").size());
            return json(MAPPER.createObjectNode().set("vulnerability", detail));
        }
        if ((param = param("GET .*/v1/vulnerability-nodes/([^/]+)", route)) != null) {
            JsonNode vulnerability = find(vulnerabilities, "id", param);
            return vulnerability != null ? json(MAPPER.createObjectNode().set("nodes", vulnerability.get("nodes")))
                    : error(404, "not-found", "No vulnerability with id " + param);
        }
        if ((param = param("GET .*/v1/node-vulnerabilities/([^/]+)", route)) != null) {
            ArrayNode affecting = MAPPER.createArrayNode();
            for (JsonNode vulnerability : vulnerabilities) {
                JsonNode node = find(vulnerability.get("nodes"), "certname", param);
                if (node != null) {
                    affecting.add(summary(vulnerability).put("patch_available", node.path("patch_available").asBoolean()));
                }
            }
            return !affecting.isEmpty() ? json(MAPPER.createObjectNode().set("vulnerabilities", affecting))
                    : error(404, "not-found", "No vulnerability data for node " + param);
        }
        return error(404, "not-found", "No route for " + route);
    }

    private ObjectNode statuses(List<String> services, boolean debug) throws IOException {
        JsonNode all = data("status");
        ObjectNode result = MAPPER.createObjectNode();
        for (String service : services) {
            ObjectNode status = all.get(service).deepCopy();
            JsonNode metrics = status.remove("metrics");
            if (debug && metrics != null) {
                ((ObjectNode) status.get("status")).setAll((ObjectNode) metrics);
            }
            result.set(service, status);
        }
        return result;
    }

    /** Premium patching is never granted: the licence check in front of the patching calls stays in force. */
    private JsonNode license() throws IOException {
        ObjectNode license = (ObjectNode) data("license");
        ArrayNode entitlements = MAPPER.createArrayNode();
        license.path("entitlements").forEach(e -> {
            if (!e.asText().equals("PREMIUM_PATCHING")) {
                entitlements.add(e);
            }
        });
        license.set("entitlements", entitlements);
        return license;
    }

    /** Answers the rows of the entity that the PQL query names first, at most limit of them. */
    private Reply queryPuppetDb(JsonNode body) throws IOException {
        String query = body.path("query").asText();
        // Only the leading entity word of the PQL query is read, so any filter, projection or
        // ordering in it is ignored and the stored rows of that entity come back in file order,
        // cut to the limit. PuppetDB instead evaluates the whole query.
        Matcher entity = Pattern.compile("^\\s*(\\w+)").matcher(query);
        JsonNode rows = entity.find() ? data("puppetdb").get(entity.group(1)) : null;
        if (rows == null) {
            return new Reply(400, "text/plain", "PQL parse error: no entity known for query '" + query + "'");
        }
        int limit = body.path("limit").asInt(Integer.MAX_VALUE);
        ArrayNode result = MAPPER.createArrayNode();
        for (int i = 0; i < Math.min(limit, rows.size()); i++) {
            result.add(rows.get(i));
        }
        return json(result);
    }

    private ObjectNode summary(JsonNode vulnerability) {
        ObjectNode summary = MAPPER.createObjectNode();
        for (String field : List.of("id", "name", "severity", "cvss_score", "cvss_version")) {
            summary.set(field, vulnerability.get(field));
        }
        return summary.put("nodes_affected", vulnerability.get("nodes").size());
    }

    private JsonNode data(String name) throws IOException {
        return MAPPER.readTree(dataDir.resolve(name + ".json").toFile());
    }

    private static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode entry : array) {
            if (entry.path(field).asText().equals(value)) {
                return entry;
            }
        }
        return null;
    }

    private static String param(String regex, String route) {
        Matcher matcher = Pattern.compile(regex).matcher(route);
        return matcher.matches() ? matcher.group(1) : null;
    }

    private static Reply json(JsonNode body) {
        return new Reply(200, "application/json", body.toString());
    }

    private static Reply error(int status, String kind, String msg) {
        return new Reply(status, "application/json", MAPPER.createObjectNode().put("kind", kind).put("msg", msg).toString());
    }
}
