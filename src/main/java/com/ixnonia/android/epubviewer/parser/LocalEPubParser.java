/*
 * Reads an EPUB package from an archive through an UnZipper and turns its parts into the data held
 * by the parent parser. Each fetch method hands a PathComponent to fetchComponent, which parses
 * that part on the inherited thread executor and stores any exception in a ResultWrapper. It then
 * posts a runnable to the inherited response handler, which calls the listener. The container
 * yields a package file name in the same bare form rootFileName holds, and the metadata, spine,
 * manifest and navigation lookups all reopen that file. Spine parsing joins spine idrefs with
 * manifest hrefs to build spine entries with generated CFIs.
 */
package com.ixnonia.android.epubviewer.parser;

import android.content.Context;
import android.os.Handler;

import com.ixnonia.android.common.Encryption;
import com.ixnonia.android.common.FileModel;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.UnZipper;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epubviewer.epublican.CFIString;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocalEPubParser extends AbstractEPubParser {
  private static final String TAG = LocalEPubParser.class.getSimpleName();

  /**
   * Archive entry name of the package document; every manifest, metadata and spine read opens this
   * name, so it must be set before those fetches when the package is named otherwise.
   */
  private String rootFileName = "content.opf";
  private UnZipper unZipper;

  public LocalEPubParser(String apolloURL) {
    this(apolloURL, (Listener) null);
  }

  /**
   * Delegates with decorated set to true and no Context, which selects the plain UnZipper
   * constructor.
   */
  public LocalEPubParser(String apolloURL, Listener listener) {
    this(apolloURL, listener, true, null);
  }

  public LocalEPubParser(String apolloURL, Listener listener, boolean decorated) {
    super(apolloURL, listener, decorated);
    setUnzipper(null, apolloURL, null);
  }

  public LocalEPubParser(String apolloURL, Listener listener, boolean decorated, Context context) {
    super(apolloURL, listener, decorated);
    setUnzipper(context, apolloURL, null);
  }

  public LocalEPubParser(String apolloURL, Encryption encryption) {
    super(apolloURL, null, true);
    setUnzipper(null, apolloURL, encryption);
  }

  /**
   * Picks the UnZipper constructor by which of context and encryption is non-null; the
   * constructors in this class pass at most one of them.
   */
  private void setUnzipper(Context context, String apolloURL, Encryption encryption) {
    if (context == null && encryption == null) {
      unZipper = new UnZipper(apolloURL);
    } else if (context != null && encryption == null) {
      unZipper = new UnZipper(apolloURL, null, context);
    } else if (context == null) {
      unZipper = new UnZipper(apolloURL, encryption);
    }
  }

  public void setRootFileName(String name){
    rootFileName = name;
  }

  private List<String> getHrefForIdFromManifest(List<String> idList) throws XmlPullParserException, IOException {
    List<String> hrefList = new ArrayList<>();
    FileModel fileModel = null;
    try {
      fileModel = unZipper.retrieveFileByName(rootFileName);

      XmlPullParser parser = getPullParser(fileModel.getInputStream());

      // One parser serves all ids, so each search resumes where the previous one stopped instead
      // of rereading from the start; hrefs are added in the order matches are found.
      for (String id : idList) {
        int eventType = parser.next();
        boolean inManifest = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {
          if (eventType == XmlPullParser.START_TAG && "manifest".equals(parser.getName())) {
            inManifest = true;
          }
          if (eventType == XmlPullParser.END_TAG && "manifest".equals(parser.getName())) {
            break;
          }
          if (inManifest && eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
            if (id.equals(parser.getAttributeValue(null, "id"))) {
              String href = parser.getAttributeValue(null, "href");
              hrefList.add(href);
              parser.setInput(null);
              break;
            }
          }
          eventType = parser.next();
        }
      }
    } finally {
      try {
        fileModel.close();
      } catch (Exception e) {
        Log.e(TAG, "Error closing input stream", e);
      }
    }
    return hrefList;
  }

  /**
   * Returns the href of the first manifest item whose properties attribute equals prop exactly, so
   * an item with properties "nav scripted" does not match "nav". When no item matches, the result
   * is the empty string.
   */
  private String getHrefForPropertyFromManifest(String prop) throws XmlPullParserException, IOException {
    String xmlHref = "";
    FileModel fileModel = null;
    try {
      fileModel = unZipper.retrieveFileByName(rootFileName);
      XmlPullParser parser = getPullParser(fileModel.getInputStream());
      boolean inManifest = false;

      int eventType = parser.next();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && "manifest".equals(parser.getName())) {
          inManifest = true;
        }
        if (eventType == XmlPullParser.END_TAG && "manifest".equals(parser.getName())) {
          break;
        }
        if (inManifest && eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
          String typeFound = parser.getAttributeValue(null, "properties");
          if (prop.equals(typeFound)) {
            xmlHref = parser.getAttributeValue(null, "href");
            break;
          }
        }
        eventType = parser.next();
      }
    } finally {
      try {
        fileModel.close();
      } catch (NullPointerException e) {
        Log.e(TAG, "Error closing input stream", e);
      }
    }
    return xmlHref;
  }

  /**
   * Builds an id-to-href map in manifest order; a repeated id keeps its first position but takes
   * the later href, as LinkedHashMap.put does.
   */
  private Map<String, String> parseManifest() throws XmlPullParserException, IOException {
    Map<String, String> idHrefMap = new LinkedHashMap<>();
    Map<String, String> mediaTypeMap = MediaTypeMapManager.getInstance().getMediaTypeMap();
    FileModel fileModel = null;
    try {
      fileModel = unZipper.retrieveFileByName(rootFileName);
      XmlPullParser parser = getPullParser(fileModel.getInputStream());

      boolean inManifest = false;
      String id, href;

      int eventType = parser.next();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && "manifest".equals(parser.getName())) {
          inManifest = true;
        }
        if (eventType == XmlPullParser.END_TAG && "manifest".equals(parser.getName())) {
          break;
        }
        if (inManifest && eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
          id = parser.getAttributeValue(null, "id");
          href = parser.getAttributeValue(null, "href");
          idHrefMap.put(id, href);
          // The media-type map is the process-wide singleton, so every parse of any package adds
          // to it, and a repeated href keeps only the last media type seen.
          mediaTypeMap.put(href, parser.getAttributeValue(null, "media-type"));
        }
        eventType = parser.next();
      }
    } finally {
      try {
        fileModel.close();
      } catch (Exception e) {
        Log.e(TAG, "Error closing input stream", e);
      }
    }
    return idHrefMap;
  }

  @Override
  public void fetchSpineEntries() {
    final PathComponent pathComponent = PathComponent.SPINE;
    final ResultWrapper rWrapper = new ResultWrapper();
    fetchComponent(pathComponent, rWrapper, new Runnable() {
      @Override
      public void run() {
        Listener responseListener = getResponseListener();
        if (!Utils.isNullOrEmpty(responseListener)) {
          responseListener.onSpineInitialized(rWrapper);
        }
      }
    });
  }

  @Override
  protected void parseMetadata(InputStream stream) throws XmlPullParserException, IOException {
    Map<String, String> metadataList = getManifestMetadata();
    metadataList.clear();
    try {
      XmlPullParser parser = getPullParser(stream);

      boolean insideMetadataTag = false;

      int eventType = parser.next();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && "metadata".equals(parser.getName())) {
          insideMetadataTag = true;
        }
        if (eventType == XmlPullParser.END_TAG && "metadata".equals(parser.getName())) {
          break;
        }
        if (insideMetadataTag && eventType == XmlPullParser.START_TAG && parser.getName().contains("dc:")) {
          // The key is the tag name without its prefix, so dc:title becomes title. nextText reads
          // the element's text, and a repeated element such as a second dc:creator overwrites the
          // first.
          metadataList.put(parser.getName().replace("dc:", ""), parser.nextText());
        }
        eventType = parser.next();
      }
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        Log.e(TAG, "Error closing input stream", e);
      }
    }
  }

  /**
   * Scans container XML for the first rootfile whose media-type is the OEBPS package type and
   * stores its file name in rWrapper; when none is found the result is the empty string.
   */
  protected void parseContainer(InputStream stream, ResultWrapper rWrapper) throws XmlPullParserException, IOException {
    String rootFilename = "";
    try {
      XmlPullParser parser = getPullParser(stream);

      boolean rootFileFound = false;

      int eventType = parser.next();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
          rootFileFound = true;
        }
        if (eventType == XmlPullParser.END_TAG && "rootfile".equals(parser.getName())) {
          break;
        }
        if (rootFileFound && (parser.getAttributeValue(parser.getNamespace(), "media-type").equals("application/oebps-package+xml"))) {
          rootFilename = parser.getAttributeValue(parser.getNamespace(), "full-path");
          break;
        }
        eventType = parser.next();
      }
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        Log.e(TAG, "Error closing input stream", e);
      }
    }
    // Keeps only the part after the last slash: OEBPS/content.opf becomes content.opf, the same
    // bare form rootFileName uses.
    rootFilename = rootFilename.contains("/") ? rootFilename.substring(rootFilename.lastIndexOf("/") + 1, rootFilename.length()) : rootFilename;
    rWrapper.setResult(rootFilename);
  }

  @Override
  protected void parseSpine(InputStream stream) throws XmlPullParserException, IOException {
    List<String> idrefList = new ArrayList<>();

    try {
      XmlPullParser parser = getPullParser(stream);

      boolean inSpine = false;

      int eventType = parser.next();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && "spine".equals(parser.getName())) {
          inSpine = true;
        }

        if (eventType == XmlPullParser.END_TAG && "spine".equals(parser.getName())) {
          break;
        }

        if (inSpine && eventType == XmlPullParser.START_TAG && "itemref".equals(parser.getName())) {
          String idref = parser.getAttributeValue(null, "idref");
          idrefList.add(idref);
        }
        eventType = parser.next();
      }
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
        Log.e(TAG, "Error closing input stream", e);
      }
    }


    // The list is cleared only after the spine has been read, so an exception while reading leaves
    // the previous entries untouched.
    List<EPubSpineEntry> entries = getSpineEntries();
    entries.clear();

    // Reopens the package file for the manifest, which also refreshes the shared media-type map.
    Map<String, String> idMap = parseManifest();

    int c = 0;

    for (String idref : idrefList) {

      // An idref missing from the manifest gives a null path.
      String path = idMap.get(idref);

      EPubSpineEntry entry = new EPubSpineEntry();
      // Steps of two give the even child indexes CFIs use: the first itemref gets epubcfi(/6/2!),
      // the second epubcfi(/6/4!), the third epubcfi(/6/6!).
      c = c + 2;

      String output = "epubcfi(/6/" + c + "!)";

      entry.setPath(path);
      // linear is never set here, so every entry keeps the default false.
      entry.setCFI(new CFIString(output));

      entries.add(entry);
    }
  }

  @Override
  public void fetchTOCEntries() {
    final PathComponent pathComponent = PathComponent.NAVIGATION;
    final ResultWrapper rWrapper = new ResultWrapper();
    fetchComponent(pathComponent, rWrapper, new Runnable() {
      @Override
      public void run() {
        Listener responseListener = getResponseListener();
        if (!Utils.isNullOrEmpty(responseListener)) {
          responseListener.onTOCInitialized(rWrapper);
        }
      }
    });
  }

  @Override
  public void fetchWorkbookIndexes() {
    final ResultWrapper rWrapper = new ResultWrapper();
    fetchComponent(PathComponent.WORKBOOK_INDEX, rWrapper, new Runnable() {
      @Override
      public void run() {
        Listener responseListener = getResponseListener();
        setWorkbookIndexLoaded(true);
        if (!Utils.isNullOrEmpty(responseListener)) {
          responseListener.onWorkbookIndexInitialized(rWrapper);
        }
      }
    });
  }

  @Override
  public void fetchSupportedIndexes() {
    final PathComponent pathComponent = PathComponent.SUPPORTED_INDEXES;
    final ResultWrapper rWrapper = new ResultWrapper();
    fetchComponent(pathComponent, rWrapper, new Runnable() {
      @Override
      public void run() {
        Listener responseListener = getResponseListener();
        setSupportedIndexesLoaded(true);
        if (!Utils.isNullOrEmpty(responseListener)) {
          responseListener.onSupportedIndexesInitialized(rWrapper);
        }
      }
    });
  }

  @Override
  public void fetchManifestMetadata() {
    final PathComponent pathComponent = PathComponent.META_DATA;
    final ResultWrapper rWrapper = new ResultWrapper();
    fetchComponent(pathComponent, rWrapper, new Runnable() {
      @Override
      public void run() {
        Listener responseListener = getResponseListener();
        if (!Utils.isNullOrEmpty(responseListener)) {
          responseListener.onManifestMetadataInitialized(rWrapper);
        }
      }
    });
  }

  @Override
  public void fetchScriptureNavigation() {
    final PathComponent pathComponent = PathComponent.SCRIPTURE_NAVIGATION_INDEX;
    final ResultWrapper rWrapper = new ResultWrapper();
    fetchComponent(pathComponent, rWrapper, new Runnable() {
      @Override
      public void run() {
        Listener responseListener = getResponseListener();
        setScriptureNavigationLoaded(true);
        if (!Utils.isNullOrEmpty(responseListener)) {
          responseListener.onScriptureNavigationInitialized(rWrapper);
        }
      }
    });
  }

  @Override
  public void fetchContainerEntries() {
    PathComponent pathComponent = PathComponent.CONTAINER;
    final ResultWrapper rWrapper = new ResultWrapper();

    // The CONTAINER branch posts its own onContainerInitialized callback and returns early; this
    // runnable reports a container that could not be read.
    fetchComponent(pathComponent, rWrapper, new Runnable() {
      @Override
      public void run() {
        Listener responseListener = getResponseListener();
        if (!Utils.isNullOrEmpty(responseListener)) {
          responseListener.onContainerInitialized(rWrapper);
        }
      }
    });
  }

  @Override
  public URL getContentURLForResource(String href) throws MalformedURLException, UnsupportedEncodingException {
    URL url = null;
    FileModel fileModel = null;
    try {
      String anchor = "";
      if (href.contains("#")) {
        // The split is at the last #, and the anchor keeps the # itself.
        anchor = href.substring(href.lastIndexOf("#"), href.length());
        href = href.substring(0, href.lastIndexOf("#"));
      }
      fileModel = unZipper.retrieveFileByNameNoDecrypt(href);
      // The resource path is passed as a query parameter along with the content directory
      String contentId = getContentId();
      // String.replace swaps every occurrence of href in the full path, not only the final
      // segment.
      String fileName = fileModel.getFullPathName().replace(href, "?filepath=" + href) + "&contentDir=" + contentId;
      url = new URL("file", "", fileName + anchor);
    } catch (FileNotFoundException | NullPointerException nFE) {
      Log.e(TAG, "", nFE);
    } finally {
      if (fileModel != null) {
        fileModel.close();
      }
    }
    return url;
  }

  @Override
  public void fetchComponent(final PathComponent pathComponent, final ResultWrapper rWrapper, final Runnable responseRunnable) {
    getThreadExecutor().execute(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "fetchComponent: " + pathComponent.name());
        // Report into the caller's wrapper when one was given
        final ResultWrapper resultWrapper = rWrapper != null ? rWrapper : new ResultWrapper();
        try {
          switch (pathComponent) {
            case CONTAINER:
              // container.xml is read without decryption, while the other parts go through
              // retrieveFileByName.
              FileModel fileModel = unZipper.retrieveFileByNameNoDecrypt("META-INF/container.xml");
              parseContainer(fileModel.getInputStream(), resultWrapper);
              final Runnable finalRunnable = new Runnable() {
                @Override
                public void run() {
                  Listener responseListener = getResponseListener();
                  if (!Utils.isNullOrEmpty(responseListener)) {
                    responseListener.onContainerInitialized(resultWrapper);
                  }
                }
              };
              // With no response handler the container result is stored but no callback runs.
              Handler responseHandler = getResponseHandler();
              if (responseHandler != null) {
                responseHandler.post(finalRunnable);
              }

              return;
            case META_DATA:
              fileModel = unZipper.retrieveFileByName(rootFileName);
              parseMetadata(fileModel.getInputStream());
              break;
            case NAVIGATION:
              // With no nav item, hRef is the empty string and the archive is asked for that name.
              String hRef = getHrefForPropertyFromManifest("nav");
              fileModel = unZipper.retrieveFileByName(hRef);
              parseNavigation(fileModel.getInputStream());
              break;
            case SPINE:
              fileModel = unZipper.retrieveFileByName(rootFileName);
              parseSpine(fileModel.getInputStream());
              break;
            case SUPPORTED_INDEXES:
              // The supported set is replaced by the file names the archive holds in cp_index.
              List<String> cp_indexfileNames = unZipper.retrieveFileNamesInFolder("cp_index");
              Set<String> fileNames = getSupportedIndexes();
              fileNames.clear();
              fileNames.addAll(cp_indexfileNames);
              break;
            case SCRIPTURE_NAVIGATION_INDEX:
              fileModel = unZipper.retrieveFileByName("scripture-index.xhtml");
              parseScriptureNavigation(fileModel.getInputStream());
              break;
            case WORKBOOK_INDEX:
              fileModel = unZipper.retrieveFileByName("workbook-index.xhtml");
              parseWorkbookIndex(fileModel.getInputStream());
              break;
          }
        } catch (Exception e) {
          // Any exception from any branch, including a failed lookup, ends up in resultWrapper
          // instead of propagating, so listeners must check the wrapper.
          resultWrapper.setException(e);
        }

        // Posted even after an exception, so the callback also fires for failures; with no handler
        // nothing is called.
        Handler responseHandler = getResponseHandler();
        if (responseHandler != null) {
          responseHandler.post(responseRunnable);
        }
      }
    });
  }
}
