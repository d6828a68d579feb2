package com.veltenor.ai.pe.classifier;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Node group from the classifier; classes maps each class to its parameters.
 */
public record NodeGroup(
    String id,
    String name,
    String description,
    String environment,
    @JsonProperty("environment_trumps")
    Boolean environmentTrumps,
    String parent,
    JsonNode rule,
    JsonNode classes,
    JsonNode variables
) { }
