/*
 * Maps one Forge module's JSON onto a record: from reads current_release and its metadata, turns
 * text fields into Strings, keeps structured ones as JsonNode and copies the tags into a fresh
 * list.
 */
package com.veltenor.ai.pe.primary;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Latest release of a Forge module, taken from the module's current_release and its metadata.
 */
public record ModuleRelease(
    String version,
    String license,
    String sourceUrl,
    JsonNode dependencies,
    JsonNode operatingSystemSupport,
    JsonNode requirements,
    String description,
    List<String> tags,
    Boolean supported,
    JsonNode tasks,
    JsonNode plans,
    String createdAt,
    String updatedAt,
    String deletedAt
) {
    /**
     * The module must hold current_release, and that must hold metadata; otherwise get returns
     * null and the next call throws NullPointerException.
     */
    public static ModuleRelease from(JsonNode module) {
        JsonNode release = module.get("current_release");
        JsonNode metadata = release.get("metadata");
        List<String> tags = new ArrayList<>();
        // Absent tags give a missing node whose forEach adds nothing, so tags is empty, never
        // null.
        release.path("tags").forEach(tag -> tags.add(tag.asText()));
        // asText(null) yields null for an absent or JSON-null field, and supported is kept only
        // when it is a JSON boolean, so the string "true" becomes null.
        return new ModuleRelease(
                metadata.path("version").asText(null),
                metadata.path("license").asText(null),
                metadata.path("source").asText(null),
                metadata.get("dependencies"),
                metadata.get("operatingsystem_support"),
                metadata.get("requirements"),
                metadata.path("summary").asText(null),
                tags,
                release.path("supported").isBoolean() ? release.get("supported").asBoolean() : null,
                release.get("tasks"),
                release.get("plans"),
                release.path("created_at").asText(null),
                release.path("updated_at").asText(null),
                release.path("deleted_at").asText(null));
    }
}
