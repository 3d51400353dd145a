package com.drarimex.onesource.android.support;

import android.content.Context;

import com.drarimex.onesource.android.restclient.MainClient;
import com.drarimex.onesource.android.util.FileUtil;

import g.e0;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UsageTracker {


    public static void openFile(Context context, OpenFileListener listener, String urlFile,
                                String login, String password) {
        FileUtil.openUrl(context, urlFile);
    }

    public static void trackUsage(String itemType,String itemName){
        MainClient.addUsageHistory(itemType,itemName).enqueue(new Callback<e0>() {
            @Override
            public void onResponse(Call<e0> call, Response<e0> response) {
            }

            @Override
            public void onFailure(Call<e0> call, Throwable t) {
            }
        });
    }

    public interface OpenFileListener {}
}
