package com.veltenor.ai.pe.primary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Code manager's deploy status: the deploys in each state and the file-sync clients' state.
 */
public record FullDeployStatus(
    @JsonProperty("deploys-status")
    DeploysStatus deploysStatus,
    @JsonProperty("file-sync-storage-status")
    JsonNode fileSyncStorageStatus,
    @JsonProperty("file-sync-client-status")
    JsonNode fileSyncClientStatus
) {
    public record DeploysStatus(
        @JsonProperty("new")
        List<JsonNode> newDeploys,
        List<JsonNode> queued,
        List<JsonNode> deploying,
        List<JsonNode> failed
    ) { }
}
