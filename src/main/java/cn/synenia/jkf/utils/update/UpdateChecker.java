/*
 * Builds a Retrofit client for the version endpoint on the configured server and returns the
 * request for the latest release as an unexecuted Call. The OkHttp client times out after 6 s to
 * connect or write and after 10 s to read. It logs full request and response bodies to logcat at
 * debug level.
 */
package cn.synenia.jkf.utils.update;

import app.utils.AppConfig;

import android.content.Context;
import android.util.Log;


import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class UpdateChecker {
    private interface UpdateApi{
        /**
         * The query parameters app_id and apptype are appended to this relative path, and Gson
         * maps the JSON response onto UpdateInfo.
         */
        @GET("getversion?")
        Call<UpdateInfo> fetchUpdateInfo(@Query("app_id") String appId, @Query("apptype") String appType);
    }
    private static String TAG = "c";
    private UpdateApi api;

    public UpdateChecker(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(6000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(6000, TimeUnit.MILLISECONDS)
                .addInterceptor(createLogInterceptor())
                .build();
        // 创建Retrofit实例
        api = new Retrofit.Builder()
                .baseUrl(AppConfig.getServerUrl(context))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UpdateApi.class);
    }

    private HttpLoggingInterceptor createLogInterceptor(){
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor((message)->{
            logMessage(message);
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return loggingInterceptor;
    }

    private static void logMessage(String message) {
        Log.d(TAG, "Http Message:" + message);
    }

    /**
     * The caller must execute or enqueue the returned Call. A Call runs only once, so a retry
     * needs another checkUpdate.
     */
    public Call<UpdateInfo> checkUpdate(){
        return api.fetchUpdateInfo(AppConfig.getAppId(),AppConfig.appType);
    }

}
