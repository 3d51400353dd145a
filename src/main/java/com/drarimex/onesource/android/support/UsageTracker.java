/*
 * Sends item usage events to the server and opens files by URL. trackUsage enqueues an
 * asynchronous call and ignores both success and failure, so callers never wait and never see
 * errors. openFile hands only the context and URL to FileUtil.openUrl.
 */
package com.drarimex.onesource.android.support;

import android.content.Context;

import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.util.FileUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UsageTracker {


    /**
     * Only context and urlFile are passed on to FileUtil.openUrl.
     */
    public static void openFile(Context context, OpenFileListener listener, String urlFile,
                                String login, String password) {
        FileUtil.openUrl(context, urlFile);
    }

    public static void trackUsage(String itemType,String itemName){
        MainClient.addUsageHistory(itemType,itemName).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Declares no methods; CarouselFragment passes an implementation to openFile.
     */
    public interface OpenFileListener {}
}
