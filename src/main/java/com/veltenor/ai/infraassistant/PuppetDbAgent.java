package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.ModelConfig;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.pe.PEClient;

import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.SystemMessage;

import lombok.extern.slf4j.Slf4j;

/**
 * Turns a question about PuppetDB data into a PQL query with its own chat model, then runs that
 * query through PEClient.
 */
@Slf4j
public class PuppetDbAgent
{
    interface PqlWriter
    {
        @SystemMessage("""
                       You write PuppetDB PQL queries. Answer the user's question with one PQL query
                       (for example: nodes[certname] { report_timestamp < "2024-01-01T00:00:00Z" })
                       and nothing else: no explanation and no code fences.
                       """)
        String writeQuery(String question);
    }

    /**
     * The query and PuppetDB's answer to it; result is PEClient's {"error": ...} node when
     * PuppetDB refused the query.
     */
    public record PuppetDbAgentResponse(String query, JsonNode result) { }

    private final PqlWriter writer;
    private final PEClient peClient;

    public PuppetDbAgent(ModelConfig modelConfig, PEClient peClient)
    {
        this.writer = AiServices.create(PqlWriter.class, modelConfig.buildChatModel());
        this.peClient = peClient;
    }

    public PuppetDbAgentResponse chat(RequestContext context, String userMsg)
    {
        String query = writer.writeQuery(userMsg).strip();
        log.debug("PQL query: {}", query);
        return new PuppetDbAgentResponse(query, peClient.queryPDB(query, context));
    }
}
