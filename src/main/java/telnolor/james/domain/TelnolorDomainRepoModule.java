/*
 * Makes TelnolorDomainList the only DomainList instance and registers an initialization operation
 * that applies DomainListConfiguration to it.
 */
package telnolor.james.domain;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.ProvidesIntoSet;

import org.apache.james.domainlist.api.DomainList;
import org.apache.james.domainlist.lib.DomainListConfiguration;
import org.apache.james.utils.InitializationOperation;
import org.apache.james.utils.InitilizationOperationBuilder;

public class TelnolorDomainRepoModule extends AbstractModule {

    @Override
    protected void configure() {
      super.configure();
      // Singleton scope on the concrete class means the DomainList binding and the init operation
      // get the same object, so the configured instance is the one served.
      bind(TelnolorDomainList.class).in(Scopes.SINGLETON);
      bind(DomainList.class).to(TelnolorDomainList.class);
    }


  @ProvidesIntoSet
  InitializationOperation configureDomainList(DomainListConfiguration configuration,
      TelnolorDomainList telnolorDomainList) {
    return InitilizationOperationBuilder
        .forClass(TelnolorDomainList.class)
        .init(() -> telnolorDomainList.configure(configuration));
  }

}
