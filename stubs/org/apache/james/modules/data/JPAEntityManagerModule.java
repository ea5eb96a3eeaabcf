/*
 * Stand-in for Apache James's JPAEntityManagerModule (jpa-common-guice), which the registry does
 * not serve: provides James's unnamed "Global" EntityManagerFactory from
 * conf/james-database.properties.
 */
package org.apache.james.modules.data;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.FileNotFoundException;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.james.utils.PropertiesProvider;

import telnolor.james.rewrite.TelnolorJPARecipientRewriteTableModule;

public class JPAEntityManagerModule extends AbstractModule {

    @Provides
    @Singleton
    EntityManagerFactory globalEntityManagerFactory(PropertiesProvider propertiesProvider) throws FileNotFoundException, ConfigurationException {
        return TelnolorJPARecipientRewriteTableModule.createEntityManagerFactory("Global", propertiesProvider);
    }
}
