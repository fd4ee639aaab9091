/*
 * Keeps the current user and a linked WordSearch user both in memory and in two private app files,
 * through one lazily created shared instance. The constructor reads both files once with Java
 * serialization. The save methods replace the in-memory user and rewrite its file, and the getters
 * return only the in-memory copy. checkForExistingRecords moves users found in two older
 * SharedPreferences stores into these files and then empties those stores. Deleting the current
 * user also deletes the linked WordSearch user.
 */
package com.ixnonia.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnonia.android.common.services.user.model.Login;
import com.ixnonia.android.common.services.user.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * LoginManager provides a convenient way of tracking the current logged in user
 */
public class LoginManager {

    private static final String TAG = LoginManager.class.getSimpleName();

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static LoginManager loginManager;
    /**
     * Names of the private files in the app's files directory that hold the serialized logged-in
     * user and WordSearch user.
     */
    private String fileName = "LoginManager";
    private String fileNameWS = "LoginManagerWS";
    private Context context;

    /**
     * In-memory copies that the getters return; each is null when nothing was stored or after
     * deletion.
     */
    private User user, wsUser;

    /**
     * The context must be set before the two retrieve calls, because they open files through it.
     */
    private LoginManager() {
        context = CommonUtilsApplication.getContext();
        user = retrieveLoggedInUser();
        wsUser = retrieveLinkedWSUser();
    }

    public static LoginManager getInstance() {
        if (loginManager == null) {
            loginManager = new LoginManager();
        }
        return loginManager;
    }

    /**
     * Moves a user left in either older preference store into this manager's files. The username,
     * when present, is wrapped in a Login. Each store is cleared whenever it is obtained, even if
     * it held no userId, so a second call finds nothing to move.
     */
    public void checkForExistingRecords() {
        //reader
        SharedPreferences prefs = context.getSharedPreferences("IxnoNiaReaderUserPreferences", Context.MODE_PRIVATE);
        if (prefs != null) {
            String lastUserId = prefs.getString("userId", null);
            if (lastUserId != null) {
                User user = new User();
                String userName = prefs.getString("userName", null);
                if (userName != null) {
                    Login login = new Login();
                    login.setUsername(userName);
                    user.setLogin(login);
                }

                // In the reader store, the stored userId becomes the User id.
                user.setId(lastUserId);
                saveUserRecord(user);
            }
            prefs.edit().clear().apply();
        }
        //wordsearch
        SharedPreferences prefsWS = context.getSharedPreferences("WordsearchUserPreferences", Context.MODE_PRIVATE);
        if (prefsWS != null) {
            String lastUserId = prefsWS.getString("userId", null);
            if (lastUserId != null) {
                User user = new User();
                String userName = prefsWS.getString("userName", null);
                if (userName != null) {
                    Login login = new Login();
                    login.setUsername(userName);
                    user.setLogin(login);
                }

                // In the WordSearch store, the same key is kept as the token, not the id.
                user.setToken(lastUserId);
                saveWSUserRecord(user);
            }

            prefsWS.edit().clear().apply();
        }
    }

    /**
     * Memory is cleared before the file, so the getter returns null even if the delete does
     * nothing. File.delete returns false rather than throwing when the file is missing.
     */
    public void deleteCurrentlyLoggedInUser() {
        user = null;
        try {
            File file = new File(context.getFilesDir(), fileName);
            file.delete();
        } catch (NullPointerException e) {
            Log.e(TAG, "", e);
        }

        //delete the linked WordSearch user's data as well
        deleteLinkedWSUser();
    }

    private void deleteLinkedWSUser() {
        wsUser = null;
        try {
            File file = new File(context.getFilesDir(), fileNameWS);
            file.delete();
        } catch (NullPointerException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * A null argument is ignored and the previous user stays. The field is set before writing, so
     * if the write throws IOException the getter still returns the new user while the file keeps
     * the old one.
     */
    public void saveUserRecord(User user) {
        if (user == null) return;

        this.user = user;

        ObjectOutputStream os = null;
        try {
            // In MODE_PRIVATE, openFileOutput replaces the existing file contents, so the file
            // always holds just this one object.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(user);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                os.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same steps as saveUserRecord, for the WordSearch file and field.
     */
    public void saveWSUserRecord(User wsUser) {
        if (wsUser == null) return;

        this.wsUser = wsUser;

        ObjectOutputStream os = null;
        try {
            FileOutputStream fos = context.openFileOutput(fileNameWS, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(wsUser);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                os.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the cached copy and never rereads the file.
     */
    public User getLoggedInUser() {
        return user;
    }

    public User getLinkedWSUser() {
        return wsUser;
    }

    /**
     * Called only from the constructor. Returns null when the file is missing (logged at debug
     * level) or when reading or casting fails (logged as an error).
     */
    private User retrieveLoggedInUser() {
        User user = null;
        ObjectInputStream is = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            is = new ObjectInputStream(fis);
            user = (User) is.readObject();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "No logged in user was found");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {

            }
        }
        return user;
    }

    /**
     * Same behaviour as retrieveLoggedInUser, for the WordSearch file.
     */
    private User retrieveLinkedWSUser() {
        User wsUser = null;
        ObjectInputStream is = null;
        try {
            FileInputStream fis = context.openFileInput(fileNameWS);
            is = new ObjectInputStream(fis);
            wsUser = (User) is.readObject();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "No linked WS user was found");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {

            }
        }
        return wsUser;
    }

}
