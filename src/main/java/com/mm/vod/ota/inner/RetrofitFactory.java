/*
 * Lazily builds one Retrofit whose OkHttp client has the default timeouts and an interceptor. For
 * each request, the interceptor rewrites the scheme, host and port to the config's current host
 * and steps on through OtaConfig.next() when the connection fails. next() moves the config's
 * shared index, so the host that finally answers stays current for later requests.
 * OtaManager.install() must have run first, because the config is read both here and on every
 * call.
 */
package com.mm.vod.ota.inner;

import com.mm.vod.ota.OtaManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the ota apis. A request goes to the current host of the config and, when that host
 * can't be reached, on to the next ones, each host once.
 */
public final class RetrofitFactory {

    private static RetrofitFactory instance;

    private final Retrofit retrofit;

    private RetrofitFactory() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(OtaDefaultConfig.DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(OtaDefaultConfig.DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        HostProvider hostProvider = OtaManager.getConfig();
                        // The loop ends when next() comes back to this string. For hosts A,B: A
                        // fails, next gives B, B fails, next gives A, which equals first, so the
                        // last IOException is thrown. The comparison is by string, so a repeated
                        // entry such as A,A,B stops the loop before B is tried.
                        String first = hostProvider.host();
                        String host = first;
                        while (true) {
                            try {
                                return chain.proceed(withHost(chain.request(), host));
                            } catch (IOException e) {
                                OtaLogger.w("host %s can't be reached: %s", host, e.getMessage());
                                host = hostProvider.next();
                                if (host.equals(first)) {
                                    throw e;
                                }
                            }
                        }
                    }
                })
                .build();
        // The base host only shapes the path, because the interceptor replaces the scheme, host
        // and port on every call; a later setHost therefore still takes effect.
        retrofit = new Retrofit.Builder()
                .baseUrl(OtaManager.getConfig().host())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    private static Request withHost(Request request, String host) {
        HttpUrl url = HttpUrl.get(host);
        return request.newBuilder().url(request.url().newBuilder()
                .scheme(url.scheme()).host(url.host()).port(url.port()).build()).build();
    }

    /**
     * Synchronized so that concurrent first calls build only one Retrofit.
     */
    public static synchronized RetrofitFactory getInstance() {
        if (null == instance) {
            instance = new RetrofitFactory();
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
