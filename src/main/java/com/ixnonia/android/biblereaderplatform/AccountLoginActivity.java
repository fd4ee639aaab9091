/*
 * Shows a username and password form that signs the user in to one of two account kinds. The
 * ID_TYPE int extra, read in onCreate, picks the kind. The submit button, or the Go action on the
 * password field, goes through onButtonClicked, which calls login for IXNONIA_ID or loginWSUser
 * for WORDSEARCH_ID. Each builds a User holding a Login and passes it to UserManager with a
 * Callback. On a non-null result the account is saved through LoginManager, annotations and
 * library are synced, and the activity finishes. On failure a toast is shown, the password field
 * is cleared and the message is logged.
 */
package com.ixnonia.android.biblereaderplatform;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.UserManager;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.services.annotation.AnnotationManager;
import com.ixnonia.android.common.services.user.model.Login;
import com.ixnonia.android.common.services.user.model.User;

public class AccountLoginActivity extends Activity {

    public static final int IXNONIA_ID = 0;
    public static final int WORDSEARCH_ID = 1;
    public static final String ID_TYPE = "idType";
    public static final String TAG = AccountLoginActivity.class.getSimpleName();
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Set once in onCreate from the launching intent, then read again on each submit to choose the
     * login path.
     */
    private int idType;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra falls back to IXNONIA_ID. Any other unknown value keeps the layout's
        // default title and makes submit do nothing.
        idType = getIntent().getIntExtra(ID_TYPE, IXNONIA_ID);

        setContentView(R.layout.activity_account_login);

        usernameField = (EditText) findViewById(R.id.login_field_username);
        passwordField = (EditText) findViewById(R.id.login_field_password);

        // Pressing Go on the keyboard acts like tapping submit. Other actions return false, so the
        // default editor handling still runs.
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Passes the submit button itself so that the id switch in onButtonClicked
                    // takes the submit branch.
                    onButtonClicked(findViewById(R.id.account_button_submit));
                    handled = true;
                }
                return handled;
            }
        });

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        switch (idType) {
            case IXNONIA_ID:
                TextView loginTextTitle = (TextView) findViewById(R.id.login_text);
                loginTextTitle.setText(R.string.ixnonia_id_login);
                break;
            case WORDSEARCH_ID:
                loginTextTitle = (TextView) findViewById(R.id.login_text);
                loginTextTitle.setText(R.string.wordsearch_id_login);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:        // Respond to the Action Bar's Up/Home button
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the submit and cancel buttons, and also called directly by the Go action.
     * Views with other ids are ignored. Field text is read at click time, so empty fields are
     * passed on as empty strings with no local check.
     */
    public void onButtonClicked(final View view) {
        switch (view.getId()) {
            case R.id.account_button_submit:
                switch (idType) {
                    case IXNONIA_ID:
                        login(usernameField.getText().toString(), passwordField.getText().toString());
                        break;
                    case WORDSEARCH_ID:
                        loginWSUser(usernameField.getText().toString(), passwordField.getText().toString());
                        break;
                    default:
                        break;
                }
                break;
            case R.id.account_button_cancel:
                finish();
                break;
        }
    }

    /**
     * Logs into the IXNONIA_ID account, then reuses the same username and password to link the
     * WORDSEARCH_ID account.
     */
    private void login(final String username, final String password) {

        // Credentials travel as a Login nested in an otherwise empty User, which is the request
        // shape UserManager expects here.
        final User user = new User();
        final Login login = new Login();
        login.setUsername(username);
        login.setPassword(password);
        user.setLogin(login);

        UserManager.getInstance().fetchUsers(user, new Callback<User>() {

            @Override
            public void success(final User fetchedUser) {

                //Success! Login information.
                if (fetchedUser != null) {
                    // Save the logged in user information
                    LoginManager.getInstance().saveUserRecord(fetchedUser);
                    // Sync Annotations
                    AnnotationManager.getInstance().syncAnnotations(fetchedUser);
                    // Sync Library
                    LibraryManager.getInstance().syncLibrary();

                    Toast.makeText(
                            AccountLoginActivity.this,
                            "Login successful. Syncing library...",
                            Toast.LENGTH_SHORT).show();

                    // Link the WORDsearch account with the same credentials
                    loginWSUser(username, password);

                    finish();
                }
            }

            @Override
            public void failure(final String errorMessage) {

                Toast.makeText(
                        AccountLoginActivity.this,
                        "Login unsuccessful. Please verify your username and password.",
                        Toast.LENGTH_LONG).show();

                // Only the password is cleared, so the username remains for a retry.
                passwordField.setText("");

                Log.d(TAG, errorMessage);
            }
        });
    }

    /**
     * Same request shape as login, but sent through fetchWSUsers. On success the result is saved
     * as the linked WS user record instead of the main user record.
     */
    private void loginWSUser(final String username, final String password) {

        final User user = new User();
        final Login login = new Login();
        login.setUsername(username);
        login.setPassword(password);
        user.setLogin(login);

        UserManager.getInstance().fetchWSUsers(user, new Callback<User>() {
            @Override
            public void success(final User fetchedUser) {

                //Success! Login information.
                if (fetchedUser != null) {
                    LoginManager.getInstance().saveWSUserRecord(fetchedUser);
                    LibraryManager.getInstance().syncLibrary();
                    // Sync Annotations
                    AnnotationManager.getInstance().syncAnnotations(fetchedUser);

                    Toast.makeText(
                            AccountLoginActivity.this,
                            "WORDsearch link successful. Syncing library...",
                            Toast.LENGTH_SHORT
                    ).show();

                    finish();
                }
            }

            @Override
            public void failure(final String errorMessage) {
                Toast.makeText(
                        AccountLoginActivity.this,
                        "WORDsearch link unsuccessful. Please verify your username and password.",
                        Toast.LENGTH_LONG
                ).show();

                passwordField.setText("");

                Log.d(TAG, errorMessage);
            }
        });

    }
}
