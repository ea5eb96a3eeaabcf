/*
 * Sends a copy of each processed mail to one address per recipient domain, built from a configured
 * local part. init reads the local part and the target processor once. service derives the
 * addresses from the recipients' domains and builds a new mail with the same name, sender and
 * message. It hands that mail to the mailet context in the configured processor, then disposes it.
 */
package telnolor.james.mailets;

import javax.inject.Inject;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.james.core.Domain;
import org.apache.james.core.MailAddress;
import org.apache.james.lifecycle.api.LifecycleUtil;
import org.apache.james.server.core.MailImpl;
import org.apache.mailet.Mail;
import org.apache.mailet.ProcessingState;
import org.apache.mailet.base.GenericMailet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetRecipientLocalPart extends GenericMailet {

	private final static Logger LOGGER = LoggerFactory.getLogger(SetRecipientLocalPart.class);
	final String RECIPIENT_LOCAL_PART = "recipientLocalPart";

	private String recipientLocalPart;
	private ProcessingState errorProcessor;

	public static final String ERROR_PROCESSOR = "errorProcessor";

	@Inject
	SetRecipientLocalPart() {
	}

	/**
	 * Builds localpart@domain. If that is not a valid address, the result is empty and the domain
	 * is skipped instead of failing the whole mail.
	 */
	private Optional<MailAddress> getMailAddress(Domain domain) {
		try{
			return Optional.of(new MailAddress(recipientLocalPart,domain));
		} catch (AddressException e) {
			return Optional.empty();
		}
	}

	@Override
	public String getMailetInfo() {
		return "CatchAll Mailet";
	}

	@Override
	public void init() throws MessagingException {
		recipientLocalPart = getInitParameter(RECIPIENT_LOCAL_PART);
		LOGGER.debug("Initializing CatchAll mailet with configured localpart: {}",recipientLocalPart);

		// A missing parameter fails init with an unchecked exception before errorProcessor is set.
		if (recipientLocalPart == null) {
			throw new RuntimeException("recipientLocalPart required but not configured: " + recipientLocalPart);
		}

		// When errorProcessor is not configured, the processor named "error" is used.
		errorProcessor = new ProcessingState(getInitParameter(ERROR_PROCESSOR, "error"));
	}

	@Override
	public void service(Mail mail) throws MessagingException {
		Collection<MailAddress> recipients = mail.getRecipients();

		LOGGER.trace("Processing mail: {}, recipients: {}",mail,recipients);

		// one address with the configured local part per distinct recipient domain
		Set<MailAddress> catchAllDestination = recipients.stream()
				.map(MailAddress::getDomain)
				.distinct()
				.map(this::getMailAddress)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet());

		// The copy starts in the configured processor rather than the current one, and the
		// incoming mail is not changed here.
		MailImpl newMail = MailImpl.builder()
				.name(mail.getName())
				.sender(mail.getMaybeSender())
				.addRecipients(catchAllDestination)
				.mimeMessage(mail.getMessage())
				.state(errorProcessor.getValue())
				.build();

		LOGGER.trace("Set destination for mail: {}, to catchAllDestination: {}, mailDest: {}", newMail, catchAllDestination, newMail.getRecipients());

		getMailetContext().sendMail(newMail);
		// Called right after sendMail to release the copy's resources.
		LifecycleUtil.dispose(newMail);
	}
}
