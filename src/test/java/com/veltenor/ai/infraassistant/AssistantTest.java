/*
 * Starts a ModelStandIn on a free port and points both the assistant model and the PuppetDB agent
 * model at it, taking the PE URLs from InfraAssistantToolsTest.standInConfig. The first test
 * drives Main.buildAssistant end to end: a message naming a tool, optionally followed by JSON
 * arguments, makes the model call that tool, and the tool's result comes back as the answer, which
 * the test parses as JSON. The second test calls queryPuppetDB directly.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.puppetlabs.http.client.SyncHttpClient;
import com.veltenor.ai.ModelConfig;
import com.veltenor.ai.ServiceConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Path;

import standin.ModelStandIn;
import standin.PeStandIn;

import static com.veltenor.ai.infraassistant.InfraAssistantToolsTest.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The assistant as Main builds it, against the PE and language-model stand-ins in this JVM.
 */
class AssistantTest
{
    /**
     * This class keeps its own PeStandIn, separate from InfraAssistantToolsTest.PE, and stops it
     * in stop.
     */
    static final PeStandIn PE = new PeStandIn(Path.of("stubs/standin/pe-data"));
    static final ModelStandIn MODEL = new ModelStandIn();
    static final ObjectMapper MAPPER = new ObjectMapper();

    static ServiceConfig config;

    @BeforeAll
    static void start() throws IOException
    {
        config = InfraAssistantToolsTest.standInConfig(PE);
        // serve(0) picks a free port; the OpenAI client sends its requests to paths under this /v1
        // base, and ModelStandIn never checks the key.
        var model = new ModelConfig("http://localhost:" + MODEL.serve(0) + "/v1", "stand-in", "stand-in");
        config.setAssistantModelConfig(model);
        config.setPuppetDbAgentModelConfig(model);
    }

    @AfterAll
    static void stop()
    {
        MODEL.stop();
        PE.stop();
    }

    @Test
    void typedToolCallsAnswerWithTheToolResult() throws IOException
    {
        InfraAssistant assistant = Main.buildAssistant(config);

        // The model sees a bare tool name and calls it with {} as arguments; index 2 is the third
        // node group.
        JsonNode groups = MAPPER.readTree(assistant.chat(ADMIN, "getNodeGroups"));
        assertEquals("Web servers", groups.at("/2/name").asText());

        // The JSON after the tool name becomes the call's arguments, and the answer is a map keyed
        // by service name holding only the puppetdb entry.
        JsonNode statuses = MAPPER.readTree(assistant.chat(ADMIN, "getServiceStatus {\"service\": \"puppetdb\"}"));
        assertEquals(1, statuses.size());
        assertEquals("running", statuses.at("/puppetdb/state").asText());
    }

    @Test
    void queryPuppetDbRunsTheAgentsQuery()
    {
        var tools = new InfraAssistantTools(config, new SyncHttpClient());

        // The PQL writer offers no tools, so the model echoes the question unchanged and the
        // question itself is the query that runs.
        var nodes = tools.queryPuppetDB(ADMIN, "nodes[certname] {}");
        assertEquals("nodes[certname] {}", nodes.query());
        assertEquals(3, nodes.result().size());
        assertEquals("dev01.example.com", nodes.result().at("/2/certname").asText());

        // A query PuppetDB rejects does not throw: result holds an error whose text names the
        // unknown entity.
        var refused = tools.queryPuppetDB(ADMIN, "catalogz {}");
        assertEquals("catalogz {}", refused.query());
        assertTrue(refused.result().path("error").asText().contains("catalogz"), refused.result().toString());
    }
}
