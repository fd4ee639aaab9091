package com.ixnonia.android.biblereaderplatform.managers;

import android.content.Context;
import android.content.res.Resources;

import com.ixnonia.android.biblereaderplatform.BibleReaderPlatformApplication;
import com.ixnonia.android.biblereaderplatform.R;
import com.ixnonia.android.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Singleton class for holding feature flag settings for non-user related 
 * settings.
 */
public class FeatureManager {
	
	private static final String TAG = FeatureManager.class.getSimpleName();
	
	/**
	 * Each constant's string is the property key looked up in the features resource.
	 */
	public enum Feature {
		FEATURE_OFFLINE_CONTENT("offline_content"),
		FEATURE_FULL_TEXT_SEARCH("full_text_search"),
		FEATURE_USER_ANNOTATIONS("user_annotations"),
		FEATURE_FREE_PRODUCT_LINS("free_product_lins"),
		FEATURE_UP_NAVIGATION("up_navigation"),
		FEATURE_STORE("store");
		private String feature;

		Feature(String feature) {
			this.feature = feature;
		}

		@Override
		public String toString() {
			return feature;
		}
	}
	
	private Properties featureProperties;
	
	private static volatile FeatureManager sInstance;

	/**
	 * Reads the raw resource once, on first getInstance.
	 */
	private FeatureManager() {
		Context context = BibleReaderPlatformApplication.getContext();
		Resources resources = context.getResources();
		try (InputStream rawInput = resources.openRawResource(R.raw.features)) {

			// Create a new Properties object to hold the properties
			featureProperties = new Properties();

			// Load the properties file
			featureProperties.load(rawInput);
		} catch (IOException exception) {
			Log.e(TAG, "Error reading features.properties");
		}
	}

	public static FeatureManager getInstance() {
		if (sInstance == null) {
			synchronized (FeatureManager.class) {
				if (sInstance == null) {
					sInstance = new FeatureManager();
				}
			}
		}
		return sInstance;
	}

	public void setFeatureProperties(Properties featureProperties) {
		this.featureProperties = featureProperties;
	}

	/**
	 * If a feature string is defined in the features.properties file with a
	 * value of "true", then the feature has been enabled. The property name
	 * should be the same as the feature flag string value found in the
	 * Feature enum.
	 * @param feature The feature to check
	 * @return Returns true if the feature is turned on (set to "true" in the properties
	 * file), or false if not.
	 */
	public boolean isFeatureSupported(Feature feature) {
		// A null feature, or a key missing from the properties, counts as unsupported.
		if (feature == null) {
			return false;
		}
		
		// This check comes before the properties lookup, so this flag is off whatever the file
		// says.
		if (feature == Feature.FEATURE_FULL_TEXT_SEARCH) {
			// Full text search is always disabled
			return false;
		}
		
		boolean supported = false;
		String result = featureProperties.getProperty(feature.toString());
		if (result != null) {
			// parseBoolean ignores case: "TRUE" is on, and "yes" or "1" are off.
			supported = Boolean.parseBoolean(result);
		}
		return supported;
	}
	
	/**
	 * Use this function if the feature property value is a comma-separated
	 * list of items (example: FreeProductLins).
	 */
	public List<String> getItems(Feature feature) {
		if (feature == null) {
			return null;
		}
		
		List<String> features = null;
		
		String result = featureProperties.getProperty(feature.toString());
		if (result != null) {
			features = new ArrayList<String>(Arrays.asList(result.split(","))); 
		}
		return features;
				
	}
}
