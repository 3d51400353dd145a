/*
 * Builds Retrofit calls for sign-in and account discovery and returns them unexecuted, so callers
 * choose whether to run them synchronously or enqueue them. Each public method picks a base URL,
 * either the portal or the user's company, and then goes through create. MainClient and
 * SettingsClient also use create, so all three share one Retrofit per base URL. Instance calls
 * read the company from User.getInstance() each time they are built, so the company must be set
 * before checkLogin, loginEmailToken or checkLoginSSO.
 */
package com.drarimex.onesource.android.restclient;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.responses.CheckSSOResponse;
import com.drarimex.onesource.android.restclient.responses.UserResponse;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sign-in calls. Those spanning all instances go to the central portal (setting "portal_url"),
 * the others to the company instance of the user (User.getCompany()).
 */
public class LoginClient {

    /**
     * Cache of Retrofit objects keyed by base URL. Nothing removes entries, so each distinct
     * portal or company address stays cached for the life of the process. It is reached only
     * through the synchronized create, because HashMap itself is not thread-safe.
     */
    private static final Map<String, Retrofit> retrofits = new HashMap<>();

    interface Api {
        @FormUrlEncoded
        @POST("api/lostPasswordAllInstances")
        Call<ResponseBody> lostPasswordAllInstances(@Field("email") String email);

        @GET("api/checkSsoEmail")
        Call<CheckSSOResponse> checkSsoEmail(@Query("email") String email);

        @FormUrlEncoded
        @POST("api/checkLoginAllInstances")
        Call<ResponseBody> checkLoginAllInstances(@Field("email") String email, @Field("password") String password);

        @FormUrlEncoded
        @POST("api/checkLoginAllInstancesSSO")
        Call<ResponseBody> checkLoginAllInstancesSSO(@Field("email") String email, @Field("hash1") String hash1, @Field("hash2") String hash2);

        @GET("api/guestAccess")
        Call<UserResponse> guestAccess();

        @GET("api/getCompanyConfig")
        Call<ResponseBody> getCompanyConfig(@Query("host") String host);

        @FormUrlEncoded
        @POST("api/checkLogin")
        Call<UserResponse> checkLogin(@Field("email") String email, @Field("password") String password);

        @FormUrlEncoded
        @POST("api/loginEmailToken")
        Call<UserResponse> loginEmailToken(@Field("email") String email, @Field("token") String token);

        @FormUrlEncoded
        @POST("api/checkLoginSSO")
        Call<UserResponse> checkLoginSSO(@Field("email") String email, @Field("hash1") String hash1, @Field("hash2") String hash2);
    }

    /**
     * The central portal address: the plain pref "portal_url" if set, else R.string.portal_url.
     */
    public static String getPortalUrl() {
        return MyApplication.instance.appPrefs.getString("portal_url",
                MyApplication.instance.getString(R.string.portal_url));
    }

    static synchronized <T> T create(String baseUrl, Class<T> api) {
        Retrofit retrofit = retrofits.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofits.put(baseUrl, retrofit);
        }
        return retrofit.create(api);
    }

    /**
     * Looks the portal address up again on every call, so a changed "portal_url" pref takes effect
     * for the next call and gets its own cache entry.
     */
    private static Api portal() {
        return create(getPortalUrl(), Api.class);
    }

    /**
     * The company value is used directly as the base URL, so it must be a full URL. It is read on
     * each call, so a change of company applies to the next call built.
     */
    private static Api instance() {
        return create(User.getInstance().getCompany(), Api.class);
    }

    public static Call<ResponseBody> lostPasswordAllInstances(String email) {
        return portal().lostPasswordAllInstances(email);
    }

    public static Call<CheckSSOResponse> checkSsoEmail(String email) {
        return portal().checkSsoEmail(email);
    }

    public static Call<ResponseBody> checkLoginAllInstances(String email, String password) {
        return portal().checkLoginAllInstances(email, password);
    }

    public static Call<ResponseBody> checkLoginAllInstancesSSO(String email, String hash1, String hash2) {
        return portal().checkLoginAllInstancesSSO(email, hash1, hash2);
    }

    public static Call<UserResponse> guestAccess() {
        return portal().guestAccess();
    }

    public static Call<ResponseBody> getCompanyConfig(String host) {
        return portal().getCompanyConfig(host);
    }

    public static Call<UserResponse> checkLogin(String email, String password) {
        return instance().checkLogin(email, password);
    }

    public static Call<UserResponse> loginEmailToken(String email, String token) {
        return instance().loginEmailToken(email, token);
    }

    public static Call<UserResponse> checkLoginSSO(String email, String hash1, String hash2) {
        return instance().checkLoginSSO(email, hash1, hash2);
    }
}
