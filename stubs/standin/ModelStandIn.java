// Stand-in for a language model, which cannot be had here: an OpenAI-compatible chat-completions
// endpoint on localhost that decides from the request alone. The newest message a tool result:
// it answers with that result. The newest user message a tool that the request offers, alone or
// followed by a JSON object of arguments: it calls that tool. Anything else: it answers with the
// user's text unchanged. Start:
//   java standin.ModelStandIn <port>
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ModelStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AtomicInteger calls = new AtomicInteger();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new ModelStandIn().serve(Integer.parseInt(args[0]));
        System.out.println("Language-model stand-in on http://localhost:" + port + "/v1");
    }

    /** Serves on the port (0 for a free one) and returns the port. */
    public int serve(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            byte[] body = MAPPER.writeValueAsBytes(complete(request));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private ObjectNode complete(JsonNode request) {
        JsonNode messages = request.path("messages");
        JsonNode newest = messages.get(messages.size() - 1);
        ObjectNode message = MAPPER.createObjectNode().put("role", "assistant");
        String finishReason = "stop";

        if (newest.path("role").asText().equals("tool")) {
            message.put("content", text(newest));
        } else {
            String userText = "";
            for (JsonNode m : messages) {
                if (m.path("role").asText().equals("user")) {
                    userText = text(m).strip();
                }
            }
            String[] nameAndArguments = userText.split("\\s+", 2);
            String arguments = nameAndArguments.length > 1 ? nameAndArguments[1] : "{}";
            if (offers(request, nameAndArguments[0]) && isJsonObject(arguments)) {
                ObjectNode call = message.putArray("tool_calls").addObject()
                        .put("id", "call_" + calls.incrementAndGet())
                        .put("type", "function");
                call.putObject("function").put("name", nameAndArguments[0]).put("arguments", arguments);
                finishReason = "tool_calls";
            } else {
                message.put("content", userText);
            }
        }

        ObjectNode response = MAPPER.createObjectNode()
                .put("id", "chatcmpl-" + calls.incrementAndGet())
                .put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000)
                .put("model", request.path("model").asText());
        response.putArray("choices").addObject()
                .put("index", 0)
                .put("finish_reason", finishReason)
                .set("message", message);
        response.putObject("usage").put("prompt_tokens", 0).put("completion_tokens", 0).put("total_tokens", 0);
        return response;
    }

    /** A message's content, whether a string or a list of text parts. */
    private static String text(JsonNode message) {
        JsonNode content = message.path("content");
        if (!content.isArray()) {
            return content.asText();
        }
        var text = new StringBuilder();
        content.forEach(part -> text.append(part.path("text").asText()));
        return text.toString();
    }

    private static boolean offers(JsonNode request, String toolName) {
        for (JsonNode tool : request.path("tools")) {
            if (tool.path("function").path("name").asText().equals(toolName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isJsonObject(String text) {
        try {
            return MAPPER.readTree(text).isObject();
        } catch (IOException e) {
            return false;
        }
    }
}
