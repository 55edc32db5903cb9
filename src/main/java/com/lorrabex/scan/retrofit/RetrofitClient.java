/*
 * Lazily builds one shared ApiService on first use. It uses Gson to turn JSON into beans and
 * RxJava 2 adapters so that calls return Observables.
 */
package com.lorrabex.scan.retrofit;

import com.lorrabex.scan.App;
import com.lorrabex.scan.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the API once, against the server that the setting api_base_url names. */
public class RetrofitClient {
    private static ApiService sApi;

    /**
     * synchronized, so two first callers cannot build two clients. The base URL is read only on
     * the first call, through App.getInstance, which requires App.onCreate to have run.
     */
    public static synchronized ApiService getApi() {
        if (sApi == null) {
            sApi = new Retrofit.Builder()
                    .baseUrl(App.getInstance().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(ApiService.class);
        }
        return sApi;
    }
}
