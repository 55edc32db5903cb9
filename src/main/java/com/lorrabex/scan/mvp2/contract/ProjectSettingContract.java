/*
 * Pairs the project-settings screen with its presenter. Presenter methods start backend calls, and
 * the view's Ret and setter methods receive the outcomes on the main thread.
 */
package com.lorrabex.scan.mvp2.contract;

import com.lorrabex.scan.retrofit.response.CategoryBean;
import com.lorrabex.scan.retrofit.response.MusicBean;
import com.lorrabex.scan.retrofit.response.ProjectEditInfoBean;
import com.lorrabex.scan.retrofit.response.WorkExpressBean;

import java.io.File;
import java.util.List;

public interface ProjectSettingContract {
    /**
     * The Ret method of each save step is called whether the call succeeded or failed, after any
     * error has gone through showMsg. The load setters are called only on success.
     */
    interface View {
        void showMsg(String msg);

        void setProjectEditInfo(ProjectEditInfoBean bean);

        void getWorkExpressInfoRet(WorkExpressBean bean);

        void getWorksCategoriesRet(List<CategoryBean> result);

        /**
         * Receives null when the upload failed, so implementations must handle a null bean.
         */
        void uploadMyMusicRet(MusicBean bean);

        void correlateModelBgmRet();

        void updateModelAttrRet();

        void saveTagsRet();

        void setProjectDefaultSettingsRet();

        void setProjectCoverAttrRet();

        void uploadPlanRet();

        void uploadLogoRet();

        void uploadCityExpressRet();

        void saveWorkExpressInfoRet();

        void deleteWorkExpressRet();

        void saveWorkExpressWxStoreInfoRet();
    }

    interface Presenter {
        void getProjectEditInfo(long modelUid);

        void getWorkExpressInfo(long modelUid);

        void getWorksCategories(long modelUid);

        void uploadMyMusic(File music);

        void correlateModelBgm(long modelUid, long bgmUid);

        /**
         * longitude and latitude are boxed Doubles, so a caller can pass null and leave the
         * server's coordinates as they are.
         */
        void updateModelAttr(long modelUid, String modelName, String poiName, String address, String adCode,
                             Double longitude, Double latitude, String desc, String contact);

        void saveTags(long modelUid, String tags);

        /**
         * The five flags are sent as they stand, under the form names setting1 to setting5.
         */
        void setProjectDefaultSettings(long modelUid, boolean setting1, boolean setting2, boolean setting3,
                                       boolean setting4, boolean setting5);

        void setProjectCoverAttr(long modelUid, int width, int height);

        void uploadPlan(long modelUid, File plan);

        void uploadLogo(long modelUid, File logo);

        void uploadCityExpress(long modelUid, File qrCode);

        void saveWorkExpressInfo(long modelUid, int expressType);

        void deleteWorkExpress(long modelUid);

        /**
         * appId, originId and path are sent as separate form fields describing the mini program
         * link.
         */
        void saveWorkExpressWxStoreInfo(long modelUid, String appId, String originId, String path);
    }
}
