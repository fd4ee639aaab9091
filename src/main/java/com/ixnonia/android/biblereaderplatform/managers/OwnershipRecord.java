/*
 * Holds one ownership entry, keyed by a LIN for IXNONIA records or by a cross ID for WORDSEARCH
 * records, plus flags for archived state, availability when logged out, and account association. A
 * fixed serialVersionUID lets stored records deserialize as long as the field layout stays
 * compatible. Equality and hashing use only the key that matches the record type, so collections
 * and OwnershipManager lookups treat two records with the same key as one, whatever their flags.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import java.io.Serializable;

public class OwnershipRecord implements Serializable {
	private static final long serialVersionUID = -1984862184773023581L;
    /**
     * Picks which field is the key: lin for IXNONIA, crossID for WORDSEARCH.
     */
    public enum RECORD_TYPE {IXNONIA, WORDSEARCH};
    private RECORD_TYPE recordType;
	
	private String lin;
    private String crossID;
	private boolean isArchived;
	private boolean isAvailableLoggedOut;
	private boolean isAssociatedWithIxnoniaAccount;
	
	public OwnershipRecord(String lin) {
		// A record built from a LIN alone is not available when logged out, so
		// OwnershipManager.removeLoggedInRecords deletes it.
		this(lin, false);
	}

    /**
     * The id goes into lin or crossID by type, and the other is null. this(id) first sets lin and
     * IXNONIA, and the switch then overwrites both.
     */
    public OwnershipRecord(String id, RECORD_TYPE recordType) {
        this(id);

        switch (recordType) {
            case IXNONIA:
                this.lin = id;
                this.crossID = null;
                break;
            case WORDSEARCH:
                this.lin = null;
                this.crossID = id;
                break;
        }

        this.recordType = recordType;
    }
	
	/**
	 * New records start unarchived and of IXNONIA type.
	 */
	public OwnershipRecord(String lin, boolean isAvailableLoggedOut) {
		this.lin = lin;
		this.isAvailableLoggedOut = isAvailableLoggedOut;
		this.isArchived = false;
        this.recordType = RECORD_TYPE.IXNONIA;
	}
	
	public boolean isAvailableLoggedOut() {
		return isAvailableLoggedOut;
	}
	
	public void setAssociatedWithIxnoniaAccount(boolean isAssociatedWithIxnoniaAccount) {
		this.isAssociatedWithIxnoniaAccount = isAssociatedWithIxnoniaAccount;
	}
	
	public boolean isAssociatedWithIxnoniaAccount() {
		return isAssociatedWithIxnoniaAccount;
	}
	
	public String getLin() {
		return lin;
	}

    public String getCrossID() {
        return crossID;
    }
	
	public void setIsArchived(boolean isArchived) {
		this.isArchived = isArchived;
	}
	
	public boolean isArchived() {
		return isArchived;
	}

    public RECORD_TYPE getRecordType() {
        return recordType;
    }

    public void setRecordType(RECORD_TYPE type) {
        recordType = type;
    }
	
	/**
	 * Identity is the LIN for IXNONIA and the cross ID for WORDSEARCH; flags are ignored. A null
	 * key throws NullPointerException.
	 */
	@Override
	public int hashCode() {
        switch (recordType) {
            case IXNONIA:
                return lin.hashCode();
            case WORDSEARCH:
                return crossID.hashCode();
            default:
                return 0;
        }
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof OwnershipRecord) {
			OwnershipRecord record = (OwnershipRecord)o;
			
            // The argument's type picks the key, and the argument's LIN or cross ID is compared
            // with this record's. For example, the LIN-only probe in OwnershipManager.isOwned is
            // IXNONIA, so it matches a stored record whose LIN is equal. A null key on the
            // argument throws NullPointerException.
            switch (record.recordType) {
                case IXNONIA:
                    return record.getLin().equals(lin);
                case WORDSEARCH:
                    return record.getCrossID().equals(crossID);
                default:
                    return false;

            }
		} else {
			return false;
		}
		
	}
}
