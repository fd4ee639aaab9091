package com.ixnonia.android.biblereaderplatform.managers;

import com.ixnonia.android.biblereaderplatform.store.StoreModel;
import com.ixnonia.android.common.SetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted set of ownership records, stored under the file name returned by getFileName().
 */
public class OwnershipManager extends SetManager<OwnershipRecord> {
	
	private static OwnershipManager ownershipManager = null;
	
	public static OwnershipManager getInstance() {
		if (ownershipManager == null) {
			ownershipManager = new OwnershipManager();
            ownershipManager.saveRecords(new OwnershipRecord[] { });
		}
		
		return ownershipManager;
	}
	
	@Override
	protected String getFileName() {
		return "OwnershipRecords";
	}
	
	/**
	 * The probe is a IXNONIA record built from the product's LIN, so matching is by LIN alone;
	 * archived and logged-out flags play no part.
	 */
	public boolean isOwned(StoreModel.Product product) {
		OwnershipRecord tmpRecord = new OwnershipRecord(product.getLin());
		return getRecords().contains(tmpRecord);
	}
	
	/**
	 * Records are collected first and deleted after the loop, so the records collection is not
	 * changed while it is being iterated.
	 */
	public void removeLoggedInRecords() {
		List<OwnershipRecord> recordsToDelete = new ArrayList<OwnershipRecord>();
		
		for (OwnershipRecord record : getRecords()) {
			if (!record.isAvailableLoggedOut()) {
				recordsToDelete.add(record);
			}
		}
		
		deleteRecords(recordsToDelete);
	}

    /**
     * Free product LINs come first, then the LIN of each IXNONIA record. Duplicates are not
     * removed.
     */
    public List<String> getAllOwnedLins() {
        List<String> allLins = FeatureManager.getInstance().getItems(FeatureManager.Feature.FEATURE_FREE_PRODUCT_LINS);
        for (OwnershipRecord record : ownershipManager.getRecords()) {
            if (record.getRecordType() == OwnershipRecord.RECORD_TYPE.IXNONIA) {
                allLins.add(record.getLin());
            }
        }

        return allLins;
    }

    /**
     * Only WORDSEARCH records contribute. The result is an empty list when there are none.
     */
    public List<String> getAllOwnedCrossIDs() {
        List<String> crossIDs = new ArrayList<>();

        for (OwnershipRecord record : ownershipManager.getRecords()) {
            if (record.getRecordType() == OwnershipRecord.RECORD_TYPE.WORDSEARCH) {
                crossIDs.add(record.getCrossID());
            }
        }

        return crossIDs;
    }
	
}
