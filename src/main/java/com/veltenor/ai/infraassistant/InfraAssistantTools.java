/*
 * Exposes Puppet Enterprise queries as tool methods that a langchain4j model can call. The `@Tool`
 * text on each method is the description the model reads when it chooses a tool and fills in its
 * arguments. Every tool receives a `RequestContext` marked `@ToolMemoryId` and passes it down with
 * each call, so downstream requests run under the caller's request context. Nearly all methods log
 * and then return the shared `PEClient` result unchanged. `queryPuppetDB` instead hands the
 * question to a `PuppetDbAgent` built for that call, and the two Forge list tools loop over module
 * names, catching failures for each module separately.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.pe.Service;
import com.veltenor.ai.pe.ServiceStatus;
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
import com.puppetlabs.http.client.SyncHttpClient;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolMemoryId;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Lombok generates the static `log` field that the tool methods below use for their trace and
 * error lines.
 */
@Slf4j
public class InfraAssistantTools
{
    /**
     * Kept after construction for `queryPuppetDB`, which reads the PuppetDB agent model config
     * from it each time that tool runs.
     */
    final ServiceConfig serviceConfig;
    /**
     * One client built in the constructor and shared by every tool method; the class keeps no
     * other connection state.
     */
    final PEClient peClient;

    /**
     * The supplied HTTP client is not stored here; it is handed to `PEClient` together with the
     * config, so all outbound traffic goes through that wrapper.
     */
    public InfraAssistantTools(ServiceConfig serviceConfig, SyncHttpClient client)
    {
        this.serviceConfig = serviceConfig;
        this.peClient = new PEClient(serviceConfig, client);
    }

    /**
     * The annotation text tells the model which components must be running for the system to count
     * as healthy, so it shapes how the model reads the returned map.
     */
    @Tool("Returns a map of service names to service statuses for the given Puppet Enterprise component.\n" +
          "For Puppet Server, this includes status of the CA, code manager, and file sync.  Puppet Enterprise is only considered\n" +
          "to be in a properly functioning state if puppet server, puppetdb, node classifier, and orchestrator are in a running\n" +
          "state.\n")
    public
    Map<String, ServiceStatus> getServiceStatus(@ToolMemoryId RequestContext context, Service service)
    {
        log.debug("Executing getServiceStatus for {}", service);
        // The level string is the only difference from `getServiceMetrics`: this tool asks the
        // client for "info", that one for "debug", and both return the same map type.
        return peClient.getServiceStatuses(service, "info", context);
    }

    /**
     * The guidance on free jrubies and lock wait time lives only in this description; the method
     * itself computes nothing, so any interpretation is left to the model.
     */
    @Tool("""
          Returns a map of of service name to service metrics including JVM and resource profiling data for the given Puppet
          Enterprise component. Metrics for puppet server include metrics for http calls, puppet function and resource usage,
          catalogs, code manager deployments, jruby usage, and function and resource profiling.
          Puppet Server uses a pool of jrubies to schedule work. Users looking for insight into performance issues
          with Puppet server will frequently want to know how many free jrubies they have and what the average lock
          wait time is. If the number of free jrubies is close to 0 or the average lock wait time is high, this would
          indicate a server that is overloaded and needs tuning.
          The Puppet Server metrics also have function and resource metrics including counts of how often they are used in code.
          These function and resource counts can be used to identify functions and resources that are consuming more resourced
          than expected.
          Metrics for puppetdb include the database queue depth. When providing metrics information, convert units to a human
          readable form.
          """)
    public
    Map<String, ServiceStatus> getServiceMetrics(@ToolMemoryId RequestContext context, Service service)
    {
        log.debug("Executing getServiceMetrics for {}", service);
        // Same client call as `getServiceStatus` with the "debug" level, which is where the fuller
        // metrics come from.
        return peClient.getServiceStatuses(service, "debug", context);
    }

    /**
     * Unlike the other tools, this one hands the user's question to a separate agent, so the
     * argument is free text rather than a structured value.
     */
    @Tool("""
          Accepts a natural language question about PuppetDB data (e.g., node activity, catalog
          runs, reports, facts, resources, or events), and generates a PQL query to answer the users question.
          Use this tool for help writing PQL")
          """)
    public
    PuppetDbAgent.PuppetDbAgentResponse queryPuppetDB(@ToolMemoryId RequestContext context, String originalUserMsg)
    {
        // A fresh agent is built on every call from the current model config and the shared
        // client; this class holds no reference to it after the method returns.
        PuppetDbAgent agent = new PuppetDbAgent(serviceConfig.getPuppetDbAgentModelConfig(), peClient);
        log.debug("Executing queryPuppetDB {}", originalUserMsg);
        // The same request context is passed into the agent's chat, so the agent works under the
        // same request context as the outer tool call.
        PuppetDbAgent.PuppetDbAgentResponse response = agent.chat(context, originalUserMsg);
        // The whole agent response is logged at debug, which can be large if it carries query
        // results.
        log.debug("result: {}", response);
        return response;
    }

    @Tool("""
          Returns an array of node groups. Each entry in the array corresponds to a node group which has a name, id,
          environment, classification (classes), if its an environment group and other fields
          """)
    public
    List<NodeGroup> getNodeGroups(@ToolMemoryId RequestContext context)
    {
        log.debug("Executing getNodeGroup");
        // The client's list is returned as is; this method neither filters nor sorts the node
        // groups.
        return peClient.getGroups(context);
    }

    @Tool("""
          Returns an array of environments from the node classifier's environment data. The responses tell you which
          environments are available, whether a named environment exists, and which classes exist in a certain
          environment.
          """)
    public
    List<Environment> getEnvironments(@ToolMemoryId RequestContext context)
    {
        log.debug("Executing getEnvironments");
        // Passes straight through to the client; the description's promise about classes per
        // environment depends on what the client's `Environment` objects carry.
        return peClient.getEnvironments(context);
    }

    @Tool("""
          Fetches information about the currently authenticated user, such as their id, login,
          email, roles, groups, superuser status.
          """)
    public
    User getCurrentUser(@ToolMemoryId RequestContext context)
    {
        // Takes no arguments beyond the context, so which user comes back is decided by the client
        // from that context.
        return peClient.getCurrentUser(context);
    }

    @Tool("""
          Fetches information about the all users in the system including their id, login,
          email, roles, groups, superuser status.
          """)
    public
    List<User> getUsers(@ToolMemoryId RequestContext context)
    {
        // Returns every user the client reports, with no paging or filtering added here.
        return peClient.getUsers(context);
    }

    @Tool("""
          Provides detailed information on all defined user roles, including role names,
          descriptions, and the permissions granted by each role.
          """)
    public List<Role> getRoles(@ToolMemoryId RequestContext context)
    {
        // Thin pass-through like `getUsers`; none of these three identity tools writes a log line.
        return peClient.getRoles(context);
    }

    @Tool("""
          Lists all Puppet modules deployed
          The output includes each module's name, version information, and which environment they are in.
          """)
    public List<DeployData> getModules(@ToolMemoryId RequestContext context)
    {
        log.debug("Executing getModules");
        // The client method is `getPuppetModules`, and its `DeployData` list is returned directly
        // as the tool result.
        return peClient.getPuppetModules(context);
    }

    /**
     * The JSON example and the 50-item limit note are guidance for the model on how to read and
     * page the result.
     */
    @Tool("""
          Lists all Patch Groups defined in the system. The output is a JSON object with a field "items"
          which contains a list of PatchGroups and a field "pagination" which contains the pagination
          information. Here is an example of the output:
          ===== BEGIN EXAMPLE =====
          {
            "items": [
              {
                "id": "497f6eca-6276-4993-bfeb-53cbbbba6f08",
                "name": "string",
                "description": "string",
                "node_list": [
                  "string"
                ],
                "rule": [],
                "maintenance_windows": [
                  "497f6eca-6276-4993-bfeb-53cbbbba6f08"
                ],
                "blackout_windows": [
                  "497f6eca-6276-4993-bfeb-53cbbbba6f08"
                ],
                "state": "pending",
                "package_updates": [
                  "string"
                ],
                "security_package_updates": [
                  "string"
                ],
                "last_package_update_time": "2019-08-24T14:15:22Z",
                "nodes_with_package_updates": [
                  "string"
                ]
              }
            ],
            "pagination": {
              "limit": 50,
              "offset": 0,
              "order_by": "id",
              "order": "asc",
              "total": 0
            }
          }
          ===== END EXAMPLE =====
          Note that the default limit of 50 is used for pagination and can not be set to a higher value.
          """)
    public JsonNode getPatchGroups(@ToolMemoryId RequestContext context, GroupParams params)
    {
        log.debug("Executing getPatchGroups");
        // `params` goes to the client as given; this method applies no limit or default of its
        // own, and returns the raw `JsonNode`, so the items and pagination shape is what the
        // client returns.
        return peClient.getPatchGroups(context, params);
    }

    @Tool("""
          Lists all Patch Jobs defined in the system. The output is a JSON object with a field "items"
          which contains a list of PatchJobs and a field "pagination" which contains the pagination
          information. Here is an example of the output:
          ===== BEGIN EXAMPLE =====
          {
            "items": [
              {
                "id": "497f6eca-6276-4993-bfeb-53cbbbba6f08",
                "description": "string",
                "parameters": {
                  "yum_params": "string",
                  "dpkg_params": "string",
                  "zypper_params": "string",
                  "reboot": "always",
                  "timeout": 3600,
                  "security_only": false,
                  "clean_cache": true
                },
                "scope": {
                  "patch_group_id": "29980d5c-46c9-4ec0-82cc-ea2bba6a4260"
                },
                "schedule": {
                  "frequency": "now",
                  "timestamp": "2019-08-24T14:15:22Z"
                },
                "ignore_maintenance_windows": false,
                "ignore_blackout_windows": false,
                "next_run_time": "2019-08-24T14:15:22Z",
                "created_by": "ee824cad-d7a6-4f48-87dc-e8461a9201c4",
                "job_type": "patching"
              }
            ],
            "pagination": {
              "limit": 1000,
              "offset": 0
            }
          }
          ===== END EXAMPLE =====
          Note that the default limit of 50 is used for pagination and can not be set to a higher value.
          """)
    public JsonNode getPatchJobs(@ToolMemoryId RequestContext context, BasicPagination pagination)
    {
        log.warn("Executing getPatchJobs");
        // Pagination is forwarded without change; the result is again an untyped `JsonNode` with
        // the items and pagination shape shown in the description.
        return peClient.getPatchJobs(context, pagination);
    }

    @Tool("""
           Returns a summary of the patch status for a specific node. The output is a JSON object with
           fields for: the node's name, a list of maintenance windows the node belongs to, a list of
           blackout windows the node belongs to, the number of available package updates, the number
           of available security package updates, and the last patch run time.
           """)
    public PatchSummary getNodePatchSummary(@ToolMemoryId RequestContext context,
                                            String certname)
    {
        log.debug("Executing getNodePatchSummary");
        // The certname is passed on unchecked; an empty or unknown name is left to the client and
        // server to handle.
        return peClient.getNodePatchSummary(context, certname);
    }

    /**
     * The description links this tool to the single-vulnerability lookup by its "id" field,
     * guiding the model to call them in sequence.
     */
    @Tool("""
           Returns an object with the sole field "vulnerabilities" which contains a list of vulnerabilities
           that are known to PE. Each vulnerability is a JSON object with fields for: id, name, a severity
           like "Low", the vulnerability's cvss score, the score's cvss version as a string, and the number
           of nodes affected. The "id" field may be input into the "getVulnerability" tool/function to
           retrieve more information about a specific vulnerability. An example output will look like this:
           ===== BEGIN EXAMPLE =====
           {
             "vulnerabilities": [
               {
                 "id": "497f6eca-6276-4993-bfeb-53cbbbba6f08",
                 "name": "Ubuntu 20.04: openssl(RHSA-2024:0)",
                 "severity": "Low",
                 "cvss_score": 7.5,
                 "cvss_version": "3.0",
                 "nodes_affected": 10
               }
             ]
           }
           ===== END EXAMPLE =====
           """)
    public JsonNode getVulnerabilities(@ToolMemoryId RequestContext context)
    {
        log.debug("Executing getVulnerabilities");
        // Takes no filters, so the result covers every vulnerability the client returns in one
        // response.
        return peClient.getVulnerabilities(context);
    }

    /**
     * The input is described to the model as a UUID-shaped string taken from the list tool's "id"
     * field.
     */
    @Tool("""
           Returns an object with the sole field "vulnerability" which contains the details of a specific
           vulnerability known to PE. The vulnerability is a JSON object with fields for: id, name, a severity
           like "Low", the vulnerability's cvss score, the score's cvss version as a string, a list of CVE
           identifiers this vulnerability is known as, a summary of the vulnerability, a short description
           of how to resolve the vulnerability, a list of packages affected by the vulnerability, and the
           number of nodes affected. The input to this function is the vulnerabilityId which is a string
           in the shape of a UUID. These correspond to the "id" fields returned by the "getVulnerabilities"
           tool/function. An example output will look like this:
           ===== BEGIN EXAMPLE =====
           {
             "vulnerability": {
               "id": "497f6eca-6276-4993-bfeb-53cbbbba6f08",
               "name": "Ubuntu 20.04: openssl(RHSA-2024:0)",
               "severity": "Low",
               "cvss_score": 7.5,
               "cvss_version": "3.0",
               "cves": [
                 "CVE-2021-3456"
               ],
               "summary": "A flaw was found in the way the TLS/SSL protocol was implemented in OpenSSL.",
               "solution": "Upgrade the openssl packages.",
               "packages": [
                 "openssl-1.0.2k-19.el7"
               ],
               "nodes_affected": 10
             }
           }
           ===== END EXAMPLE =====
           """)
    public JsonNode getVulnerabiliy(@ToolMemoryId RequestContext context, String vulnerabilityId)
    {
        log.debug("Executing getVulnerability");
        // No format check is made on `vulnerabilityId` here; whatever string the model supplies
        // reaches the client unchanged.
        return peClient.getVulnerability(context, vulnerabilityId);
    }

    @Tool("""
           Returns an object with the sole field "nodes" which contains a list of nodes affected by a
           specific vulnerability known to PE. Each node in the list is a JSON object with fields for:
           certname, required packages to resolve vulnerabilities, the available packages that could
           be upgrades, when the vulnerability is scheduled to be patched - if it has been scheduled,
           and whether the the vulnerability scanner registers that a patch exists for the vulnerability.
           An example output will look like this:
           ===== BEGIN EXAMPLE =====
           {
             "nodes": [
               {
                 "certname": "server1.example.com",
                 "required_packages": [
                   "openssl-1.0.2k-19.el7"
                 ],
                 "available_packages": [
                   "openssl-1.0.2k-19.el7"
                 ],
                 "scheduled_patch": "2025-06-11T21:14:20.103355962Z",
                 "patch_available": true
               }
             ]
           }
           ===== END EXAMPLE =====
           """)
    public JsonNode getNodesAffectedByVulnerabiliy(@ToolMemoryId RequestContext context, String vulnerabilityId)
    {
        log.debug("Executing getNodesAffectedByVulnerability");
        // Uses the same id as the single-vulnerability lookup and returns the client's `JsonNode`
        // holding the "nodes" list.
        return peClient.getNodesAffectedByVulnerability(context, vulnerabilityId);
    }

    /**
     * The description lists several tools that can supply the certname argument, so the model can
     * chain lookups across them.
     */
    @Tool("""
           Returns an object with the sole field "vulnerabilities" which contains a list of vulnerabilities
           that are known to PE to exist on the given node. Each vulnerability is a JSON object with fields
           for: id, name, a severity like "Low", the vulnerability's cvss score, the score's cvss version as
           a string, the number of nodes affected, and whether a known patch exists. The "id" field may be
           input into the "getVulnerability" tool/function to retrieve more information about a specific
           vulnerability. The input to this tool, is a node's certname and can be input by the user or
           retrieved by other tools, like the certname fields in from the "getNodesAffectedByVulnerability"
           too, the node_list field from the "getPatchGroup" tool, or an explicit query to the
           "queryPuppetDb" tool/function. An example output will look like this:
           ===== BEGIN EXAMPLE =====
           {
             "vulnerabilities": [
               {
                 "id": "497f6eca-6276-4993-bfeb-53cbbbba6f08",
                 "name": "Ubuntu 20.04: openssl(RHSA-2024:0)",
                 "severity": "Low",
                 "cvss_score": 7.5,
                 "cvss_version": "3.0",
                 "nodes_affected": 10,
                 "patch_available": true
               }
             ]
           }
           ===== END EXAMPLE =====
           """)
    public JsonNode getVulnerabilitiesAffectingNode(@ToolMemoryId RequestContext context, String certname)
    {
        log.debug("Executing getVulnerabilitiesAffectingNode");
        // Certname is forwarded as given, and the client's JSON is returned without reshaping.
        return peClient.getVulnerabilitiesAffectingNode(context, certname);
    }

    @Tool("""
          Lists all deployments of Puppet code, including those that are queued,
          currently in progress, or failed. Also lists the state of every known FileSync client.
          """)
    public FullDeployStatus getDeployStatus(@ToolMemoryId RequestContext context)
    {
        log.debug("Executing getDeployStatus");
        // The `FullDeployStatus` covers both code deployments and file sync clients in one call to
        // the client.
        return peClient.getDeployStatus(context);
    }

    /**
     * The result is plain text for the model rather than a typed list, and errors appear inside
     * that text.
     */
    @Tool("""
          Get the latest released version for a list of one or more modules from the Puppet Forge.
          Each module name must be in the format of {author}-{name}.
          """)
    public String getLatestModuleVersionForList(@ToolMemoryId RequestContext context,
                                                List<String> modules)
    {
        // `String.join` runs before any lookup, so a null `modules` list fails here; an empty list
        // logs an empty name list and then yields an empty result string.
        log.debug("Executing getLatestModuleVersionForList for modules: {}", String.join(", ", modules));
        // One line per module, joined with newlines in input order; for ["a-b", "c-d"] the result
        // is two lines, each "Module=<name>, Latest version=<value>".
        return String.join("\n",
                         modules.stream().map(module -> {
                             // Each module is looked up in turn through the shared client, so
                             // total time grows with the list length.
                             try
                             {
                                 // The client's return value is concatenated into the line, so its
                                 // string form is what the model sees.
                                 return "Module=" + module + ", Latest version=" +
                                        peClient.getLatestModuleVersion(module, context);
                             }
                             catch(Exception e)
                             {
                                 // A failed lookup becomes an error line in the output instead of
                                 // an exception, so the remaining modules are still processed and
                                 // the model learns which module failed and why.
                                 String msg = "Error '" + e.getMessage() + "' while processing forge response for module " + module;
                                 log.error(msg);
                                 return msg;
                             }
                         }).collect(Collectors.toList()));
    }

    /**
     * Same per-module loop as the version tool, but it returns structured release objects instead
     * of a text summary.
     */
    @Tool("""
          Get data for the latest release of each module in a list of one or more modules from the Puppet Forge.
          This data includes version, license, source url, dependencies, operating support, requirements, description,
          tags, supported, tasks, plans, created_at, updated_at, and deleted_at. The module name must be in the
          format of {author}-{name}.
          """)
    public List<ModuleRelease> getLatestModuleReleaseForList(@ToolMemoryId RequestContext context,
                                                             List<String> modules)
    {
        // As in the version tool, a null `modules` list fails at this join before any lookup is
        // made.
        log.debug("Executing getLatestModuleReleaseForList for modules: {}", String.join(", ", modules));
        // The stream maps each name to one release in input order; `Collectors.toList` accepts
        // null elements, which the catch branch below depends on.
        return modules.stream()
                .map(m -> {
                    try
                    {
                        // One client call per module name; an exception from any one call is
                        // caught inside the lambda, so it cannot abort the stream for the others.
                        return peClient.getLatestModuleRelease(m, context);
                    }
                    catch(Exception e)
                    {
                        // A failed release lookup becomes a null entry instead of being dropped.
                        // This keeps the result the same length and order as the input list, so
                        // entry i still matches modules.get(i). The error is logged, as in the
                        // version lookup above, but not reported in the result.
                        log.error("Error '{}' while processing forge release for module {}", e.getMessage(), m);
                        return null;
                    }
                })
                .collect(Collectors.toList());
    }
}
