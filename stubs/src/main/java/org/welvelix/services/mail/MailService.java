// Stand-in for the platform's MailService, and its mail server: writes each message to a folder.
package org.welvelix.services.mail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.welvelix.container.xml.InitParams;

/**
 * Writes each message, as a mail file, to the folder of the init param {@code folder}, and says
 * where.
 */
public class MailService {

  private final AtomicInteger sent = new AtomicInteger();

  private final Path          folder;

  public MailService(InitParams initParams) {
    folder = Path.of(initParams.getValueParam("folder").getValue());
  }

  public void sendMessage(Message message) throws Exception {
    Files.createDirectories(folder);
    Path mail = folder.resolve(System.currentTimeMillis() + "-" + sent.incrementAndGet() + ".eml");
    Files.writeString(mail,
                      "From: " + message.getFrom() + "\r\nTo: " + message.getTo() + "\r\nSubject: " + message.getSubject()
                          + "\r\nContent-Type: " + message.getMimeType() + "; charset=UTF-8\r\n\r\n" + message.getBody(),
                      StandardCharsets.UTF_8);
    System.out.println("Mail to " + message.getTo() + " written to " + mail.toAbsolutePath());
  }

}
