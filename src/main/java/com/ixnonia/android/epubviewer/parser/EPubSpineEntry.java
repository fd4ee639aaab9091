/*
 * Mutable record of one spine item: its CFI, the manifest path of its resource and its linear
 * flag, starting as an empty CFI, an empty path and false.
 */
package com.ixnonia.android.epubviewer.parser;

import com.ixnonia.android.epubviewer.epublican.CFIString;

public class EPubSpineEntry {
  private CFIString mCFI;
  private String mPath;
  private boolean mLinear;

  public EPubSpineEntry() {
    setCFI(new CFIString(""));
    setPath("");
    setLinear(false);
  }

  public CFIString getCFI() {
    return mCFI;
  }

  public void setCFI(CFIString cfi) {
    mCFI = cfi;
  }

  public String getPath() {
    return mPath;
  }

  public void setPath(String path) {
    mPath = path;
  }

  public boolean isLinear() {
    return mLinear;
  }

  public void setLinear(boolean linear) {
    mLinear = linear;
  }

  /**
   * Equal when CFI, path and linear flag all match; any object that is not an EPubSpineEntry,
   * including null, is unequal.
   */
  @Override
  public boolean equals(Object rhs) {
    if (rhs instanceof EPubSpineEntry) {
      EPubSpineEntry epubEntryRHS = (EPubSpineEntry) rhs;
      return getCFI().equals(epubEntryRHS.getCFI()) && isLinear() == epubEntryRHS.isLinear() && getPath().equals(epubEntryRHS.getPath());
    } else {
      return false;
    }
  }

  /**
   * The hash mixes the CFI text and the path but not the linear flag, so entries differing only in
   * that flag share a hash.
   */
  @Override
  public int hashCode() {
    return getCFI().toString().hashCode() + getPath().hashCode();
  }
}
