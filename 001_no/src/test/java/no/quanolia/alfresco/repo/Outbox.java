package no.quanolia.alfresco.repo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The mails the host's mail action wrote to its outbox folder (setting repo.outbox).
 */
public final class Outbox {

    private Outbox() {
    }

    /** The mails (headers unfolded) to the address whose text holds the given text. */
    public static List<String> mails(String address, String text) {
        Properties settings = (Properties) HostTestSupport.context().getBean("global-properties");
        File[] files = new File(settings.getProperty("repo.outbox", "target/outbox")).listFiles();
        List<String> found = new ArrayList<String>();
        for (File file : files == null ? new File[0] : files) {
            try {
                // long header lines are folded onto the next line; unfolded here
                String mail = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\r?\n[ \t]+", " ");
                if (mail.contains("To: " + address) && mail.contains(text)) {
                    found.add(mail);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return found;
    }

    /** As mails, waiting up to ten seconds for a first one (for mails sent by a background job). */
    public static List<String> awaitMails(String address, String text) throws InterruptedException {
        List<String> found = mails(address, text);
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(100);
            found = mails(address, text);
        }
        return found;
    }
}
