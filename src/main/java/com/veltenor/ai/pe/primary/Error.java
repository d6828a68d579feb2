package com.veltenor.ai.pe.primary;

/**
 * Error body of a PE service.
 */
public record Error(
    String kind,
    String msg
) { }
