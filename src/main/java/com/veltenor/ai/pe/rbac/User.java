/*
 * Mirrors one user or group account from JSON, with snake_case keys bound to record components and
 * IDs read as UUIDs or integers.
 */
package com.veltenor.ai.pe.rbac;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

/**
 * The four is_ flags are primitive booleans, so a missing key becomes false, not null; the
 * identity_provider_id key fills ldapIdentityProviderId.
 */
public record User(
    UUID id,
    String login,
    String email,
    @JsonProperty("display_name")
    String displayName,
    @JsonProperty("role_ids")
    List<Integer> roleIds,
    @JsonProperty("is_remote")
    boolean isRemote,
    @JsonProperty("is_superuser")
    boolean isSuperUser,
    @JsonProperty("is_revoked")
    boolean isRevoked,
    @JsonProperty("is_group")
    boolean isGroup,
    @JsonProperty("last_login")
    String lastLogin,
    @JsonProperty("inherited_role_ids")
    List<Integer> inheritedRoleIds,
    @JsonProperty("group_ids")
    List<UUID> groupIds,
    @JsonProperty("identity_provider_id")
    UUID ldapIdentityProviderId
) { }
