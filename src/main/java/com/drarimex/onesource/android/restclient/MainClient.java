/*
 * Wraps the endpoints of the user's company instance as unexecuted Retrofit calls. Most methods
 * fill the token parameter from User.getInstance(), so callers pass only the item-specific
 * arguments. The two survey lookups take the token as an argument instead. The portal survey call
 * and both inject calls go to the portal address rather than the company. Base URLs come from
 * LoginClient.create, so this class shares its Retrofit cache. The user singleton is read when
 * each Call is built, not when it runs, so the company and token must be set first.
 */
package com.drarimex.onesource.android.restclient;

import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.responses.AppsResponse;
import com.drarimex.onesource.android.restclient.responses.CarouselResponse;
import com.drarimex.onesource.android.restclient.responses.CategoryResponse;
import com.drarimex.onesource.android.restclient.responses.ContactsResponse;
import com.drarimex.onesource.android.restclient.responses.ContentResponse;
import com.drarimex.onesource.android.restclient.responses.DocumentsResponse;
import com.drarimex.onesource.android.restclient.responses.FeaturedLinksResponse;
import com.drarimex.onesource.android.restclient.responses.HomeCarouselResponse;
import com.drarimex.onesource.android.restclient.responses.MenuItemsResponse;
import com.drarimex.onesource.android.restclient.responses.NewsResponse;
import com.drarimex.onesource.android.restclient.responses.RSSResponse;
import com.drarimex.onesource.android.restclient.responses.ReportsResponse;
import com.drarimex.onesource.android.restclient.responses.SPConfigResponse;
import com.drarimex.onesource.android.restclient.responses.ServiceCatalogResponse;
import com.drarimex.onesource.android.restclient.responses.ServiceCategoryResponse;
import com.drarimex.onesource.android.restclient.responses.SurveyResponse;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Calls to the company instance of the signed-in user (User.getCompany()), carrying the user's token.
 */
public class MainClient {

    /**
     * Each method returns a Call typed by the JSON wrapper its reply is parsed into. Methods typed
     * ResponseBody, such as logout or getChatBot, hand back the raw body unparsed. The token
     * travels in the query string for GETs and in the form body for POSTs.
     */
    interface Api {
        @GET("api/getLeftMenuContent")
        Call<MenuItemsResponse> getLeftMenuContent(@Query("token") String token);

        @GET("api/getSurveyForUserToken")
        Call<SurveyResponse> getSurveyForUserToken(@Query("token") String token);

        @GET("api/getSurveyForUserTokenUs")
        Call<SurveyResponse> getSurveyForUserTokenUs(@Query("token") String token);

        @FormUrlEncoded
        @POST("api/declineSurvey")
        Call<ResponseBody> declineSurvey(@Field("token") String token, @Field("surveyId") String surveyId);

        @GET("api/getHomeSlider")
        Call<HomeCarouselResponse> getHomeSlider(@Query("token") String token);

        @FormUrlEncoded
        @POST("api/logout")
        Call<ResponseBody> logout(@Field("token") String token);

        @GET("api/getSharePointConfiguration")
        Call<SPConfigResponse> getSharePointConfiguration(@Query("token") String token);

        @FormUrlEncoded
        @POST("api/addUsageHistory")
        Call<ResponseBody> addUsageHistory(@Field("token") String token, @Field("itemType") String itemType, @Field("itemName") String itemName);

        @FormUrlEncoded
        @POST("api/storeNewUserFeedback")
        Call<ResponseBody> storeNewUserFeedback(@Field("token") String token, @Field("section") String section, @Field("title") String title,
                                                @Field("value") String value, @Field("text") String text);

        @GET("api/getApps")
        Call<AppsResponse> getApps(@Query("token") String token);

        @GET("api/getCarouselContent")
        Call<CarouselResponse> getCarouselContent(@Query("token") String token, @Query("carouselId") String carouselId);

        @GET("api/getContacts")
        Call<ContactsResponse> getContacts(@Query("token") String token);

        @GET("api/getDocuments")
        Call<DocumentsResponse> getDocuments(@Query("token") String token);

        @GET("api/getFeaturedLinks")
        Call<FeaturedLinksResponse> getFeaturedLinks(@Query("token") String token);

        @GET("api/getChatBot")
        Call<ResponseBody> getChatBot(@Query("token") String token);

        @GET("api/getFeedCategories")
        Call<CategoryResponse> getFeedCategories(@Query("token") String token);

        @GET("api/getNewsFeed")
        Call<NewsResponse> getNewsFeed(@Query("token") String token, @Query("category") String category);

        @GET("api/getReports")
        Call<ReportsResponse> getReports(@Query("token") String token);

        @GET("api/getRoadMapCategories")
        Call<CategoryResponse> getRoadMapCategories(@Query("token") String token);

        @GET("api/getTimelineCategories")
        Call<CategoryResponse> getTimelineCategories(@Query("token") String token);

        @GET("api/getRSSContent")
        Call<RSSResponse> getRSSContent(@Query("token") String token);

        @GET("api/getServiceCatalogCat")
        Call<ServiceCategoryResponse> getServiceCatalogCat(@Query("token") String token);

        @GET("api/getServiceCatalogCatDetails")
        Call<ServiceCatalogResponse> getServiceCatalogCatDetails(@Query("token") String token, @Query("family") String family);

        @GET("api/getServiceCatalogCatProductDetails")
        Call<ContentResponse> getServiceCatalogCatProductDetails(@Query("token") String token, @Query("id") String id);

        @GET
        Call<ResponseBody> get(@Url String url);
    }

    /**
     * Rebuilds the proxy on every call from the current company, so it follows a company switch
     * without any reset.
     */
    private static Api instance() {
        return LoginClient.create(User.getInstance().getCompany(), Api.class);
    }

    /**
     * Read when the Call is built, so a token stored later is not seen by Calls already made.
     * Retrofit leaves out a null query or field value, so a missing token is sent as no parameter
     * at all rather than as an empty one.
     */
    private static String token() {
        return User.getInstance().getToken();
    }

    public static Call<MenuItemsResponse> getLeftMenuContent() {
        return instance().getLeftMenuContent(token());
    }

    /**
     * Unlike most methods here, it sends the caller's token rather than token(), while the base
     * URL still comes from the user's company.
     */
    public static Call<SurveyResponse> getSurveyForUserToken(String token) {
        return instance().getSurveyForUserToken(token);
    }

    /**
     * Used when no company instance is known: asks the central portal.
     */
    public static Call<SurveyResponse> getSurveyForUserTokenUs(String token) {
        // Built on the portal base URL, whose cached Retrofit is shared with LoginClient's portal
        // calls.
        return LoginClient.create(LoginClient.getPortalUrl(), Api.class).getSurveyForUserTokenUs(token);
    }

    /**
     * surveyId goes as a form field next to the user's token.
     */
    public static Call<ResponseBody> declineSurvey(String surveyId) {
        return instance().declineSurvey(token(), surveyId);
    }

    public static Call<HomeCarouselResponse> getHomeSlider() {
        return instance().getHomeSlider(token());
    }

    public static Call<ResponseBody> logout() {
        return instance().logout(token());
    }

    public static Call<SPConfigResponse> getSharePointConfiguration() {
        return instance().getSharePointConfiguration(token());
    }

    /**
     * itemType and itemName are sent unchanged as form fields, with Retrofit doing the URL
     * encoding.
     */
    public static Call<ResponseBody> addUsageHistory(String itemType, String itemName) {
        return instance().addUsageHistory(token(), itemType, itemName);
    }

    /**
     * The four values are sent as separate form fields, and any that are null are left out rather
     * than sent empty.
     */
    public static Call<ResponseBody> storeNewUserFeedback(String section, String title, String value, String text) {
        return instance().storeNewUserFeedback(token(), section, title, value, text);
    }

    public static Call<AppsResponse> getApps() {
        return instance().getApps(token());
    }

    /**
     * carouselId is added to the query string next to the token.
     */
    public static Call<CarouselResponse> getCarouselContent(String carouselId) {
        return instance().getCarouselContent(token(), carouselId);
    }

    public static Call<ContactsResponse> getContacts() {
        return instance().getContacts(token());
    }

    public static Call<DocumentsResponse> getDocuments() {
        return instance().getDocuments(token());
    }

    public static Call<FeaturedLinksResponse> getFeaturedLinks() {
        return instance().getFeaturedLinks(token());
    }

    public static Call<ResponseBody> getChatBot() {
        return instance().getChatBot(token());
    }

    public static Call<CategoryResponse> getFeedCategories() {
        return instance().getFeedCategories(token());
    }

    /**
     * A null category leaves the category parameter out of the query.
     */
    public static Call<NewsResponse> getNewsFeed(String category) {
        return instance().getNewsFeed(token(), category);
    }

    public static Call<ReportsResponse> getReports() {
        return instance().getReports(token());
    }

    public static Call<CategoryResponse> getRoadMapCategories() {
        return instance().getRoadMapCategories(token());
    }

    public static Call<CategoryResponse> getTimelineCategories() {
        return instance().getTimelineCategories(token());
    }

    public static Call<RSSResponse> getRSSContent() {
        return instance().getRSSContent(token());
    }

    public static Call<ServiceCategoryResponse> getServiceCatalogCat() {
        return instance().getServiceCatalogCat(token());
    }

    /**
     * The reply is parsed into ServiceCat rows, whose title may come from "Title" or from
     * "ServiceFamily".
     */
    public static Call<ServiceCatalogResponse> getServiceCatalogCatDetails(String family) {
        return instance().getServiceCatalogCatDetails(token(), family);
    }

    /**
     * id is passed as a string although ServiceCat.getId() returns a Long, so callers must convert
     * it.
     */
    public static Call<ContentResponse> getServiceCatalogCatProductDetails(String id) {
        return instance().getServiceCatalogCatProductDetails(token(), id);
    }

    /**
     * CSS to inject in pages; url is the inject folder of the portal.
     */
    public static Call<ResponseBody> getInjectCSS(String url) {
        return LoginClient.create(LoginClient.getPortalUrl(), Api.class).get(url + "inject.css");
    }

    /**
     * JS to inject in pages; url is the inject folder of the portal.
     */
    public static Call<ResponseBody> getInjectJS(String url) {
        // Follows the same path rule as getInjectCSS, and the body comes back raw for the caller
        // to read as script text.
        return LoginClient.create(LoginClient.getPortalUrl(), Api.class).get(url + "inject.js");
    }
}
