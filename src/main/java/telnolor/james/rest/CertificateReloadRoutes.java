/*
 * Adds two web admin endpoints on /server/_all that act on every server produced by the injected
 * set of AbstractServerFactory. GET returns one bound address per server, and POST reloads each
 * server's SSL certificate. Both routes flatten the servers of all factories again on each
 * request, and both pass their result through the shared JsonTransformer. RestModule fills the
 * factory set and registers this class as a route.
 */
package telnolor.james.rest;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.james.protocols.lib.netty.AbstractConfigurableAsyncServer;
import org.apache.james.protocols.lib.netty.AbstractServerFactory;
import org.apache.james.webadmin.Routes;
import org.apache.james.webadmin.utils.JsonTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Service;

public class CertificateReloadRoutes implements Routes {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateReloadRoutes.class);


    private static final String BASE_PATH = "/server/_all";
    /**
     * Its contents decide which servers both routes list or reload.
     */
    private final Set<AbstractServerFactory> abstractServerFactories;
    private final JsonTransformer jsonTransformer;

    @Inject

    public CertificateReloadRoutes(JsonTransformer jsonTransformer, Set<AbstractServerFactory> abstractServerFactories) {
        this.jsonTransformer = jsonTransformer;
        this.abstractServerFactories = abstractServerFactories;

    }


    @Override
    public void define(Service service) {
        // Each server is reported once, by its first bound address, which already holds the port.
        service.get(getBasePath(), (request, response) ->
                        abstractServerFactories
                                .stream()
                                .flatMap(abstractServerFactory -> abstractServerFactory.getServers().stream())
                                .map(server -> server.getBoundAddresses()[0])
                                .collect(Collectors.toList()),
                jsonTransformer);
        service.post(getBasePath(), (request, response) -> {
            // Only the presence of the parameter is checked, not its value; without it
            // checkArgument throws IllegalArgumentException before any server is touched.
            Preconditions.checkArgument(
                    request.queryParams().contains("reload-certificate"),
                    "'reload-certificate' query parameter shall be specified");

            // The servers are collected into a list first, so the reload loop below runs over a
            // fixed snapshot.
            List<AbstractConfigurableAsyncServer> servers = abstractServerFactories
                    .stream()
                    .flatMap(abstractServerFactory -> abstractServerFactory.getServers().stream())
                    .collect(Collectors.toList());
            // Reloads run one after another; an exception from one server ends the loop and leaves
            // the later servers on their current certificate.
            for (AbstractConfigurableAsyncServer server : servers) {
                server.reloadSSLCertificate();
            }
            LOGGER.info("Reloaded all servers certificate");
            response.status(200);
            // The message string goes through the JsonTransformer too, so the body is its JSON
            // string form.
            return "Reloaded all servers certificate";
        }, jsonTransformer);
    }

    @Override
    public String getBasePath() {
        return BASE_PATH;
    }
}
