/*
 * Reads a book file and returns its contents as a string after passing it through the multi-key
 * decryptor. The Context is held statically and must be set through initialize before any read,
 * because the decryptor instance is obtained from it.
 */
package com.ixnonia.search.utils;

import android.content.Context;

import com.ixnonia.android.common.FileModel;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.MultipleKeyEncryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SearchDecryptionHelper {
	
	private static Context context;
	
	private static final String CP_INDEX = "cp_index";
	private static final String TAG = "SearchDecryptionHelper";
    private static final String HCSB_GUID = "0449C4C4-EE83-4D9F-A4EF-C6B4F93E9F15";
	
	public static void initialize(final Context context) {
		SearchDecryptionHelper.context = context;
	}
	
	public static String getDecryptedStringForFileAtFilePath(final String filePath) {
		
		String filePathForBook = filePath;
        File file = new File(filePathForBook);

        // Tries the plain path first, then the same path with ".enc" appended, so "ch1.xhtml"
        // falls back to "ch1.xhtml.enc". If neither exists it returns null without logging.
        if (!file.exists()) {
            filePathForBook = filePath + ".enc";
            file = new File(filePathForBook);
            if (!file.exists()) {
                return null;
            }
        }
		
		// This stays null when opening or reading fails, so callers see null both for a missing
		// file and for a read error.
		String decryptedString = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            final FileModel fileModel = new FileModel(fileInputStream, filePathForBook);
            final MultipleKeyEncryption multipleKeyEncryption =  MultipleKeyEncryption.getInstance(SearchDecryptionHelper.context);
            final FileModel decryptedFileModel =  multipleKeyEncryption.decrypt(fileModel);

            ByteArrayOutputStream buffer = null;

            try {
                int read;
                byte[] data = new byte[4096];
                buffer = new ByteArrayOutputStream();

                // Copies the decrypted stream in 4096-byte chunks until read returns -1.
                while ((read = decryptedFileModel.getInputStream().read(data)) != -1) {
                    buffer.write(data, 0, read);
                }

                // The bytes are decoded with the platform default charset.
                decryptedString = new String(buffer.toByteArray());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                try {
                	if (buffer != null) {
                		buffer.close();
                	}
                } catch (IOException | NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }

                // This runs whether or not reading succeeded, releasing the decrypted model.
                decryptedFileModel.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }

        return decryptedString;
	}
	
	// Paths containing cp_index are read as they are, without decryption.
	public static boolean isDecryptionRequiredForFileAtFilePath(final String contentPath) {
		return !contentPath.trim().contains(CP_INDEX);
	}

}
