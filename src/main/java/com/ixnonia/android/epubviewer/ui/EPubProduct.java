/*
 * Serializable description of one epub product: display name, short name, parser and two flags,
 * the default mark and whether continuing to read in it is allowed. Two products are equal when
 * both names match.
 */
package com.ixnonia.android.epubviewer.ui;

import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epubviewer.parser.EPubParser;

import java.io.Serializable;

public class EPubProduct implements Serializable{

    /**
     * Only setAsDefault sets this, and nothing resets it.
     */
    private boolean isDefault = false;
    private String mName = "";
    private boolean allowContinueReadingIn = true;
    private String mShortName = "";
    private EPubParser mParser;

    public EPubProduct(){
    }

    public EPubProduct(String productName, EPubParser parser){
        this();
        mName = productName;
        mParser = parser;
    }
    
    public EPubProduct(String productName, String shortName, EPubParser parser){
    	this(productName, parser);
    	mShortName = shortName;
    }

    public void setAllowContinueReadingIn(boolean allowContinueReadingIn){
        this.allowContinueReadingIn = allowContinueReadingIn;
    }

    public boolean isAllowContinueReadingIn(){
        return this.allowContinueReadingIn;
    }

    public boolean isDefault(){
        return isDefault;
    }

    public void setAsDefault(){
        isDefault = true;
    }

    public String getName(){
        return mName;
    }
    
    public String getShortName(){
    	return mShortName;
    }

    public EPubParser getParser(){
        return mParser;
    }

    @Override
    public boolean equals(Object otherObject) {
        // Whatever Utils.isNullOrEmpty reports as null or empty is never equal; otherwise only the
        // name and short name are compared, so the parser and flags are ignored.
        if(Utils.isNullOrEmpty(otherObject)) {
            return false;
        } if(otherObject instanceof EPubProduct){
            EPubProduct otherProduct = (EPubProduct)otherObject;
            if(mName.equals(otherProduct.getName())){
                if(mShortName.equals(otherProduct.getShortName())){
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two names equals compares, so equal products hash alike; for example
        // two products both named "Bible" with short name "B" but different parsers get the same
        // hash and are equal.
        return 31 * mName.hashCode() + mShortName.hashCode();
    }
}
