package telnolor.james;

import com.google.inject.AbstractModule;

import telnolor.james.domain.TelnolorDomainRepoModule;
import telnolor.james.user.TelnolorRepositoryModule;
import telnolor.james.utils.TelnolorUtilsModule;

/**
 * Groups the Telnolor-backed bindings: utilities, the user repository and the domain list.
 */
class TelnolorModule extends AbstractModule {

    @Override
    protected void configure() {
      install(new TelnolorUtilsModule());
      install(new TelnolorRepositoryModule());
      install(new TelnolorDomainRepoModule());

    }

}
