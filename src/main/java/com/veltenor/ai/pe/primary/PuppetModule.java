/*
 * Carries one module's name, version and sha within a deploy's module list.
 */
package com.veltenor.ai.pe.primary;

public record PuppetModule(
    String name,
    String version,
    String sha
) { }
