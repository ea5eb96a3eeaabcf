/*
 * Tests `TelnolorJPARecipientRewriteTable` directly, without Guice, on the "Tygrys" persistence
 * unit backed by an in-memory Derby database. Only the entity manager factory is set, and neither
 * `configure` nor `init` is called. The tests cover how duplicate mappings are stored and which
 * stored mapping `mapAddress` picks.
 */
package telnolor.james.rewrite;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import javax.persistence.Persistence;

import org.apache.james.core.Domain;
import org.apache.james.rrt.lib.Mapping;
import org.apache.james.rrt.lib.MappingSource;
import org.apache.james.rrt.lib.MappingsImpl;
import org.junit.Before;
import org.junit.Test;

public class TelnolorJPARecipientRewriteTableTest {
    private static final Domain DOMAIN = Domain.of("testhost.example");

    private TelnolorJPARecipientRewriteTable table;

    @Before
    public void setUp() {
        table = new TelnolorJPARecipientRewriteTable();
        // The `nanoTime` suffix gives each test its own empty in-memory database, and
        // `create=true` makes Derby create it on first connection.
        table.setEntityManagerFactory(Persistence.createEntityManagerFactory("Tygrys", Map.of(
                "openjpa.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver",
                "openjpa.ConnectionURL", "jdbc:derby:memory:tygrys" + System.nanoTime() + ";create=true")));
    }

    @Test
    public void aMappingAddedTwiceIsStoredOnce() throws Exception {
        MappingSource source = MappingSource.fromUser("alias", DOMAIN);
        table.addMapping(source, Mapping.alias("user@testhost.example"));
        // The same source and mapping are added twice.
        table.addMapping(source, Mapping.alias("user@testhost.example"));

        assertEquals(1, table.getStoredMappings(source).size());
    }

    @Test
    public void mapAddressPrefersTagThenUserThenDomainMappings() throws Exception {
        table.addMapping(MappingSource.fromUser("user", DOMAIN), Mapping.address("own@testhost.example"));
        // This mapping for "user+tag" is stored, yet the lookup below does not return it.
        table.addMapping(MappingSource.fromUser("user+tag", DOMAIN), Mapping.address("stored@testhost.example"));
        table.addMapping(MappingSource.fromUser("+x", DOMAIN), Mapping.address("plus@testhost.example"));
        table.addMapping(MappingSource.fromDomain(DOMAIN), Mapping.address("domain@testhost.example"));

        assertEquals(MappingsImpl.fromMappings(Mapping.address("user@testhost.example")), table.mapAddress("user+tag", DOMAIN));
        assertEquals(MappingsImpl.fromMappings(Mapping.address("own@testhost.example")), table.mapAddress("user", DOMAIN));
        // With nothing before the '+', "+x" keeps its stored mapping.
        assertEquals(MappingsImpl.fromMappings(Mapping.address("plus@testhost.example")), table.mapAddress("+x", DOMAIN));
        // "other" has no user mapping, so the domain mapping applies. Another domain with no
        // mappings at all gives an empty result.
        assertEquals(MappingsImpl.fromMappings(Mapping.address("domain@testhost.example")), table.mapAddress("other", DOMAIN));
        assertEquals(MappingsImpl.empty(), table.mapAddress("other", Domain.of("otherhost.example")));
    }
}
