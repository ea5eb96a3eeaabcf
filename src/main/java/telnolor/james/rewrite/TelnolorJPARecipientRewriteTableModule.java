/*
 * Guice bindings for a recipient rewrite table kept through JPA, with the alias reverse resolver
 * and the can-send-from check bound beside it. `createEntityManagerFactory` opens a named
 * persistence unit with the JDBC settings of james-database.properties. This module uses it for
 * the named "Tygrys" factory, and the "Global" factory is opened the same way elsewhere. At
 * startup, an `InitializationOperation` added to Guice's set configures the singleton table and
 * only then calls `init` on it.
 */
package telnolor.james.rewrite;

import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.ProvidesIntoSet;
import com.google.inject.name.Named;

import java.io.FileNotFoundException;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.james.rrt.api.AliasReverseResolver;
import org.apache.james.rrt.api.CanSendFrom;
import org.apache.james.rrt.api.RecipientRewriteTable;
import org.apache.james.rrt.lib.AliasReverseResolverImpl;
import org.apache.james.rrt.lib.CanSendFromImpl;
import org.apache.james.server.core.configuration.ConfigurationProvider;
import org.apache.james.utils.InitializationOperation;
import org.apache.james.utils.InitilizationOperationBuilder;
import org.apache.james.utils.PropertiesProvider;

/**
 * Binds the recipient rewrite table kept in the "Tygrys" persistence unit.
 */
public class TelnolorJPARecipientRewriteTableModule extends AbstractModule {

    @Override
    protected void configure() {
        super.configure();
        // Singleton, so the instance configured and migrated at startup is the one served as
        // RecipientRewriteTable.
        bind(TelnolorJPARecipientRewriteTable.class).in(Scopes.SINGLETON);
        bind(RecipientRewriteTable.class).to(TelnolorJPARecipientRewriteTable.class);
        // Both implementations are singletons bound under their interfaces, so every injection
        // point shares one resolver and one checker.
        bind(AliasReverseResolverImpl.class).in(Scopes.SINGLETON);
        bind(AliasReverseResolver.class).to(AliasReverseResolverImpl.class);
        bind(CanSendFromImpl.class).in(Scopes.SINGLETON);
        bind(CanSendFrom.class).to(CanSendFromImpl.class);
    }

    /**
     * The name keeps this factory apart from an unnamed `EntityManagerFactory` of the same type,
     * such as the Global one, so the two do not collide as duplicate bindings.
     */
    @Provides
    @Singleton
    @Named("Tygrys")
    EntityManagerFactory tygrysEntityManagerFactory(PropertiesProvider propertiesProvider) throws FileNotFoundException, ConfigurationException {
        return createEntityManagerFactory("Tygrys", propertiesProvider);
    }

    /**
     * Opens a persistence unit of META-INF/persistence.xml on the database set in
     * james-database.properties.
     */
    public static EntityManagerFactory createEntityManagerFactory(String unitName, PropertiesProvider propertiesProvider) throws FileNotFoundException, ConfigurationException {
        // The settings are read through the `PropertiesProvider`, so the file is looked up in the
        // server's configuration directory.
        Configuration database = propertiesProvider.getConfiguration("james-database");
        // These OpenJPA keys are passed as overrides to the unit's persistence.xml. User name and
        // password fall back to an empty string. Driver and URL have no default, and
        // `ImmutableMap.of` refuses null values, so a missing driver or URL key fails here with a
        // `NullPointerException`.
        return Persistence.createEntityManagerFactory(unitName, ImmutableMap.of(
                "openjpa.ConnectionDriverName", database.getString("database.driverClassName"),
                "openjpa.ConnectionURL", database.getString("database.url"),
                "openjpa.ConnectionUserName", database.getString("database.username", ""),
                "openjpa.ConnectionPassword", database.getString("database.password", "")));
    }

    /**
     * Guice does not run @PostConstruct, so the table is configured and then migrated from the
     * "Global" unit by this startup step.
     */
    @ProvidesIntoSet
    InitializationOperation configureRecipientRewriteTable(ConfigurationProvider configurationProvider,
            TelnolorJPARecipientRewriteTable recipientRewriteTable) {
        // `forClass` ties the step to the table class that James initializes at startup.
        return InitilizationOperationBuilder
                .forClass(TelnolorJPARecipientRewriteTable.class)
                .init(() -> {
                    // The table's settings come from the recipientrewritetable configuration, and
                    // they are applied before `init` runs.
                    recipientRewriteTable.configure(configurationProvider.getConfiguration("recipientrewritetable"));
                    recipientRewriteTable.init();
                });
    }
}
