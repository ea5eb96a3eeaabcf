/*
 * Serves the James domain list from the vhost list returned by TelnolorRestApiClient, plugging
 * into AbstractDomainList through its internal hooks. The membership check, the full list and the
 * default domain each call getVhostItemList anew, and this class keeps no copy of the result.
 * Configuration is applied after construction by the init operation that TelnolorDomainRepoModule
 * registers, which calls configure on the singleton instance.
 */
package telnolor.james.domain;

import javax.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.james.core.Domain;
import org.apache.james.dnsservice.api.DNSService;
import org.apache.james.domainlist.api.DomainListException;
import org.apache.james.domainlist.lib.AbstractDomainList;
import org.apache.james.domainlist.lib.DomainListConfiguration;
import org.apache.james.lifecycle.api.Configurable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telnolor.james.utils.TelnolorRestApiClient;

/**
 * Domain list taken from the Telnolor REST API vhost list. It is read-only: only "localhost" is
 * accepted by addDomain, and removal always fails.
 */
public class TelnolorDomainList extends AbstractDomainList implements Configurable {

    private final Logger logger = LoggerFactory.getLogger(TelnolorDomainList.class);
  /**
   * Set once in the constructor; every lookup in this class goes through this client.
   */
  TelnolorRestApiClient telnolorRestApiClient;

  @Inject
  public TelnolorDomainList(DNSService dns, TelnolorRestApiClient telnolorRestApiClient) {
    super(dns);
    this.telnolorRestApiClient = telnolorRestApiClient;
  }

  @Override
  public void addDomain(Domain domain) throws DomainListException {
    // "localhost" is silently accepted, every other domain is rejected
    if(domain.name().equals("localhost"))
      return;
    throw new DomainListException("Read-Only DomainList implementation");

  }

  @Override
  public void configure(DomainListConfiguration domainListConfiguration) throws ConfigurationException {
    logger.info("configuring domains: " + domainListConfiguration );
    // The superclass reads the rest of the domain list settings, but getDefaultDomain below does
    // not consult any default configured here.
    super.configure(domainListConfiguration);
  }

  @Override
  protected boolean containsDomainInternal(Domain domain) throws DomainListException {
    // List.contains uses String.equals, so a domain matches only when its string form is identical
    // to a vhost entry.
    return telnolorRestApiClient.getVhostItemList().getVhostList().contains(domain.asString());
  }

  @Override
  public void doRemoveDomain(Domain domain) throws DomainListException {
    throw new DomainListException("Read-Only DomainList implementation");

  }

  @Override
  public Domain getDefaultDomain() throws DomainListException {
    // The default domain is whatever the API reports as the default vhost, fetched on each call.
    return Domain.of(telnolorRestApiClient.getVhostItemList().getDefaultVhost());
  }

  @Override
  protected List<Domain> getDomainListInternal() {
    try {
      return telnolorRestApiClient.getVhostItemList().getVhostList().stream().map(Domain::of).collect(
          Collectors.toList());
    } catch (DomainListException e) {
      // getDomainListInternal cannot declare the checked DomainListException, so it is rethrown
      // wrapped in an unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
