/*
 * Unit tests of the `SetRecipientLocalPart` mailet using James's fake mailet config and context.
 * The fake context records mail sent through it instead of delivering it, so each test can inspect
 * the recipients and the processor state.
 */
package telnolor.james.mailets;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.james.core.MailAddress;
import org.apache.mailet.base.test.FakeMail;
import org.apache.mailet.base.test.FakeMailContext;
import org.apache.mailet.base.test.FakeMailetConfig;
import org.junit.Test;

public class SetRecipientLocalPartTest {

    @Test(expected = RuntimeException.class)
    public void initFailsWithoutRecipientLocalPart() throws Exception {
        // The config has no `recipientLocalPart` property, and `init` must refuse it.
        new SetRecipientLocalPart().init(FakeMailetConfig.builder().mailetName("catch-all").build());
    }

    @Test
    public void sendsOneCopyPerRecipientDomainToTheErrorProcessor() throws Exception {
        FakeMailContext context = FakeMailContext.defaultContext();
        SetRecipientLocalPart mailet = new SetRecipientLocalPart();
        mailet.init(FakeMailetConfig.builder().mailetName("catch-all").mailetContext(context)
                .setProperty("recipientLocalPart", "catchall").build());
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setText("hello");

        // Three recipients in two domains: a and b share one.example, and c is in two.example.
        mailet.service(FakeMail.builder().name("mail").mimeMessage(message)
                .recipients(new MailAddress("a@one.example"), new MailAddress("b@one.example"), new MailAddress("c@two.example"))
                .build());

        List<FakeMailContext.SentMail> sent = context.getSentMails();
        // A single new mail carries one catchall address per distinct domain, two in this case,
        // and targets the "error" state. Duplicates of one.example collapse into one address.
        assertEquals(1, sent.size());
        assertEquals(Set.of(new MailAddress("catchall@one.example"), new MailAddress("catchall@two.example")), Set.copyOf(sent.get(0).getRecipients()));
        assertEquals("error", sent.get(0).getState());
    }
}
