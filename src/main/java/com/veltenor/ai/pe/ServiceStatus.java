package com.veltenor.ai.pe;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Status of one service; status holds the service's own detail, with metrics at level debug.
 */
public record ServiceStatus(
    @JsonProperty("service_version")
    String serviceVersion,
    @JsonProperty("service_status_version")
    Integer serviceStatusVersion,
    String state,
    JsonNode status
) { }
