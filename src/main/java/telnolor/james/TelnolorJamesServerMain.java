/*
 * Builds a James server from the in-memory server modules, the protocol servers and the web admin
 * routes, and lets the Telnolor modules replace their bindings. `main` takes the working directory
 * from the environment property and passes the built server to `JamesServerMain.main`. Tests call
 * `createServer` directly with their own configuration. `Modules.override` makes a binding from
 * the Telnolor set win over the same key bound in the James set, where a plain combine would fail
 * on the duplicate.
 */
package telnolor.james;

import com.google.inject.Module;
import com.google.inject.util.Modules;

import org.apache.james.GuiceJamesServer;
import org.apache.james.JamesServerMain;
import org.apache.james.MemoryJamesConfiguration;
import org.apache.james.MemoryJamesServerMain;
import org.apache.james.modules.data.JPAEntityManagerModule;
import org.apache.james.modules.server.DataRoutesModules;
import org.apache.james.modules.server.DefaultProcessorsConfigurationProviderModule;
import org.apache.james.modules.server.MailRepositoriesRoutesModule;
import org.apache.james.modules.server.NoJwtModule;
import org.apache.james.modules.server.RawPostDequeueDecoratorModule;
import org.apache.james.modules.server.WebAdminServerModule;

import telnolor.james.rest.RestModule;

/**
 * Starts James's in-memory server, its protocols and web admin, with the Telnolor modules in
 * place of James's own domains, users, delegation, recipient rewrites and mail repositories.
 */
public class TelnolorJamesServerMain implements JamesServerMain {

    public static void main(String[] args) throws Exception {
        // The working directory comes from the environment property, so conf/ and var/ are
        // resolved under it.
        MemoryJamesConfiguration configuration = MemoryJamesConfiguration.builder()
                .useWorkingDirectoryEnvProperty()
                .build();
        JamesServerMain.main(createServer(configuration));
    }

    public static GuiceJamesServer createServer(MemoryJamesConfiguration configuration) {
        // Everything that may be overridden goes into one module, so the single override below
        // covers all of them at once.
        Module jamesModules = Modules.combine(MemoryJamesServerMain.IN_MEMORY_SERVER_MODULE, MemoryJamesServerMain.PROTOCOLS,
                new WebAdminServerModule(), new DataRoutesModules(), new NoJwtModule(), new RawPostDequeueDecoratorModule(),
                new DefaultProcessorsConfigurationProviderModule(), new MailRepositoriesRoutesModule());
        // `JPAEntityManagerModule` sits on the overriding side, so its unnamed
        // `EntityManagerFactory` wins over any such binding in the James modules.
        return GuiceJamesServer.forConfiguration(configuration)
                .combineWith(Modules.override(jamesModules).with(new TelnolorModule(), new TelnolorJPADataModule(),
                        new TelnolorDelegationStoreModule(), new RestModule(), new JPAEntityManagerModule()));
    }
}
