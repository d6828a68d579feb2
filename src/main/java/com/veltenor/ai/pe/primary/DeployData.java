/*
 * Describes one deploy result as JSON, listing per-module deploys as PuppetModule entries and
 * keeping error as a raw JsonNode tree of any shape.
 */
package com.veltenor.ai.pe.primary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * deploySuccess is a boxed Boolean, so it stays null when the key is absent.
 */
public record DeployData(
    String name,
    String signature,
    @JsonProperty("started_at")
    String startedAt,
    @JsonProperty("finished_at")
    String finishedAt,
    @JsonProperty("deploy_success")
    Boolean deploySuccess,
    @JsonProperty("module_deploys")
    List<PuppetModule> moduleDeploys,
    JsonNode error
) { }
