// Stand-in for the platform's UserStatus: which users a lookup finds.
package org.welvelix.services.organization;

/**
 * The users a lookup finds.
 */
public enum UserStatus {
  ANY
}
