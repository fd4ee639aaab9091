/*
 * Keeps a process-wide table of API endpoints and resolves one by API type and environment. The
 * single instance is built lazily and filled with defaults for each of the seven API types in
 * development, test and production, 21 entries in all. getAPI without an environment reads
 * EnvironmentManager's current environment on every call, so switching the environment there
 * changes later lookups. setAPI replaces the entry for a type and environment pair, which keeps at
 * most one entry per pair.
 */
package com.ixnonia.android.common;

import java.util.ArrayList;
import java.util.List;

public class APIManager {
    /**
     * Volatile so a reference written by one thread is visible to the unsynchronized first check
     * in getInstance; the second check inside the lock stops two threads from both creating an
     * instance.
     */
    private static volatile APIManager sInstance;

    /**
     * Entries are searched in list order and the first match wins, so one entry per type and
     * environment pair holds only while additions go through setAPI or setupDefaults.
     */
    private List<API> mAPIModels = new ArrayList<>();

    private APIManager() {

    }

    public static APIManager getInstance() {
        if (sInstance == null) {
            synchronized (APIManager.class) {
                if (sInstance == null) {
                    sInstance = new APIManager();
                    sInstance.setupDefaults();
                }
            }
        }
        return sInstance;
    }

    /**
     * Adds three entries per API type, one each for development, test and production; there are
     * none for stage, alpha or beta, so lookups for those environments return null. The user and
     * SOA base entries give development and test the same base URL.
     */
    private void setupDefaults() {
        //Content Platform Epublican Development
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN, EnvironmentManager.EnvironmentType.DEVELOPMENT,
                "https://epublicanapi.dev.publisher.example/epublican/v1/"));

        //Content Platform Epublican Test
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN, EnvironmentManager.EnvironmentType.TEST,
                "https://epublicanapi.stage.publisher.example/epublican/v1/"));

        //Content Platform Epublican Production
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_EPUBLICAN, EnvironmentManager.EnvironmentType.PRODUCTION,
                "https://content-epublicanapi.publisher.example/epublican/v1/"));

        //Annotation API Development
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_ANNOTATION, EnvironmentManager.EnvironmentType.DEVELOPMENT,
                "https://annotationsapi.dev.publisher.example/annotation/v2/"));

        //Annotation API Test
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_ANNOTATION, EnvironmentManager.EnvironmentType.TEST,
                "https://annotationsapi.stage.publisher.example/annotation/v2/"));

        //Annotation API Production
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_ANNOTATION, EnvironmentManager.EnvironmentType.PRODUCTION,
                "https://content-annotationsapi.publisher.example/annotation/v2/"));

        //Product API Development
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_PRODUCT, EnvironmentManager.EnvironmentType.DEVELOPMENT,
                "https://dev-content-catalog.publisher.example/v2/"));

        //Product API Test
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_PRODUCT, EnvironmentManager.EnvironmentType.TEST,
                "https://test-content-catalog.publisher.example/v2/"));

        //Product API Production
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_PRODUCT, EnvironmentManager.EnvironmentType.PRODUCTION,
                "https://content-catalog.publisher.example/v2/"));

        //Content Platform Xcite Development
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_XCITE, EnvironmentManager.EnvironmentType.DEVELOPMENT,
                "https://dev-content-xcite.publisher.example/v1/"));

        //Content Platform Xcite Test
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_XCITE, EnvironmentManager.EnvironmentType.TEST,
                "https://test-content-xcite.publisher.example/v1/"));

        //Content Platform Xcite Production
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_XCITE, EnvironmentManager.EnvironmentType.PRODUCTION,
                "https://content-xcite.publisher.example/v1/"));

        //Content Platform Full Text Search Development
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_FULL_TEXT_SEARCH, EnvironmentManager.EnvironmentType.DEVELOPMENT,
                "https://dev-content-search.publisher.example/v1/"));

        //Content Platform Full Text Search Test
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_FULL_TEXT_SEARCH, EnvironmentManager.EnvironmentType.TEST,
                "https://test-content-search.publisher.example/v1/"));

        //Content Platform Full Text Search Production
        mAPIModels.add(new API(API.APIType.API_LW_CONTENT_PLATFORM_FULL_TEXT_SEARCH, EnvironmentManager.EnvironmentType.PRODUCTION,
                "https://content-search.publisher.example/v1/"));

        //User API Development
        mAPIModels.add(new API(API.APIType.API_WS_USER, EnvironmentManager.EnvironmentType.DEVELOPMENT,
                "https://dev.bibleapp.example/api/v1/users/"));

        //User API Test
        mAPIModels.add(new API(API.APIType.API_WS_USER, EnvironmentManager.EnvironmentType.TEST,
                "https://dev.bibleapp.example/api/v1/users/"));

        //User API Production
        mAPIModels.add(new API(API.APIType.API_WS_USER, EnvironmentManager.EnvironmentType.PRODUCTION,
                "https://www.bibleapp.example/api/v1/users/"));

        //SOA Base Development
        mAPIModels.add(new API(API.APIType.API_LW_SOA_BASE, EnvironmentManager.EnvironmentType.DEVELOPMENT,
                "https://apitest.publisher.example/"));

        //SOA Base Test
        mAPIModels.add(new API(API.APIType.API_LW_SOA_BASE, EnvironmentManager.EnvironmentType.TEST,
                "https://apitest.publisher.example/"));

        //SOA Base Production
        mAPIModels.add(new API(API.APIType.API_LW_SOA_BASE, EnvironmentManager.EnvironmentType.PRODUCTION,
                "https://api.publisher.example/"));
    }

    /**
     * Uses whatever environment EnvironmentManager holds at call time, which is production unless
     * it was changed.
     */
    public API getAPI(API.APIType APIType) {
        return getAPI(APIType, EnvironmentManager.getInstance().getCurrentEnvironmentType());
    }

    /**
     * Linear scan that returns the stored object itself, so changing its base URL or credentials
     * changes it for every later caller; returns null when no entry matches.
     */
    public API getAPI(API.APIType APIType, EnvironmentManager.EnvironmentType environmentType) {
        API APIModel = null;
        for (API api : mAPIModels) {
            // Enum constants are compared by identity, so a null type or environment matches
            // nothing and the method returns null.
            if (api.getAPIType() == APIType && api.getEnvironmentType() == environmentType) {
                APIModel = api;
                break;
            }
        }
        return APIModel;
    }

    /**
     * A null argument is ignored. Otherwise any entry with the same type and environment is
     * removed and the new one appended, so the count stays the same; for example, replacing the
     * test product entry keeps 21 entries, with the new one moved to the end.
     */
    public void setAPI(API api) {
        if (api == null) {
            return;
        }
        API apiModel = null;
        for (API existingAPI : mAPIModels) {
            if (existingAPI.getAPIType() == api.getAPIType() && existingAPI.getEnvironmentType() == api.getEnvironmentType()) {
                apiModel = existingAPI;
                break;
            }
        }
        if (apiModel != null) {
            mAPIModels.remove(apiModel);
        }
        mAPIModels.add(api);
    }
}
