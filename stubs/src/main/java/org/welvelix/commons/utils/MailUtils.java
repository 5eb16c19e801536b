// Stand-in for the platform's MailUtils: the sender of the portal's emails, from system properties.
package org.welvelix.commons.utils;

public final class MailUtils {

  private MailUtils() {
  }

  public static String getSenderName() {
    return System.getProperty("mail.sender.name", "Portal");
  }

  public static String getSenderEmail() {
    return System.getProperty("mail.sender.email", "noreply@localhost");
  }

}
