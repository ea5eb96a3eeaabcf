/*
 * Serves James's UsersRepository from the Telnolor REST client: existence and password checks go
 * to the REST API, mail addresses are derived from the username, and adding, updating, removing,
 * counting and listing users all throw. The repository reports itself as read-only and as
 * supporting virtual hosting. getUserByName hands out an inner user object whose verifyPassword
 * calls back into this repository's test method and turns any failure into false.
 */
package telnolor.james.user;

import com.google.inject.Inject;

import java.util.Iterator;

import org.apache.james.core.MailAddress;
import org.apache.james.core.Username;
import org.apache.james.user.api.UsersRepository;
import org.apache.james.user.api.UsersRepositoryException;
import org.apache.james.user.api.model.User;
import org.apache.james.util.ReactorUtils;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

import telnolor.james.domain.TelnolorDomainList;
import telnolor.james.utils.TelnolorRestApiClient;

/**
 * Users are looked up through the Telnolor REST client. Only existence and password checks work;
 * writes, counting and listing throw.
 */
public class ReadOnlyTelnolorUsersRepository implements UsersRepository {
	/**
	 * One shared instance is thrown by every unsupported operation, so its stack trace points at
	 * class initialisation rather than at the caller.
	 */
	private static final UsersRepositoryException usersRepositoryException =
			new UsersRepositoryException("This user-repository is is only " + "for authentication");
	private final Logger logger = LoggerFactory.getLogger(ReadOnlyTelnolorUsersRepository.class);

	/**
	 * Set through the constructor, while telnolorDomainList is field-injected by Guice after
	 * construction.
	 */
	TelnolorRestApiClient telnolorRestApiClient;

	@Inject
	public ReadOnlyTelnolorUsersRepository(TelnolorRestApiClient restClient) {
		this.telnolorRestApiClient = restClient;
	}

	@Inject
	TelnolorDomainList telnolorDomainList;

	@Override
	public void addUser(final Username username, final String password) throws UsersRepositoryException {
		throw usersRepositoryException;
	}

	@Override
	public boolean contains(final Username name) throws UsersRepositoryException {
		return telnolorRestApiClient.userExists(name.asString());
	}

	@Override
	public Publisher<Boolean> containsReactive(final Username name) {
		// Moves the blocking REST call onto James's blocking-call scheduler so that subscribers'
		// threads are not held up.
		return Mono.fromCallable(() -> contains(name)).subscribeOn(ReactorUtils.BLOCKING_CALL_WRAPPER);
	}

	@Override
	public int countUsers() throws UsersRepositoryException {
		throw usersRepositoryException;
	}


	@Override
	public MailAddress getMailAddressFor(Username username) throws UsersRepositoryException {
		try {
			return supportVirtualHosting() ? new MailAddress(username.asString()) :
					new MailAddress(username.getLocalPart(), telnolorDomainList.getDefaultDomain());
		} catch (Exception e) {
			throw new UsersRepositoryException("Failed to compute mail address associated with the user", e);
		}
	}

	@Override
	public User getUserByName(final Username name) throws UsersRepositoryException {
		// No REST lookup is made, so any name yields a user object, even one the API does not
		// know.
		return new ReadOnlyTelnolorUser(name);
	}

	@Override
	public boolean isAdministrator(final Username username) throws UsersRepositoryException {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public Iterator<Username> list() throws UsersRepositoryException {
		throw usersRepositoryException;
	}

	@Override
	public Publisher<Username> listReactive() {
		// The interface method cannot throw the checked exception, so it is wrapped and thrown at
		// call time rather than returned inside a publisher.
		throw new RuntimeException(usersRepositoryException);
	}

	@Override
	public void removeUser(final Username name) throws UsersRepositoryException {
		throw usersRepositoryException;
	}

	@Override
	public boolean supportVirtualHosting() throws UsersRepositoryException {
		return true;
	}
	
	@Override
	public boolean test(final Username name, final String password) throws UsersRepositoryException {
		// True when the Telnolor API accepts the password for this name.
		return telnolorRestApiClient.isPasswordValid(name.asString(), password);
	}

	@Override
	public void updateUser(final User user) throws UsersRepositoryException {
		throw usersRepositoryException;
	}

	/**
	 * Non-static so that verifyPassword can reach the enclosing repository's test method and
	 * logger.
	 */
	public class ReadOnlyTelnolorUser implements User {

		private final Username userName;

		public ReadOnlyTelnolorUser(final Username userName) {
			this.userName = userName;
		}

		public Username getUserName() {
			return userName;
		}

		public boolean setPassword(final String newPass) {
			throw new UnsupportedOperationException();
		}

		public boolean verifyPassword(final String password) {
			try {
				// Any exception from the REST check is logged and counted as a failed
				// authentication rather than passed on to the caller.
				return test(userName, password);
			} catch (Exception e) {
				logger.error("Unexpected error upon authentication for {}", userName.asString(), e);
				return false;
			}
		}

	}

}
