// Stand-in for the platform's BrandingService: the company's name, from the init param companyName.
package org.welvelix.portal.branding;

import org.welvelix.container.xml.InitParams;

public class BrandingService {

  private final String companyName;

  public BrandingService(InitParams initParams) {
    companyName = initParams.getValueParam("companyName").getValue();
  }

  public String getCompanyName() {
    return companyName;
  }

}
