/*
 * Lazily creates one shared instance that opens the bundled build raw resource and decrypts it
 * into a Properties object, which callers then read through getBuildProperties. The application
 * context must already be available on the first getInstance call, because the constructor reads
 * resources from it.
 */
package com.ixnonia.android.biblereaderplatform.managers;

import android.content.Context;
import android.content.res.Resources;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.common.Utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton class for retrieving build-specific information (read from an
 * encrypted properties file).
 */
public class BuildManager {
	
	private static final String TAG = BuildManager.class.getSimpleName();

	private Properties buildProperties;
	
	private static volatile BuildManager sInstance;

	private BuildManager() {
		// Decrypt the bundled build properties
		Context context = BibleReaderPlatformApplication.getContext();
		Resources resources = context.getResources();
		InputStream rawEncodedFile = resources.openRawResource(R.raw.build);
		buildProperties = Utils.decryptedProperties(rawEncodedFile, "BUILD_PROPERTIES_KEY");
	}

	/**
	 * Double-checked locking on the class; the volatile field makes the fully constructed instance
	 * visible to other threads.
	 */
	public static BuildManager getInstance() {
		if (sInstance == null) {
			synchronized (BuildManager.class) {
				if (sInstance == null) {
					sInstance = new BuildManager();
				}
			}
		}
		return sInstance;
	}

	public Properties getBuildProperties() {
		return buildProperties;
	}
}
