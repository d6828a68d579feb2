/*
 * Binds an RBAC role and its permissions from JSON; in each Permission, object_type fills
 * objectType, while action and instance bind by their own names.
 */
package com.veltenor.ai.pe.rbac;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * RBAC role; display_name binds to name.
 */
public record Role(
    Integer id,
    @JsonProperty("display_name")
    String name,
    String description,
    List<Permission> permissions
) {
    public record Permission(
        @JsonProperty("object_type")
        String objectType,
        String action,
        String instance
    ) { }
}
