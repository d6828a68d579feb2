/*
 * Command-line entry point: main loads a ServiceConfig with Jackson, wraps PE_TOKEN in a single
 * RequestContext and gets the assistant from buildAssistant, which AssistantTest calls the same
 * way. Because that one context goes with every line, all questions share one conversation.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.puppetlabs.http.client.SyncHttpClient;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;

import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.service.AiServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the settings file named by the first argument and the caller's PE token from PE_TOKEN,
 * then answers the questions on standard input, a line each, until its end.
 */
public class Main
{
    public static void main(String[] args) throws IOException
    {
        // args[0] must name a JSON file of ServiceConfig's properties; with no argument this
        // throws ArrayIndexOutOfBoundsException before anything else runs.
        ServiceConfig config = new ObjectMapper().readValue(new File(args[0]), ServiceConfig.class);
        // An unset PE_TOKEN gives a null token.
        RequestContext context = new RequestContext(System.getenv("PE_TOKEN"));
        InfraAssistant assistant = buildAssistant(config);

        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            // Blank lines are skipped, so no empty message reaches the model.
            if (!line.isBlank())
            {
                System.out.println(assistant.chat(context, line));
            }
        }
    }

    /**
     * Each memory id gets its own window of the last 20 messages, while one InfraAssistantTools
     * and its single SyncHttpClient serve every call.
     */
    static InfraAssistant buildAssistant(ServiceConfig config)
    {
        return AiServices.builder(InfraAssistant.class)
                .chatModel(config.getAssistantModelConfig().buildChatModel())
                .tools(new InfraAssistantTools(config, new SyncHttpClient()))
                .chatMemoryProvider(memoryId -> MessageWindowChatMemory.withMaxMessages(20))
                .build();
    }
}
