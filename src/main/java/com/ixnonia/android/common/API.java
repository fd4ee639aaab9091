/*
 * Holds one service endpoint: which API it is, which environment it belongs to, its base URL and
 * an optional username and password. APIManager looks entries up by the pair of API type and
 * environment, so changing either through a setter moves the object to a different lookup key.
 */
package com.ixnonia.android.common;

/**
 * API is the model used to keep track of the URL's of each api.
 * 
 */
public class API {
	private APIType mAPIType;
	private EnvironmentManager.EnvironmentType mEnvironmentType;
	private String mBaseURL;
	/**
	 * Username and password are not set by the constructor and stay null until their setters are
	 * called.
	 */
	private String mUsername;
	private String mPassword;

	public API(APIType APIType, EnvironmentManager.EnvironmentType environmentType, String baseURL) {
		mAPIType = APIType;
		mEnvironmentType = environmentType;
		mBaseURL = baseURL;
	}

	public String getBaseURL() {
		return mBaseURL;
	}

	public void setBaseURL(String baseURL) {
		mBaseURL = baseURL;
	}

	public EnvironmentManager.EnvironmentType getEnvironmentType() {
		return mEnvironmentType;
	}

	public void setEnvironmentType(EnvironmentManager.EnvironmentType environmentType) {
		mEnvironmentType = environmentType;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public APIType getAPIType() {
		return mAPIType;
	}

	public void setAPIType(APIType APIType) {
		mAPIType = APIType;
	}

	public static enum APIType {
		API_LW_CONTENT_PLATFORM_EPUBLICAN,
		API_LW_CONTENT_PLATFORM_FULL_TEXT_SEARCH,
		API_LW_CONTENT_PLATFORM_XCITE,
		API_LW_CONTENT_PLATFORM_ANNOTATION,
		API_LW_CONTENT_PLATFORM_PRODUCT,
		API_LW_SOA_BASE,
		API_WS_USER,
	}

}
