package com.ixnonia.android.biblereaderplatform.managers;

import com.ixnonia.android.biblereaderplatform.Callback;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.services.ServiceFactory;
import com.ixnonia.android.common.services.user.model.AddUsageToken;
import com.ixnonia.android.common.services.user.model.Book;
import com.ixnonia.android.common.services.user.model.Consumer;
import com.ixnonia.android.common.services.user.model.License;
import com.ixnonia.android.common.services.user.model.Tokens;
import com.ixnonia.android.common.services.user.model.UsageToken;
import com.ixnonia.android.common.services.user.model.User;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UsageTokenManager {

    private static final String TAG = UsageTokenManager.class.getSimpleName();

    private static volatile UsageTokenManager sInstance;

    /**
     * LINs whose token is on its way to the account, so that a sync started meanwhile does not
     * post them again.
     */
    private final Set<String> linsBeingPosted = new HashSet<String>();

    /**
     * Lazily creates the shared instance on first call and returns the same one afterwards.
     */
    public static UsageTokenManager getInstance() {

        if (sInstance == null) {
            sInstance = new UsageTokenManager();
        }
        return sInstance;
    }

    /**
     * Fetches the user's usage tokens and hands the result to the app Callback. On failure the
     * Retrofit error is passed on as its toString() text.
     */
    public void fetchTokens(final String userId, final Callback<Tokens> callback) {

        // Make the call and tell it to use our custom callback to handle the result
        ServiceFactory.createUsageTokenService().getTokens(userId, new retrofit.Callback<Tokens>() {

            @Override
            public void success(Tokens tokens, Response response) {
                callback.success(tokens);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error.toString());
            }
        });
    }

    /**
     * Same pattern as fetchTokens, but it goes through the WS service with the linked user's token
     * and returns a Book of cross ids.
     */
    public void fetchWSTokens(final String userToken, final Callback<Book> callback) {

        // Make the call and tell it to use our custom callback to handle the result
        ServiceFactory.createWSUsageTokenService().getCrossIds(userToken, new retrofit.Callback<Book>() {

            @Override
            public void success(Book book, Response response) {
                callback.success(book);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error.toString());
            }
        });
    }

    /**
     * Sends one usage token to the service. Unlike the fetch methods, failure passes
     * error.getMessage() rather than toString().
     */
    public void putToken(AddUsageToken addUsageToken, final Callback<UsageToken> callback) {

        ServiceFactory.createUsageTokenService().putToken(addUsageToken, new retrofit.Callback<UsageToken>() {

            @Override
            public void success(UsageToken usageToken, Response response) {
                callback.success(usageToken);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error.getMessage());
            }
        });
    }

    /*
     * When a user is signed in, every IxnoNia ownership record that is not yet associated with
     * the user's IxnoNia account gets a usage token created for the logged in user.
     */
    public void syncOrphanedTokensToCloud() {
        // Does nothing when no user is signed in.
        User loggedInUser = LoginManager.getInstance().getLoggedInUser();

        if (loggedInUser != null) {
            for (final OwnershipRecord record : OwnershipManager.getInstance().getRecords()) {
                // Only IXNONIA records that are not yet associated qualify. WORDSEARCH records,
                // records already synced and records being posted are skipped.
                if (record.isAssociatedWithIxnoniaAccount() == false && record.getRecordType() == OwnershipRecord.RECORD_TYPE.IXNONIA
                        && linsBeingPosted.add(record.getLin())) {
                    AddUsageToken addUsageToken = new AddUsageToken();
                    Consumer consumer = new Consumer();
                    consumer.setUuid(loggedInUser.getId());
                    consumer.setOrganiztaionID("1");
                    addUsageToken.getConsumers().add(consumer);
                    License license = new License();
                    license.setContentType(License.ContentType.BOOK);
                    license.setStartDate(new Date());
                    license.setQuantity(1);
                    license.setChannel("LC");
                    license.setLicenseType(License.LicenseType.PURCHASE);
                    license.setIxnoniaItemNumber(record.getLin());
                    addUsageToken.getLicenses().add(license);

                    // One request is sent per record. The record is marked associated only after
                    // the server accepts the token. A failed record keeps its flag false, so the
                    // next call to this method picks it up again.
                    putToken(addUsageToken, new Callback<UsageToken>() {

                        @Override
                        public void success(UsageToken usageToken) {
                            record.setAssociatedWithIxnoniaAccount(true);
                            // Saves just this record rather than the whole list, because each
                            // success arrives on its own.
                            OwnershipManager.getInstance().saveRecords(new OwnershipRecord[]{record});
                            linsBeingPosted.remove(record.getLin());
                        }

                        @Override
                        public void failure(String error) {
                            linsBeingPosted.remove(record.getLin());
                            Log.e(TAG, error);
                        }
                    });
                }
            }
        }
    }
}
