/*
 * Command-line entry point. It builds a portal container from two local configuration files and
 * then, inside one request life cycle, creates a user through the organization service and sends
 * that user an onboarding email through the password recovery service. A false result from the
 * send is turned into an exception, so the run fails visibly.
 */
package org.welvelix.web;

import java.util.Date;
import java.util.Locale;

import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.web.login.recovery.PasswordRecoveryServiceImpl;

/**
 * The start: boots the portal's container from the project's configuration, as the platform does,
 * so that its components are created and its listeners registered; then creates one user and sends
 * that user the onboarding email, which the mail stand-in writes to a file and names.
 */
public final class OnboardingExample {

  private OnboardingExample() {
  }

  public static void main(String[] args) throws Exception {
    PortalContainer container = new PortalContainer("conf/exo.portal.component.security-configuration-local.xml",
                                                    "conf/exo.portal.component.identity-configuration-local.xml");
    // Opens the request life cycle that the user creation and the email sending run within. The
    // finally block ends it even when either of them throws.
    RequestLifeCycle.begin(container);
    try {
      UserImpl user = new UserImpl("jdoe");
      user.setFirstName("Jane");
      user.setLastName("Doe");
      user.setDisplayName("Jane Doe");
      user.setEmail("jane@example.com");
      user.setCreatedDate(new Date());
      container.getComponentInstanceOfType(OrganizationService.class).getUserHandler().createUser(user);
      // The service appends /on-boarding, the language and the new token to this base URL to form
      // the emailed link.
      if (!container.getComponentInstanceOfType(PasswordRecoveryServiceImpl.class)
                    .sendOnboardingEmail(user, Locale.ENGLISH, new StringBuilder("http://localhost:8080/portal"))) {
        throw new IllegalStateException("The onboarding email of " + user.getUserName() + " was not sent");
      }
    } finally {
      RequestLifeCycle.end();
    }
  }

}
