package telnolor.james;

import com.google.inject.AbstractModule;

import org.apache.james.CoreDataModule;
import org.apache.james.modules.data.JPAMailRepositoryModule;

import telnolor.james.rewrite.TelnolorJPARecipientRewriteTableModule;

class TelnolorJPADataModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new CoreDataModule());
        // The recipient rewrite table comes from the Telnolor module installed here, alongside core
        // data and JPA mail repositories.
        install(new TelnolorJPARecipientRewriteTableModule());
        install(new JPAMailRepositoryModule());
    }
}
