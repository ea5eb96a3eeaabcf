/*
 * Puts the IMAP, SMTP, LMTP, ManageSieve and POP3 server factories into a Guice set of
 * AbstractServerFactory and adds CertificateReloadRoutes to the web admin route set, so the
 * certificate routes reach these protocols' servers.
 */
package telnolor.james.rest;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import org.apache.james.imapserver.netty.IMAPServerFactory;
import org.apache.james.lmtpserver.netty.LMTPServerFactory;
import org.apache.james.managesieveserver.netty.ManageSieveServerFactory;
import org.apache.james.pop3server.netty.POP3ServerFactory;
import org.apache.james.protocols.lib.netty.AbstractServerFactory;
import org.apache.james.smtpserver.netty.SMTPServerFactory;
import org.apache.james.webadmin.Routes;

public class RestModule extends AbstractModule {

  @Override
  protected void configure() {
    // Multibinder sets take contributions from any module, so the injected set can hold more
    // entries than the five added here.
    Multibinder<AbstractServerFactory> multibinder = Multibinder.newSetBinder(binder(), AbstractServerFactory.class);

    multibinder.addBinding().to(IMAPServerFactory.class);
    multibinder.addBinding().to(SMTPServerFactory.class);
    multibinder.addBinding().to(LMTPServerFactory.class);
    multibinder.addBinding().to(ManageSieveServerFactory.class);
    multibinder.addBinding().to(POP3ServerFactory.class);
    Multibinder.newSetBinder(binder(), Routes.class).addBinding().to(CertificateReloadRoutes.class);
  }

  }
