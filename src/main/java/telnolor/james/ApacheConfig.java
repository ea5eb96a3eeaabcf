/*
 * Loads a properties file and an XML file with Apache Commons Configuration, adds an "envempty"
 * lookup to each, and checks the interpolated values.
 */
package telnolor.james;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JUnit skips this class while this annotation stays.
 */
@Ignore
public class ApacheConfig {

	@Test
	public void testConfig() throws ConfigurationException {
		Configurations configs = new Configurations();

		PropertiesConfiguration config = configs.properties("src/test/resources/config.properties");

		// Interpolation happens on read, so the lookup is registered before any getString call; it
		// yields the named system property or "".
		config.getInterpolator().registerLookup("envempty", variable -> {
			return System.getProperty(variable, "");
		});

		Assert.assertEquals("db.acme.com", config.getString("database.host"));
		// No "envdef" lookup is registered, so the expression is expected back verbatim.
		Assert.assertEquals("${envdef:DBVARIABLE:\"\"}", config.getString("database.def"));
		Assert.assertEquals("", config.getString("database.empty"));

		XMLConfiguration xmlconfig = configs.xml("src/test/resources/config.xml");

		// Each configuration has its own interpolator, so the registration is repeated here.
		xmlconfig.getInterpolator().registerLookup("envempty", variable -> {
			return System.getProperty(variable, "");
		});

		Assert.assertEquals("", xmlconfig.getString("empty"));
		Assert.assertEquals("", xmlconfig.getString("envempty"));
		Assert.assertEquals("localhost", xmlconfig.getString("env"));
		Assert.assertEquals("", xmlconfig.getString("envdefaultempty"));
		Assert.assertEquals("value", xmlconfig.getString("value"));

	}
}
