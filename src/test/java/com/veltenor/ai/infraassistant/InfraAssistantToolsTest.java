package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.puppetlabs.http.client.SyncHttpClient;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.Service;
import com.veltenor.ai.pe.ServiceStatus;
import com.veltenor.ai.pe.classifier.Environment;
import com.veltenor.ai.pe.classifier.NodeGroup;
import com.veltenor.ai.pe.patching.BasicPagination;
import com.veltenor.ai.pe.patching.GroupParams;
import com.veltenor.ai.pe.primary.DeployData;
import com.veltenor.ai.pe.primary.ModuleRelease;
import com.veltenor.ai.pe.rbac.Role;
import com.veltenor.ai.pe.rbac.User;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import standin.PeStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tools' jobs against the PE and Forge stand-in, on free ports in this JVM.
 */
class InfraAssistantToolsTest
{
    /**
     * The token every test sends unless it checks another caller.
     */
    static final RequestContext ADMIN = new RequestContext("admin-token");
    static final PeStandIn PE = new PeStandIn(Path.of("stubs/standin/pe-data"));

    static InfraAssistantTools tools;

    /** A ServiceConfig pointing every PE URL and the Forge at the stand-in. */
    static ServiceConfig standInConfig(PeStandIn pe) throws IOException
    {
        // Each serve call yields a port for one host; puppetserver and code manager share this
        // one, and the four console services share the next.
        String server = "http://localhost:" + pe.serve(0, List.of("puppetserver", "code-manager-service"));
        String console = "http://localhost:" + pe.serve(0, List.of("classifier-service", "rbac-service", "license-service", "patching-service"));
        var serviceConfig = new ServiceConfig();
        serviceConfig.setServerUrl(server);
        serviceConfig.setCodeManagerUrl(server);
        serviceConfig.setPuppetDBUrl("http://localhost:" + pe.serve(0, List.of("puppetdb")));
        // Orchestrator and the console services sit under path prefixes on their host, so those
        // prefixes are part of the configured URLs.
        serviceConfig.setOrchestratorUrl("http://localhost:" + pe.serve(0, List.of("orchestrator-service")) + "/orchestrator");
        serviceConfig.setClassifierUrl(console + "/classifier-api");
        serviceConfig.setRbacUrl(console + "/rbac-api");
        serviceConfig.setLicenseUrl(console + "/license-api");
        serviceConfig.setPatchingUrl(console + "/patching-api");
        serviceConfig.setVrsUrl(console + "/vulnerability-api");
        serviceConfig.setForgeUrl("http://localhost:" + pe.serve(0, List.of()));
        // The PuppetDB query timeout passed to the tools.
        serviceConfig.setPdbTimeoutSeconds(30);
        return serviceConfig;
    }

    @BeforeAll
    static void start() throws IOException
    {
        tools = new InfraAssistantTools(standInConfig(PE), new SyncHttpClient());
    }

    @AfterAll
    static void stop()
    {
        PE.stop();
    }

    @Test
    void serviceStatusAndMetrics() throws IOException
    {
        // Status for puppetserver returns both services on that host; the keys are sorted so the
        // check does not depend on the map's order.
        Map<String, ServiceStatus> statuses = tools.getServiceStatus(ADMIN, Service.puppetserver);
        assertEquals(List.of("code-manager-service", "puppetserver"), statuses.keySet().stream().sorted().toList());
        assertEquals("running", statuses.get("puppetserver").state());
        // Plain status leaves out the jruby metrics that getServiceMetrics returns below.
        assertTrue(statuses.get("puppetserver").status().path("experimental").path("jruby-metrics").isMissingNode());

        // A service in error still yields an entry with state error instead of an exception.
        assertEquals("error", tools.getServiceStatus(ADMIN, Service.orchestrator).get("orchestrator-service").state());

        // With no patching or license URL, status of another service must still work.
        ServiceConfig withoutPatchingOrLicense = standInConfig(PE);
        withoutPatchingOrLicense.setPatchingUrl(null);
        withoutPatchingOrLicense.setLicenseUrl(null);
        var partTools = new InfraAssistantTools(withoutPatchingOrLicense, new SyncHttpClient());
        assertEquals("running", partTools.getServiceStatus(ADMIN, Service.puppetdb).get("puppetdb").state());

        Map<String, ServiceStatus> metrics = tools.getServiceMetrics(ADMIN, Service.puppetserver);
        assertEquals(1, metrics.get("puppetserver").status().at("/experimental/jruby-metrics/num-free-jrubies").asInt());
        assertEquals(3, tools.getServiceMetrics(ADMIN, Service.puppetdb).get("puppetdb").status().path("queue_depth").asInt());
    }

    @Test
    void nodeGroupsAndEnvironments()
    {
        List<NodeGroup> groups = tools.getNodeGroups(ADMIN);
        assertEquals(List.of("All Nodes", "Production environment", "Web servers"), groups.stream().map(NodeGroup::name).toList());
        assertTrue(groups.get(1).environmentTrumps());
        assertEquals(4, groups.get(2).classes().at("/profile::nginx/worker_processes").asInt());

        List<Environment> environments = tools.getEnvironments(ADMIN);
        assertEquals(List.of("production", "development", "feature_ssl"), environments.stream().map(Environment::name).toList());
        assertFalse(environments.get(2).syncSucceeded());
    }

    @Test
    void usersAndRoles()
    {
        // The current user is found from the token alone, so the viewer token gives the viewer's
        // user with role id 2 and no superuser rights.
        User current = tools.getCurrentUser(new RequestContext("viewer-token"));
        assertEquals("jdoe", current.login());
        assertEquals(List.of(2), current.roleIds());
        assertFalse(current.isSuperUser());

        List<User> users = tools.getUsers(ADMIN);
        assertEquals(List.of("admin", "jdoe"), users.stream().map(User::login).toList());
        assertTrue(users.get(0).isSuperUser());

        // Role names here come from display_name.
        List<Role> roles = tools.getRoles(ADMIN);
        assertEquals(List.of("Administrators", "Viewers", "Code Deployers"), roles.stream().map(Role::name).toList());
        assertEquals("view_data", roles.get(1).permissions().get(0).action());

        // getRoleById is not a tool, so the test reaches it through the peClient field.
        Role deployers = tools.peClient.getRoleById(3, ADMIN);
        assertEquals("Code Deployers", deployers.name());
        assertEquals("deploy_code", deployers.permissions().get(0).action());
    }

    @Test
    void modulesAndDeployStatus()
    {
        // One entry per environment; the second environment's deploy failed and its error carries
        // the message under msg.
        List<DeployData> deploys = tools.getModules(ADMIN);
        assertEquals(List.of("production", "development"), deploys.stream().map(DeployData::name).toList());
        assertEquals("nginx", deploys.get(0).moduleDeploys().get(1).name());
        assertFalse(deploys.get(1).deploySuccess());
        assertEquals("Could not resolve module apache", deploys.get(1).error().path("msg").asText());

        // Deploy status splits deploys into queued, deploying and failed lists, and the file-sync
        // client status reports that not all clients are synced.
        var status = tools.getDeployStatus(ADMIN);
        assertEquals("feature_ssl", status.deploysStatus().queued().get(0).path("environment").asText());
        assertEquals("production", status.deploysStatus().deploying().get(0).path("environment").asText());
        assertEquals(10, status.deploysStatus().failed().get(0).path("id").asInt());
        assertFalse(status.fileSyncClientStatus().path("all-synced").asBoolean());
    }

    @Test
    void vulnerabilities()
    {
        String openssl = "497f6eca-6276-4993-bfeb-53cbbbba6f08";
        // The list view counts affected nodes but has no cves field; the detail view below carries
        // them.
        JsonNode all = tools.getVulnerabilities(ADMIN).get("vulnerabilities");
        assertEquals(2, all.size());
        assertEquals(2, all.get(0).path("nodes_affected").asInt());
        assertTrue(all.get(0).path("cves").isMissingNode());

        JsonNode detail = tools.getVulnerabiliy(ADMIN, openssl).get("vulnerability");
        assertEquals("CVE-2024-0727", detail.at("/cves/0").asText());
        assertEquals(2, detail.path("nodes_affected").asInt());

        JsonNode nodes = tools.getNodesAffectedByVulnerabiliy(ADMIN, openssl).get("nodes");
        assertEquals("db01.example.com", nodes.at("/1/certname").asText());

        // One node has both vulnerabilities, the other only the openssl one, for which no patch is
        // available.
        JsonNode onWeb = tools.getVulnerabilitiesAffectingNode(ADMIN, "web01.example.com").get("vulnerabilities");
        assertEquals(2, onWeb.size());
        JsonNode onDb = tools.getVulnerabilitiesAffectingNode(ADMIN, "db01.example.com").get("vulnerabilities");
        assertEquals(openssl, onDb.at("/0/id").asText());
        assertFalse(onDb.at("/0/patch_available").asBoolean());
    }

    @Test
    void forgeModules()
    {
        // Names written with a dash or a slash both resolve; lines are joined with a newline and
        // the last has none.
        assertEquals("Module=acme-stdlib, Latest version=9.7.0\nModule=webteam/nginx, Latest version=6.0.1",
                     tools.getLatestModuleVersionForList(ADMIN, List.of("acme-stdlib", "webteam/nginx")));

        // Releases come back in input order, with tags and dependencies taken from the release and
        // its metadata.
        List<ModuleRelease> releases = tools.getLatestModuleReleaseForList(ADMIN, List.of("acme-stdlib", "webteam-nginx"));
        assertEquals("9.7.0", releases.get(0).version());
        assertEquals("Apache-2.0", releases.get(0).license());
        assertTrue(releases.get(0).supported());
        assertEquals(List.of("nginx", "web"), releases.get(1).tags());
        assertEquals("acme/stdlib", releases.get(1).dependencies().at("/0/name").asText());
    }

    @Test
    void patchingIsRefusedWithoutPremiumPatching()
    {
        // All three patching tools must throw with a message starting "Premium Patching is not
        // enabled"; assertThrows also accepts any subclass of RuntimeException.
        for (Executable call : List.<Executable>of(
                () -> tools.getPatchGroups(ADMIN, new GroupParams(GroupParams.OrderBy.NAME, GroupParams.Order.ASC, 20, 0, true)),
                () -> tools.getPatchJobs(ADMIN, new BasicPagination(null, null)),
                () -> tools.getNodePatchSummary(ADMIN, "web01.example.com")))
        {
            var e = assertThrows(RuntimeException.class, call);
            assertTrue(e.getMessage().startsWith("Premium Patching is not enabled"), e.getMessage());
        }
    }

    @Test
    void errorsReachTheCaller()
    {
        // An unknown token fails with the service's authentication message passed through
        // unchanged.
        var unknownToken = assertThrows(RuntimeException.class, () -> tools.getUsers(new RequestContext("stolen")));
        assertEquals("Authentication is required: no valid token was given.", unknownToken.getMessage());
        var unknownRole = assertThrows(RuntimeException.class, () -> tools.peClient.getRoleById(99, ADMIN));
        assertEquals("No role with id 99", unknownRole.getMessage());
        assertThrows(RuntimeException.class, () -> tools.getVulnerabiliy(ADMIN, "no-such-id"));

        // The PuppetDB query returns its error as a node instead of throwing.
        JsonNode refused = tools.peClient.queryPDB("catalogz {}", ADMIN);
        assertTrue(refused.path("error").asText().startsWith("PQL parse error"), refused.toString());

        // A module the Forge lacks does not stop the list: its line starts "Error '" and ends with
        // the module name and a newline, and the next module's line follows.
        String versions = tools.getLatestModuleVersionForList(ADMIN, List.of("nobody-nothing", "acme-stdlib"));
        assertTrue(versions.startsWith("Error '") && versions.contains("while processing forge response for module nobody-nothing\n"), versions);
        assertTrue(versions.endsWith("Module=acme-stdlib, Latest version=9.7.0"), versions);

        // The failing module takes a null slot, so indexes still line up with the input names.
        List<ModuleRelease> releases = tools.getLatestModuleReleaseForList(ADMIN, List.of("nobody-nothing", "acme-stdlib"));
        assertNull(releases.get(0));
        assertNotNull(releases.get(1));
    }
}
