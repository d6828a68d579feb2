package com.veltenor.ai;

/**
 * Who a tool call is made for; token is the caller's PE token, sent as X-Authentication. It is
 * also the chat memory id, so each caller keeps its own conversation.
 */
public record RequestContext(String token) { }
