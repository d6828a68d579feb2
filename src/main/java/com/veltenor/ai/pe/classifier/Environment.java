package com.veltenor.ai.pe.classifier;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Environment known to the classifier.
 */
public record Environment(
    String name,
    @JsonProperty("sync_succeeded")
    Boolean syncSucceeded
) { }
