/*
 * Turns the XML index documents of an ePub (Dublin Core metadata, spine, navigation table of
 * contents, supported indexes, workbook index and scripture navigation) into in-memory lists, a
 * set and a map, and downloads content fragments over HTTPS on a shared thread pool. Each parse
 * method builds an XmlPullParser through getPullParser, clears its target collection, refills it
 * while holding that collection's monitor, and closes the stream in a finally block. The getters
 * hand out those same collections, and the loaded flags change only through their setters. A fetch
 * turns a resource into a URL under the API base, downloads it on the executor, wraps the text or
 * exception in a ResultWrapper and posts it through the Handler to the listener along with the
 * caller's token.
 */
package com.ixnonia.android.epubviewer.parser;

import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.epublican.epub.cfi.CFI;
import com.ixnonia.android.epublican.epub.sfi.SFI;
import com.ixnonia.android.epubviewer.epublican.CFIString;
import com.ixnonia.android.epubviewer.epublican.CFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.epublican.SFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.epublican.TOCEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Abstract base {@link EPubParser} that handles parsing ePub index files and retrieving {@link ResultWrapper} results.
 */
public abstract class AbstractEPubParser<T> implements EPubParser<T> {
    private static final String TAG = "AbstractEPubParser";
    /**
     * Size of the fixed pool; the executor field is static, so all parser instances share these
     * threads.
     */
    private static final int THREAD_POOL_SIZE = 5;
    // XML tag and attribute names
    protected static final String XML_A = "a";
    protected static final String XML_INDEX = "index";
    /**
     * Matched with contains and then stripped with replace, so an element named "dc:title" is
     * stored under the key "title".
     */
    protected static final String XML_DC = "dc:";
    protected static final String XML_OL = "ol";
    protected static final String XML_NAV = "nav";
    protected static final String XML_ROOTFILE = "rootfile";
    protected static final String XML_MANIFEST = "manifest";
    protected static final String XML_METADATA = "metadata";
    protected static final String XML_SPINE = "spine";
    protected static final String XML_ITEMREF = "itemref";
    protected static final String XML_ITEM = "item";
    protected static final String XML_DATA_KEY_NAME = "data-key";
    protected static final String XML_DATA_VALUE_NAME = "data-value";
    /**
     * Path segments chosen by mDecorated when URLs are built; both end in a slash so the content
     * id can be appended directly.
     */
    protected static final String EPUBLICAN_LIBRARY_DECORATED = "library/library_decorated/";
    protected static final String EPUBLICAN_LIBRARY_CORE = "library/library/";
    private String mContentId;
    /**
     * Static and shared by every instance; it is created lazily by the first constructor,
     * readObject or getThreadExecutor call that finds it null, and later calls reuse it.
     */
    private static transient ThreadPoolExecutor mExecutor;
    /**
     * Not restored by readObject, so after deserialization it stays null until setListener is
     * called, and fetched fragments are dropped by the null check in fetchFragment.
     */
    private transient Listener<T> mListener;
    private transient Handler responseHandler;
    /**
     * Defaults to true, so the decorated content path is used unless the three-argument
     * constructor passes false.
     */
    private boolean mDecorated = true;
    /**
     * The loaded flags are not transient and survive serialization, while readObject recreates the
     * collections empty; the parse methods never set these flags themselves.
     */
    private boolean mIsSupportedIndexesLoaded = false;
    private boolean isScriptureNavigationLoaded = false;
    private boolean isWorkbookIndexLoaded = false;
    private transient List<EPubSpineEntry> mSpine;
    private transient List<TOCEntry> tableOfContents;
    private transient Set<String> mSupportedIndexes;
    private transient Map<String, String> mMetaData;
    private transient List<SFItoCFIIndexEntry> scriptureNavigation;
    private transient List<CFItoCFIIndexEntry> workbookIndex;
    private boolean isSpineIndexLoaded = false;
    private String mRootFileName;

    /**
     * Shared by the public constructors through this(). new Handler() binds to the Looper of the
     * constructing thread, so the parser must be built on a thread that has one, and fragment
     * results are delivered on that thread.
     */
    private AbstractEPubParser() {
        mSpine = new ArrayList<>();
        tableOfContents = new ArrayList<>();
        mSupportedIndexes = new HashSet<>();
        mMetaData = new HashMap<>();
        scriptureNavigation = new ArrayList<>();
        workbookIndex = new ArrayList<>();
        responseHandler = new Handler();
        // Only the first instance creates the pool; later instances reuse the static executor.
        if (mExecutor == null) {
            mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
    }

    /**
     * Create a new {@code AbstractEPubParser} for the given contentId, and using the given {@code listener}
     *
     * @param contentId The id of this {@link EPubParser}'s contentId
     * @param listener  {@link EPubParser.Listener} for which to deliver event callbacks
     */
    public AbstractEPubParser(String contentId, Listener<T> listener) {
        this();
        mContentId = contentId;
        mListener = listener;
    }

    /**
     * Create a new {@code AbstractEPubParser} for the given contentId, and using the given {@code listener}
     * and uses provided decorated flag to determine which content path to use.  If {@code decorated} is
     * {@code true} the {@link #EPUBLICAN_LIBRARY_DECORATED} content path is used.  Otherwise the
     * {@link #EPUBLICAN_LIBRARY_CORE} path is used.
     *
     * @param contentId The id of this {@link EPubParser}'s contentId
     * @param listener  {@link EPubParser.Listener} for which to deliver event callbacks
     * @param decorated Flag indicating whether to use the decorated or core content paths
     */
    public AbstractEPubParser(String contentId, Listener<T> listener, boolean decorated) {
        // Runs the two-argument constructor first, then overrides the default decorated flag.
        this(contentId, listener);
        mDecorated = decorated;
    }

    /**
     * Returns the content id of this {@link EPubParser}
     *
     * @return This {@code EPubParser}'s content id
     */
    @Override
    public String getContentId() {
        return mContentId;
    }

    /**
     * Sets the content id of this {@link EPubParser}
     *
     * @param contentId This {@code EPubParser}'s content id
     */
    @Override
    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    @Override
    public void setRootFileName(String rootFileName) {
        mRootFileName = rootFileName;
    }

    /**
     * Override of default {@link java.io.Serializable} read deserialization implementation to instantiate transient
     * and threading field members
     *
     * @param in                       the stream from which to read
     * @throws IOException             if an I/O error occurs reading from the stream
     * @throws ClassNotFoundException  if a serialized class cannot be loaded
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the non-transient fields (content id, decorated flag, loaded flags, root file
        // name); everything after this rebuilds the transient state.
        in.defaultReadObject();
        // The collections come back empty, so any index content has to be parsed again after
        // deserialization, and the handler binds to the deserializing thread's Looper.
        responseHandler = new Handler();
        mMetaData = new HashMap<>();
        mSupportedIndexes = new HashSet<>();
        tableOfContents = new ArrayList<>();
        mSpine = new ArrayList<>();
        scriptureNavigation = new ArrayList<>();
        workbookIndex = new ArrayList<>();

        // The static pool may already exist from other instances, so it is only created when
        // absent.
        if (mExecutor == null) {
            mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
    }

    @Override
    public List<EPubSpineEntry> getSpineEntries() {
        // Holds the same monitor the parse method uses while clearing and refilling this list, so
        // a call made during a parse waits until it finishes; the lock is released as soon as the
        // list is returned.
        synchronized (mSpine) {
            return mSpine;
        }
    }

    @Override
    public List<TOCEntry> getTOCEntries() {
        synchronized (tableOfContents) {
            return tableOfContents;
        }
    }

    @Override
    public List<SFItoCFIIndexEntry> getScriptureNavigation() {
        synchronized (scriptureNavigation) {
            return scriptureNavigation;
        }
    }

    @Override
    public List<CFItoCFIIndexEntry> getWorkbookIndex() {
        synchronized (workbookIndex) {
            return workbookIndex;
        }
    }

    @Override
    public Set<String> getSupportedIndexes() {
        synchronized (mSupportedIndexes) {
            return mSupportedIndexes;
        }
    }

    /**
     * Keys are Dublin Core element names with the "dc:" prefix removed, and values are their text,
     * as filled by parseMetadata.
     */
    @Override
    public Map<String, String> getManifestMetadata() {
        synchronized (mMetaData) {
            return mMetaData;
        }
    }

    @Override
    public boolean isScriptureNavigationLoaded() {
        return isScriptureNavigationLoaded;
    }

    @Override
    public void setScriptureNavigationLoaded(boolean isScriptureNavigationLoaded) {
        this.isScriptureNavigationLoaded  = isScriptureNavigationLoaded;
    }

    @Override
    public boolean isWorkbookIndexLoaded() {
        return isWorkbookIndexLoaded;
    }

    @Override
    public void setWorkbookIndexLoaded(boolean isWorkbookIndexLoaded) {
        this.isWorkbookIndexLoaded = isWorkbookIndexLoaded;
    }

    @Override
    public boolean isSupportedIndexesLoaded() {
        return mIsSupportedIndexesLoaded;
    }

    @Override
    public void setSupportedIndexesLoaded(boolean loaded) {
        mIsSupportedIndexesLoaded = loaded;
    }

    @Override
    public boolean isSpineIndexLoaded() {
        return isSpineIndexLoaded;
    }

    @Override
    public void setSpineIndexLoaded(boolean isSpineIndexLoaded) {
        this.isSpineIndexLoaded = isSpineIndexLoaded;
    }

    @Override
    public void setListener(Listener<T> listener) {
        mListener = listener;
    }

    /**
     * Scans every start tag whose name contains "dc:" and stores its text; for example,
     * <dc:language>en</dc:language> becomes "language" -> "en". A repeated element overwrites the
     * earlier value because HashMap.put replaces it.
     */
    protected void parseMetadata(InputStream input) throws XmlPullParserException, IOException {
        synchronized (mMetaData) {
            // Returns before clear(), so an empty or null stream leaves the previous metadata in
            // place.
            if (Utils.isNullOrEmpty(input)) {
                return;
            }
            mMetaData.clear();

            XmlPullParser parser;

            try {
                parser = getPullParser(input);

                int event = parser.next();

                while (event != XmlPullParser.END_DOCUMENT) {
                    // Tag names keep their "dc:" prefix because the factory in getPullParser is
                    // not namespace-aware by default.
                    if (event == XmlPullParser.START_TAG && parser.getName().contains(XML_DC)) {
                        String key = parser.getName().replace(XML_DC, "");
                        // nextText reads the element's text and leaves the parser on its END_TAG,
                        // so the following next() continues after the element; it throws if the
                        // element contains child elements.
                        String value = parser.nextText();

                        mMetaData.put(key,  value);
                    }

                    event = parser.next();
                }
            } finally {
                // Close failures are only logged, so an exception thrown while parsing still
                // propagates to the caller.
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing input stream", e);
                }
            }
        }
    }

    /**
     * Adds one EPubSpineEntry per itemref start tag in document order, taking the href attribute
     * as the path (null when the attribute is absent) and assigning an even CFI step under /6.
     */
    protected void parseSpine(InputStream input) throws XmlPullParserException, IOException {
        synchronized (mSpine) {
            if (Utils.isNullOrEmpty(input)) {
                return;
            }
            mSpine.clear();
            
            XmlPullParser parser;
            try {
                parser = getPullParser(input);

                int event = parser.next();
                // Incremented before use, so the first itemref gets step 2; the third itemref gets
                // index 6 and the CFI "epubcfi(/6/6!)".
                int index = 0;
        
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && XML_ITEMREF.equals(parser.getName())) {
                        EPubSpineEntry epubSpine = new EPubSpineEntry();
                        // Spine items sit at even CFI steps: /6/2, /6/4, ...
                        index += 2;
                        String spineIndexString = "epubcfi(/6/" + index + "!)";
                        epubSpine.setPath(parser.getAttributeValue(null, "href"));
                        epubSpine.setCFI(new CFIString(spineIndexString));
                        
                        mSpine.add(epubSpine);
                    }

                    event = parser.next();
                }
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing input stream", e);
                }
            }
        }
    }

    /**
     * Locks this object, then the private overload also locks tableOfContents. A
     * NullPointerException during parsing is logged and swallowed, leaving whatever part of the
     * table was already built; other exceptions propagate.
     */
    protected synchronized void parseNavigation(InputStream input) throws IOException, XmlPullParserException {
        if (Utils.isNullOrEmpty(input)) {
            return;
        }
        
        try {
            parseNavigation(getPullParser(input));
            Log.i(TAG, "Completed Parsing Table of Contents");
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing input stream", e);
            }
        }
    }

    /**
     * Parse the Workbook Index from the data in {@code input}
     *
     * @param input
     * @throws IOException
     * @throws XmlPullParserException
     */
    protected void parseWorkbookIndex(InputStream input) throws IOException, XmlPullParserException {
        // Unlike the metadata, spine and supported-index parsers, this method has no empty-input
        // check before clearing and parsing.
        synchronized (workbookIndex) {
            workbookIndex.clear();
            
            XmlPullParser parser;
            try {
                parser = getPullParser(input);
    
                // entry is the most recently created entry; parent is the entry whose nested <ol>
                // is currently open. For <a>A</a><ol><a>B</a></ol><a>C</a>, A and C become roots
                // and B becomes A's child.
                CFItoCFIIndexEntry entry = null, parent = null;
                int event = parser.next();
    
                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName() is null for text events, so the equals check is false for them and
                    // the order of the two conditions does not matter.
                    if (XML_A.equals(parser.getName()) && event == XmlPullParser.START_TAG) {
                        String cfiFrom = parser.getAttributeValue(parser.getNamespace(), XML_DATA_KEY_NAME);
                        String cfiHandle = parser.getAttributeValue(parser.getNamespace(), XML_DATA_VALUE_NAME);
                        String textHint = "";
                        // Concatenates every TEXT event up to the first closing </a>, so text
                        // split by inline markup is kept; for example, <a>Lesson <b>1</b></a>
                        // gives "Lesson 1".
                        int type = parser.next();
                        while (!(type == XmlPullParser.END_TAG && XML_A.compareTo(parser.getName()) == 0)) {
                            if (type == XmlPullParser.TEXT) {
                                textHint += parser.getText();
                            }
                            type = parser.next();
                        }
                        
                        entry = new CFItoCFIIndexEntry(new CFIString(cfiFrom), new CFIString(cfiHandle), textHint);
                        entry.setParent(parent);
                        
                        if (parent == null) {
                            workbookIndex.add(entry);
                        } else {
                            parent.getChildren().add(entry);
                        }
                    } else if (XML_OL.equals(parser.getName()) && event == XmlPullParser.START_TAG) {
                        // An <ol> nests under the entry just read, so an <ol> before any <a>
                        // leaves parent null.
                        parent = entry;
                    } else if (XML_OL.equals(parser.getName()) && event == XmlPullParser.END_TAG) {
                        if (parent != null) {
                            // Closing an <ol> climbs one level; at the top level parent stays
                            // null.
                            parent = (CFItoCFIIndexEntry) parent.getParent();
                        }
                    }
                    
                    event = parser.next();
                }
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }
    
    /**
     * Parse the Scripture Navigation index from the data in {@code input}
     * 
     * @param input
     * @throws IOException
     * @throws XmlPullParserException
     */
    protected void parseScriptureNavigation(InputStream input) throws IOException, XmlPullParserException {
        // Builds the same parent/child tree as parseWorkbookIndex, but parses the data-key with
        // SFI.parse and reads the text with nextText, so each <a> may contain only text.
        synchronized (scriptureNavigation) {
            scriptureNavigation.clear();
            
            XmlPullParser parser;
            try {
                parser = getPullParser(input);
                
                SFItoCFIIndexEntry entry = null, parent = null;
                int event = parser.next();
                
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (XML_A.equals(parser.getName()) && event == XmlPullParser.START_TAG) {
                        String cfiFrom = parser.getAttributeValue(parser.getNamespace(), XML_DATA_KEY_NAME);
                        String cfiHandle = parser.getAttributeValue(parser.getNamespace(), XML_DATA_VALUE_NAME);
                        String textHint = parser.nextText();
                        
                        entry = new SFItoCFIIndexEntry(SFI.parse(cfiFrom), new CFIString(cfiHandle), textHint);
                        entry.setParent(parent);
                        
                        if (parent == null) {
                            scriptureNavigation.add(entry);
                        } else {
                            parent.getChildren().add(entry);
                        }
                    } else if (XML_OL.equals(parser.getName()) && event == XmlPullParser.START_TAG) {
                        parent = entry;
                    } else if (XML_OL.equals(parser.getName()) && event == XmlPullParser.END_TAG) {
                        if (parent != null) {
                            parent = (SFItoCFIIndexEntry) parent.getParent();
                        }
                    }
                    
                    event = parser.next();
                }
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }
    
    /**
     * Only <a> and <ol> tags inside a <nav> whose epub:type is "toc" are used; the flag is
     * recomputed from that attribute each time a nav tag is seen, so other nav sections are
     * skipped.
     */
    private void parseNavigation(XmlPullParser parser) throws XmlPullParserException, IOException {
        synchronized (tableOfContents) {
            Log.d(TAG, "parseNavigation");
            tableOfContents.clear();
            
            boolean insideTOC = false;
            TOCEntry toc = null, parent = null;
            int event = parser.next();
            
            while (event != XmlPullParser.END_DOCUMENT) {
                if (XML_NAV.equals(parser.getName())) {
                    // Reads the literal attribute name "epub:type" with a null namespace, which
                    // matches because the parser is not namespace-aware.
                    insideTOC = "toc".equals(parser.getAttributeValue(null, "epub:type"));
                }
                
                if (insideTOC) {
                    if (XML_A.equals(parser.getName()) && event == XmlPullParser.START_TAG) {
                        String href = parser.getAttributeValue(null, "href");
                        // The href is read before nextText, since nextText moves the parser off
                        // the start tag and its attributes.
                        String text = parser.nextText();
                        toc = new TOCEntry(text, href);
                        toc.setParent(parent);
                        
                        // Entries without a parent go to the top-level list; the others attach to
                        // the entry whose <ol> is open.
                        if (Utils.isNullOrEmpty(parent)) {
                            tableOfContents.add(toc);
                        } else {
                            parent.getChildren().add(toc);
                        }
                    } else if (XML_OL.equals(parser.getName()) && event == XmlPullParser.START_TAG) {
                        parent = toc;
                    } else if (XML_OL.equals(parser.getName()) && event == XmlPullParser.END_TAG) {
                        if (parent != null) {
                            parent = parent.getParent();
                        }
                    }
                }
                
                event = parser.next();
            }
        }
    }
    
    /**
     * Collects the text of every <index> element into the set, so duplicate names collapse into
     * one; an empty or null stream returns before the set is cleared.
     */
    protected void parseSupportedIndexes(InputStream input) throws IOException, XmlPullParserException {
        if (Utils.isNullOrEmpty(input)) {
            return;
        }
        
        synchronized (mSupportedIndexes) {
            mSupportedIndexes.clear();
            
            XmlPullParser parser;
            try {
                parser = getPullParser(input);
                
                int event = parser.next();
                
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG
                            && XML_INDEX.equals(parser.getName())) {
                        String indexName = parser.nextText();
                        
                        mSupportedIndexes.add(indexName);
                    }
                    
                    event = parser.next();
                }
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing input stream", e);
                }
            }
        }
    }

    protected boolean isDecorated() {
        return mDecorated;
    }

    /**
     * Return an {@link XmlPullParser} for the given {@code input}
     *
     * @param input the {@link InputStream} to use as the XML source
     * @return {@link XmlPullParser} for the given {@code input}
     * @throws XmlPullParserException
     */
    protected XmlPullParser getPullParser(InputStream input) throws XmlPullParserException {
        // A new factory is created for each call. Its default parser is not namespace-aware, so
        // names keep prefixes such as "dc:title" and "epub:type", which the parse methods rely on.
        // A null encoding lets the parser detect the encoding itself.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(input, null);
        
        return parser;
    }

    /**
     * Returns the {@link ThreadPoolExecutor} for this {@link EPubParser} instance
     *
     * @return The {@link ThreadPoolExecutor} for this {@link EPubParser} instance
     */
    protected ThreadPoolExecutor getThreadExecutor() {
        // Recreates the shared pool if it is missing, so callers always get a usable executor.
        if (Utils.isNullOrEmpty(mExecutor)) {
            mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        
        return mExecutor;
    }

    /**
     * Returns the {@link Listener} for this {@link EPubParser} instance
     * @return The {@link Listener} for this {@link EPubParser} instance
     */
    @SuppressWarnings("unchecked")
    protected Listener getResponseListener() {
        // Returned as a raw Listener; fetchFragment looks it up at delivery time, so a listener
        // set after the fetch started still receives the result.
        return mListener;
    }

    @Nullable
    protected Handler getResponseHandler() {
        // May return null, and fetchFragment then discards the result without notifying anyone.
        return responseHandler;
    }

    @Override
    public void fetchFragment(CFI resource, final T token) throws IOException {
        // The CFI, SFI and String overloads only build a URL and delegate to the URL overload; a
        // MalformedURLException from URL building is thrown to the caller rather than delivered
        // through the listener.
        fetchFragment(getContentURLForResource(resource), token);
    }

    @Override
    public void fetchFragment(SFI resource, T token) throws IOException {
        fetchFragment(getContentURLForResource(resource), token);
    }

    @Override
    public void fetchFragment(String path, T token) throws IOException {
        fetchFragment(getContentURLForResource(path), token);
    }

    @Override
    public URL getContentURLForResource(CFI resource) throws MalformedURLException {
        // The CFI spec is percent-encoded so it can sit as a single path segment.
        String encodedResource = Utils.encodeURIComponent(resource.toSpec());
        String stringURL = "";
        
        // Without an API the URL string stays empty
        API api = getAPI();
        if (!Utils.isNullOrEmpty(api)) {
            String baseURL = api.getBaseURL();
            String epublicanPath = "api/content/";
            stringURL = Uri.parse(baseURL + epublicanPath
                          + (isDecorated() ? EPUBLICAN_LIBRARY_DECORATED : EPUBLICAN_LIBRARY_CORE) + getContentId() + "/"
                          + encodedResource).toString();
        }
        
        URL url = new URL(stringURL);
        Log.i(TAG, "URL: " + url.toString());
        
        return url;
    }

    /**
     * Download the fragment pointed to by the given {@code url} in a background thread and notify the response
     * listener when the download is finished.
     *
     * @param url     The {@link URL} for which to retrieve the fragment (document)
     * @param token   The token handed back to the listener upon the completion (success or failure) of the operation
     */
    @Override
    public void fetchFragment(final URL url, final T token) {
        // Runs the download on the shared pool. Any exception is stored in the wrapper instead of
        // being thrown; a null URL or an empty body gives a wrapper with neither a result nor an
        // exception.
        getThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final ResultWrapper rWrapper = new ResultWrapper();
                
                try {
                    if (!Utils.isNullOrEmpty(url)) {
                        // Perform the actual API call
                        byte[] responseBytes = download(url);
                        
                        if (!Utils.isNullOrEmpty(responseBytes)) {
                            // Decodes the bytes with the platform default charset.
                            String result = new String(responseBytes);
                            rWrapper.setResult(result);
                        }
                    }
                } catch (Exception e) {
                    rWrapper.setException(e);
                }
                
                // Post the result back through the response handler
                Handler responseHandler = getResponseHandler();
                if (responseHandler != null) {
                    // The listener is called on the Handler's thread (the thread that built this
                    // parser), not on the pool thread.
                    responseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Listener responseListener = getResponseListener();
                            if (responseListener != null) {
                                responseListener.onFragmentFetched(rWrapper, token);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns an {@link API} object for use with the specific {@code API}
     * @return an {@link API} object for use with the specific {@code API}
     */
    protected API getAPI() {
        // Protected, so subclasses can supply a different API; download and URL building both go
        // through it.
        return APIManager.getInstance().getAPI(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN);
    }

    /**
     * Returns the data associated with {@code url} as a {@code byte[]}
     *
     * @param url   The {@link URL} for which to perform the download operation
     * @return data associated with {@code url} as a {@code byte[]}
     * @throws IOException if an {@code IOException} is encountered during the transfer of data
     */
     private byte[] download(URL url) throws IOException {
        // Returns an empty array when the URL or API is missing or the status is not 200, and the
        // body bytes otherwise.
        HttpsURLConnection conn = null;
        InputStream inputStream = null;
        API api = getAPI();
        
        if (Utils.isNullOrEmpty(url) || Utils.isNullOrEmpty(api)) {
            return new byte[0];
        }
        
        ByteArrayOutputStream outputData = new ByteArrayOutputStream();
        
        try {
            // The cast requires an HTTPS URL; any other scheme throws ClassCastException, which
            // fetchFragment catches into the wrapper.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            String credentials = api.getUsername() + ":" + api.getPassword();
            // Sends HTTP Basic authentication built from the API username and password; NO_WRAP
            // keeps the Base64 value on one header line.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            inputStream = conn.getInputStream();
            
            int responseCode = conn.getResponseCode();
            
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return new byte[0];
            }
            // Write out the data returned by the API
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // Copies the body in 1024-byte chunks until read reports end of stream.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputData.write(buffer, 0, bytesRead);
            }
            
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // collected data afterwards; disconnect releases the connection.
                outputData.close();
            } catch (IOException ioe) {
                Log.e(TAG, "Error closing connection. ", ioe);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        return outputData.toByteArray();
    }

    @Override
    public URL getContentURLForResource(SFI resource) throws MalformedURLException {
        // Uses toString rather than toSpec, unlike the CFI overload.
        String encodedResource = Utils.encodeURIComponent(resource.toString());
        String stringURL = "";
        
        // Without an API the URL string stays empty
        API api = getAPI();
        if (!Utils.isNullOrEmpty(api)) {
            String baseURL = api.getBaseURL();
            String epublicanPath = "api/content/";
            // Adds a "scripture/" segment before the encoded SFI and a "versecount=0" query
            // parameter; otherwise the URL is built the same way as the CFI form, including the
            // MalformedURLException when no API exists.
            stringURL = Uri.parse(baseURL + epublicanPath
                                  + (isDecorated() ? EPUBLICAN_LIBRARY_DECORATED : EPUBLICAN_LIBRARY_CORE) + getContentId() + "/"
                                  + "scripture/" + encodedResource + "?versecount=0").toString();
        }
        
        URL url = new URL(stringURL);
        Log.i(TAG, "URL: " + url.toString());
        
        return url;
    }
}
