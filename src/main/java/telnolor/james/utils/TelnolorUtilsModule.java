/*
 * Binds the REST client as one shared instance and adds a startup step that configures it. The
 * singleton scope makes the instance configured at startup the same one injected elsewhere.
 */
package telnolor.james.utils;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.ProvidesIntoSet;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.apache.james.server.core.configuration.ConfigurationProvider;
import org.apache.james.utils.InitializationOperation;
import org.apache.james.utils.InitilizationOperationBuilder;

public class TelnolorUtilsModule extends AbstractModule {


    @Override
    protected void configure() {
        super.configure();
        bind(TelnolorRestApiClient.class).in(Scopes.SINGLETON);
    }

    /**
     * Contributed to the set of initialization operations; its step loads the named configuration
     * and passes it to configure on the shared client.
     */
    @ProvidesIntoSet
    InitializationOperation configureRestClient(ConfigurationProvider configurationProvider, TelnolorRestApiClient telnolorRestApiClient) {
        return InitilizationOperationBuilder
                .forClass(TelnolorRestApiClient.class)
                .init(() -> {
                    HierarchicalConfiguration<ImmutableNode> configuration = configurationProvider.getConfiguration("tigaserestclient");
                    telnolorRestApiClient.configure(configuration);
                });
    }
}
