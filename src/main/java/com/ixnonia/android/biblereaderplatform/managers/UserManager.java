package com.ixnonia.android.biblereaderplatform.managers;

import android.content.Context;
import android.widget.Toast;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.Callback;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.ServiceFactory;
import com.ixnonia.android.common.services.product.model.Product;
import com.ixnonia.android.common.services.user.UserService;
import com.ixnonia.android.common.services.user.Users;
import com.ixnonia.android.common.services.user.model.Book;
import com.ixnonia.android.common.services.user.model.Tokens;
import com.ixnonia.android.common.services.user.model.UsageToken;
import com.ixnonia.android.common.services.user.model.User;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserManager {

    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Preventing parameterless constructor for Singleton pattern
     */
    private UserManager() {
    }

    /**
     * Set from the application context by the instance initializer when the singleton is created.
     * The failure Toasts below use it.
     */
    private Context context;

    private static volatile UserManager sInstance;

    /**
     * Lazily creates the shared instance on first call. The initializer block runs at that point,
     * so the application context must already be available.
     */
    public static UserManager getInstance() {

        if (sInstance == null) {
            sInstance = new UserManager();
        }
        return sInstance;
    }

    {
        // Initializer block to take the application context
        this.context = BibleReaderPlatformApplication.getContext();

    }

    /**
     * Logs the user in through the user service. The Users wrapper is unwrapped to a single User
     * before the callback is called.
     */
    public void fetchUsers(User user, final Callback<User> callback) {

        UserService userService = ServiceFactory.createUserService();
        userService.loginUser(new UserService.UserServiceRequestBody(user), new retrofit.Callback<Users>() {

            @Override
            public void success(Users users, Response response) {
                callback.success(users.getUser());
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error.toString());
            }
        });
    }

    public void fetchWSUsers(User user, final Callback<User> callback) {

        ServiceFactory.createWSUserService().loginWSUser(new UserService.WSUserServiceRequestBody(user), new retrofit.Callback<User>() {

            @Override
            public void success(User user, Response response) {
                // The login type is set before the callback runs, so receivers see it already set.
                user.setLoginType(User.TYPE_WORDSEARCH_ID); /* We have a successful login... set type */
                callback.success(user);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error.toString());
            }
        });
    }

    /**
     * With a signed-in user, this starts two independent fetches: IxnoNia tokens and, if a WS user
     * is linked, WORDsearch cross ids. Each one calls the callback with its own product list, so
     * the callback can run twice, in whichever order the responses arrive. The free products and
     * the titles owned on this device are fetched with the IxnoNia tokens, or alone with no user.
     */
    public void updateOwnershipRecords(final Callback<List<Product>> callback) {

        final User loggedInUser = LoginManager.getInstance().getLoggedInUser();

        if (loggedInUser != null) {

            UsageTokenManager.getInstance().fetchTokens(loggedInUser.getId(), new Callback<Tokens>() {

                @Override
                public void success(Tokens tokens) {

                    Log.d(TAG, "updateOwnershipRecords.fetchTokens returned successfully");

                    List<OwnershipRecord> ownershipRecords = new ArrayList<>();
                    // With no tokens only the free products and the titles owned on this device are
                    // fetched.
                    if (tokens != null) {

                        /* List of all the LIN's of items we are entitled to (due to ownership/subscription/etc) */
                        List<String> lins = new ArrayList<>();

                        /* Add free lin's and those owned on this device */
                        List<String> ixnoNiaLins = OwnershipManager.getInstance().getAllOwnedLins();
                        // Free LINs go into the product fetch but never become ownership records.
                        lins.addAll(ixnoNiaLins);

                        /* Add/update our ownership products */
                        for (UsageToken token : Utils.isNullOrEmpty(tokens.getTokens()) ? new ArrayList<UsageToken>() : tokens.getTokens()) {
                            // add tokens that are not already in the table
                            if (!ixnoNiaLins.contains(token.getLin())) {
                                // Only LINs missing from the table get a new record, so existing
                                // rows are not duplicated. Every token LIN is still added to the
                                // fetch list below.
                                OwnershipRecord record = new OwnershipRecord(token.getLin());
                                // It came from the account, so it is not posted back as an orphan.
                                record.setAssociatedWithIxnoniaAccount(true);
                                ownershipRecords.add(record);
                            }
                            /* put LINs in another list for fetching items */
                            lins.add(token.getLin());
                        }
                        // Records are saved before the product fetch starts, so they persist even
                        // if that fetch fails.
                        OwnershipManager.getInstance().saveRecords(ownershipRecords);

                        // fetch the actual product details for this list of items
                        if (!lins.isEmpty()) {

                            ProductManager productManager = ProductManager.getInstance();
                            productManager.fetchProducts(lins, OwnershipRecord.RECORD_TYPE.IXNONIA, false, new Callback<List<Product>>() {

                                @Override
                                public void success(List<Product> products) {

                                    Log.d(TAG, "updateOwnershipRecords.fetchTokens.fetchProducts returned successfully");

                                    if (callback != null) {

                                        Log.d(TAG, "products.size() = " + products.size());
                                        callback.success(products);
                                    }
                                }

                                @Override
                                public void failure(String error) {

                                    if (callback != null) {
                                        callback.failure(error);
                                    }
                                }
                            });
                        } else {
                            callback.success(new ArrayList<Product>());
                        }
                    }
                }

                @Override
                public void failure(String error) {
                    // On failure the user sees a Toast, the error is logged and the callback is
                    // told.
                    Toast.makeText(context, "Library sync unsuccessful. Please try again.", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, error);
                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });

            // This fetch starts right after the IxnoNia request is sent. It does not wait for that
            // result.
            User linkedWSUser = LoginManager.getInstance().getLinkedWSUser();
            if (linkedWSUser != null) {

                UsageTokenManager.getInstance().fetchWSTokens(linkedWSUser.getToken(), new Callback<Book>() {

                    @Override
                    public void success(Book book) {

                        Log.d(TAG, "updateOwnershipRecords.fetchWSTokens returned successfully");

                        List<OwnershipRecord> ownershipRecords = new ArrayList<>();
                        if (book != null && !Utils.isNullOrEmpty(book.getBooks())) {

                            List<String> cross_ids = new ArrayList<>();
                            // Existing WORDsearch ids are compared by cross id, just as IxnoNia
                            // records are compared by LIN above.
                            List<String> wordsearchCrossIDs = OwnershipManager.getInstance().getAllOwnedCrossIDs();
                            for (Book.CrossID cross : book.getBooks()) {
                                //add tokens that are not already in the table
                                if (!wordsearchCrossIDs.contains(cross.getCross_id())) {
                                    // WORDsearch records are keyed by cross id and typed
                                    // WORDSEARCH, so the IxnoNia token sync skips them.
                                    ownershipRecords.add(new OwnershipRecord(cross.getCross_id(), OwnershipRecord.RECORD_TYPE.WORDSEARCH));
                                }

                                cross_ids.add(cross.getCross_id());
                            }
                            OwnershipManager.getInstance().saveRecords(ownershipRecords);

                            // fetch the list of owned wordsearch products
                            if (!cross_ids.isEmpty()) {

                                ProductManager productManager = ProductManager.getInstance();
                                productManager.fetchProducts(cross_ids, OwnershipRecord.RECORD_TYPE.WORDSEARCH, false, new Callback<List<Product>>() {

                                    @Override
                                    public void success(List<Product> products) {

                                        Log.d(TAG, "updateOwnershipRecords.fetchWSTokens.fetchProducts returned successfully");

                                        if (callback != null) {

                                            Log.d(TAG, "products.size() = " + products.size());
                                            callback.success(products);
                                        }
                                    }

                                    @Override
                                    public void failure(String error) {

                                        if (callback != null) {
                                            callback.failure(error);
                                        }
                                    }
                                });
                            } else {
                                callback.success(new ArrayList<Product>());
                            }
                        }
                    }

                    @Override
                    public void failure(String error) {
                        // Reported the same way as the IxnoNia failure: a Toast, a log entry and
                        // the callback.
                        Toast.makeText(context, "WORDsearch sync unsuccessful.\nPlease try again.", Toast.LENGTH_LONG).show();
                        Log.d(TAG, error);
                        if (callback != null) {
                            callback.failure(error);
                        }
                    }
                });
            }
        } else {

            /**
             * No user signed in, so only fetch the free products and those owned on this device
             */

            /* List of all the LIN's of items we are entitled to (due to ownership/subscription/etc) */
            List<String> lins = OwnershipManager.getInstance().getAllOwnedLins();
            // No ownership records are saved on this path.
            ProductManager productManager = ProductManager.getInstance();
            productManager.fetchProducts(lins, OwnershipRecord.RECORD_TYPE.IXNONIA, false, new Callback<List<Product>>() {

                @Override
                public void success(List<Product> products) {

                    Log.d(TAG, "updateOwnershipRecords.fetchProducts returned successfully (no user signed in)");

                    if (callback != null) {

                        Log.d(TAG, "products.size() = " + products.size());
                        callback.success(products);
                    }
                }

                @Override
                public void failure(String error) {

                    if (callback != null) {
                        callback.failure(error);
                    }
                }
            });
        }
    }

    /**
     * The Retrofit callback is passed straight through, so the caller receives the raw Users
     * response and RetrofitError.
     */
    public void registerUser(User user, retrofit.Callback<Users> callback) {

        UserService userService = ServiceFactory.createUserService();
        userService.registerUser(new Users(user), callback);
    }
}
