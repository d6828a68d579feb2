package com.veltenor.ai.pe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.classifier.Environment;
import com.veltenor.ai.pe.classifier.NodeGroup;
import com.veltenor.ai.pe.patching.BasicPagination;
import com.veltenor.ai.pe.patching.GroupParams;
import com.veltenor.ai.pe.patching.PatchSummary;
import com.veltenor.ai.pe.primary.DeployData;
import com.veltenor.ai.pe.primary.FullDeployStatus;
import com.veltenor.ai.pe.primary.ModuleRelease;
import com.veltenor.ai.pe.rbac.Role;
import com.veltenor.ai.pe.rbac.User;
import com.puppetlabs.http.client.HttpClientException;
import com.puppetlabs.http.client.RequestOptions;
import com.puppetlabs.http.client.Response;
import com.puppetlabs.http.client.SyncHttpClient;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PEClient {
    private ServiceConfig config;
    private SyncHttpClient httpClient;

    /**
     * This one shared mapper serves all calls. Unknown JSON fields are ignored, so extra fields
     * added by a PE service do not break deserialization.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final String SERVICE_STATUS_PATH = "status/v1/services";
    private static final String PDB_QUERY_PATH = "pdb/query/v4";
    private static final String CLASSIFIER_GROUPS_PATH = "/v1/groups";
    private static final String CLASSIFIER_ENVIRONMENTS_PATH = "/v1/environments";
    private static final String RBAC_USERS_PATH = "/v1/users";
    private static final String RBAC_CURRENT_USER_PATH = "/v1/users/current";
    private static final String RBAC_ROLES_PATH = "/v1/roles";
    private static final String CODE_MANAGER_DEPLOYS_STATUS_PATH = "/code-manager/v1/deploys/status";
    private static final String CODE_MANAGER_DEPLOYS_DATA_PATH = "/code-manager/v1/deploys/data";
    private static final String FORGE_MODULE_PATH = "/v3/modules/";
    private static final String PATCH_GROUPS_PATH = "/v1/patch-groups";
    private static final String PATCH_JOBS_PATH = "/v1/patch-jobs";
    private static final String PATCH_NODE_SUMMARY_PATH_TEMPLATE = "/v1/nodes/%s/summary";
    private static final String VRS_VULNERABILITIES_PATH = "/v1/vulnerabilities";
    private static final String VRS_VULNERABILITY_PATH = "/v1/vulnerabilities/";
    private static final String VRS_VULNERABILITY_NODES_PATH = "/v1/vulnerability-nodes/";
    private static final String VRS_NODE_VULNERABILITIES_PATH = "/v1/node-vulnerabilities/";
    private static final String LICENSE_PATH = "/v1/current";
    private static final String PAGINATION_LIMIT = "50";

    public PEClient(ServiceConfig config, SyncHttpClient httpClient) {
        this.config = config;
        this.httpClient = httpClient;
    }

    /**
     * Retrieve statuses of services on a target PE host
     *
     * @param targetService   PE service instance to query the statuses from
     * @param statusLevel     status level to query for
     * @param requestContext
     * @return Map keyed by the service name which the value representing the service status
     * <p>Sample of service status result
     * "puppetlabs-pup-mod-pe-tasks": {
     * "service_version": "x",
     * "service_status_version": 1,
     * "state": "running",
     * "status": "<flat JSON string>"
     * }
     */
    public Map<String, ServiceStatus> getServiceStatuses(Service targetService, String statusLevel, RequestContext requestContext) {
        // Only the queried service's URL is read, so other services may be left unconfigured.
        String targetUrl =
                switch (targetService) {
                        case puppetserver -> config.getServerUrl();
                        case puppetdb -> config.getPuppetDBUrl();
                        case classifier -> config.getClassifierUrl();
                        case orchestrator -> config.getOrchestratorUrl();
                        case patching -> config.getPatchingUrl();
                        case license -> config.getLicenseUrl();
                };

        URI uri =
                UriBuilder.fromUri(stripPathElements(targetUrl))
                        .path(SERVICE_STATUS_PATH)
                        .queryParam("level", statusLevel)
                        .build();

        // The status endpoint and the Forge are called without the X-Authentication token.
        Callable<Response> call = () ->
                httpClient.get(noAuthRequestOptions(uri));
        var response = withUnwrappedHttpClientException(call);

        try {
            JsonNode responseBody = MAPPER.readTree((InputStream) response.getBody());
            int statusCode = response.getStatus();

            // Any non-200 status is an error here, and the parsed body goes into the message. A
            // non-JSON body fails while parsing instead.
            if (statusCode != 200) {
                throw new RuntimeException("Unexpected response format from server. Status: " + statusCode + ", Content: " + responseBody);
            }

            return MAPPER.treeToValue(
                    responseBody,
                    new TypeReference<HashMap<String, ServiceStatus>>() {});
        } catch (IOException e) {
            log.error("Failed to deserialize service status response from {}: {}", uri, e.getMessage(), e);
            throw new RuntimeException("Failed to deserialize service status response from " + uri, e);
        }
    }

    /**
     * Retrieve the set of Puppet modules from PE code manager
     *
     * @param requestContext
     * @return a list of the set of the modules and supporting info
     */
    public List<DeployData> getPuppetModules(RequestContext requestContext) {
        URI uri = UriBuilder.fromUri(config.getCodeManagerUrl())
                .path(CODE_MANAGER_DEPLOYS_DATA_PATH)
                .build();

        // This POST is sent with headers only and no body.
        var opts = basicRequestOptions(uri, requestContext);
        Callable<Response> call = () ->
                httpClient.post(opts);
        var response = withUnwrappedHttpClientException(call);
        InputStream content = (InputStream) response.getBody();
        try {
            // The body is read before the status is checked, so a JSON error payload can be turned
            // into its msg.
            JsonNode responseBody = MAPPER.readTree(content);
            int statusCode = response.getStatus();
            if (statusCode != 200) {
                // response deserialized as error so throw its message
                if (isErrorResponse(responseBody)) {
                    var errorResponse = MAPPER.treeToValue(responseBody, com.veltenor.ai.pe.primary.Error.class);
                    log.error("Error calling PE API {}/{}. {}", uri.getHost(), uri.getPath(), errorResponse.msg());
                    throw new RuntimeException(errorResponse.msg());
                }

                throw new RuntimeException("Unexpected response format from server. Status: " + statusCode + ", Content: " + responseBody);
            }


            return MAPPER.treeToValue(
                    responseBody,
                    new TypeReference<>() {
                    });
        } catch (IOException e) {
            log.error("Failed to deserialize module info response from {}: {}", uri, e.getMessage(), e);
            throw new RuntimeException("Failed to deserialize module info response from " + uri, e);
        }
    }

    /**
     * Query PuppetDB for given resources
     *
     * @param query - PDB API query string
     * @return JsonNode representation of the resources found
     */
    public JsonNode queryPDB(String query, RequestContext requestContext) {
        // JsonProcessingException is a subclass of IOException, so its catch must stay ahead of
        // the IOException one. Otherwise JSON errors would throw instead of returning an {"error":
        // ...} node.
        try {
            ObjectNode requestBody = MAPPER.createObjectNode();
            requestBody.put("query", query);
            // The limit goes out as the JSON string "50", not a number. The timeout goes out as
            // whatever type the config getter returns.
            requestBody.put("limit", PAGINATION_LIMIT); // set default page size
            requestBody.put("timeout", config.getPdbTimeoutSeconds()); // set default timeout seconds

            String requestBodyJson = MAPPER.writeValueAsString(requestBody);

            URI uri = UriBuilder.fromUri(config.getPuppetDBUrl())
                    .path(PDB_QUERY_PATH)
                    .build();

            var requestOptions = basicRequestOptions(uri, requestContext);
            requestOptions.setBody(requestBodyJson);

            Callable<Response> call = () ->
                    httpClient.post(requestOptions);
            var response = withUnwrappedHttpClientException(call);

            // The body is read as plain text here, not parsed, so a non-JSON error body from
            // PuppetDB can still be reported.
            String responseBody = readResponseBody(response);

            int statusCode = response.getStatus();
            // Unlike the other calls, a non-200 from PuppetDB does not throw. The raw body text is
            // returned under "error", so callers must check for that field.
            if (statusCode != 200) {
                ObjectNode errorResponse = MAPPER.createObjectNode();
                errorResponse.put("error", responseBody);
                log.error("Error calling PuppetDB. {}", errorResponse);
                return errorResponse;
            }

            return MAPPER.readValue(responseBody, JsonNode.class);
        } catch (JsonProcessingException e) {
            log.error("JSON processing error during PuppetDB query: {}", e.getMessage(), e);
            ObjectNode errorResponse = MAPPER.createObjectNode();
            errorResponse.put("error", "JSON processing error: " + e.getMessage());
            return errorResponse;
        } catch (IOException e) {
            log.error("I/O error during API request to PuppetDB: {}", e.getMessage(), e);
            throw new RuntimeException("I/O error during API request", e);
        }
    }

    /**
     * Retrieve the set of node groups in a PE installation
     *
     * @param requestContext
     * @return List of NodeGroup from PE classifier service
     */
    public List<NodeGroup> getGroups(RequestContext requestContext) {
        return this.get(config.getClassifierUrl(), CLASSIFIER_GROUPS_PATH, List.of(Map.of("limit", PAGINATION_LIMIT)), new TypeReference<>() {
        }, requestContext);
    }


    /**
     * Retrieve the set of environments in a Puppet installation
     *
     * @param requestContext
     * @return List of Environment from PE classifier service
     */
    public List<Environment> getEnvironments(RequestContext requestContext) {
        return this.get(config.getClassifierUrl(), CLASSIFIER_ENVIRONMENTS_PATH, List.of(Map.of("limit", PAGINATION_LIMIT)), new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Retrieve PE users
     *
     * @param requestContext
     * @return List of User from PE RBAC service
     */
    public List<User> getUsers(RequestContext requestContext) {
        return this.get(config.getRbacUrl(), RBAC_USERS_PATH, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Retrieve current user
     *
     * @param requestContext
     * @return User from PE RBAC service
     */
    public User getCurrentUser(RequestContext requestContext) {
        return this.get(config.getRbacUrl(), RBAC_CURRENT_USER_PATH, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Retrieve the set of roles in a PE installation
     *
     * @param requestContext
     * @return List of Role from PE RBAC service
     */
    public List<Role> getRoles(RequestContext requestContext) {
        return this.get(config.getRbacUrl(), RBAC_ROLES_PATH, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Retrieve roles by id in a PE installation
     *
     * @param roleId - database id of the target role
     * @param requestContext
     * @return Role from PE RBAC service
     */
    public Role getRoleById(Integer roleId, RequestContext requestContext) {
        return this.get(config.getRbacUrl(), RBAC_ROLES_PATH + "/" + roleId, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Retrieve patch groups with optional pagination, with updates only filter, etc.
     *
     * @param requestContext
     * @return JsonNode representation of patch groups
     */
    public JsonNode getPatchGroups(RequestContext requestContext, GroupParams params) {
        // Each patching call first makes a separate request to the license service. The patching
        // request only happens if PREMIUM_PATCHING is listed.
        if (!isPatchingEntitled(requestContext)) {
            throw new RuntimeException("Premium Patching is not enabled for this PE installation. Please contact support to upgrade your license.");
        }

        Map<String, String> queryParams = new HashMap<>();

        if (params.orderBy() != null) {
            queryParams.put("order_by", params.orderBy().getField());
        }

        if (params.order() != null) {
            queryParams.put("order", params.order().getDirection());
        }

        // Only a limit of 50 or less is forwarded. Null or anything larger falls back to 50, so
        // 200 becomes "50" and 20 stays "20". Zero and negative values pass through unchanged.
        if (params.limit() != null && params.limit() <= 50) {
            queryParams.put("limit", String.valueOf(params.limit()));
        } else {
            queryParams.put("limit", PAGINATION_LIMIT);
        }

        if (params.offset() != null) {
            queryParams.put("offset", String.valueOf(params.offset()));
        }

        if (params.withUpdatesOnly() != null) {
            queryParams.put("with_updates_only", String.valueOf(params.withUpdatesOnly()));
        }

        return this.get(config.getPatchingUrl(), PATCH_GROUPS_PATH, List.of(queryParams), new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Retrieve patch jobs with optional pagination
     *
     * @param requestContext
     * @return JsonNode representation of patch jobs
     */
    public JsonNode getPatchJobs(RequestContext requestContext, BasicPagination pagination) {
        if (!isPatchingEntitled(requestContext)) {
            throw new RuntimeException("Premium Patching is not enabled for this PE installation. Please contact support to upgrade your license.");
        }

        Map<String, String> queryParams = new HashMap<>();

        // The same clamp as for patch groups applies: null or anything over 50 becomes the default
        // of 50.
        if (pagination.limit() != null && pagination.limit() <= 50) {
            queryParams.put("limit", String.valueOf(pagination.limit()));
        } else {
            queryParams.put("limit", PAGINATION_LIMIT);
        }

        if (pagination.offset() != null) {
            queryParams.put("offset", String.valueOf(pagination.offset()));
        }

        return this.get(config.getPatchingUrl(), PATCH_JOBS_PATH, List.of(queryParams), new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Retrieve the latest patching history and last job details for a node
     *
     * @param requestContext
     * @param nodeCertname   - name of the target node
     * @return patch summary of the target node
     */
    public PatchSummary getNodePatchSummary(RequestContext requestContext, String nodeCertname) {
        if (!isPatchingEntitled(requestContext)) {
            throw new RuntimeException("Premium Patching is not enabled for this PE installation. Please contact support to upgrade your license.");
        }

        // The certname becomes a path segment through String.format, so any "/" in it adds path
        // segments.
        return this.get(config.getPatchingUrl(), String.format(PATCH_NODE_SUMMARY_PATH_TEMPLATE, nodeCertname), null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Get a list of all vulnerabilities currently recorded in the Vulnerability Report Service database.
     *
     * @param requestContext
     * @return JsonNode representation of a summary for each vulnerability in the database.
     */
    public JsonNode getVulnerabilities(RequestContext requestContext) {
        return this.get(config.getVrsUrl(), VRS_VULNERABILITIES_PATH, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Get information about the specified vulnerability
     *
     * @param requestContext
     * @param vulnerabilityId - id of the vulnerability to retrieve from the database
     * @return JsonNode representation of a detailed summary for a specified vulnerability.
     */
    public JsonNode getVulnerability(RequestContext requestContext, String vulnerabilityId) {
        return this.get(config.getVrsUrl(), VRS_VULNERABILITY_PATH + vulnerabilityId, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Get a list of all nodes associated with a specified Common Vulnerabilities and Exposures ID.
     *
     * @param requestContext
     * @param vulnerabilityId - id of the vulnerability to retrieve from the database
     * @return JsonNode representation of a summary for each vulnerable that associated with the specified CVE ID.
     */
    public JsonNode getNodesAffectedByVulnerability(RequestContext requestContext, String vulnerabilityId) {
        return this.get(config.getVrsUrl(), VRS_VULNERABILITY_NODES_PATH + vulnerabilityId, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Get a list of all vulnerabilities associated with a specified node.
     *
     * @param requestContext
     * @param certname - name of the target node
     * @return JsonNode representation of a summary for each vulnerability that impacts the specified node.
     */
    public JsonNode getVulnerabilitiesAffectingNode(RequestContext requestContext, String certname) {
        return this.get(config.getVrsUrl(), VRS_NODE_VULNERABILITIES_PATH + certname, null, new TypeReference<>() {
        }, requestContext);
    }

    /**
     * Get the status of the last puppet code deploy performed with PE code manager.
     *
     * @param requestContext
     * @return FullDeployStatus representation of a 'full' deploy status payload.
     */
    public FullDeployStatus getDeployStatus(RequestContext requestContext) {
        URI uri = UriBuilder.fromUri(config.getCodeManagerUrl())
                .path(CODE_MANAGER_DEPLOYS_STATUS_PATH)
                .build();

        Callable<Response> call = () ->
                httpClient.get(basicRequestOptions(uri, requestContext));
        Response response = withUnwrappedHttpClientException(call);
        InputStream content = (InputStream) response.getBody();
        try {
            JsonNode responseBody = MAPPER.readTree(content);
            int statusCode = response.getStatus();

            if (statusCode != 200) {
                // response deserialized as error so throw its message
                if (isErrorResponse(responseBody)) {
                    var errorResponse = MAPPER.treeToValue(responseBody, com.veltenor.ai.pe.primary.Error.class);
                    throw new RuntimeException(errorResponse.msg());
                }

                // some other type of error occurred
                throw new RuntimeException("Unexpected response format from server. Status: " + statusCode + ", Content: " + responseBody);
            }

            return MAPPER.treeToValue(responseBody, FullDeployStatus.class);
        } catch (IOException e) {
            log.error("Failed to deserialize deploy status info response from {}: {}", uri, e.getMessage(), e);
            throw new RuntimeException("Failed to deserialize deploy status info response from " + uri, e);
        }
    }

    /**
     * Retrieve specified module info from Puppet Forge if exists
     *
     * @param moduleName  - name of a puppet module in the format [forge_user-module_name]
     * @param requestContext
     * @return module release info
     */
    public ModuleRelease getLatestModuleRelease(String moduleName, RequestContext requestContext) {
        return ModuleRelease.from(getModuleInfo(moduleName, requestContext));
    }

    /**
     * Retrieve latest version of specified module from Puppet Forge
     *
     * @param moduleName  - name of a puppet module in the format [forge_user-module_name]
     * @param requestContext
     * @return module's latest version or an empty string if not present
     */
    public String getLatestModuleVersion(String moduleName, RequestContext requestContext) {
        var moduleInfo = getModuleInfo(moduleName, requestContext);

        String currentVersion = "";
        if (moduleInfo == null) {
            return currentVersion;
        }

        if (moduleInfo.get("errors") != null) {
            currentVersion = moduleInfo.get("errors").get(0).asText();
        } else {
            currentVersion = moduleInfo.get("current_release").get("metadata").get("version").asText();
        }

        return currentVersion;
    }

    /**
     * Retrieve specified module info from Puppet Forge by name
     *
     * @param moduleName - name of a puppet module in the format [forge_user-module_name]
     * @param requestContext
     * @return JsonNode representation of module info
     */
    private JsonNode getModuleInfo(String moduleName, RequestContext requestContext) {
        log.debug("Attempting to get module: {}", moduleName);

        //convert / to - as needed
        if (moduleName.contains("/")) {
            // Accepts both forms of a module name; for example, puppetlabs/stdlib becomes
            // puppetlabs-stdlib, the form used in the Forge path.
            moduleName = moduleName.replace("/", "-");
        }

        // The name is appended after /v3/modules/ as part of the path.
        URI uri = UriBuilder.fromUri(config.getForgeUrl())
                .path(FORGE_MODULE_PATH + moduleName)
                .queryParam("limit", PAGINATION_LIMIT)
                .build();

        Callable<Response> call = () ->
                httpClient.get(noAuthRequestOptions(uri));
        var response = withUnwrappedHttpClientException(call);

        try {
            JsonNode responseBody = MAPPER.readTree((InputStream) response.getBody());
            int statusCode = response.getStatus();

            // A non-200 from the Forge, such as an unknown module, throws rather than returning an
            // errors node.
            if (statusCode != 200) {
                throw new RuntimeException("Unexpected response format from server. Status: " + statusCode + ", Content: " + responseBody);
            }

            return MAPPER.treeToValue(
                    responseBody,
                    new TypeReference<>() {});
        } catch (IOException e) {
            log.error("Failed to deserialize module info response from {}: {}", uri, e.getMessage(), e);
            throw new RuntimeException("Failed to deserialize module info response from " + uri, e);
        }
    }

    private boolean isPatchingEntitled(RequestContext requestContext) {
        List<String> entitlements = getLicenseEntitlements(requestContext);

        // The match is exact and case-sensitive against the license service's entitlement strings.
        return entitlements.contains("PREMIUM_PATCHING");
    }

    /**
     * Retrieve entitlements from PE license service
     *
     * @param requestContext
     * @return list of entitlements
     */
    private List<String> getLicenseEntitlements(RequestContext requestContext) {
        var resp = this.get(config.getLicenseUrl(), LICENSE_PATH, null, new TypeReference<JsonNode>() {
        }, requestContext);

        // The entitlements field must be a JSON array or absent; any other node type fails this
        // cast. A missing field or an empty array gives an empty list, and patching calls are then
        // refused.
        var entitlementNodes = (ArrayNode) resp.get("entitlements");
        if (entitlementNodes == null || entitlementNodes.isEmpty()) {
            log.warn("No entitlements found in license response: {}", resp);
            return List.of();
        }

        var entitlements = new ArrayList<String>();
        // Non-text entries are skipped with a warning, so a single malformed entry does not hide
        // the others.
        entitlementNodes.elements().forEachRemaining(node -> {
            if (node.isTextual()) {
                entitlements.add(node.asText());
            } else {
                log.warn("Non-textual entry found in entitlements: {}", node);
            }
        });

        return entitlements;
    }

    private String readResponseBody(Response response) throws IOException {
        // Unlike the other calls, this path closes the body stream once it has been read.
        try (InputStream content = (InputStream) response.getBody()) {
            return new String(content.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Entries from all maps in queryParams are appended in order, and a key repeated across maps
     * is sent more than once. A null list sends no query string. Parameter order within a HashMap
     * or Map.of is unspecified.
     */
    private <T> T get(String baseUrl, String methodPath, List<Map<String, String>> queryParams, TypeReference<T> deserializeTarget, RequestContext requestContext) {
        var uriBuilder = UriBuilder.fromUri(baseUrl).path(methodPath);

        if (null != queryParams) {
            for (var queryParamMap : queryParams) {
                for (var queryParam : queryParamMap.entrySet()) {
                    // UriBuilder returns the builder, which is reassigned here so that each
                    // appended parameter is kept.
                    uriBuilder = uriBuilder.queryParam(queryParam.getKey(), queryParam.getValue());
                }
            }
        }

        URI uri = uriBuilder.build();

        Callable<Response> call = () ->
                httpClient.get(basicRequestOptions(uri, requestContext));

        var response = withUnwrappedHttpClientException(call);

        InputStream content = (InputStream) response.getBody();
        try {
            // The body is parsed before the status is checked, so an error payload can be
            // reported. A non-JSON body fails here and comes out as a deserialization
            // RuntimeException, not a status error.
            JsonNode responseBody = MAPPER.readTree(content);
            int statusCode = response.getStatus();

            // An error body with a kind or msg field is thrown with just its msg. Any other
            // non-200 response is thrown with the status code and the full body.
            if (statusCode != 200) {
                // response deserialized as error so throw its message
                if (isErrorResponse(responseBody)) {
                    var errorResponse = MAPPER.treeToValue(responseBody, com.veltenor.ai.pe.primary.Error.class);
                    log.error("Error calling PE API {}/{}. {}", baseUrl, methodPath, errorResponse.msg());
                    throw new RuntimeException(errorResponse.msg());
                }

                // some other type of error occurred
                var message = "Unexpected response format from server. Status: " + statusCode + ", Content: " + responseBody;
                log.error(message);
                throw new RuntimeException(message);
            }

            // The TypeReference decides the result shape. JsonNode targets return the tree as is,
            // and typed targets depend on the model classes.
            return MAPPER.treeToValue(responseBody, deserializeTarget);
        } catch (IOException e) {
            // Handle deserialization errors with proper logging and wrapping
            log.error("Failed to deserialize response from {}: {}", uri, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private boolean isErrorResponse(JsonNode responseBody) {
        // Cheap pre-check: a body with neither "kind" nor "msg" is never treated as an Error, and
        // the mapping is not attempted.
        if (!responseBody.has("kind") && !responseBody.has("msg")) {
            return false;
        }

        // Because the mapper ignores unknown properties, extra fields do not make this fail. Only
        // fields whose types cannot be mapped to Error do.
        try {
            MAPPER.treeToValue(responseBody, com.veltenor.ai.pe.primary.Error.class);
        } catch (JsonProcessingException e) {
            return false;
        }

        return true;
    }

    private String stripPathElements(String url) {
        try {
            URI originalUri = new URI(url);
            URI baseUri = new URI(originalUri.getScheme(), originalUri.getAuthority(), null, null, null);
            return baseUri.toString();
        } catch (URISyntaxException e) {
            // A malformed configured URL fails here, before any request is made.
            throw new RuntimeException("Invalid URL: " + url, e);
        }
    }

    private RequestOptions basicRequestOptions(URI uri, RequestContext requestContext) {
        var opts = new RequestOptions(uri);

        var headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The caller's token is sent on every authenticated PE request. requestContext must be
        // non-null.
        headers.put("X-Authentication", requestContext.token());

        opts.setHeaders(headers);

        return opts;
    }

    /**
     * This is for endpoints that need no PE token; only the content type is set.
     */
    private RequestOptions noAuthRequestOptions(URI uri) {
        var opts = new RequestOptions(uri);

        var headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        opts.setHeaders(headers);

        return opts;
    }

    /**
     * Every failure from the HTTP call surfaces as an unchecked RuntimeException, so callers need
     * no checked handling. For HttpClientException only its cause is kept, which may be null.
     */
    private <T> T withUnwrappedHttpClientException(Callable<T> call) {
        try {
            return call.call();
        } catch (HttpClientException hce) {
            // Wraps the cause rather than the HttpClientException itself, so the underlying I/O or
            // TLS error is what appears in the stack trace.
            throw new RuntimeException(hce.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
