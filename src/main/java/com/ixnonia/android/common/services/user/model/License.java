/*
 * XML model of one license within a usage token request or reply. Two nested enums each carry a
 * display string per constant and a case-insensitive lookup that falls back to a default. The
 * Custom*TypeTransformer classes call these lookups and toString when Simple XML reads or writes
 * the enums. Required elements start with non-null defaults (PURCHASE, BOOK, empty strings, the
 * creation time), while EndDate and Details are optional and start null.
 */
package com.ixnonia.android.common.services.user.model;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * License element of a usage token.
 *
 */

@Order(elements={"IxnoniaItemNumber", "LicenseType","OrderID","Channel", "Quantity", "ContentType", "AvailableAccesses","StartDate"})
@Root(name = "License", strict = false)
public class License {

  // Constants print as their display string through toString, so BOOK is written as "Book"; name()
  // still gives the upper-case constant name.
  public static enum ContentType {
    AUDIO("Audio"),
    BADGE("Badge"),
    BOOK("Book"),
    IMAGE("Image"),
    SOFTWARE("Software"),
    VIDEO("Video"),
    COUNT("Count");

    private String contentType;

    private ContentType(final String type) {
      this.contentType = type;
    }

    @Override
    public String toString() {
      return this.contentType;
    }

    public static ContentType getContentType(final String strValue) {
      // The input is trimmed and lowercased and then compared with each constant's lowercased
      // display string, so " VIDEO " gives VIDEO; strValue must not be null, since toLowerCase is
      // called on it.
      String value = strValue.toLowerCase().trim();
      for (final ContentType type : values()) {
        if (type.toString().toLowerCase().equals(value)) {
          return type;
        }
      }

      // Text that matches no constant, for example "ebook", falls back to BOOK instead of failing.
      return BOOK;
    }
  }

  public static enum LicenseType {
    PURCHASE("Purchase"),
    RENTAL("Rental"),
    SUBSCRIPTION("Subscription"),
    COUNT("Count");

    private String licenseType;

    private LicenseType(final String type) {
      this.licenseType = type;
    }

    @Override
    public String toString() {
      return this.licenseType;
    }

    public static LicenseType getLicenseType(final String strValue) {
      // This is the same lenient lookup as getContentType, so "rental" and " Rental " both give
      // RENTAL.
      String value = strValue.toLowerCase().trim();
      for (final LicenseType type : values()) {
        if (type.toString().toLowerCase().equals(value)) {
          return type;
        }
      }

      // Unmatched text such as "lease" becomes PURCHASE.
      return PURCHASE;
    }
  }

  @Element(name = "LicenseType")
  private LicenseType licenseType = LicenseType.PURCHASE;

  public LicenseType getLicenseType() {
    return licenseType;
  }

  public void setLicenseType(final LicenseType licenseType) {
    this.licenseType = licenseType;
  }

  @Element(name = "OrderID")
  private String orderID = "";

  public String getOrderID() {
    return orderID;
  }

  public void setOrderID(final String orderID) {
    this.orderID = orderID;
  }

  // Declared after OrderID, but the class-level @Order writes IxnoniaItemNumber first.
  @Element(name = "IxnoniaItemNumber")
  private String ixnoniaItemNumber = "";

  public String getIxnoniaItemNumber() {
    return ixnoniaItemNumber;
  }

  public void setIxnoniaItemNumber(String ixnoniaItemNumber) {
    this.ixnoniaItemNumber = ixnoniaItemNumber;
  }

  @Element(name = "Channel")
  private String channel = "";

  public String getChannel() {
    return channel;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  // This is a primitive, so an unset quantity is written as 0; availableAccesses below behaves the
  // same way.
  @Element(name = "Quantity")
  private int quantity;

  public int getQuantity() {
    return quantity;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  @Element(name = "AvailableAccesses")
  private long availableAccesses;

  public long getAvailableAccesses() {
    return availableAccesses;
  }

  public void setAvailableAccesses(long availableAccesses) {
    this.availableAccesses = availableAccesses;
  }

  // Defaults to the moment the License is constructed, so a new license starts now unless
  // setStartDate replaces it.
  @Element(name = "StartDate")
  private Date startDate = new Date();

  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  // Optional: a null end date is left out of the XML, and a reply without EndDate leaves the field
  // null.
  @Element(name = "EndDate", required = false)
  private Date endDate = null;

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  @Element(name = "ContentType")
  private ContentType contentType = ContentType.BOOK;

  public ContentType getContentType() {
    return contentType;
  }

  public void setContentType(final ContentType contentType) {
    this.contentType = contentType;
  }

  // Optional free-text element that starts null, so it is omitted until set.
  @Element(name = "Details", required = false)
  private String details;

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }
}
