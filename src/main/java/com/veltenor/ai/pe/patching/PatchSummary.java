/*
 * Holds one patch-status summary exchanged as JSON, with snake_case keys bound to the record
 * components by Jackson annotations.
 */
package com.veltenor.ai.pe.patching;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Component names say patches where the JSON keys say packages; both counts are boxed Integers, so
 * a missing key leaves null rather than 0.
 */
public record PatchSummary(
    String name,
    @JsonProperty("maintenance_windows")
    List<String> maintenanceWindows,
    @JsonProperty("blackout_windows")
    List<String> blackoutWindows,
    @JsonProperty("available_packages")
    List<String> availablePatches,
    @JsonProperty("available_security_packages")
    List<String> availableSecurityPatches,
    @JsonProperty("available_packages_count")
    Integer availablePatchesCount,
    @JsonProperty("available_security_packages_count")
    Integer availableSecurityPatchesCount,
    @JsonProperty("last_patch_run")
    String lastPatchRun
) { }
