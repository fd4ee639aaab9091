/*
 * Simple XML Transform for License.ContentType: read uses the lenient getContentType lookup, so
 * unknown text gives BOOK, and write emits display strings such as "Book".
 */
package com.ixnonia.android.common.services.user.model;

import org.simpleframework.xml.transform.Transform;

public class CustomContentTypeTransformer implements Transform<License.ContentType> {

  @Override
  public License.ContentType read(String value) throws Exception {
    return License.ContentType.getContentType(value);
  }

  @Override
  public String write(License.ContentType value) throws Exception {
    return value.toString();
  }


}
