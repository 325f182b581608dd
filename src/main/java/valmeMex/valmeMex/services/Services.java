/*
 * Builds one Retrofit client for the shortcut-info endpoint. Every request passes through an
 * OkHttp interceptor before it is sent. The client is built with a fixed prefix, and
 * withCurrentBaseUrl swaps that prefix for the current base URL on each call.
 */
package valmeMex.valmeMex.services;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;

/**
 * The server's API. The base URL is the setting valmeMex.apiBaseUrl, read on every request.
 */
public final class Services {

    /**
     * Computed once when the class loads. It is the prefix withCurrentBaseUrl looks for, so a host
     * that changes later shows up only through the fallback in withCurrentBaseUrl.
     */
    private static final String DEFAULT_BASE_URL = MainActivity.getAppSheetHost() + "/";

    public static final AppSheetService APPSHEET = new Retrofit.Builder()
            .baseUrl(DEFAULT_BASE_URL)
            .client(new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(withCurrentBaseUrl(chain.request())))
                    .build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AppSheetService.class);

    private Services() {
    }

    public interface AppSheetService {
        @GET("api/shortcutinfo/{appGuid}")
        Call<AppSheetShortcutInfo> getShortcutInfo(@Path("appGuid") String appGuid);
    }

    /** Swaps the default base URL at the start of the request URL for the current setting. */
    private static Request withCurrentBaseUrl(Request request) {
        String baseUrl = System.getProperty("valmeMex.apiBaseUrl", MainActivity.getAppSheetHost());
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        String url = request.url().toString();
        if (baseUrl.equals(DEFAULT_BASE_URL) || !url.startsWith(DEFAULT_BASE_URL)) {
            return request;
        }
        return request.newBuilder()
                .url(HttpUrl.get(baseUrl + url.substring(DEFAULT_BASE_URL.length())))
                .build();
    }
}
