package com.veltenor.ai.pe;

/**
 * PE services whose status can be queried.
 */
public enum Service {
    puppetserver,
    puppetdb,
    classifier,
    orchestrator,
    patching,
    license
}
