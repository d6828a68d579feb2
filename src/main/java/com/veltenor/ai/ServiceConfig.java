package com.veltenor.ai;

import lombok.Data;

/**
 * Settings read from a JSON file: the base URL of each PE service and of the Forge, the PuppetDB
 * query timeout, the assistant's chat model and the chat model that writes PQL.
 */
@Data
public class ServiceConfig {
    private String serverUrl;
    private String puppetDBUrl;
    private String classifierUrl;
    private String orchestratorUrl;
    private String patchingUrl;
    private String licenseUrl;
    private String codeManagerUrl;
    private String rbacUrl;
    private String vrsUrl;
    private String forgeUrl;
    private int pdbTimeoutSeconds;
    private ModelConfig assistantModelConfig;
    private ModelConfig puppetDbAgentModelConfig;
}
