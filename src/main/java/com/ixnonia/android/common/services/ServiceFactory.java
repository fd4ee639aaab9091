/*
 * Builds Retrofit REST clients, one per backend service interface. Each method looks up an API
 * entry from APIManager by type, uses its base URL as the endpoint and attaches an
 * APIRequestInterceptor for Basic auth. It then picks a converter: Gson with EpochDateAdapter
 * registered for Date fields on JSON services, or Simple XML for XML services, with a Persister
 * carrying custom transformers where types need them. Every call builds a fresh adapter, so
 * nothing is cached or shared between services.
 */
package com.ixnonia.android.common.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnonia.android.common.API;
import com.ixnonia.android.common.APIManager;
import com.ixnonia.android.common.services.annotation.AnnotationService;
import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.common.services.annotation.model.CustomDateTransformer;
import com.ixnonia.android.common.services.annotation.model.CustomHighlightTransformer;
import com.ixnonia.android.common.services.product.ProductService;
import com.ixnonia.android.common.services.user.UsageTokenService;
import com.ixnonia.android.common.services.user.UsageTokenServiceWS;
import com.ixnonia.android.common.services.user.UserService;
import com.ixnonia.android.common.services.user.model.CustomContentTypeTransformer;
import com.ixnonia.android.common.services.user.model.CustomLicenseTypeTransformer;
import com.ixnonia.android.common.services.user.model.License;
import com.mobprofs.retrofit.converters.SimpleXmlConverter;
import com.squareup.okhttp.OkHttpClient;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ServiceFactory {
    /**
     * Only this service is given the OkHttp client with 60-second timeouts; every other method
     * here leaves the client to Retrofit's default.
     */
    public static ProductService createProductService() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new EpochDateAdapter())
                .create();
        // getAPI must return an entry for this type, because getBaseURL is called on it directly.
        API api = APIManager.getInstance().getAPI(API.APIType.API_LW_CONTENT_PLATFORM_PRODUCT);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(api.getBaseURL())
                .setRequestInterceptor(new APIRequestInterceptor(api))
                .setConverter(new GsonConverter(gson))
                .setClient(getOkHttpClient(60))
                .build();

        return restAdapter.create(ProductService.class);
    }

    /**
     * Uses the same API entry as createUsageTokenService, but registers no custom transformers, so
     * Date and enum values are left to Simple XML's own handling.
     */
    public static UserService createUserService() {
        API api = APIManager.getInstance().getAPI(API.APIType.API_LW_SOA_BASE);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(api.getBaseURL())
                .setRequestInterceptor(new APIRequestInterceptor(api))
                .setConverter(new SimpleXmlConverter())
                .build();

        return restAdapter.create(UserService.class);
    }


    /**
     * Returns the same UserService interface as createUserService, but against the API_WS_USER
     * entry and with JSON, so the caller picks the backend by choosing which factory method to
     * call.
     */
    public static UserService createWSUserService() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new EpochDateAdapter())
                .create();

        API api = APIManager.getInstance().getAPI(API.APIType.API_WS_USER);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(api.getBaseURL())
                .setRequestInterceptor(new APIRequestInterceptor(api))
                .setConverter(new GsonConverter(gson))
                .build();

        return restAdapter.create(UserService.class);
    }

    public static UsageTokenService createUsageTokenService() {
        API api = APIManager.getInstance().getAPI(API.APIType.API_LW_SOA_BASE);

        // The matcher makes Simple XML convert Date, LicenseType and ContentType values through
        // these transformers whenever it reads or writes them.
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, new CustomDateTransformer());
        matcher.bind(License.LicenseType.class, new CustomLicenseTypeTransformer());
        matcher.bind(License.ContentType.class, new CustomContentTypeTransformer());

        Persister persister = new Persister(matcher);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(api.getBaseURL())
                .setRequestInterceptor(new APIRequestInterceptor(api))
                .setConverter(new SimpleXmlConverter(persister))
                .build();

        return restAdapter.create(UsageTokenService.class);
    }

    /**
     * JSON counterpart of createUsageTokenService, with its own interface and the API_WS_USER
     * entry.
     */
    public static UsageTokenServiceWS createWSUsageTokenService() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new EpochDateAdapter())
                .create();

        API api = APIManager.getInstance().getAPI(API.APIType.API_WS_USER);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(api.getBaseURL())
                .setRequestInterceptor(new APIRequestInterceptor(api))
                .setConverter(new GsonConverter(gson))
                .build();

        return restAdapter.create(UsageTokenServiceWS.class);
    }

    public static AnnotationService createAnnotationService() {

        API api = APIManager.getInstance().getAPI(API.APIType.API_LW_CONTENT_PLATFORM_ANNOTATION);

        RegistryMatcher matcher = new RegistryMatcher();

        // Date and HighlightColor values in annotation XML pass through these transformers in both
        // directions.
        matcher.bind(Date.class, new CustomDateTransformer());
        matcher.bind(Annotation.HighlightColor.class, new CustomHighlightTransformer());
        Persister persister = new Persister(matcher);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(api.getBaseURL())
                .setRequestInterceptor(new APIRequestInterceptor(api))
                .setConverter(new SimpleXmlConverter(persister))
                .build();

        return restAdapter.create(AnnotationService.class);
    }

    /**
     * Applies the same limit, in seconds, to connecting, reading and writing.
     */
    private static OkClient getOkHttpClient(long secondsToTimeout) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(secondsToTimeout, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(secondsToTimeout, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(secondsToTimeout, TimeUnit.SECONDS);

        return new OkClient(okHttpClient);
    }
}
