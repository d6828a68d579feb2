/*
 * Holds the endpoint, key and model name of a chat model and turns them into a langchain4j OpenAI
 * chat model; each buildChatModel call builds a new one.
 */
package com.veltenor.ai;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

/**
 * Settings of an OpenAI-compatible chat model.
 */
public record ModelConfig(
    String baseUrl,
    String apiKey,
    String modelName
) {
    public ChatModel buildChatModel() {
        return OpenAiChatModel.builder()
                .baseUrl(baseUrl)
                .apiKey(apiKey)
                .modelName(modelName)
                .build();
    }
}
