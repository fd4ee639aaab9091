/*
 * Simple XML Transform for License.LicenseType: read uses the lenient getLicenseType lookup, so
 * unknown text gives PURCHASE, and write emits display strings such as "Rental".
 */
package com.ixnonia.android.common.services.user.model;

import org.simpleframework.xml.transform.Transform;

public class CustomLicenseTypeTransformer implements Transform<License.LicenseType> {

  @Override
  public License.LicenseType read(String value) throws Exception {
    return License.LicenseType.getLicenseType(value);
  }

  @Override
  public String write(License.LicenseType value) throws Exception {
    return value.toString();
  }


}
