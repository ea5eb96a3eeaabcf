/*
 * Checks that `ReadOnlyTelnolorUsersRepository` refuses each write, listing and counting call by
 * throwing. The client is built without configuration and no API runs, so each refusal has to come
 * before any HTTP call.
 */
package telnolor.james.user;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.apache.james.core.Username;
import org.apache.james.user.api.UsersRepositoryException;
import org.junit.Test;

import telnolor.james.utils.TelnolorRestApiClient;

/**
 * Users are read from the Telnolor API alone: writes, listing and counting are refused without a
 * request.
 */
public class ReadOnlyTelnolorUsersRepositoryTest {
    private static final Username USER = Username.of("telnolor1@testhost.example");

    /**
     * This works like `Runnable` but may throw checked exceptions, so throwing lambdas and method
     * references fit.
     */
    private interface Operation {
        void run() throws Exception;
    }

    /**
     * The `AssertionError` from `fail` is an `Error`, not an `Exception`, so the catch below does
     * not swallow it. Exceptions of another type are rethrown, so the test fails with them.
     */
    private static void assertRefused(Class<? extends Exception> refusal, Operation operation) throws Exception {
        try {
            operation.run();
            fail("not refused");
        } catch (Exception e) {
            if (!refusal.isInstance(e)) {
                throw e;
            }
        }
    }

    @Test
    public void writesListingAndCountingAreRefused() throws Exception {
        ReadOnlyTelnolorUsersRepository users = new ReadOnlyTelnolorUsersRepository(new TelnolorRestApiClient());
        assertRefused(UsersRepositoryException.class, () -> users.addUser(USER, "secret"));
        assertRefused(UsersRepositoryException.class, () -> users.updateUser(users.getUserByName(USER)));
        assertRefused(UsersRepositoryException.class, () -> users.removeUser(USER));
        assertRefused(UsersRepositoryException.class, users::list);
        assertRefused(UsersRepositoryException.class, users::countUsers);
        // The reactive listing has no checked exception to declare, so any `RuntimeException`
        // counts as a refusal.
        assertRefused(RuntimeException.class, users::listReactive);
        // Gives false without an API request.
        assertFalse(users.isAdministrator(USER));
    }
}
