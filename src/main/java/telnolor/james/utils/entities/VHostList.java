package telnolor.james.utils.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.james.domainlist.api.DomainListException;

/*
* this is used for parsing the vhosts payload to
* provide list of all the domain names in Telnolor
*/
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "vhosts")
public class VHostList {

	/**
	 * With XmlAccessType.NONE only annotated fields are bound, so the two cache fields below are
	 * never filled from the payload.
	 */
	@XmlElement(name = "item")
	private List<VhostItem> vHostItems = new ArrayList<>();
	private List<String> vHostNames = null;

	/**
	 * The items within the vhosts element which are children
	 * of type item.
	 * vhost : The domain name in String
	 * default-virtual-host : is default domain name (true/false)
	 */
	private static class VhostItem {
		@XmlElement(name = "default-virtual-host")
		private boolean defaultVirtualHost;

		@XmlElement(name = "vhost")
		private String vhost;

		public String getVhost() {
			return vhost;
		}

		public boolean isDefaultVirtualHost() {
			return defaultVirtualHost;
		}

		@Override public String toString() {
			return vhost + (defaultVirtualHost ? " (default)" :"");
		}
	}

	private String defaultVhost = null;

	public String getDefaultVhost() throws DomainListException {
		if (defaultVhost == null) {
			// findAny may return any item when several are flagged default; if none is flagged
			// this throws, and nothing is cached.
			defaultVhost = vHostItems.stream()
					.filter(VhostItem::isDefaultVirtualHost)
					.map(VhostItem::getVhost)
					.findAny().orElseThrow(() -> new DomainListException("Getting Default Domain failed"));
		}
		return defaultVhost;
	}

	public List<String> getVhostList(){
		if (vHostNames == null) {
			// Built once and reused afterwards; callers cannot modify it, and an item with no
			// vhost makes toUnmodifiableList throw.
			vHostNames = vHostItems.stream()
					.map(VhostItem::getVhost)
					.collect(Collectors.toUnmodifiableList());
		}
		return vHostNames;
	}

	public List<VhostItem> getVHostItems() {
		return vHostItems;
	}

	@Override
	public String toString() {
		return vHostItems.toString();
	}
}
