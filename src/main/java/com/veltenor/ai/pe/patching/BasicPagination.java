package com.veltenor.ai.pe.patching;

/**
 * Page of a patching listing; a null limit means the default of 50.
 */
public record BasicPagination(
    Integer limit,
    Integer offset
) { }
