// Stand-in for the platform's WebAppController, the portal's web controller: only handed on here.
package org.welvelix.web;

public class WebAppController {
}
