/*
 * Declares the Retrofit endpoints. GET calls take modelUid in the query and map the JSON reply
 * onto a bean. Form POSTs send named fields. Uploads send a raw RequestBody with the ids in the
 * query string. Each method returns an Observable that sends nothing until it is subscribed.
 */
package com.lorrabex.scan.retrofit;

import com.lorrabex.scan.retrofit.response.CategoryBean;
import com.lorrabex.scan.retrofit.response.MusicBean;
import com.lorrabex.scan.retrofit.response.ProjectEditInfoBean;
import com.lorrabex.scan.retrofit.response.WorkExpressBean;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

/** The backend's calls for one project. A null field is left out of the form, so the server keeps its value. */
public interface ApiService {
    @GET("model/editInfo")
    Observable<ProjectEditInfoBean> getProjectEditInfo(@Query("modelUid") long modelUid);

    @GET("model/express")
    Observable<WorkExpressBean> getWorkExpressInfo(@Query("modelUid") long modelUid);

    /**
     * The reply must be a JSON array; Gson maps each element onto a CategoryBean, including its
     * tags.
     */
    @GET("model/categories")
    Observable<List<CategoryBean>> getWorksCategories(@Query("modelUid") long modelUid);

    @FormUrlEncoded
    @POST("model/attr")
    Observable<Object> updateModelAttr(@Field("modelUid") long modelUid, @Field("modelName") String modelName,
                                       @Field("poiName") String poiName, @Field("address") String address,
                                       @Field("adCode") String adCode, @Field("longitude") Double longitude,
                                       @Field("latitude") Double latitude, @Field("desc") String desc,
                                       @Field("contact") String contact);

    @FormUrlEncoded
    @POST("model/tags")
    Observable<Object> saveTags(@Field("modelUid") long modelUid, @Field("tags") String tags);

    /**
     * Retrofit sends each boolean as its text form, true or false.
     */
    @FormUrlEncoded
    @POST("model/settings")
    Observable<Object> setProjectDefaultSettings(@Field("modelUid") long modelUid, @Field("setting1") boolean setting1,
                                                 @Field("setting2") boolean setting2, @Field("setting3") boolean setting3,
                                                 @Field("setting4") boolean setting4, @Field("setting5") boolean setting5);

    @FormUrlEncoded
    @POST("model/cover")
    Observable<Object> setProjectCoverAttr(@Field("modelUid") long modelUid, @Field("coverWidth") int width,
                                           @Field("coverHeight") int height);

    @POST("model/plan")
    Observable<Object> uploadPlan(@Query("modelUid") long modelUid, @Body RequestBody plan);

    @POST("model/logo")
    Observable<Object> uploadLogo(@Query("modelUid") long modelUid, @Body RequestBody logo);

    @POST("express/qr")
    Observable<Object> uploadCityExpress(@Query("modelUid") long modelUid, @Body RequestBody qrCode);

    @FormUrlEncoded
    @POST("express/delete")
    Observable<Object> deleteWorkExpress(@Field("modelUid") long modelUid);

    @FormUrlEncoded
    @POST("express/type")
    Observable<Object> saveWorkExpressInfo(@Field("modelUid") long modelUid, @Field("expressType") int expressType);

    @FormUrlEncoded
    @POST("express/wxStore")
    Observable<Object> saveWorkExpressWxStoreInfo(@Field("modelUid") long modelUid, @Field("appId") String appId,
                                                  @Field("originId") String originId, @Field("path") String path);

    /**
     * The file name travels in the query because a raw body carries none. Gson maps the reply onto
     * the MusicBean of the new track.
     */
    @POST("music/upload")
    Observable<MusicBean> uploadMyMusic(@Query("name") String name, @Body RequestBody music);

    @FormUrlEncoded
    @POST("model/bgm")
    Observable<Object> correlateModelBgm(@Field("modelUid") long modelUid, @Field("bgmUid") long bgmUid);
}
