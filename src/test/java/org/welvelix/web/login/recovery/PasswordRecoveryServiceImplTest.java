package org.welvelix.web.login.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.welvelix.commons.utils.MailUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.services.mail.MailService;
import org.welvelix.services.mail.Message;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.web.WebAppController;
import org.welvelix.web.security.PortalToken;
import org.welvelix.web.security.security.CookieTokenService;
import org.welvelix.web.security.security.OnboardingTokenService;
import org.welvelix.web.security.security.RemindPasswordTokenService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The strict runner fails a test on any stub it never uses, so setUp marks its shared stubs
 * lenient, while stubs made with plain when() inside a test must be used by that test.
 */
@RunWith(MockitoJUnitRunner.class)
public class PasswordRecoveryServiceImplTest {

  /**
   * The onboarding validity is handled in milliseconds: 7 * 24 * 3600 * 1000 = 604800000.
   */
  private static final long SEVEN_DAYS = TimeUnit.DAYS.toMillis(7);

  @Mock
  private OrganizationService  organizationService;

  @Mock
  private MailService          mailService;

  @Mock
  private ResourceBundleService bundleService;

  @Mock
  private RemindPasswordTokenService remindPasswordTokenService;

  @Mock
  private OnboardingTokenService onboardingTokenService;

  @Mock
  private CookieTokenService cookieTokenService;

  @Mock
  private WebAppController  webAppController;

  @Mock
  private BrandingService   brandingService;

  private PasswordRecoveryServiceImpl passwordRecoveryService;

  private ResourceBundle bundle;

  @Before
  public void setUp() {
    // The service is built with this connector parameter, as it would be from its container
    // configuration.
    InitParams initParams = new InitParams();
    ValueParam connector = new ValueParam();
    connector.setName("changePasswordConnector");
    connector.setValue("DefaultChangePasswordConnector");
    initParams.addParameter(connector);

    passwordRecoveryService = new PasswordRecoveryServiceImpl(initParams,
                                                              organizationService,
                                                              mailService,
                                                              bundleService,
                                                              remindPasswordTokenService,
                                                              onboardingTokenService,
                                                              cookieTokenService,
                                                              webAppController,
                                                              brandingService);

    // This bundle holds only these labels. The other labels in the bodies, such as the reset
    // button text, fall back to the service's own wording, which later assertions rely on.
    bundle = new ResourceBundle() {
      // Map.of takes at most ten key/value pairs, and there are exactly ten here. An eleventh
      // label needs Map.ofEntries. Duplicate keys or null values throw at construction.
      private final Map<String, String> labels = Map.of("onboarding.email.validity.days",
                                                       "{0} days",
                                                       "onboarding.email.validity.hours",
                                                       "{0} hours",
                                                       "onboarding.email.header",
                                                       "Join",
                                                       "onboarding.email.hello",
                                                       "Hello",
                                                       "gatein.forgotPassword.email.hi",
                                                       "Hi",
                                                       "gatein.forgotPassword.email.username",
                                                       "Your login",
                                                       "external.confirmation.account.email.reminder",
                                                       "Your username is:",
                                                       "external.confirmation.account.email.signIn",
                                                       "Sign In",
                                                       "email.button.fallback",
                                                       "Copy this address:",
                                                       "onboarding.email.accessLink",
                                                       "Click the link");

      @Override
      protected Object handleGetObject(String key) {
        // A missing key returns null, so ResourceBundle.getObject throws MissingResourceException
        // for it rather than returning a default.
        return labels.get(key);
      }

      @Override
      public Enumeration<String> getKeys() {
        return new Vector<>(labels.keySet()).elements();
      }
    };
    // No shared bundle names, so lookups resolve against the bundle above alone.
    lenient().when(bundleService.getSharedResourceBundleNames()).thenReturn(new String[0]);
    // The same bundle is returned for every locale, so the document language always follows this
    // bundle and not the requested locale.
    lenient().when(bundleService.getResourceBundle(any(String[].class), any(Locale.class))).thenReturn(bundle);
    lenient().when(brandingService.getCompanyName()).thenReturn("Acme");
    lenient().when(onboardingTokenService.getValidityMillis()).thenReturn(SEVEN_DAYS);
    // Only the "onboard" type yields this token. Any other type gets null from the mock.
    lenient().when(onboardingTokenService.createToken(anyString(), eq("onboard"))).thenReturn("tok.en");
    // The reminder validity is in seconds, unlike the onboarding one: 24 * 3600 = 86400, which the
    // external registration body shows as "24 hours".
    lenient().when(remindPasswordTokenService.getValidityTime()).thenReturn(TimeUnit.HOURS.toSeconds(24));
  }

  @Test
  public void testOnboardingMessageIsInsertedAsGivenWithPlaceholdersAsText() {
    //// Given
    String message = "<p>Welcome ${RESET_PASSWORD_LINK} <b>Jane</b></p>";

    //// When
    String body = passwordRecoveryService.buildOnboardingEmailBody(user(),
                                                                   bundle,
                                                                   "https://acme.example/on-boarding?token=tok.en",
                                                                   message,
                                                                   SEVEN_DAYS);

    //// Then the message's markup is kept as given, its placeholder stays as text,
    //// and no other placeholder is left in the body
    assertTrue(body, body.contains(message));
    // The link has no '&', so its escaped and raw forms are the same.
    assertTrue(body, body.contains("href=\"https://acme.example/on-boarding?token=tok.en\""));
    // This pins how many times the link appears in the body. Adding or removing a button or
    // fallback copy changes the count.
    assertEquals(body, 6, countOf(body, "https://acme.example/on-boarding?token=tok.en"));
    // The message is kept verbatim with its own placeholder, so that part is cut out before
    // checking that no other placeholder is left.
    assertFalse(body, body.replace("Welcome ${RESET_PASSWORD_LINK}", "").contains("${"));
  }

  /**
   * The style marker "line-height:22px;" opens the message block, so its absence means a
   * whitespace-only message adds no block.
   */
  @Test
  public void testOnboardingMessageBlockIsAbsentWhenBlank() {
    //// Given a blank onboarding message

    //// When
    String body = passwordRecoveryService.buildOnboardingEmailBody(user(),
                                                                   bundle,
                                                                   "https://acme.example/x",
                                                                   "  ",
                                                                   SEVEN_DAYS);

    //// Then no dangling message block or placeholder
    assertFalse(body, body.contains("line-height:22px;\">"));
    assertFalse(body, body.contains("${"));
    assertTrue(body, body.contains("Jane Doe"));
    assertTrue(body, body.contains("Acme"));
  }

  @Test
  public void testValidityLabel() {
    //// Then
    assertEquals("7 days", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, SEVEN_DAYS));
    // Hours are kept until days read more naturally
    assertEquals("24 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(24)));
    // 25 hours is not a whole number of days, so it stays in hours.
    assertEquals("25 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(25)));
    // 48 hours is exactly two days, so it switches to days.
    assertEquals("2 days", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(48)));
    // 36 hours is one and a half days, so it stays in hours.
    assertEquals("36 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(36)));
    // Under a day, the count is in hours.
    assertEquals("23 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(23)));
    // Always in whole units, never a vague "less than a day"
    assertEquals("0 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.MINUTES.toMillis(30)));
  }

  @Test
  public void testSendOnboardingEmailStatesTheOnboardingValidity() throws Exception {
    //// Given
    try (MockedStatic<MailUtils> mockedMailUtils = mockStatic(MailUtils.class)) {
      // The static mock is active only inside this try block and is undone when it closes.
      mockedMailUtils.when(MailUtils::getSenderName).thenReturn("Acme");
      mockedMailUtils.when(MailUtils::getSenderEmail).thenReturn("noreply@acme.example");

      //// When
      assertTrue(passwordRecoveryService.sendOnboardingEmail(user(),
                                                             Locale.ENGLISH,
                                                             new StringBuilder("https://acme.example/portal"),
                                                             "Hello there"));

      //// Then it delivers by email
      ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
      // A plain verify also means exactly one message was sent.
      verify(mailService).sendMessage(sent.capture());

      //// And the body states the onboarding validity and carries both the message and
      //// the onboarding link
      String body = sent.getValue().getBody();
      assertTrue(body, body.contains("7 days"));
      assertTrue(body, body.contains("Hello there"));
      // The link is the base URL plus "/on-boarding?lang=en&token=tok.en". Inside the href, the
      // '&' appears as "&amp;".
      assertTrue(body, body.contains("href=\"https://acme.example/portal/on-boarding?lang=en&amp;token=tok.en\""));

      //// And to the employee's address
      assertEquals("jane@example.com", sent.getValue().getTo());

      //// And never persists a forgot-password token
      verify(remindPasswordTokenService, never()).createToken(anyString(), anyString());
    }
  }

  @Test
  public void testSendOnboardingEmailWithoutMessageKeepsTheThreeArgumentContract() throws Exception {
    //// Given
    try (MockedStatic<MailUtils> mockedMailUtils = mockStatic(MailUtils.class)) {
      mockedMailUtils.when(MailUtils::getSenderName).thenReturn("Acme");
      mockedMailUtils.when(MailUtils::getSenderEmail).thenReturn("noreply@acme.example");

      //// When
      assertTrue(passwordRecoveryService.sendOnboardingEmail(user(),
                                                             Locale.FRENCH,
                                                             new StringBuilder("https://acme.example/portal")));

      //// Then the body has no message block, and the locale is on the link
      ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
      verify(mailService).sendMessage(sent.capture());
      // The three-argument overload adds no message block.
      assertFalse(sent.getValue().getBody(), sent.getValue().getBody().contains("line-height:22px;\">"));
      // Locale.FRENCH is carried onto the link as lang=fr, even though the document language
      // follows the bundle.
      assertTrue(sent.getValue().getBody(), sent.getValue().getBody().contains("lang=fr"));
    }
  }

  @Test
  public void testExternalRegistrationEmailStatesTheReminderValidity() throws Exception {
    //// Given
    try (MockedStatic<MailUtils> mockedMailUtils = mockStatic(MailUtils.class)) {
      mockedMailUtils.when(MailUtils::getSenderName).thenReturn("Acme");
      mockedMailUtils.when(MailUtils::getSenderEmail).thenReturn("noreply@acme.example");
      // The strict stub means the token must be requested for the email address with the
      // "external-registration" type, or the returned token is null.
      when(remindPasswordTokenService.createToken("jane@example.com", "external-registration")).thenReturn("ext.tok");

      //// When
      String token = passwordRecoveryService.sendExternalRegisterEmail("admin",
                                                                       "jane@example.com",
                                                                       Locale.ENGLISH,
                                                                       null,
                                                                       new StringBuilder("https://acme.example/portal"),
                                                                       false,
                                                                       null);

      //// Then the reminder token is returned
      assertEquals("ext.tok", token);

      //// And the body states the reminder validity and never leaves a placeholder behind
      ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
      verify(mailService).sendMessage(sent.capture());
      // This comes from the 86400 seconds stubbed in setUp.
      assertTrue(sent.getValue().getBody(), sent.getValue().getBody().contains("24 hours"));
      assertFalse(sent.getValue().getBody(), sent.getValue().getBody().contains("${"));

      //// And an onboarding token is never issued for a reminder
      verify(onboardingTokenService, never()).createToken(anyString(), anyString());
    }
  }

  @Test
  public void testOnboardingTokenValidity() {
    //// Then the service exposes the onboarding validity window
    assertEquals(SEVEN_DAYS, passwordRecoveryService.getOnboardingTokenValidity());
  }

  @Test
  public void testTokensAreRoutedByType() throws Exception {
    //// Given an onboarding token stored under this value
    UserHandler userHandler = mock(UserHandler.class);
    // A strict stub, so resolving an onboarding token must ask for the user handler.
    when(organizationService.getUserHandler()).thenReturn(userHandler);
    PortalToken onboarding = mock(PortalToken.class);
    when(onboarding.isExpired()).thenReturn(false);
    when(onboarding.getUsername()).thenReturn("jdoe");
    when(onboardingTokenService.getToken("tok.en", "onboard")).thenReturn(onboarding);

    //// When/Then an onboarding token is read from its own storage...
    assertEquals("jdoe", passwordRecoveryService.verifyToken("tok.en", "onboard"));
    // An onboarding token never looks in the forgot-password storage.
    verify(remindPasswordTokenService, never()).getToken(anyString(), anyString());

    //// ...while a forgot-password token is read from the other one
    assertNull(passwordRecoveryService.verifyToken("tok.en", "forgot-password"));
    // That storage is not stubbed for this token, so the lookup finds nothing and verifyToken
    // returns null.
    verify(remindPasswordTokenService).getToken("tok.en", "forgot-password");

    //// When/Then deleting an onboarding token goes to its own storage
    passwordRecoveryService.deleteToken("tok.en", "onboard");
    verify(onboardingTokenService).deleteToken("tok.en", "onboard");

    //// And a forgot-password token is deleted from its own storage
    passwordRecoveryService.deleteToken("tok.en", "forgot-password");
    verify(remindPasswordTokenService).deleteToken("tok.en", "forgot-password");
  }

  @Test
  public void testRecoverEmailSetsTheLoginApartAndOffersAResetButton() {
    //// When
    String body = passwordRecoveryService.buildRecoverEmailBody(user(),
                                                                bundle,
                                                                "https://acme.example/reset?token=t&lang=en");

    //// Then the login is set apart, and a reset button is offered with its address as fallback
    assertTrue(body, body.contains("Hi Jane,"));
    assertTrue(body, body.contains("Your login"));
    // The login appears inside its own strong element, apart from the surrounding text.
    assertTrue(body, body.contains(">jdoe</strong>"));
    assertTrue(body, body.contains(">Reset password</a>"));
    // The '&' in the reset link is escaped inside the attribute.
    assertTrue(body, body.contains("href=\"https://acme.example/reset?token=t&amp;lang=en\""));
    assertTrue(body, body.contains("Copy this address:"));
    assertFalse(body, body.contains("${"));
  }

  @Test
  public void testAccountCreatedEmailsCarryTheUsernameAndTheSignInLink() {
    //// When
    String body =
                passwordRecoveryService.buildExternalConfirmationAccountEmailBody("Jane Doe",
                                                                                  "jdoe",
                                                                                  "https://acme.example/login",
                                                                                  bundle);

    //// Then the username is set apart from the reminder, and the link carries a label
    assertTrue(body, body.contains("Your username is:"));
    assertTrue(body, body.contains(">jdoe</strong>"));
    assertTrue(body, body.contains(">Sign In</a>"));
    // The company name comes from the branding service, followed by '!'.
    assertTrue(body, body.contains("Acme!"));
  }

  @Test
  public void testNamesAreEscapedInEveryEmail() {
    //// Given a name that is markup
    String evil = "<script>alert(1)</script>";
    // The display and first name setters are called through UserImpl.
    User user = user();
    ((UserImpl) user).setDisplayName(evil);
    ((UserImpl) user).setFirstName(evil);

    //// When
    String[] bodies = {
        passwordRecoveryService.buildOnboardingEmailBody(user, bundle, "https://acme.example/x", null, SEVEN_DAYS),
        passwordRecoveryService.buildRecoverEmailBody(user, bundle, "https://acme.example/x"),
        passwordRecoveryService.buildExternalEmailBody(evil, evil, "https://acme.example/x", bundle),
        passwordRecoveryService.buildExternalConfirmationAccountEmailBody(evil,
                                                                          evil,
                                                                          "https://acme.example/x",
                                                                          bundle) };

    //// Then it is visible to the reader as text and never markup
    for (String body : bodies) {
      // Raw markup in a name must never reach any of the four bodies.
      assertFalse(body, body.contains("<script>"));
      assertTrue(body, body.contains("&lt;script&gt;"));
    }
  }

  @Test
  public void testGreetingHasNoDanglingSpaceWhenTheReaderIsUnknown() {
    //// When
    String body = passwordRecoveryService.buildOnboardingEmailBody(null, bundle, "https://acme.example/x", null, SEVEN_DAYS);

    //// Then
    assertTrue(body, body.contains("Hello,"));
    // With no user, the greeting is followed directly by the comma.
    assertFalse(body, body.contains("Hello ,"));
  }

  @Test
  public void testLanguageOfTheReaderIsOnTheDocument() throws Exception {
    //// Given
    try (MockedStatic<MailUtils> mockedMailUtils = mockStatic(MailUtils.class)) {
      mockedMailUtils.when(MailUtils::getSenderName).thenReturn("Acme");
      mockedMailUtils.when(MailUtils::getSenderEmail).thenReturn("noreply@acme.example");

      //// When
      assertTrue(passwordRecoveryService.sendOnboardingEmail(user(),
                                                             Locale.FRENCH,
                                                             new StringBuilder("https://acme.example/portal")));

      //// Then the document names its language
      ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
      verify(mailService).sendMessage(sent.capture());
      // The document says "en" although the reader asked for French, because the stub bundle
      // carries no locale of its own.
      assertTrue(sent.getValue().getBody(), sent.getValue().getBody().startsWith("<!doctype html><html lang=\"en\""));
    }
  }

  @Test
  public void testDocumentFollowsTheLocaleOfTheBundle() {
    //// When the resolved bundle is in another locale, whatever the reader's locale
    ResourceBundle arabic = new ResourceBundle() {
      @Override
      protected Object handleGetObject(String key) {
        // containsKey guards the call, because getObject on the shared bundle throws for a missing
        // key.
        return bundle.containsKey(key) ? bundle.getObject(key) : null;
      }

      @Override
      public Enumeration<String> getKeys() {
        return bundle.getKeys();
      }

      @Override
      public Locale getLocale() {
        // An Arabic bundle gives lang="ar" with a right-to-left direction.
        return Locale.forLanguageTag("ar");
      }
    };
    String body = passwordRecoveryService.buildRecoverEmailBody(user(), arabic, "https://acme.example/x");

    //// Then the document follows the bundle
    assertTrue(body, body.startsWith("<!doctype html><html lang=\"ar\" dir=\"rtl\""));

    //// And the default bundle keeps the default document
    ResourceBundle root = new ResourceBundle() {
      @Override
      protected Object handleGetObject(String key) {
        // Same delegation as above, this time under Locale.ROOT, which must give the default "en"
        // document.
        return bundle.containsKey(key) ? bundle.getObject(key) : null;
      }

      @Override
      public Enumeration<String> getKeys() {
        return bundle.getKeys();
      }

      @Override
      public Locale getLocale() {
        return Locale.ROOT;
      }
    };
    assertTrue(passwordRecoveryService.buildRecoverEmailBody(user(), root, "https://acme.example/x")
                                      .startsWith("<!doctype html><html lang=\"en\""));
  }

  @Test
  public void testLeadInEndsWithAColonUnlessTheTranslationAlreadyHasPunctuation() {
    //// When the translation has no punctuation of its own
    //// Then the reader is offered the addresses with a colon
    assertTrue(passwordRecoveryService.buildOnboardingEmailBody(user(), bundle, "https://acme.example/x", null, SEVEN_DAYS)
                                      .contains("Click the link:"));

    //// And a translation that already ends with punctuation is kept as is
    for (String done : new String[] { "Click the link.", "Click the link:", "Cliquez sur le lien\u00a0:", "انقر هنا،" }) {
      // Only the lead-in label is defined here. Every other key falls back to the service's
      // default text.
      ResourceBundle custom = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
          return "onboarding.email.accessLink".equals(key) ? done : null;
        }

        @Override
        public Enumeration<String> getKeys() {
          return new Vector<String>().elements();
        }
      };
      String body =
                  passwordRecoveryService.buildOnboardingEmailBody(user(), custom, "https://acme.example/x", null, SEVEN_DAYS);
      // The translation sits alone between the tags, so nothing, not even a colon, was appended to
      // it. The non-breaking space before the French colon and the Arabic comma both count as
      // ending punctuation.
      assertTrue(body, body.contains(">" + done + "<"));
    }
  }

  @Test
  public void testAnOnboardingLinkEndsOnceItsAccountHasSignedIn() throws Exception {
    //// Given an onboarding link issued an hour ago, for an account created the day before
    long now = System.currentTimeMillis();
    // The issue time is derived as expiration minus validity. Here issued = now + 7d - 1h - 7d =
    // now - 1h.
    long expiration = now + SEVEN_DAYS - TimeUnit.HOURS.toMillis(1);
    long issued = expiration - SEVEN_DAYS;

    PortalToken onboarding = mock(PortalToken.class);
    when(onboarding.isExpired()).thenReturn(false);
    when(onboarding.getUsername()).thenReturn("jdoe");
    when(onboarding.getExpirationTimeMillis()).thenReturn(expiration);
    when(onboardingTokenService.getToken("tok.en", "onboard")).thenReturn(onboarding);

    UserHandler userHandler = mock(UserHandler.class);
    when(organizationService.getUserHandler()).thenReturn(userHandler);
    User user = user();
    // The account predates the link by one day.
    user.setCreatedDate(new java.util.Date(issued - TimeUnit.DAYS.toMillis(1)));
    when(userHandler.findUserByName("jdoe", UserStatus.ANY)).thenReturn(user);

    //// When the owner signed in before the link was issued
    user.setLastLoginTime(new java.util.Date(now - TimeUnit.HOURS.toMillis(2)));

    //// Then the link opens the password form
    assertEquals("jdoe", passwordRecoveryService.verifyToken("tok.en", "onboard"));

    //// When the sign-in happens at the moment the link was issued...
    user.setLastLoginTime(new java.util.Date(issued));

    //// Then it opens as well
    assertEquals("jdoe", passwordRecoveryService.verifyToken("tok.en", "onboard"));

    //// When the account was created as the link was issued, and signed in at that moment
    user.setCreatedDate(new java.util.Date(issued));
    // A login at the very instant of issue does not count as a later sign-in, even for an account
    // created then.
    user.setLastLoginTime(new java.util.Date(issued));

    //// Then the link still opens and is kept
    assertEquals("jdoe", passwordRecoveryService.verifyToken("tok.en", "onboard"));
    // None of the checks above removed the link.
    verify(onboardingTokenService, never()).deleteToken(anyString(), anyString());

    //// When the account is created after the link was issued
    user.setCreatedDate(new java.util.Date(issued + TimeUnit.MINUTES.toMillis(1)));
    // A login stamped with the creation time is not treated as a sign-in, even after the issue
    // time.
    user.setLastLoginTime(user.getCreatedDate());

    //// Then a login stamped at the account's creation does not end the link either
    assertEquals("jdoe", passwordRecoveryService.verifyToken("tok.en", "onboard"));

    //// And no link has been deleted
    verify(onboardingTokenService, never()).deleteToken(anyString(), anyString());

    //// When the owner signs in after the link was issued
    user.setCreatedDate(new java.util.Date(issued - TimeUnit.DAYS.toMillis(1)));
    // This is a login one hour after issue, on an account created before it, so it ends the link.
    user.setLastLoginTime(new java.util.Date(now));

    //// Then the link no longer opens, and it is that one link that is deleted
    assertNull(passwordRecoveryService.verifyToken("tok.en", "onboard"));
    verify(onboardingTokenService).deleteToken("tok.en", "onboard");
    // Only the presented token is removed, not every onboarding token of the user.
    verify(onboardingTokenService, never()).deleteTokensByUsernameAndType(anyString(), anyString());
  }

  @Test
  public void testAnOnboardingLinkIsRefusedAndKeptWhenItsAccountCannotBeRead() throws Exception {
    //// Given an onboarding link whose account the user store cannot read
    PortalToken onboarding = mock(PortalToken.class);
    when(onboarding.isExpired()).thenReturn(false);
    when(onboarding.getUsername()).thenReturn("jdoe");
    when(onboarding.getExpirationTimeMillis()).thenReturn(System.currentTimeMillis() + SEVEN_DAYS);
    when(onboardingTokenService.getToken("tok.en", "onboard")).thenReturn(onboarding);

    UserHandler userHandler = mock(UserHandler.class);
    when(organizationService.getUserHandler()).thenReturn(userHandler);
    // A user store failure refuses the link but must not delete it, so it can still open once the
    // store can be read.
    when(userHandler.findUserByName("jdoe", UserStatus.ANY)).thenThrow(new IllegalStateException("store down"));

    //// When/Then a link whose account cannot be read opens no password form
    assertNull(passwordRecoveryService.verifyToken("tok.en", "onboard"));

    //// And no token is deleted
    verify(onboardingTokenService, never()).deleteToken(anyString(), anyString());
    verify(onboardingTokenService, never()).deleteTokensByUsernameAndType(anyString(), anyString());
  }

  @Test
  public void testAForgotPasswordLinkIsNotEndedByASignIn() throws Exception {
    //// Given a forgot-password link for an account that has since signed in too
    long now = System.currentTimeMillis();
    PortalToken forgotPassword = mock(PortalToken.class);
    when(forgotPassword.isExpired()).thenReturn(false);
    when(forgotPassword.getUsername()).thenReturn("jdoe");
    when(remindPasswordTokenService.getToken("tok.en", "forgot-password")).thenReturn(forgotPassword);

    UserHandler userHandler = mock(UserHandler.class);
    // These stubs are lenient, because the forgot-password path passes here even if it never reads
    // the user.
    lenient().when(organizationService.getUserHandler()).thenReturn(userHandler);
    User user = user();
    user.setCreatedDate(new java.util.Date(now - TimeUnit.DAYS.toMillis(1)));
    user.setLastLoginTime(new java.util.Date(now));
    lenient().when(userHandler.findUserByName("jdoe", UserStatus.ANY)).thenReturn(user);

    //// When/Then the forgot-password link still opens
    assertEquals("jdoe", passwordRecoveryService.verifyToken("tok.en", "forgot-password"));
  }

  /**
   * Each call builds a fresh user created now, so tests can change its dates without affecting
   * each other.
   */
  private static User user() {
    UserImpl user = new UserImpl("jdoe");
    user.setFirstName("Jane");
    user.setLastName("Doe");
    user.setDisplayName("Jane Doe");
    user.setEmail("jane@example.com");
    user.setCreatedDate(new java.util.Date());
    return user;
  }

  /**
   * This counts non-overlapping occurrences, because the search resumes after each match. For
   * example, "aa" occurs twice in "aaaa".
   */
  private static int countOf(String text, String part) {
    int count = 0;
    int index = text.indexOf(part);
    while (index >= 0) {
      count++;
      index = text.indexOf(part, index + part.length());
    }
    return count;
  }
}
