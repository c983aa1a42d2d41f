package cn.synenia.jkf.utils.update;

import app.utils.AppConfig;

import android.content.Context;
import android.util.Log;

import api.ApiCall;
import converter.JsonConverterFactory;
import http.GetRequest;
import http.QueryParam;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public class UpdateChecker {
    private interface UpdateApi{
        @GetRequest("getversion?")
        ApiCall<UpdateInfo> fetchUpdateInfo(@QueryParam("app_id") String appId, @QueryParam("apptype") String appType);
    }
    private static String TAG = "c";
    private UpdateApi api;

    public UpdateChecker(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .c(6000, TimeUnit.SECONDS)
                .e(10000, TimeUnit.SECONDS)
                .d(6000, TimeUnit.SECONDS)
                .a(createLogInterceptor())
                .build();
        // 创建Retrofit实例
        api = new Retrofit.Builder()
                .baseUrl(AppConfig.getServerUrl(context))
                .client(client)
                .a(JsonConverterFactory.create())
                .build()
                .create(UpdateApi.class);
    }

    private HttpLoggingInterceptor createLogInterceptor(){
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor((message)->{
            logMessage(message);
        });
        loggingInterceptor.d(level);
        return loggingInterceptor;
    }

    private static void logMessage(String message) {
        Log.d(TAG, "Http Message:" + message);
    }

    public ApiCall<UpdateInfo> checkUpdate(){
        return api.fetchUpdateInfo(AppConfig.getAppId(),AppConfig.appType);
    }

}
