// Stand-in for the Jira host: the mail queue and the default outgoing mail server; each queued mail is written to a file in the mail folder instead of being sent.
package host;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mail file (mail-&lt;time&gt;-&lt;n&gt;.txt, UTF-8) holds header lines subject, from, to, cc, bcc, mime-type and,
 * when the mail has a multipart, attachments (the parts' file names); then an empty line and the body.
 */
public final class HostMailQueue implements MailQueue, MailServerManager {

    private static final Logger LOG = LoggerFactory.getLogger(HostMailQueue.class);

    private final File directory;
    private final SMTPMailServer server;
    private final AtomicInteger count = new AtomicInteger();

    public HostMailQueue(final File directory, final String defaultFrom) {
        this.directory = directory;
        this.server = () -> defaultFrom;
    }

    /** The folder the mails are written to. */
    public File getDirectory() {
        return directory;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return server;
    }

    @Override
    public void addItem(final MailQueueItem item) {
        // The host's mail queue accepts any MailQueueItem and sends it later through the item's
        // own send(). This stub writes only SingleMailQueueItem mails, at once and to a file, and
        // logs and drops every other kind.
        if (!(item instanceof SingleMailQueueItem)) {
            LOG.warn("Mail queue item of type {} is not written", item == null ? null : item.getClass().getName());
            return;
        }
        final Email email = ((SingleMailQueueItem) item).getEmail();
        final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        final File file = new File(directory, "mail-" + stamp + "-" + count.incrementAndGet() + ".txt");
        try {
            Files.createDirectories(directory.toPath());
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                out.write("subject: " + nullToEmpty(email.getSubject()) + "\n");
                out.write("from: " + nullToEmpty(email.getFrom()) + "\n");
                out.write("to: " + nullToEmpty(email.getTo()) + "\n");
                out.write("cc: " + nullToEmpty(email.getCc()) + "\n");
                out.write("bcc: " + nullToEmpty(email.getBcc()) + "\n");
                out.write("mime-type: " + nullToEmpty(email.getMimeType()) + "\n");
                if (email.getMultipart() != null) {
                    out.write("attachments: " + String.join(", ", attachmentNames(email.getMultipart())) + "\n");
                }
                out.write("\n");
                out.write(nullToEmpty(email.getBody()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write mail file " + file + ": " + e.getMessage(), e);
        }
        LOG.info("Mail '{}' to [{}] cc [{}] bcc [{}] written to {}", email.getSubject(), email.getTo(),
                email.getCc(), email.getBcc(), file);
    }

    private static List<String> attachmentNames(final Multipart multipart) {
        final List<String> names = new ArrayList<>();
        try {
            for (int i = 0; i < multipart.getCount(); i++) {
                final BodyPart part = multipart.getBodyPart(i);
                if (part.getFileName() != null) {
                    names.add(part.getFileName());
                }
            }
        } catch (MessagingException e) {
            names.add("(unreadable: " + e.getMessage() + ")");
        }
        return names;
    }

    private static String nullToEmpty(final String s) {
        return s == null ? "" : s;
    }
}
