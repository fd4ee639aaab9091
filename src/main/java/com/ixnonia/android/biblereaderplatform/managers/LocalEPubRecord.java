/*
 * Serializable download state for one content ID's local ePub: the ID is fixed at construction,
 * and the state starts as NOT_YET_DOWNLOADED and changes only through setDownloadState.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import java.io.Serializable;

/**
 * This class will represent the state of local ePub files for a particular content ID.
 */
public class LocalEPubRecord implements Serializable {

    public enum DownloadState {
        /**
         * toString returns the status given here, not the constant name; use name() or compare the
         * constants to tell states apart.
         */
        NOT_YET_DOWNLOADED(""), COMPLETED(""), IN_PROCESS(""), ENCRYPTING(""), ERROR("");

        private String status;

        DownloadState(String theStatus) {
            status = theStatus;
        }

        @Override
        public String toString() {
            return status;
        }
    }

    private DownloadState currentState;
    private String contentId;

    public LocalEPubRecord(String ContentId) {
        super();
        this.contentId = ContentId;
        currentState = DownloadState.NOT_YET_DOWNLOADED;
    }

    public String getContentId() {
        return contentId;
    }

    public void setDownloadState(DownloadState state) {
        currentState = state;
    }

    public DownloadState getDownloadState() {
        return currentState;
    }
}
