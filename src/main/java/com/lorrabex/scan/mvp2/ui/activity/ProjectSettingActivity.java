/*
 * Lets the user edit a project's settings, and saves the changes one at a time when save is
 * tapped. On start it asks the presenter for the project's edit info, express info and tag
 * categories. Each row opens a child editor, and onActivityResult stores what comes back in
 * pending fields and queues one SettingSaveType task per changed area. Saving posts a message to
 * SettingSaveHandler, which starts the task at the head of the queue; the matching callback then
 * calls checkNextSaveTask to drop that head and post the next message. When the queue is empty,
 * the activity finishes with PROJECT_SETTING_RESULT_CODE.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.blankj.utilcode.util.ToastUtils;
import com.lorrabex.scan.R;
import com.lorrabex.scan.listen.OSSUploadCallback;
import com.lorrabex.scan.mvp.model.entity.CategoryEntity;
import com.lorrabex.scan.mvp.ui.activity.SceneCorrelationActivity;
import com.lorrabex.scan.mvp2.base.BaseActivity;
import com.lorrabex.scan.mvp2.contract.ProjectSettingContract;
import com.lorrabex.scan.mvp2.presenter.ProjectSettingPresenter;
import com.lorrabex.scan.oss.OssService;
import com.lorrabex.scan.retrofit.response.CategoryBean;
import com.lorrabex.scan.retrofit.response.MusicBean;
import com.lorrabex.scan.retrofit.response.ProjectEditInfoBean;
import com.lorrabex.scan.retrofit.response.TagBean;
import com.lorrabex.scan.retrofit.response.WorkExpressBean;
import com.lorrabex.scan.retrofit.response.WxStoreBean;
import com.lorrabex.scan.utils.FileUtils;
import com.lorrabex.scan.utils.LocationHelperV2;
import com.lorrabex.scan.utils.MediaPlayUtils.HttpProxyCacheUtil;
import com.lorrabex.scan.utils.ToolUtils;
import com.lorrabex.scan.utils.WiFiUtil;
import com.lorrabex.scan.utils.ss.SpeechSynthesisHelper;
import com.zachary.ffmpeg.FFmpegUtil;
import com.zachary.ffmpeg.OnFFmpegHandleListener;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProjectSettingActivity extends BaseActivity<ProjectSettingContract.Presenter> implements ProjectSettingContract.View {
    /**
     * Edit info from the presenter, filled in by setProjectEditInfo. Most click handlers do
     * nothing while it is still null, before the first response arrives.
     */
    private ProjectEditInfoBean mProjectEditInfoBean;
    private WorkExpressBean mWorkExpressBean;
    /**
     * Categories that have at least one selected tag. They are sent to the tag editor and replaced
     * by whatever it returns.
     */
    private ArrayList<CategoryEntity> mSelectedCategories;
    private SpeechSynthesisHelper mSpeechSynthesisHelper;
    private String mNewProjectName;
    /**
     * Boxed, so they stay null until an address is picked; TYPE_ATTR then passes null for
     * coordinates that were not changed.
     */
    private Double mLatitude;
    private Double mLongitude;
    private String mNewPoiName;
    private String mNewAddress;
    private String mNewAdCode;
    private String mNewDesc;
    private String mNewMusicUrl;
    private String mNewPhoneNum;
    private String mNewCoverPath;
    private String mNewPlanPath;
    private String mNewLogoPath;
    private String mSpeechDesc;
    /**
     * Read with a default of -1. Below zero the music is treated as a local file, above zero as an
     * existing library entry, and zero leads to no request.
     */
    private long mNewMusicUid;
    /**
     * Pending default settings. They are sent back to the default setting editor so it reopens
     * with the unsaved choices, and TYPE_SETTINGS reads indexes 0 to 4.
     */
    private boolean[] mNewSettings;
    private String mNewCityExpressPath;
    /**
     * Created during construction without an explicit Looper, so it takes the Looper of the thread
     * that builds the activity. Its messages carry no data; each one only means "run the current
     * queue head".
     */
    private Handler mHandler = new SettingSaveHandler();
    /**
     * Ordered queue of pending saves. Every add is guarded by a contains check, so a type appears
     * at most once and keeps the position of its first edit. For example, phone, then cover, then
     * phone again gives [TYPE_ATTR, TYPE_COVER].
     */
    private List<SettingSaveType> mSaveTaskList = new ArrayList<>();
    /**
     * One value per independently saved area. TYPE_ATTR covers name, address, description and
     * phone together in a single updateModelAttr call.
     */
    private enum SettingSaveType {
        TYPE_ATTR, TYPE_MUSIC, TYPE_TAGS, TYPE_SETTINGS, TYPE_COVER, TYPE_PLAN, TYPE_LOGO,
        TYPE_EXPRESS_ATTR, TYPE_CITY_EXPRESS_QR_CODE, TYPE_CITY_EXPRESS_MINI_PROGRAM
    }
    @BindView(R.id.tv_project_name) EditText etProjectName;
    @BindView(R.id.tv_address) TextView tvAddress;
    @BindView(R.id.tv_music) TextView tvMusic;
    @BindView(R.id.tv_phone) TextView tvPhone;
    @BindView(R.id.tv_tags) TextView tvTags;
    @BindView(R.id.tv_default_setting) TextView tvDefaultSetting;
    @BindView(R.id.tv_cover) TextView tvCover;
    @BindView(R.id.tv_plan) TextView tvPlan;
    @BindView(R.id.tv_logo) TextView tvLogo;
    @BindView(R.id.tv_start_point) TextView tvStartPoint;
    @BindView(R.id.tv_city_express) TextView tvCityExpress;
    @BindView(R.id.et_description) EditText etDescription;
    @BindView(R.id.tv_speech_setting) TextView tvSpeechSetting;
    @BindView(R.id.ll_speech_setting) LinearLayout llSpeechSetting;
    @BindView(R.id.boundary_speech_setting) View boundarySpeechSetting;
    /**
     * Holds the speech synthesis pipeline so onDestroy can dispose it if it is still running.
     */
    private Disposable mSubscription;
    /**
     * The single request code used for every child editor; onActivityResult tells the editors
     * apart by result code.
     */
    public static final int PROJECT_SETTING_REQUEST_CODE = 101;
    public static final int PROJECT_SETTING_RESULT_CODE = 1001;

    @Override
    public void initFragment() {
        etProjectName.clearFocus();
        etDescription.clearFocus();
        // The extra defaults to 0 when missing, and that 0 is passed on to the presenter
        // unchanged.
        long modelUid = getIntent().getLongExtra("modelUid", 0);
        // When the network check fails, no data is requested. The beans stay null, so the edit
        // rows that need them stay inert.
        if (ToolUtils.checkNetwork(this)) {
            presenter.getProjectEditInfo(modelUid);
            presenter.getWorkExpressInfo(modelUid);
            presenter.getWorksCategories(modelUid);
        }
    }

    @Override
    public ProjectSettingContract.Presenter setPresenter() {
        return new ProjectSettingPresenter(this);
    }

    @Override
    public int gerResId() {
        return R.layout.activity_projectsetting;
    }

    /**
     * Also bound to the root layout, ll_main, so that tapping outside the fields takes focus away
     * from both text inputs.
     */
    @OnClick({R.id.ll_speech_setting, R.id.ll_music_edit, R.id.ll_default_setting_edit, R.id.ll_start_point_edit, R.id.ll_plan,
        R.id.ll_logo, R.id.ll_cover_edit, R.id.ll_location_edit, R.id.ll_city_express, R.id.ll_phone_edit, R.id.ll_tags_edit,
        R.id.ll_scene_correlation, R.id.tv_save, R.id.btn_close, R.id.ll_main})
    public void onClick(View view) {
        // Returns early whenever ToolUtils.isInvalidClick reports true, before any view id is
        // looked at.
        if (ToolUtils.isInvalidClick()) return;
        switch (view.getId()) {
            case R.id.tv_save://保存
                // With queued changes, the loading dialog is shown and the first message starts
                // the chain. With no changes, the activity finishes without setting a result.
                if (mSaveTaskList.size() > 0) {
                    ToolUtils.showLoadingNotAutoCancel(ProjectSettingActivity.this);
                    mHandler.sendMessage(Message.obtain());
                } else {
                    finish();
                }
                break;
            case R.id.ll_tags_edit://标签
                if (mProjectEditInfoBean != null && mSelectedCategories != null) {
                    // The category list and, if present, a copy of the current tags are sent so
                    // the tag editor starts from the pending state rather than the server state.
                    Intent intent = new Intent(ProjectSettingActivity.this, ProjectEditTagsActivity.class)
                            .putExtra("modelUid", mProjectEditInfoBean.getUid())
                            .putExtra("selectedCats", mSelectedCategories);
                    if (mProjectEditInfoBean.getTags() != null) {
                        intent.putStringArrayListExtra("tags", new ArrayList<>(mProjectEditInfoBean.getTags()));
                    }
                    startActivityForResult(intent, PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_main://主界面
                etProjectName.clearFocus();
                etDescription.clearFocus();
                break;
            case R.id.ll_plan://平面图
                if (mProjectEditInfoBean != null) {
                    // The mode argument (1 plan, 2 logo, 0 cover) comes back in the result's
                    // "mode" extra and chooses the branch in onActivityResult.
                    ProjectEditPicActivity.startForResult(ProjectSettingActivity.this, 1, mProjectEditInfoBean.getApartmentLogoUrl(), null, null, PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_logo://楼盘Logo
                if (mProjectEditInfoBean != null) {
                    ProjectEditPicActivity.startForResult(ProjectSettingActivity.this, 2, mProjectEditInfoBean.getBusinessLogoUrl(), null, null, PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_phone_edit://电话
                if (mProjectEditInfoBean != null) {
                    Intent intent = new Intent(ProjectSettingActivity.this, ProjectEditPhoneActivity.class);
                    intent.putExtra("phoneNum", mProjectEditInfoBean.getContact());
                    startActivityForResult(intent, PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_location_edit://地址
                if (mProjectEditInfoBean != null) {
                    Intent intent = new Intent(ProjectSettingActivity.this, PlaceChooseActivity.class)
                            .putExtra("title", "选择地址")
                            .putExtra("mode", 2);
                    // A starting point is passed only when both coordinates are nonzero, so a
                    // project at 0,0 opens the picker without one.
                    if (mProjectEditInfoBean.getLatitude() != 0 && mProjectEditInfoBean.getLongitude() != 0) {
                        intent.putExtra("latLng", new LatLng(mProjectEditInfoBean.getLatitude(), mProjectEditInfoBean.getLongitude()));
                    }
                    // The picker is opened whether permission is granted or refused; the request
                    // only gives location a chance to be enabled first.
                    LocationHelperV2.getInstance().smartRequestPermissions(ProjectSettingActivity.this, new LocationHelperV2.SmartRequestPermissionsListener() {
                        @Override
                        public void onGranted(boolean isFirstEnter) {
                            startActivityForResult(intent, PROJECT_SETTING_REQUEST_CODE);
                        }

                        @Override
                        public void onRefused() {
                            startActivityForResult(intent, PROJECT_SETTING_REQUEST_CODE);
                        }
                    });

                }
                break;
            case R.id.btn_close://关闭
                onBackPressed();
                break;
            case R.id.ll_cover_edit://封面
                if (mProjectEditInfoBean != null) {
                    ProjectEditPicActivity.startForResult(ProjectSettingActivity.this, 0, mProjectEditInfoBean.getCoverUrl()
                            , mProjectEditInfoBean.getCoverWidth(), mProjectEditInfoBean.getCoverHeight(), PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_music_edit://配乐
                if (mProjectEditInfoBean != null) {
                    // Sends the pending speech text so the music library can show it again; the
                    // text it returns becomes mSpeechDesc.
                    startActivityForResult(new Intent(ProjectSettingActivity.this, MusicLibraryActivity.class)
                            .putExtra("desc", mProjectEditInfoBean.getDesc())
                            .putExtra("speechDesc", mSpeechDesc), PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_start_point_edit://起始拍摄点
                // Needs a non-empty link, because the start point editor works from that link.
                if (mProjectEditInfoBean != null && !TextUtils.isEmpty(mProjectEditInfoBean.getLink())) {
                    Intent intent = new Intent(ProjectSettingActivity.this, ProjectEditStartPointActivity.class);
                    intent.putExtra("link", mProjectEditInfoBean.getLink());
                    startActivityForResult(intent, PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_default_setting_edit://默认设置
                if (mProjectEditInfoBean != null) {
                    Intent intent = new Intent(ProjectSettingActivity.this, ProjectEditDefaultSettingActivity.class);
                    intent.putExtra("modelUid", mProjectEditInfoBean.getUid());
                    // The settings extra is added only after a first edit. Before that, the editor
                    // gets just modelUid.
                    if (mNewSettings != null) {
                        intent.putExtra("settings", mNewSettings);
                    }
                    startActivityForResult(intent, PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_speech_setting://语音合成设置
                if (mProjectEditInfoBean != null) {
                    // Started without a result, so nothing from the synthesis settings screen is
                    // queued here.
                    startActivity(new Intent(ProjectSettingActivity.this, ProjectSettingSynthesisActivity.class)
                            .putExtra("desc", mProjectEditInfoBean.getDesc()));
                }
                break;
            case R.id.ll_city_express://同城速达
                if (mWorkExpressBean != null) {
                    // Returns through result code 4545, or 107 with mode 3, in onActivityResult.
                    ProjectEditExpressActivity.startForResult(ProjectSettingActivity.this, mWorkExpressBean, PROJECT_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.ll_scene_correlation://场景关联
                if (mProjectEditInfoBean != null) {
                    startActivity(new Intent(ProjectSettingActivity.this, SceneCorrelationActivity.class)
                        .putExtra("uid", mProjectEditInfoBean.getUid()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setProjectEditInfo(ProjectEditInfoBean bean) {
        // The bean is kept and changed in place (description, tags, contact, music name), so
        // editors opened later see pending values.
        mProjectEditInfoBean = bean;

        etProjectName.setText(bean.getModelName() == null ? "" : bean.getModelName());
        etDescription.setText(bean.getDesc() == null ? "" : bean.getDesc());
        // The watchers are attached after setText fills the fields. Loading the server values
        // therefore does not queue TYPE_ATTR; only a later user edit does.
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The null check means only the first edit tries to queue. Every edit after that
                // just refreshes the trimmed text that TYPE_ATTR will send.
                if (mNewDesc == null && !mSaveTaskList.contains(SettingSaveType.TYPE_ATTR) ) mSaveTaskList.add(SettingSaveType.TYPE_ATTR);
                mNewDesc = s.toString().trim();
                mProjectEditInfoBean.setDesc(mNewDesc);
            }
        });
        etProjectName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Same scheme as the description watcher. The trimmed name stays null unless the
                // user edits it, and TYPE_ATTR then sends null for it.
                if (mNewProjectName == null && !mSaveTaskList.contains(SettingSaveType.TYPE_ATTR) ) mSaveTaskList.add(SettingSaveType.TYPE_ATTR);
                mNewProjectName = s.toString().trim();
            }
        });
        tvAddress.setText(bean.getPoiName() == null ? "" : bean.getPoiName());
        tvMusic.setText(bean.getBgmName() == null ? "" : bean.getBgmName());
        tvPhone.setText(bean.getContact() == null ? "" : bean.getContact());
    }

    @Override
    public void getWorkExpressInfoRet(WorkExpressBean bean) {
        mWorkExpressBean = bean;
    }

    @Override
    public void uploadMyMusicRet(MusicBean bean) {
        if (bean != null) {
            presenter.correlateModelBgm(mProjectEditInfoBean.getUid(), bean.getUid());
        } else checkNextSaveTask();
    }

    @Override
    public void correlateModelBgmRet() {
        // Clears the proxy cache on an io thread so playback does not serve the old cached track.
        // The queue advances whether or not clearing succeeds.
        Observable.create(e -> {
            HttpProxyCacheUtil.clearCache();
            e.onNext(1);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> checkNextSaveTask(), e -> {checkNextSaveTask();});
    }

    @Override
    public void updateModelAttrRet() {
        // Each success callback from here to saveWorkExpressWxStoreInfoRet only advances the
        // queue, because its task's request has finished.
        checkNextSaveTask();
    }

    @Override
    public void saveTagsRet() {
        checkNextSaveTask();
    }

    @Override
    public void setProjectDefaultSettingsRet() {
        checkNextSaveTask();
    }

    @Override
    public void setProjectCoverAttrRet() {
        checkNextSaveTask();
    }

    @Override
    public void uploadPlanRet() {
        checkNextSaveTask();
    }

    @Override
    public void uploadLogoRet() {
        checkNextSaveTask();
    }

    @Override
    public void uploadCityExpressRet() {
        checkNextSaveTask();
    }

    @Override
    public void saveWorkExpressInfoRet() {
        checkNextSaveTask();
    }

    @Override
    public void deleteWorkExpressRet() {
        checkNextSaveTask();
    }

    @Override
    public void saveWorkExpressWxStoreInfoRet() {
        checkNextSaveTask();
    }

    @Override
    public void getWorksCategoriesRet(List<CategoryBean> result) {
        // Filled on the io thread and then handed to the main thread as a whole through onNext.
        List<CategoryBean> categories = new ArrayList<>();
        Observable.create(e -> {
            for (CategoryBean categoryBean : result) {
                if (categoryBean.getTags() != null) {
                    for (TagBean tagBean : categoryBean.getTags()) {
                        // Stops at the first selected tag, so a category is added once no matter
                        // how many of its tags are selected.
                        if (tagBean.isSelected()) {
                            categories.add(categoryBean);
                            break;
                        }
                    }
                }
            }
            e.onNext(categories);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> mSelectedCategories = (ArrayList<CategoryEntity>) o);
    }

    /**
     * Must only be called while the task it finishes is still the head; the head is only removed
     * here. With [TYPE_ATTR, TYPE_TAGS], the first call removes TYPE_ATTR and posts a message for
     * TYPE_TAGS, and the second call closes the loading dialog and finishes with the result code.
     */
    private void checkNextSaveTask() {
        mSaveTaskList.remove(0);
        if (mSaveTaskList.size() > 0) {
            mHandler.sendMessage(Message.obtain());
        } else {
            ToolUtils.cancelLoadingNotAuto();
            setResult(PROJECT_SETTING_RESULT_CODE, new Intent());
            finish();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case stores the returned values, marks its row with setSelected(true) and queues
        // its task if it is not already queued.
        if (requestCode == PROJECT_SETTING_REQUEST_CODE) {
            switch (resultCode) {
                case 6465://地址
                    // The address is used only when a POI came back; coordinates and the area code
                    // come from the POI, and the display name and address from separate extras.
                    PoiItem poiItem = data.getParcelableExtra("poiItem");
                    if (poiItem != null) {
                        mNewPoiName = data.getStringExtra("poiName");
                        tvAddress.setText(mNewPoiName);
                        mNewAddress = data.getStringExtra("address");
                        mNewAdCode = poiItem.getAdCode();
                        mLatitude = poiItem.getLatLonPoint().getLatitude();
                        mLongitude = poiItem.getLatLonPoint().getLongitude();
                        tvAddress.setSelected(true);
                        if (!mSaveTaskList.contains(SettingSaveType.TYPE_ATTR)) mSaveTaskList.add(SettingSaveType.TYPE_ATTR);
                    }
                    break;
                case 105://默认设置
                    mNewSettings = data.getBooleanArrayExtra("settings");
                    tvDefaultSetting.setSelected(true);
                    // The row is marked even when no array came back, but the task is queued only
                    // when there is an array.
                    if (mNewSettings != null && !mSaveTaskList.contains(SettingSaveType.TYPE_SETTINGS)) mSaveTaskList.add(SettingSaveType.TYPE_SETTINGS);
                    break;
                case 104://标签
                    // Without data, the tags stay unchanged and nothing is queued, but the result
                    // code is set for the caller.
                    if (data == null) {
                        setResult(PROJECT_SETTING_RESULT_CODE);
                        return;
                    }
                    ArrayList<String> tags = data.getStringArrayListExtra("tags");
                    mSelectedCategories = data.getParcelableArrayListExtra("selectedCats");
                    mProjectEditInfoBean.setTags(tags);
                    tvTags.setSelected(true);
                    if (!mSaveTaskList.contains(SettingSaveType.TYPE_TAGS)) mSaveTaskList.add(SettingSaveType.TYPE_TAGS);
                    break;
                case 107://图片
                    int mode = data.getIntExtra("mode", 0);
                    String imgPath = data.getStringExtra("imgPath");
                    // An empty or missing image path leaves every image field unchanged.
                    if (TextUtils.isEmpty(imgPath)) {
                        break;
                    }
                    switch (mode) {
                        case 0://封面
                            mNewCoverPath = imgPath;
                            tvCover.setSelected(true);
                            if (!mSaveTaskList.contains(SettingSaveType.TYPE_COVER)) mSaveTaskList.add(SettingSaveType.TYPE_COVER);
                            break;
                        case 1://平面图
                            mNewPlanPath = imgPath;
                            tvPlan.setSelected(true);
                            if (!mSaveTaskList.contains(SettingSaveType.TYPE_PLAN)) mSaveTaskList.add(SettingSaveType.TYPE_PLAN);
                            break;
                        case 2://Logo
                            mNewLogoPath = imgPath;
                            tvLogo.setSelected(true);
                            if (!mSaveTaskList.contains(SettingSaveType.TYPE_LOGO)) mSaveTaskList.add(SettingSaveType.TYPE_LOGO);
                            break;
                        case 3://同城速达
                            mNewCityExpressPath = imgPath;
                            // The path is also written into the express bean, because the
                            // TYPE_CITY_EXPRESS_QR_CODE task reads it from there and not from
                            // mNewCityExpressPath.
                            mWorkExpressBean.setExpressLogoUrl(imgPath);
                            tvCityExpress.setSelected(true);
                            if (!mSaveTaskList.contains(SettingSaveType.TYPE_CITY_EXPRESS_QR_CODE)) mSaveTaskList.add(SettingSaveType.TYPE_CITY_EXPRESS_QR_CODE);
                            break;
                        default:
                            break;
                    }
                    break;
                case 101://电话
                    mNewPhoneNum = data.getStringExtra("phoneNum");
                    tvPhone.setText(mNewPhoneNum == null ? "" : mNewPhoneNum);
                    mProjectEditInfoBean.setContact(mNewPhoneNum);
                    tvPhone.setSelected(true);
                    if (!mSaveTaskList.contains(SettingSaveType.TYPE_ATTR)) mSaveTaskList.add(SettingSaveType.TYPE_ATTR);
                    break;
                case 103://音乐
                    String musicName = data.getStringExtra("musicName");
                    // A missing uid gives -1, so the TYPE_MUSIC task treats the returned url as a
                    // local file path.
                    mNewMusicUid = data.getLongExtra("musicUid", -1);
                    mNewMusicUrl = data.getStringExtra("url");
                    mSpeechDesc = data.getStringExtra("speechDesc");
                    tvMusic.setText(musicName);
                    mProjectEditInfoBean.setBgmName(musicName);
                    tvMusic.setSelected(true);
                    if (!mSaveTaskList.contains(SettingSaveType.TYPE_MUSIC)) mSaveTaskList.add(SettingSaveType.TYPE_MUSIC);
                    break;
                case 1053://起始拍摄点
                    // Only marks the row; no save task is queued for the start point.
                    tvStartPoint.setSelected(true);
                    break;
                case 4545://同城速达类型
                    // The three extras are checked separately, so one express result can queue up
                    // to three tasks, in the order type, image, mini program.
                    int expressType = data.getIntExtra("type", -1);
                    if (expressType != -1) {
                        mWorkExpressBean.setExpressType(expressType);
                        tvCityExpress.setSelected(true);
                        if (!mSaveTaskList.contains(SettingSaveType.TYPE_EXPRESS_ATTR)) mSaveTaskList.add(SettingSaveType.TYPE_EXPRESS_ATTR);
                    }
                    String expressImgPath = data.getStringExtra("imgPath");
                    if (expressImgPath != null) {
                        mWorkExpressBean.setExpressLogoUrl(expressImgPath);
                        tvCityExpress.setSelected(true);
                        if (!mSaveTaskList.contains(SettingSaveType.TYPE_CITY_EXPRESS_QR_CODE)) mSaveTaskList.add(SettingSaveType.TYPE_CITY_EXPRESS_QR_CODE);
                    }
                    WxStoreBean wxStore = data.getParcelableExtra("wxStore");
                    if (wxStore != null) {
                        mWorkExpressBean.setWxStore(wxStore);
                        tvCityExpress.setSelected(true);
                        if (!mSaveTaskList.contains(SettingSaveType.TYPE_CITY_EXPRESS_MINI_PROGRAM)) mSaveTaskList.add(SettingSaveType.TYPE_CITY_EXPRESS_MINI_PROGRAM);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing pending messages keeps handleMessage from running on a destroyed activity.
        // Disposing the subscription stops the synthesis result from reaching the UI.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
            mSubscription = null;
        }
        if (mSpeechSynthesisHelper != null) {
            mSpeechSynthesisHelper.recycle();
            mSpeechSynthesisHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Pipeline: get the source music (the local file, or a download to a fixed temp path),
     * synthesise the speech text into a wav, delay that wav, mix it with the music into a fixed
     * mp3 path, then upload. Every failure shows a message and advances the queue.
     */
    private void speechSynthesis(String musicPath, String desc, boolean isLocal) {
        mSubscription = Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // Keeps the extension from the last dot so the download keeps its format; for example,
            // "song.mp3" gives ".mp3", and a path without a dot gives "".
            String srcSuffix = musicPath.contains(".") ? musicPath.substring(musicPath.lastIndexOf(".")) : "";
            try {
                File srcAudio;
                String srcMusicPath;
                if (isLocal) {
                    srcAudio = new File(musicPath);
                    srcMusicPath = musicPath;
                } else {
                    srcMusicPath = Environment.getExternalStorageDirectory() + File.separator + "ScanWorkspace"
                            + File.separator + "Temp" + File.separator + "mixSrc" + srcSuffix;
                    srcAudio = FileUtils.syncDownloadFile(musicPath, srcMusicPath);
                }
                if (!srcAudio.exists()) {
                    emitter.onError(new Throwable("music file not exists"));
                    return;
                }
                // Created lazily on the io thread and reused on later runs; onDestroy recycles it.
                if (mSpeechSynthesisHelper == null) {
                    mSpeechSynthesisHelper = new SpeechSynthesisHelper(this);
                }
                String unmixedAudioPath = Environment.getExternalStorageDirectory() + File.separator + "ScanWorkspace"
                        + File.separator + "Temp" + File.separator + "unmixed.wav";
                mSpeechSynthesisHelper.process(desc, unmixedAudioPath, new SpeechSynthesisHelper.OnSpeechSynthesisListener() {
                    @Override
                    public void onSuccess() {
                        String delayUnmixedAudioPath = Environment.getExternalStorageDirectory() + File.separator + "ScanWorkspace"
                                + File.separator + "Temp" + File.separator + "delayedUnmixed.wav";
                        // Passes 3 as the delay argument for the speech track before mixing. Only
                        // result code 0 moves on to the mix.
                        FFmpegUtil.delayAudio(unmixedAudioPath, 3, delayUnmixedAudioPath, new OnFFmpegHandleListener() {
                            @Override
                            public void onBegin() {
                            }

                            @Override
                            public void onEnd(int resultCode, String resultMsg) {
                                if (resultCode == 0) {
                                    String dstMusicPath = Environment.getExternalStorageDirectory() + File.separator + "ScanWorkspace"
                                            + File.separator + "Temp" + File.separator + "bgmusic.mp3";
                                    FFmpegUtil.mixAudio(srcMusicPath, delayUnmixedAudioPath, dstMusicPath, new OnFFmpegHandleListener() {
                                        @Override
                                        public void onBegin() {

                                        }

                                        @Override
                                        public void onEnd(int resultCode2, String resultMsg2) {
                                            if (resultCode2 == 0) {
                                                // The only success path: it emits the final mp3
                                                // path, which the subscriber then checks on the main
                                                // thread.
                                                emitter.onNext(dstMusicPath);
                                            } else {
                                                emitter.onError(new Throwable(resultMsg2));
                                            }
                                        }
                                    });
                                } else {
                                    emitter.onError(new Throwable(resultMsg));
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        emitter.onError(new Throwable(errMsg));
                    }
                });
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    File file = new File(s);
                    // An emitted path whose file is missing is treated as a failure; the task is
                    // skipped so the queue does not stall.
                    if (file.exists()) {
                        uploadMusic(s);
                    } else {
                        showMsg("处理失败");
                        checkNextSaveTask();
                    }
                }, e -> {showMsg(e.getMessage()); e.printStackTrace(); checkNextSaveTask();});
    }

    private void uploadMusic(String musicPath) {
        // The result arrives in uploadMyMusicRet, which goes on to correlateModelBgm before the
        // task ends.
        presenter.uploadMyMusic(new File(musicPath));
    }

    private class SettingSaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no network the message is dropped, the loading dialog closes and the head stays
            // queued. Nothing else is posted until the user taps save again.
            if (!WiFiUtil.isOpenNetwork(ProjectSettingActivity.this)) {
                showMsg("网络连接超时");
                ToolUtils.cancelLoadingNotAuto();
                return;
            }
            // Guards against a message arriving after the queue has been emptied.
            if (mSaveTaskList.size() <= 0) {
                return;
            }
            // The head is read but not removed; it is removed only by checkNextSaveTask after its
            // request completes.
            SettingSaveType type = mSaveTaskList.get(0);
            switch (type) {
                case TYPE_ATTR:
                    presenter.updateModelAttr(mProjectEditInfoBean.getUid(), mNewProjectName, mNewPoiName, mNewAddress, mNewAdCode,
                            mLongitude, mLatitude, mNewDesc, mNewPhoneNum);
                    break;
                case TYPE_MUSIC:
                    // Speech text plus a music url means the music is mixed first; local or remote
                    // is decided by the uid sign. Otherwise a negative uid with an existing file
                    // is uploaded as is, a positive uid is linked directly, and anything else is
                    // skipped.
                    if (!TextUtils.isEmpty(mSpeechDesc) && !TextUtils.isEmpty(mNewMusicUrl)) {
                        speechSynthesis(mNewMusicUrl, mSpeechDesc, mNewMusicUid < 0);
                    } else if (mNewMusicUid < 0 && new File(mNewMusicUrl).exists()) {
                        uploadMusic(mNewMusicUrl);
                    } else if (mNewMusicUid > 0){
                        presenter.correlateModelBgm(mProjectEditInfoBean.getUid(), mNewMusicUid);
                    } else {
                        checkNextSaveTask();
                    }
                    break;
                case TYPE_TAGS:
                    if (mProjectEditInfoBean.getTags() != null && mProjectEditInfoBean.getTags().size() > 0) {
                        StringBuilder tags = new StringBuilder();
                        // Joins with a trailing comma, so ["a","b"] becomes "a,b,". Null or empty
                        // tags send "" to clear them on the server.
                        for (String tag : mProjectEditInfoBean.getTags()) {
                            tags.append(tag).append(",");
                        }
                        presenter.saveTags(mProjectEditInfoBean.getUid(), tags.toString());
                    } else {
                        presenter.saveTags(mProjectEditInfoBean.getUid(), "");
                    }
                    break;
                case TYPE_SETTINGS:
                    // The presenter takes the entries in the order 3, 2, 0, 1, 4, so the array
                    // must have at least five elements.
                    presenter.setProjectDefaultSettings(mProjectEditInfoBean.getUid(), mNewSettings[3], mNewSettings[2],
                            mNewSettings[0], mNewSettings[1], mNewSettings[4]);
                    break;
                case TYPE_COVER:
                    // Built with the project uid so every upload overwrites the same cover object
                    // for that project.
                    String objKey = String.format(Locale.CHINA, "https://oss.example/panorama/%d/cover.jpg", mProjectEditInfoBean.getUid());
                    OssService.getInstance().asyncPutImageByFile(objKey, mNewCoverPath, new OSSUploadCallback() {
                        @Override
                        public void onStart() {
                            Log.e("ProjectSettingActivity", "开始上传封面");
                        }

                        @Override
                        public void onSuccess() {
                            Log.e("ProjectSettingActivity", "封面上传完成");
                            BitmapFactory.Options ops = new BitmapFactory.Options();
                            // Only the image bounds are decoded, which gives the width and height
                            // without loading the pixels.
                            ops.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(mNewCoverPath, ops);
                            presenter.setProjectCoverAttr(mProjectEditInfoBean.getUid(), ops.outWidth, ops.outHeight);
                        }

                        @Override
                        public void onProgress(long currentSize, long totalSize, int progress) {

                        }

                        @Override
                        public void onFailure(String msg) {
                            Log.e("ProjectSettingActivity", msg);
                            ToastUtils.showShort("封面上传失败");
                            checkNextSaveTask();
                        }
                    });
                    break;
                case TYPE_PLAN:
                    try {
                        // The file is checked before upload; a missing file shows a message and
                        // skips the task rather than stopping the queue.
                        File planPic = new File(mNewPlanPath);
                        if (!planPic.exists()) {
                            showMsg("平面图文件不存在");
                            checkNextSaveTask();
                        } else {
                            presenter.uploadPlan(mProjectEditInfoBean.getUid(), planPic);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMsg(e.getMessage());
                        checkNextSaveTask();
                    }
                    break;
                case TYPE_LOGO:
                    try {
                        File logoPic = new File(mNewLogoPath);
                        if (!logoPic.exists()) {
                            showMsg("Logo文件不存在");
                            checkNextSaveTask();
                        } else {
                            presenter.uploadLogo(mProjectEditInfoBean.getUid(), logoPic);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMsg(e.getMessage());
                        checkNextSaveTask();
                    }
                    break;
                case TYPE_EXPRESS_ATTR:
                    presenter.saveWorkExpressInfo(mProjectEditInfoBean.getUid(), mWorkExpressBean.getExpressType());
                    break;
                case TYPE_CITY_EXPRESS_QR_CODE:
                    // A non-null but empty logo url asks for deleteWorkExpress. Any other value is
                    // used as a local file path, and a null value ends up in the catch block,
                    // which skips the task.
                    if (mWorkExpressBean.getExpressLogoUrl() != null && mWorkExpressBean.getExpressLogoUrl().isEmpty()) {
                        presenter.deleteWorkExpress(mProjectEditInfoBean.getUid());
                    } else {
                        try {
                            File expressBmp = new File(mWorkExpressBean.getExpressLogoUrl());
                            if (!expressBmp.exists()) {
                                showMsg("图片文件不存在");
                                checkNextSaveTask();
                            } else {
                                presenter.uploadCityExpress(mProjectEditInfoBean.getUid(), expressBmp);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMsg(e.getMessage());
                            checkNextSaveTask();
                        }
                    }
                    break;
                case TYPE_CITY_EXPRESS_MINI_PROGRAM:
                    // getWxStore() is read three times here, and this task is only queued after
                    // setWxStore was given a non-null value.
                    presenter.saveWorkExpressWxStoreInfo(mProjectEditInfoBean.getUid(), mWorkExpressBean.getWxStore().getAppId(),
                            mWorkExpressBean.getWxStore().getOriginId(), mWorkExpressBean.getWxStore().getPath());
                    break;
                default:
                    break;
            }
        }
    }
}
