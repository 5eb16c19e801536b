/*
 * Builds and sends the onboarding, password-recovery and external-registration emails, and checks
 * the tokens behind their links. Sending creates a token through the onboarding or remind-password
 * token service, appends it to a page URL, renders an HTML body from bundle labels, and hands the
 * body to the mail service. A send failure is logged rather than thrown. Checking looks the token
 * up by type and rejects expired tokens. For onboarding it also rejects, and deletes, a token
 * whose user signed in after the token was issued. The body builders share small helpers for the
 * document shell, paragraphs, greetings, buttons and escaping.
 */
package org.welvelix.web.login.recovery;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.welvelix.commons.utils.MailUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.services.mail.MailService;
import org.welvelix.services.mail.Message;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.web.WebAppController;
import org.welvelix.web.security.PortalToken;
import org.welvelix.web.security.security.AbstractTokenService;
import org.welvelix.web.security.security.CookieTokenService;
import org.welvelix.web.security.security.OnboardingTokenService;
import org.welvelix.web.security.security.RemindPasswordTokenService;

/**
 * Emails the links that let a user set a password, and opens them. Each email is one HTML
 * document in the language of its bundle, every name escaped; a label missing from the bundle
 * takes the wording here.
 */
public class PasswordRecoveryServiceImpl {

  /**
   * Token type of onboarding links. This type selects the onboarding token service in
   * tokenService; every other type goes to the remind-password service.
   */
  public static final String               ONBOARDING_TOKEN            = "onboard";

  public static final String               FORGOT_PASSWORD_TOKEN       = "forgot-password";

  public static final String               EXTERNAL_REGISTRATION_TOKEN = "external-registration";

  private static final Logger              LOG                         = Logger.getLogger(PasswordRecoveryServiceImpl.class.getName());

  /**
   * Language codes for which document adds dir="rtl" to the html element.
   */
  private static final Set<String>         RIGHT_TO_LEFT               = Set.of("ar", "fa", "he", "ur");

  private final OrganizationService        organizationService;

  private final MailService                mailService;

  private final ResourceBundleService      bundleService;

  private final RemindPasswordTokenService remindPasswordTokenService;

  private final OnboardingTokenService     onboardingTokenService;

  private final BrandingService            brandingService;

  /**
   * The init params, the remember-me token service and the web controller complete the platform's
   * signature; the emails and the links of this service don't use them.
   */
  public PasswordRecoveryServiceImpl(InitParams initParams,
                                     OrganizationService organizationService,
                                     MailService mailService,
                                     ResourceBundleService bundleService,
                                     RemindPasswordTokenService remindPasswordTokenService,
                                     OnboardingTokenService onboardingTokenService,
                                     CookieTokenService cookieTokenService,
                                     WebAppController webAppController,
                                     BrandingService brandingService) {
    this.organizationService = organizationService;
    this.mailService = mailService;
    this.bundleService = bundleService;
    this.remindPasswordTokenService = remindPasswordTokenService;
    this.onboardingTokenService = onboardingTokenService;
    this.brandingService = brandingService;
  }

  /**
   * @return how long an onboarding link is valid, in milliseconds
   */
  public long getOnboardingTokenValidity() {
    // verifyToken reuses this value to work back from a token's expiration to its issue time. It
    // therefore has to match the validity the onboarding tokens were created with.
    return onboardingTokenService.getValidityMillis();
  }

  public boolean sendOnboardingEmail(User user, Locale locale, StringBuilder url) {
    // Sends with no administrator message, so the body has no message block.
    return sendOnboardingEmail(user, locale, url, null);
  }

  /**
   * Emails a user the link that lets the user choose a password and sign in the first time.
   *
   * @param message an HTML message of the administrator, kept as given, or null
   * @return whether the email was sent
   */
  public boolean sendOnboardingEmail(User user, Locale locale, StringBuilder url, String message) {
    // The token is created before the email is built. A failed send returns false without removing
    // this token.
    String token = onboardingTokenService.createToken(user.getUserName(), ONBOARDING_TOKEN);
    ResourceBundle bundle = bundle(locale);
    String link = url + "/on-boarding?lang=" + locale.getLanguage() + "&token=" + token;
    return send(user.getEmail(),
                onboardingTitle(bundle),
                buildOnboardingEmailBody(user, bundle, link, message, getOnboardingTokenValidity()));
  }

  /**
   * Emails someone from outside the link that lets them create their account.
   *
   * @param space the space they are invited to, or null for the company
   * @param reminder whether the invitation was sent before
   * @param subject the subject of the email, or null for the invitation's own
   * @return the token of the link
   */
  public String sendExternalRegisterEmail(String sender,
                                          String email,
                                          Locale locale,
                                          String space,
                                          StringBuilder url,
                                          boolean reminder,
                                          String subject) {
    // The email address, not a user name, is passed as the token's owner.
    String token = remindPasswordTokenService.createToken(email, EXTERNAL_REGISTRATION_TOKEN);
    ResourceBundle bundle = bundle(locale);
    // A given subject replaces the bundle subject entirely.
    String title = subject != null ? subject
                                   : MessageFormat.format(label(bundle, "external.email.subject", "{0} invites you to join {1}"),
                                                          sender,
                                                          invitedTo(space));
    // The reminder prefix is added in front of either subject, the given one or the bundle's.
    if (reminder) {
      title = label(bundle, "external.email.reminder", "Reminder:") + " " + title;
    }
    // The send result is not used here; the token is returned whether or not the email went out.
    send(email,
         title,
         buildExternalEmailBody(sender, space, url + "/external-registration?lang=" + locale.getLanguage() + "&token=" + token, bundle));
    return token;
  }

  /**
   * @return the user of a valid link of this type, or null. An onboarding link ends, and is
   *         deleted, once its account has signed in after the link was issued.
   */
  public String verifyToken(String token, String tokenType) {
    // Onboarding tokens are read from the onboarding service and all other types from the
    // remind-password service.
    AbstractTokenService tokenService = tokenService(tokenType);
    PortalToken portalToken = tokenService.getToken(token, tokenType);
    // Missing and expired tokens both yield null, and an expired token is not deleted here.
    if (portalToken == null || portalToken.isExpired()) {
      return null;
    }
    if (ONBOARDING_TOKEN.equals(tokenType)) {
      // The issue time is the expiration minus the onboarding validity. For example, a token
      // expiring at 1,000,000,000 ms with a validity of 259,200,000 ms was issued at 740,800,000
      // ms.
      long issuedMillis = portalToken.getExpirationTimeMillis() - getOnboardingTokenValidity();
      User user;
      try {
        // UserStatus.ANY includes disabled users, so a disabled account that signed in after the
        // issue time still ends its link.
        user = organizationService.getUserHandler().findUserByName(portalToken.getUsername(), UserStatus.ANY);
      } catch (RuntimeException e) {
        // the link is kept, to open once the account can be read
        LOG.log(Level.WARNING, "Cannot read the account of an onboarding link", e);
        return null;
      }
      // A user who is not found makes signedInSince false, so the link stays valid and the token's
      // user name is returned.
      if (signedInSince(user, issuedMillis)) {
        tokenService.deleteToken(token, tokenType);
        return null;
      }
    }
    // The user name comes from the token itself, not from the account looked up above.
    return portalToken.getUsername();
  }

  public void deleteToken(String token, String tokenType) {
    // The type picks the service just as in verifyToken, and is also passed on to that service.
    tokenService(tokenType).deleteToken(token, tokenType);
  }

  public String buildOnboardingEmailBody(User user, ResourceBundle bundle, String link, String message, long validityMillis) {
    // Escaped once and reused for the heading link and the closing address.
    String href = escape(link);
    // The heading links to the token URL, styled to look like plain text. A null or blank
    // administrator message adds no block at all.
    return document(bundle,
                    "<h1 style=\"font-size:20px;\"><a href=\"" + href + "\" style=\"color:inherit;text-decoration:none;\">"
                        + escape(onboardingTitle(bundle))
                        + "</a></h1>"
                        + greeting(bundle, "onboarding.email.hello", "Hello", user == null ? null : user.getDisplayName())
                        + (message == null || message.isBlank() ? "" : "<div style=\"margin:0 0 16px;line-height:22px;\">" + message + "</div>")
                        + paragraph(text(bundle, "onboarding.email.body", "An account was created for you. Choose its password:"))
                        + button(bundle, link, label(bundle, "onboarding.email.button", "Choose my password"))
                        + validityParagraph(bundle, validityMillis)
                        + paragraph(leadIn(bundle, "onboarding.email.accessLink", "Then sign in with this link"))
                        + paragraph("<a href=\"" + href + "\">" + href + "</a>"));
  }

  public String buildRecoverEmailBody(User user, ResourceBundle bundle, String link) {
    // A null user still renders: the greeting leaves out the name and the login shows empty.
    return document(bundle,
                    greeting(bundle, "gatein.forgotPassword.email.hi", "Hi", user == null ? null : user.getFirstName())
                        + paragraph(text(bundle, "gatein.forgotPassword.email.body", "A new password was asked for your account."))
                        + paragraph(leadIn(bundle, "gatein.forgotPassword.email.username", "Your login") + " <strong>"
                            + escape(user == null ? "" : user.getUserName()) + "</strong>")
                        + button(bundle, link, label(bundle, "gatein.forgotPassword.email.reset", "Reset password")));
  }

  public String buildExternalEmailBody(String sender, String space, String link, ResourceBundle bundle) {
    // The remind-password validity is converted from seconds to milliseconds for the shared label.
    // For example, 172,800 seconds becomes 172,800,000 ms and renders as 2 days.
    long validityMillis = TimeUnit.SECONDS.toMillis(remindPasswordTokenService.getValidityTime());
    return document(bundle,
                    paragraph(text(bundle,
                                   "external.email.invitation",
                                   "{0} invites you to join {1}.",
                                   sender,
                                   invitedTo(space)))
                        + button(bundle, link, label(bundle, "external.email.button", "Create my account"))
                        + validityParagraph(bundle, validityMillis));
  }

  public String buildExternalConfirmationAccountEmailBody(String fullName, String username, String link, ResourceBundle bundle) {
    // The company name is escaped as a text argument before it is placed in the welcome label.
    return document(bundle,
                    greeting(bundle, "onboarding.email.hello", "Hello", fullName)
                        + paragraph(text(bundle, "external.confirmation.account.email.welcome", "Welcome to {0}!", brandingService.getCompanyName()))
                        + paragraph(leadIn(bundle, "external.confirmation.account.email.reminder", "Your username is:") + " <strong>"
                            + escape(username) + "</strong>")
                        + button(bundle, link, label(bundle, "external.confirmation.account.email.signIn", "Sign In")));
  }

  /**
   * @return how long a link is valid, in whole days from two days on, else in whole hours
   */
  public static String buildValidityLabel(ResourceBundle bundle, long validityMillis) {
    long days = TimeUnit.MILLISECONDS.toDays(validityMillis);
    // Days are used only for exactly whole days, two or more. 604,800,000 ms gives 7 days, while
    // 36 hours (129,600,000 ms) and 2.5 days (216,000,000 ms) fall to hours, 36 and 60.
    if (days >= 2 && validityMillis % TimeUnit.DAYS.toMillis(1) == 0) {
      return MessageFormat.format(label(bundle, "onboarding.email.validity.days", "{0} days"), days);
    }
    // toHours truncates, so a validity under one hour renders as 0 hours.
    return MessageFormat.format(label(bundle, "onboarding.email.validity.hours", "{0} hours"),
                                TimeUnit.MILLISECONDS.toHours(validityMillis));
  }

  /**
   * @return the subject of the onboarding email, which is also its heading
   */
  private String onboardingTitle(ResourceBundle bundle) {
    // Joined by concatenation, so the bundle label cannot choose where the company name goes.
    return label(bundle, "onboarding.email.header", "Join") + " " + brandingService.getCompanyName();
  }

  /**
   * @return the space that someone from outside is invited to, or else the company
   */
  private String invitedTo(String space) {
    return space != null ? space : brandingService.getCompanyName();
  }

  private AbstractTokenService tokenService(String tokenType) {
    return ONBOARDING_TOKEN.equals(tokenType) ? onboardingTokenService : remindPasswordTokenService;
  }

  /**
   * A login after the link was issued ends it, unless it is stamped with the account's creation.
   */
  private static boolean signedInSince(User user, long issuedMillis) {
    Date login = user == null ? null : user.getLastLoginTime();
    // True only for a known login strictly after the issue time and, when a creation date is
    // known, strictly after that too. For example, a token issued at 1,000 for an account created
    // at 1,500 stays valid if the last login is at 1,500, while a login at 1,600 ends the link.
    return login != null && login.getTime() > issuedMillis && (user.getCreatedDate() == null || login.after(user.getCreatedDate()));
  }

  private ResourceBundle bundle(Locale locale) {
    // Loads the shared bundles for the locale; label falls back to the in-code wording for any key
    // missing from them.
    return bundleService.getResourceBundle(bundleService.getSharedResourceBundleNames(), locale);
  }

  private boolean send(String to, String subject, String body) {
    Message message = new Message();
    // The sender is formatted as name <address> from the platform mail settings.
    message.setFrom(MailUtils.getSenderName() + " <" + MailUtils.getSenderEmail() + ">");
    message.setTo(to);
    message.setSubject(subject);
    message.setBody(body);
    message.setMimeType("text/html");
    try {
      mailService.sendMessage(message);
      return true;
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Cannot send an email to " + to, e);
      return false;
    }
  }

  private static String document(ResourceBundle bundle, String content) {
    Locale locale = bundle.getLocale();
    // A bundle with a null locale, or with a locale that has no language, is rendered as en.
    String language = locale == null || locale.getLanguage().isEmpty() ? "en" : locale.getLanguage();
    // Only the language code is checked, so a locale such as ar_EG matches ar and gets dir="rtl".
    return "<!doctype html><html lang=\"" + language + "\"" + (RIGHT_TO_LEFT.contains(language) ? " dir=\"rtl\"" : "")
        + "><head><meta charset=\"utf-8\"></head><body style=\"font-family:Arial,sans-serif;color:#333;\">" + content
        + "</body></html>";
  }

  private static String validityParagraph(ResourceBundle bundle, long validityMillis) {
    return paragraph(text(bundle, "onboarding.email.validity", "This link is valid for {0}.", buildValidityLabel(bundle, validityMillis)));
  }

  private static String paragraph(String html) {
    return "<p style=\"margin:0 0 16px;\">" + html + "</p>";
  }

  private static String greeting(ResourceBundle bundle, String key, String fallback, String name) {
    // The label and the name are both escaped. A null or empty name leaves just the label followed
    // by the comma.
    return paragraph(escape(label(bundle, key, fallback)) + (name == null || name.isEmpty() ? "" : " " + escape(name)) + ",");
  }

  /**
   * A button to the link, with the link's address beside it for readers that show no button.
   */
  private static String button(ResourceBundle bundle, String link, String label) {
    String href = escape(link);
    // The link is escaped once for both the button and the visible fallback address. The button
    // label is escaped here, so callers pass it unescaped.
    return "<p style=\"margin:24px 0;\"><a href=\"" + href
        + "\" style=\"background:#476a9c;color:#fff;padding:10px 20px;text-decoration:none;\">" + escape(label) + "</a></p>"
        + paragraph(escape(label(bundle, "email.button.fallback", "If the button does not work, copy this address:"))
            + "<br><a href=\"" + href + "\">" + href + "</a>");
  }

  /**
   * @return the label, with a colon unless it already ends with punctuation
   */
  private static String leadIn(ResourceBundle bundle, String key, String fallback) {
    String label = label(bundle, key, fallback);
    // Checks only the last character against Unicode punctuation. "Then sign in with this link"
    // gets a colon, "Your username is:" stays as it is, and an empty label stays empty.
    return escape(label.isEmpty() || label.substring(label.length() - 1).matches("\\p{P}") ? label : label + ":");
  }

  /**
   * @return the escaped label, its arguments escaped and put in place
   */
  private static String text(ResourceBundle bundle, String key, String fallback, Object... arguments) {
    // The pattern is escaped before formatting. escape leaves apostrophes and braces alone, so
    // MessageFormat quoting and placeholders still work. Each argument is escaped on its own
    // before insertion.
    String label = escape(label(bundle, key, fallback));
    // Without arguments the label is returned unformatted, so any apostrophe or brace in it is
    // kept exactly as written.
    if (arguments.length == 0) {
      return label;
    }
    Object[] escaped = new Object[arguments.length];
    for (int i = 0; i < arguments.length; i++) {
      escaped[i] = escape(String.valueOf(arguments[i]));
    }
    return MessageFormat.format(label, escaped);
  }

  private static String label(ResourceBundle bundle, String key, String fallback) {
    try {
      // getString throws MissingResourceException for an absent key, and that exception becomes
      // the fallback.
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return fallback;
    }
  }

  private static String escape(String text) {
    // The ampersand is replaced first, so the entities added by the later replacements are not
    // escaped a second time.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

}
