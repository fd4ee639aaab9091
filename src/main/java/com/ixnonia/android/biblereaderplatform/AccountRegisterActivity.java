/*
 * Collects a name, email and password, builds a User for registration, and posts it through
 * UserManager.registerUser with a Retrofit callback. The email address serves as the login
 * username, the display name and the user's email entry. On success the new user replaces the
 * saved login while any linked WS user is kept, ownership records are cleared, and library and
 * annotations sync before the screen closes. On failure the HTTP status picks the message: 406
 * shows each server validation error in a dialog, 409 reports a taken username, and anything else,
 * including no response at all, shows a generic retry toast.
 */
package com.ixnonia.android.biblereaderplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ixnonia.android.biblereaderplatform.managers.LibraryManager;
import com.ixnonia.android.biblereaderplatform.managers.OwnershipManager;
import com.ixnonia.android.biblereaderplatform.managers.UserManager;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.services.annotation.AnnotationManager;
import com.ixnonia.android.common.services.user.Users;
import com.ixnonia.android.common.services.user.model.APIError;
import com.ixnonia.android.common.services.user.model.Email;
import com.ixnonia.android.common.services.user.model.Login;
import com.ixnonia.android.common.services.user.model.User;

import org.apache.http.HttpStatus;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AccountRegisterActivity extends Activity {

    private static final String TAG = AccountRegisterActivity.class.getSimpleName();
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailAddressField;
    private EditText passwordField;
    private EditText passwordConfirmField;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_register);

        firstNameField = (EditText) findViewById(R.id.register_field_first_name);
        lastNameField = (EditText) findViewById(R.id.register_field_last_name);
        emailAddressField = (EditText) findViewById(R.id.register_field_username);
        passwordField = (EditText) findViewById(R.id.register_field_password);
        passwordConfirmField = (EditText) findViewById(R.id.register_field_password_confirm);

        // Go on the confirm field submits, just like the submit button.
        passwordConfirmField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onButtonClicked(findViewById(R.id.account_button_submit));
                    handled = true;
                }
                return handled;
            }
        });

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:        // Respond to the Action Bar's Up/Home button
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onButtonClicked(final View view) {

        switch (view.getId()) {
            case R.id.account_button_submit:
                // The only local check is that both password fields match exactly as strings, so
                // two empty fields pass. Names and email are sent as typed and left for the server
                // to validate.
                if(!passwordField.getText().toString().equals(passwordConfirmField.getText().toString())) {
                    Toast.makeText(this, "Passwords do not match. Please Try again.", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String emailAddress = emailAddressField.getText().toString();

                final User user = new User();
                user.setFirstName(firstNameField.getText().toString());
                user.setLastName(lastNameField.getText().toString());

                final Login login = new Login();
                login.setUsername(emailAddress);
                login.setDisplayName(emailAddress);

                final Email email = new Email();
                email.setEmailAddress(emailAddress);
                // Appends to the email list the User already holds, so getEmail must return a list
                // that can be added to.
                user.getEmail().add(email);

                login.setPassword(passwordField.getText().toString());
                user.setLogin(login);

                registerUser(user);
                break;

            case R.id.account_button_cancel:
                finish();
                break;
        }
    }

    /**
     * Only starts the request; everything after it happens inside postCallback when Retrofit
     * delivers success or failure.
     */
    public void registerUser(final User user) {

        final retrofit.Callback<Users> postCallback = new retrofit.Callback<Users>() {
            @Override
            public void success(final Users users, final Response response) {

                // Delete comes before save so the new record replaces the old one rather than
                // sitting beside it. A linked WORDsearch user stays linked to the new account.
                User linkedWSUser = LoginManager.getInstance().getLinkedWSUser();
                LoginManager.getInstance().deleteCurrentlyLoggedInUser();
                LoginManager.getInstance().saveUserRecord(users.getUser());
                LoginManager.getInstance().saveWSUserRecord(linkedWSUser);

                // Clears ownership records for the logged-in user after the new record is saved
                // and before the library sync that follows.
                OwnershipManager.getInstance().removeLoggedInRecords();
                LibraryManager.getInstance().syncLibrary();
                AnnotationManager.getInstance().syncAnnotations(users.getUser());

                AccountRegisterActivity.this.finish();
            }

            @Override
            public void failure(final RetrofitError error) {

                // The cause is logged before any message is shown. When there is no response, this
                // log line is the only detail kept.
                Log.e(TAG, "", error.getCause());

                // An error occurred... Show it to user
                final Response response = error.getResponse();

                if (response != null) {
                    // Specific error info was received
                    switch (response.getStatus()) {
                        case HttpStatus.SC_NOT_ACCEPTABLE:
                            // Validation error

                            try {
                                // The 406 body is parsed as an APIError. If parsing, or reading a
                                // null error list, throws a RuntimeException, the catch below
                                // falls back to a toast with the status code and reason.
                                final APIError apiError = (APIError) error.getBodyAs(APIError.class);
                                String errorMessages = "";
                                // i counts the errors already added so that a blank line separates
                                // them. For errors "a" and "b" the text is "Error: a", a blank
                                // line, then "Error: b". An empty list gives an empty message.
                                int i = 0;
                                for (final com.ixnonia.android.common.services.user.model.Error err : apiError.getErrors()) {

                                    if (i > 0)
                                        errorMessages += "\n\n";
                                    errorMessages += "Error: " + err.getMessage();

                                    i++;

                                }

                                // The dialog gets CustomAlertDialogStyle by building it from a
                                // themed ContextThemeWrapper.
                                ContextThemeWrapper errorAlertDialogTheme = new ContextThemeWrapper(AccountRegisterActivity.this, R.style.CustomAlertDialogStyle);
                                AlertDialog.Builder builder = new AlertDialog.Builder(errorAlertDialogTheme);
                                final AlertDialog alert = builder.setMessage(errorMessages).setTitle("Registration failed").setPositiveButton("OK", null).create();
                                alert.show();

                                // The title divider is looked up by its framework resource name
                                // after show(), once the dialog's views exist. If no such view is
                                // found, the recolor is skipped.
                                int dividerId = alert.getContext().getResources().getIdentifier("titleDivider", "id", "android");
                                View divider = alert.findViewById(dividerId);

                                if (divider != null) {
                                    divider.setBackgroundColor(alert.getContext().getResources().getColor(R.color.app_primary_color));
                                }

                            } catch (RuntimeException e) {
                                Log.d(TAG, e.getMessage());
                                Toast.makeText(
                                        AccountRegisterActivity.this,
                                        response.getStatus() + " " + response.getReason(),
                                        Toast.LENGTH_LONG).show();
                            }

                            break;

                        // 409 is read as the username, which is the email address entered, already
                        // being taken.
                        case HttpStatus.SC_CONFLICT:
                            // Username is taken
                            Toast.makeText(
                                    AccountRegisterActivity.this,
                                    "The username entered already exists. Please choose a different username.",
                                    Toast.LENGTH_LONG).
                                    show();
                            break;

                        default:
                            Toast.makeText(AccountRegisterActivity.this,
                                    "An error occurred during registration. Please try again later.",
                                    Toast.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    // A more general error occurred... Probably no connectivity
                    Toast.makeText(AccountRegisterActivity.this,
                            "An error occurred during registration. Please try again later.",
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        UserManager.getInstance().registerUser(user, postCallback);
    }

}
