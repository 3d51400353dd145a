/*
 * Builds unexecuted Retrofit calls that read and update the user's profile, notification channels
 * and photo, and that send test or batch notifications. Every call goes to the company base URL
 * taken from User.getInstance() when the call is built. Unlike MainClient, callers pass the token
 * explicitly. Retrofit objects come from the cache shared through LoginClient.create.
 */
package com.drarimex.onesource.android.restclient;

import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.responses.UserResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Profile and notification settings of the signed-in user, on the user's company instance.
 */
public class SettingsClient {

    /**
     * Form posts put the token in the body, while the multipart photo upload carries it in the URL
     * instead.
     */
    interface Api {
        @GET("api/getSettingsUser")
        Call<UserResponse> getSettingsUser(@Query("token") String token, @Query("email") String email);

        @FormUrlEncoded
        @POST("api/updateSettingsUser")
        Call<ResponseBody> updateSettingsUser(@Field("token") String token, @Field("firstName") String firstName,
                                              @Field("lastName") String lastName, @Field("Position") String position,
                                              @Field("BU") String bu, @Field("Phone") String phone);

        /**
         * channels is sent as a single string, and its format is left to the caller.
         */
        @FormUrlEncoded
        @POST("api/updateNotificationsPrefs")
        Call<ResponseBody> updateNotificationsPrefs(@Field("token") String token, @Field("NotificationChannels") String channels);

        /**
         * The body holds only the photo part, so the token has to ride in the query string.
         */
        @Multipart
        @POST("api/updatePhotoUser")
        Call<ResponseBody> updatePhotoUser(@Query("token") String token, @Part MultipartBody.Part photo);

        @FormUrlEncoded
        @POST("api/createPushNotification")
        Call<ResponseBody> createPushNotification(@Field("token") String token, @Field("email") String email,
                                                  @Field(value = "message", encoded = true) String message);

        /**
         * The argument order is email then token, the reverse of the other methods here, so
         * callers must not swap them.
         */
        @FormUrlEncoded
        @POST("api/sendNotificationBatch")
        Call<ResponseBody> sendNotificationBatch(@Field("email") String email, @Field("token") String token, @Field("url") String url);
    }

    private static Api instance() {
        return LoginClient.create(User.getInstance().getCompany(), Api.class);
    }

    public static Call<UserResponse> getSettingsUser(String token, String email) {
        return instance().getSettingsUser(token, email);
    }

    public static Call<ResponseBody> updateSettingsUser(String token, String firstName, String lastName,
                                                        String position, String bu, String phone) {
        return instance().updateSettingsUser(token, firstName, lastName, position, bu, phone);
    }

    public static Call<ResponseBody> updateNotificationsPrefs(String token, String channels) {
        return instance().updateNotificationsPrefs(token, channels);
    }

    public static Call<ResponseBody> updatePhotoUser(String token, File photo) {
        // Wraps the file as one part named "photo" with the file's own name. It is always labelled
        // image/jpeg, whatever the file's real format. OkHttp reads the file only when the body is
        // written, so it must still exist when the call executes.
        MultipartBody.Part part = MultipartBody.Part.createFormData("photo", photo.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), photo));
        return instance().updatePhotoUser(token, part);
    }

    public static Call<ResponseBody> createPushNotification(String token, String email) throws UnsupportedEncodingException {
        String message = URLEncoder.encode("Test notification for " + email, "UTF-8");
        return instance().createPushNotification(token, email, message);
    }

    public static Call<ResponseBody> sendNotificationBatch(String email, String token, String url) {
        return instance().sendNotificationBatch(email, token, url);
    }
}
