package com.veltenor.ai.infraassistant;

import com.veltenor.ai.RequestContext;

import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

/**
 * The assistant a person types to; each RequestContext keeps its own chat memory and is handed to
 * the tools as their @ToolMemoryId.
 */
public interface InfraAssistant
{
    @SystemMessage("""
                   You answer questions about a PE installation. Use the tools to look up
                   its services, nodes, classification, users, code deployments, patching, vulnerabilities
                   and Forge modules, and answer from what they return.
                   """)
    String chat(@MemoryId RequestContext context, @UserMessage String message);
}
