/*
 * Contract for a parser that loads parts of an EPUB package and serves its resources as URLs; the
 * parts include its container, spine, table of contents, manifest metadata and extra index files.
 * Each fetch method returns nothing. The outcome arrives through a Listener callback carrying a
 * ResultWrapper, after which the matching getter holds the parsed data. The loaded flags record
 * which optional indexes have been fetched, and T is the type that fetchFragment fills with a
 * resource's content.
 */
package com.ixnonia.android.epubviewer.parser;

import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.ixnonia.android.epubviewer.epublican.CFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.epublican.SFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.epublican.TOCEntry;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EPubParser<T> extends Serializable {
  void fetchContainerEntries();

  void fetchTOCEntries();

  void fetchSpineEntries();

  void fetchWorkbookIndexes();

  void fetchSupportedIndexes();

  void fetchManifestMetadata();

  void fetchScriptureNavigation();

  void setRootFileName(String name);

  void fetchFragment(CFI cfi, T fragment) throws IOException;

  void fetchFragment(SFI sfi, T fragment) throws IOException;

  void fetchFragment(String url, T fragment) throws IOException;

  void fetchFragment(URL url, T fragment);

  URL getContentURLForResource(CFI cfi) throws MalformedURLException;

  URL getContentURLForResource(SFI sfi) throws MalformedURLException;

  URL getContentURLForResource(String url) throws MalformedURLException, UnsupportedEncodingException;

  Map<String, String> getManifestMetadata();

  List<EPubSpineEntry> getSpineEntries();

  List<TOCEntry> getTOCEntries();

  List<CFItoCFIIndexEntry> getWorkbookIndex();

  Set<String> getSupportedIndexes();

  List<SFItoCFIIndexEntry> getScriptureNavigation();

  void setListener(Listener<T> listener);

  boolean isWorkbookIndexLoaded();

  void setWorkbookIndexLoaded(boolean workbookIndexLoaded);

  boolean isScriptureNavigationLoaded();

  void setScriptureNavigationLoaded(boolean scriptureNavigationLoaded);

  void setContentId(String dir);

  String getContentId();

  boolean isSpineIndexLoaded();

  void setSpineIndexLoaded(boolean spineIndexLoaded);

  boolean isSupportedIndexesLoaded();

  void setSupportedIndexesLoaded(boolean indexesLoaded);

  /**
   * Loads the part named by pathComponent, records any failure in rWrapper and runs
   * responseRunnable when done; LocalEPubParser builds each of its fetch methods on this call.
   */
  void fetchComponent(PathComponent pathComponent, ResultWrapper rWrapper, Runnable responseRunnable);

  /**
   * Names each loadable part; toString yields the stored component string, which for the two index
   * values is a path under cp_index.
   */
  public enum PathComponent {

    CONTAINER("container"),
    SPINE("spine"),
    NAVIGATION("navigation"),
    SUPPORTED_INDEXES("indexes"),
    MANIFEST("manifest"),
    META_DATA("meta-data"),
    SCRIPTURE_NAVIGATION_INDEX("cp_index/scripture-index.xhtml"),
    WORKBOOK_INDEX("cp_index/workbook-index.xhtml");

    String component;

    PathComponent(String component) {
      this.component = component;
    }

    @Override
    public String toString() {
      return component;
    }

  }

  /**
   * Callbacks, one per kind of fetch, each receiving the ResultWrapper of that fetch;
   * onFragmentFetched also receives the fragment that was filled.
   */
  public interface Listener<T> {
    void onContainerInitialized(ResultWrapper rWrapper);

    void onTOCInitialized(ResultWrapper rWrapper);

    void onSpineInitialized(ResultWrapper rWrapper);

    void onFragmentFetched(ResultWrapper rWrapper, T fragment);

    void onWorkbookIndexInitialized(ResultWrapper rWrapper);

    void onManifestMetadataInitialized(ResultWrapper rWrapper);

    void onScriptureNavigationInitialized(ResultWrapper rWrapper);

    void onSupportedIndexesInitialized(ResultWrapper rWrapper);
  }
}
