/*
 * Keeps one lazily created instance whose map, from manifest href to media type, is shared by
 * every caller of getInstance and filled by LocalEPubParser.parseManifest.
 */
package com.ixnonia.android.epubviewer.parser;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaTypeMapManager {
  private static MediaTypeMapManager mInstance;
  private Map<String, String> mediaTypeMap;

  public static MediaTypeMapManager getInstance() {
    if (mInstance == null) {
      mInstance = new MediaTypeMapManager();
    }
    return mInstance;
  }

  private MediaTypeMapManager() {
    mediaTypeMap = new LinkedHashMap<String, String>();
  }

  public Map<String, String> getMediaTypeMap() {
    return mediaTypeMap;
  }
}
