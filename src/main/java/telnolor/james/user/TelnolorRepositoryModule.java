/*
 * Guice module that makes the REST-backed read-only repository the UsersRepository and authorises
 * mailbox access through UserRepositoryAuthorizator.
 */
package telnolor.james.user;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

import org.apache.james.adapter.mailbox.UserRepositoryAuthorizator;
import org.apache.james.mailbox.Authorizator;
import org.apache.james.user.api.UsersRepository;

public class TelnolorRepositoryModule extends AbstractModule {
	@Override
	protected void configure() {
		super.configure();
		// The concrete class is made a singleton and the interface is linked to it, so both keys
		// resolve to the same instance.
		bind(ReadOnlyTelnolorUsersRepository.class).in(Scopes.SINGLETON);
		bind(UsersRepository.class).to(ReadOnlyTelnolorUsersRepository.class);
		bind(Authorizator.class).to(UserRepositoryAuthorizator.class);
	}
}
