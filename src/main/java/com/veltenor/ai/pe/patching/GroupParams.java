package com.veltenor.ai.pe.patching;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Sorting, paging and filtering of the patch group listing; null fields are not sent.
 */
public record GroupParams(
    OrderBy orderBy,
    Order order,
    Integer limit,
    Integer offset,
    Boolean withUpdatesOnly
) {
    @Getter
    @RequiredArgsConstructor
    public enum OrderBy {
        ID("id"),
        NAME("name"),
        STATE("state");

        private final String field;
    }

    @Getter
    @RequiredArgsConstructor
    public enum Order {
        ASC("asc"),
        DESC("desc");

        private final String direction;
    }
}
