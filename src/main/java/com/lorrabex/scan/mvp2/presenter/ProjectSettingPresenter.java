/*
 * Each contract method builds one ApiService call and passes it to request or step. The two differ
 * only in what the view hears on failure. The API instance is taken from RetrofitClient once per
 * presenter. The view is held for the presenter's whole life.
 */
package com.lorrabex.scan.mvp2.presenter;

import com.lorrabex.scan.mvp2.contract.ProjectSettingContract;
import com.lorrabex.scan.retrofit.ApiService;
import com.lorrabex.scan.retrofit.RetrofitClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;

/**
 * Sends each call to the backend off the main thread and reports to the view on the main thread.
 * A save step reports back on failure too, after showing the error, so that the save queue moves on.
 */
public class ProjectSettingPresenter implements ProjectSettingContract.Presenter {
    private final ProjectSettingContract.View mView;
    /**
     * This is the shared instance from RetrofitClient, so building the presenter requires
     * App.onCreate to have run.
     */
    private final ApiService mApi = RetrofitClient.getApi();

    public ProjectSettingPresenter(ProjectSettingContract.View view) {
        mView = view;
    }

    /**
     * Subscribes on the io scheduler and observes on the main thread, so both the success consumer
     * and the error path run on the UI thread. On an error, the exception's message is passed to
     * showMsg before onFailure runs.
     */
    private <T> void request(Observable<T> call, Consumer<T> onSuccess, Action onFailure) {
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, e -> {
                    mView.showMsg(e.getMessage());
                    onFailure.run();
                });
    }

    /**
     * Runs ret on both outcomes and ignores the reply body; these calls return Object, so nothing
     * in the body is read.
     */
    private void step(Observable<Object> call, Action ret) {
        request(call, o -> ret.run(), ret);
    }

    /**
     * Wraps the file as a raw octet-stream body. OkHttp reads the file when the request is
     * written, not at this point.
     */
    private static RequestBody body(File file) {
        return RequestBody.create(MediaType.parse("application/octet-stream"), file);
    }

    @Override
    public void getProjectEditInfo(long modelUid) {
        // Load calls pass an empty failure action. On an error the view only sees the message, and
        // its setter is not called.
        request(mApi.getProjectEditInfo(modelUid), mView::setProjectEditInfo, () -> {});
    }

    @Override
    public void getWorkExpressInfo(long modelUid) {
        request(mApi.getWorkExpressInfo(modelUid), mView::getWorkExpressInfoRet, () -> {});
    }

    @Override
    public void getWorksCategories(long modelUid) {
        request(mApi.getWorksCategories(modelUid), mView::getWorksCategoriesRet, () -> {});
    }

    @Override
    public void uploadMyMusic(File music) {
        // On failure the view gets uploadMyMusicRet(null) after the message, so a waiting step
        // still gets a reply.
        request(mApi.uploadMyMusic(music.getName(), body(music)), mView::uploadMyMusicRet, () -> mView.uploadMyMusicRet(null));
    }

    @Override
    public void correlateModelBgm(long modelUid, long bgmUid) {
        step(mApi.correlateModelBgm(modelUid, bgmUid), mView::correlateModelBgmRet);
    }

    @Override
    public void updateModelAttr(long modelUid, String modelName, String poiName, String address, String adCode,
                                Double longitude, Double latitude, String desc, String contact) {
        step(mApi.updateModelAttr(modelUid, modelName, poiName, address, adCode, longitude, latitude, desc, contact),
                mView::updateModelAttrRet);
    }

    @Override
    public void saveTags(long modelUid, String tags) {
        step(mApi.saveTags(modelUid, tags), mView::saveTagsRet);
    }

    @Override
    public void setProjectDefaultSettings(long modelUid, boolean setting1, boolean setting2, boolean setting3,
                                          boolean setting4, boolean setting5) {
        step(mApi.setProjectDefaultSettings(modelUid, setting1, setting2, setting3, setting4, setting5),
                mView::setProjectDefaultSettingsRet);
    }

    @Override
    public void setProjectCoverAttr(long modelUid, int width, int height) {
        step(mApi.setProjectCoverAttr(modelUid, width, height), mView::setProjectCoverAttrRet);
    }

    @Override
    public void uploadPlan(long modelUid, File plan) {
        // Plan, logo and QR uploads send the file as the raw body, with modelUid in the query
        // string.
        step(mApi.uploadPlan(modelUid, body(plan)), mView::uploadPlanRet);
    }

    @Override
    public void uploadLogo(long modelUid, File logo) {
        step(mApi.uploadLogo(modelUid, body(logo)), mView::uploadLogoRet);
    }

    @Override
    public void uploadCityExpress(long modelUid, File qrCode) {
        step(mApi.uploadCityExpress(modelUid, body(qrCode)), mView::uploadCityExpressRet);
    }

    @Override
    public void saveWorkExpressInfo(long modelUid, int expressType) {
        step(mApi.saveWorkExpressInfo(modelUid, expressType), mView::saveWorkExpressInfoRet);
    }

    @Override
    public void deleteWorkExpress(long modelUid) {
        step(mApi.deleteWorkExpress(modelUid), mView::deleteWorkExpressRet);
    }

    @Override
    public void saveWorkExpressWxStoreInfo(long modelUid, String appId, String originId, String path) {
        step(mApi.saveWorkExpressWxStoreInfo(modelUid, appId, originId, path), mView::saveWorkExpressWxStoreInfoRet);
    }
}
