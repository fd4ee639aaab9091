/*
 * Fetches parts of an e-book from a remote content API and reports each one to a listener. Each
 * fetch method makes a fresh ResultWrapper and a callback, then hands both to fetchComponent. On
 * the executor's thread, fetchComponent opens an HTTPS connection to that component's URL, feeds
 * the stream to the matching parse method, records any exception in the wrapper, closes the
 * connection and posts the callback to the response handler. The callbacks run on that handler,
 * set the matching loaded flag where there is one, and pass the wrapper to the listener if one is
 * set. URLs are built from the API base URL, the decorated or plain library path and the content
 * id.
 */
package com.ixnonia.android.epubviewer.parser;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.ixnonia.android.common.API;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteEPubParser<T> extends AbstractEPubParser<T> {
	private static final String TAG = RemoteEPubParser.class.getSimpleName();

	/**
	 * Uses no listener; decorated defaults to true through the two-argument constructor.
	 */
	public RemoteEPubParser(final String id) {
		this(id, null);
	}

	public RemoteEPubParser(String id, EPubParser.Listener listener) {
		this(id, listener, true);
	}

	/**
	 * decorated selects the library_decorated path instead of library in every URL this class
	 * builds.
	 */
	public RemoteEPubParser(String id, EPubParser.Listener listener, boolean decorated) {
		super(id, listener, decorated);
	}

	@Override
	public void fetchSpineEntries() {
		final EPubParser.PathComponent component = EPubParser.PathComponent.SPINE;
		final ResultWrapper rWrapper = new ResultWrapper();
		fetchComponent(component, rWrapper, new Runnable() {

			@Override
			public void run() {
				final EPubParser.Listener responseListener = getResponseListener();
				// The flag is set even when the fetch threw, so the wrapper's exception is the
				// only sign of failure the listener gets.
				setSpineIndexLoaded(true);
				if (!Utils.isNullOrEmpty(responseListener))
					responseListener.onSpineInitialized(rWrapper);
			}

		});
	}

	@Override
	public void fetchTOCEntries() {
		final EPubParser.PathComponent component = EPubParser.PathComponent.NAVIGATION;
		final ResultWrapper rWrapper = new ResultWrapper();
		fetchComponent(component, rWrapper, new Runnable() {
			public void run() {
				// Unlike the spine, no loaded flag is kept for the table of contents.
				final EPubParser.Listener responseListener = getResponseListener();
				if (!Utils.isNullOrEmpty(responseListener))
					responseListener.onTOCInitialized(rWrapper);
			}

		});
	}

	@Override
	public void fetchSupportedIndexes() {
		final EPubParser.PathComponent component = EPubParser.PathComponent.SUPPORTED_INDEXES;
		final ResultWrapper rWrapper = new ResultWrapper();
		fetchComponent(component, rWrapper, new Runnable() {
			public void run() {
				final EPubParser.Listener responseListener = getResponseListener();
				setSupportedIndexesLoaded(true);
				if (!Utils.isNullOrEmpty(responseListener))
					responseListener.onSupportedIndexesInitialized(rWrapper);
			}

		});
	}

	@Override
	public void fetchManifestMetadata() {
		final ResultWrapper rWrapper = new ResultWrapper();
		fetchComponent(EPubParser.PathComponent.META_DATA, rWrapper, new Runnable() {
			public void run() {
				final EPubParser.Listener responseListener = getResponseListener();
				if (!Utils.isNullOrEmpty(responseListener))
					responseListener.onManifestMetadataInitialized(rWrapper);
			}
		});
	}

	@Override
	public void fetchWorkbookIndexes() {
		final ResultWrapper rWrapper = new ResultWrapper();
		fetchComponent(EPubParser.PathComponent.WORKBOOK_INDEX, rWrapper, new Runnable() {

			@Override
			public void run() {
				final EPubParser.Listener responseListener = getResponseListener();
				setWorkbookIndexLoaded(true);
				if (!Utils.isNullOrEmpty(responseListener))
					responseListener.onWorkbookIndexInitialized(rWrapper);
			}
		});
	}

	@Override
	public void fetchScriptureNavigation() {
		final ResultWrapper rWrapper = new ResultWrapper();
		fetchComponent(EPubParser.PathComponent.SCRIPTURE_NAVIGATION_INDEX, rWrapper,
				new Runnable() {

					@Override
					public void run() {
						final EPubParser.Listener responseListener = getResponseListener();
						setScriptureNavigationLoaded(true);
						if (!Utils.isNullOrEmpty(responseListener))
							responseListener
									.onScriptureNavigationInitialized(rWrapper);
					}

				});
	}

	@Override
	public void fetchContainerEntries() {
		final ResultWrapper rWrapper = new ResultWrapper();

		// No network request is made for the container: the callback is posted straight to the
		// response handler with an empty wrapper.
		Runnable containerRunnable = new Runnable() {
			
			@Override
			public void run() {
				final EPubParser.Listener responseListener = getResponseListener();
				if (!Utils.isNullOrEmpty(responseListener))
					responseListener.onContainerInitialized(rWrapper);
			}
		};

		final Handler responseHandler = getResponseHandler();

		// With no response handler the container callback never runs.
		if (responseHandler != null)
			responseHandler.post(containerRunnable);
	}

	@Override
	public void fetchComponent(final EPubParser.PathComponent component,
			final ResultWrapper wrapper, final Runnable responseRunnable) {
		/**
		 * Run this in a separate thread and queue the result to be delivered to
		 * the response runnable
		 */
		getThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				HttpsConnectionModel model = null;
				try {
					// If this throws, model stays null, the finally block skips close, and the
					// exception lands in the wrapper.
					model = getHttpsConnectionModel(component);

					switch (component) {
					case SPINE:
						parseSpine(model.getInputStream());
						break;
					case META_DATA:
						parseMetadata(model.getInputStream());
						break;
					case SUPPORTED_INDEXES:
						parseSupportedIndexes(model.getInputStream());
						break;
					case NAVIGATION:
						parseNavigation(model.getInputStream());
						break;
					case SCRIPTURE_NAVIGATION_INDEX:
						parseScriptureNavigation(model.getInputStream());
						break;
					case WORKBOOK_INDEX:
						parseWorkbookIndex(model.getInputStream());
						break;
					// A component with no parse case still opens and closes a connection but reads
					// nothing.
					default:
						break;
					}
				} catch (Exception e) {
					wrapper.setException(e);
				} finally {
					if (!Utils.isNullOrEmpty(model))
						model.close();
				}

				// Posting comes after the finally block, so the callback runs on success and
				// failure alike, but never when there is no response handler.
				final Handler responseHandler = getResponseHandler();

				if (responseHandler != null)
					responseHandler.post(responseRunnable);
			}
		});
	}

	public HttpsConnectionModel getHttpsConnectionModel(EPubParser.PathComponent component)
			throws IOException, HttpsResponseException {

		// buildURL throws MalformedURLException when no API is set, because an empty string has no
		// protocol.
		URL url = buildURL(component);
		return HttpsConnectionModel.newInstance(url, getAPI());
	}

	@Override
	public URL getContentURLForResource(String resource)
			throws MalformedURLException, UnsupportedEncodingException {

		
		// The whole resource is encoded and then '/' and '#' are restored, which keeps the path
		// separators and the fragment marker literal in the URL.
		String encodedString = Utils.encodeURIComponent(resource).replaceAll(
				"\\%2F", "/").replaceAll("\\%23", "#");
		// The query below goes before the fragment, so that it reaches the server.
		int anchorIndex = encodedString.contains("#") ? encodedString.indexOf("#") : encodedString.length();
		URL url = null;

		String urlString = "";

		API api = getAPI();
		if (!Utils.isNullOrEmpty(api)) {
			// The mobileVideo query is added only below Lollipop, between the path and the
			// fragment.
			urlString = Uri.parse(
					api.getBaseURL()
							+ "api/content/"
							+ (isDecorated() ? "library/library_decorated/"
									: "library/library/") + super.getContentId()
							+ "/" + encodedString.substring(0, anchorIndex)
							+ (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "?mobileVideo=true" : "")
							+ encodedString.substring(anchorIndex)).toString();
		}

		// If no API is set, urlString is still empty here and this throws MalformedURLException.
		url = new URL(urlString);

		Log.i(TAG, "URL: " + url.toString());
		return url;
	}

	private URL buildURL(EPubParser.PathComponent component) throws MalformedURLException {
		URL url = null;
		String urlString = "";

		API api = getAPI();
		if (!Utils.isNullOrEmpty(api)) {
			// The path is the base URL, then api/content/, then the library segment, the content
			// id and the component's toString value.
			urlString = Uri.parse(
					api.getBaseURL()
							+ "api/content/"
							+ (isDecorated() ? "library/library_decorated/"
									: "library/library/") + super.getContentId()
							+ "/" + component.toString()).toString();
		}

		url = new URL(urlString);

		return url;
	}
}
