/*
 * Binds the James DelegationStore interface to NaiveDelegationStore, so injections of
 * DelegationStore receive that implementation.
 */
package telnolor.james;

import com.google.inject.AbstractModule;

import org.apache.james.user.api.DelegationStore;
import org.apache.james.user.memory.NaiveDelegationStore;

public class TelnolorDelegationStoreModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(DelegationStore.class).to(NaiveDelegationStore.class);
    }


}
