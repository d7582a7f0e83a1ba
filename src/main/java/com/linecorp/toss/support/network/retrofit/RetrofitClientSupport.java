package com.linecorp.toss.support.network.retrofit;

import com.google.gson.Gson;

import java.util.concurrent.Executor;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

/**
 * Retrofit setting class.
 *
 * @param <T>  the interface type. it uses reflection.
 */
public abstract class RetrofitClientSupport<T> {

    /**
     * This stays null until initApi is called, so subclasses must call it before using api.
     */
    protected T api;

    protected final Executor httpExecutor;

    /**
     * 인스턴스 생성자.
     */
    public RetrofitClientSupport() {
        // With no executor, Retrofit's default executors are kept.
        this(null);
    }

    /**
     * 인스턴스 생성자
     * thread를 지정해주기 위해서 사용됩니다.
     *
     * @param executor thread를 등록해줍니다.
     */
    public RetrofitClientSupport(Executor executor) {
        httpExecutor = executor;
    }

    /**
     * The adapter is built from the overridable create methods below, then the proxy for the
     * interface is created.
     */
    protected void initApi(Class<T> apiServiceProvider, String endPoint) {
        api = createRestAdapterBuilder(endPoint).build().create(apiServiceProvider);
    }

    protected RestAdapter.Builder createRestAdapterBuilder(String endPoint) {

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setClient(createClient())
                .setEndpoint(endPoint)
                .setConverter(createConverter()) // custom GSON Converter
                .setRequestInterceptor(createRequestInterceptor())
                .setErrorHandler(createErrorHandler());
        // A given executor runs the HTTP calls, while callbacks are delivered on the Android main
        // thread.
        if (httpExecutor != null) {
            builder.setExecutors(httpExecutor, new MainThreadExecutor());
        }

        return builder;
    }

    /**
     * api call log를 남길 것인지 override해서 처리합니다.
     *
     * @return api call log를 남길 것인지의 값
     */
    protected boolean needLog() {
        return true;
    }

    /**
     * This is a hook for subclasses. The defaults are a plain OkClient, SafetyGsonConverter with
     * UTF-8, no interceptor, and the default error handler.
     */
    protected Client createClient() {
        return new OkClient();
    }

    protected Converter createConverter() {
        return new SafetyGsonConverter(new Gson(), "UTF-8");
    }

    protected RequestInterceptor createRequestInterceptor() {
        return RequestInterceptor.NONE;
    }

    protected ErrorHandler createErrorHandler() {
        return ErrorHandler.DEFAULT;
    }

}
