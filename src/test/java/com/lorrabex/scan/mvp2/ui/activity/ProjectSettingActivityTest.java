/*
 * Drives ProjectSettingActivity under Robolectric against a local HTTP backend seeded from a
 * properties file. The tests check what the screen shows, which screens its rows start and with
 * which extras, and what each save writes back. Every test builds the activity with open(). It
 * feeds edits either by setting views or by calling onActivityResult through result(), then saves
 * with saveAndExpectResult() and reads the backend's properties and stored files. Background calls
 * run synchronously through the IO scheduler hook, and the main looper is idled after each step so
 * that posted results are applied before any assertion. A fresh backend, click time and scheduler
 * hook in every test keep the tests independent.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.lorrabex.scan.R;
import com.lorrabex.scan.mvp.ui.activity.SceneCorrelationActivity;
import com.lorrabex.scan.retrofit.response.WxStoreBean;
import com.lorrabex.scan.stubs.BackendStub;
import com.lorrabex.scan.utils.ToolUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProjectSettingActivityTest {
    /**
     * JUnit creates this folder before each test and deletes it after; the picture and audio files
     * the tests hand to the activity are written here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Recreated in setUp and stopped in tearDown, so every test starts from the seed values.
     */
    private BackendStub backend;
    /**
     * Set by open(); a test that calls open() twice replaces it, while the backend and what it
     * stored remain.
     */
    private ProjectSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // Backend calls run at once on the calling thread; their results still reach the main looper.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        backend = new BackendStub("stubs/seed.properties", 8765);
        // Each test has a new backend, so no connection of an earlier one may be kept for reuse.
        System.setProperty("http.keepAlive", "false");
        // Robolectric's clock starts again in each test, so the last tap of the one before is forgotten.
        Field lastClick = ToolUtils.class.getDeclaredField("sLastClickTime");
        lastClick.setAccessible(true);
        // The field is static, so the target object is null; setLong requires the field to be a
        // long.
        lastClick.setLong(null, 0);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, without waiting for exchanges in progress.
        backend.stop();
        // Drops the IO scheduler hook so that other test classes get the normal schedulers.
        RxJavaPlugins.reset();
        // Runs whatever is still posted to the main looper before the next test begins.
        shadowOf(getMainLooper()).idle();
    }

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible;
        // modelUid 1 is the project the backend holds.
        activity = Robolectric.buildActivity(ProjectSettingActivity.class, new Intent().putExtra("modelUid", 1L)).setup().get();
        // Runs the backend results posted to the main looper, so the fields hold the loaded
        // project before a test reads them.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        // A second passes on the looper's clock before each tap, so the activity does not treat it
        // as a repeat of the tap before. aSecondTapAtOnceIsIgnoredAndCloseGoesBack taps without
        // this wait and sees nothing start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        // Runs what the tap posted, including results of backend calls, before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void result(int resultCode, Intent data) {
        // The request code is always the same; the tests tell the kinds of edit apart by
        // resultCode: 101 phone, 103 music, 104 tags, 105 default settings, 107 pictures by mode,
        // 1053 start point, 4545 express, 6465 address.
        activity.onActivityResult(ProjectSettingActivity.PROJECT_SETTING_REQUEST_CODE, resultCode, data);
    }

    private void saveAndExpectResult() throws InterruptedException {
        click(R.id.tv_save);
        // Polls in real time: it sleeps 20 ms and then runs what reached the main looper, for up
        // to 500 rounds, about ten seconds, so work that finishes off the looper has time to post
        // its result.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // A save that changed something must set this result code;
        // saveWithNothingChangedJustCloses checks the opposite.
        assertEquals(ProjectSettingActivity.PROJECT_SETTING_RESULT_CODE, shadowOf(activity).getResultCode());
    }

    private Intent opened(int rowId, Class<?> screen) {
        click(rowId);
        // Takes and removes the oldest started intent, so each call sees what its own tap started.
        // If nothing started, this is null and the next line throws a NullPointerException rather
        // than failing an assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Writes into the temporary folder, replacing any file of the same name, and returns the
        // file so that its path can be passed on.
        return Files.write(tmp.getRoot().toPath().resolve(name), bytes).toFile();
    }

    private String value(String key) {
        // Reads the backend's current value, which is null for a key it never had.
        return backend.values.getProperty(key);
    }

    private List<String> values(String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) values.add(value(key));
        return values;
    }

    /** Switches the device's network off (null) or back on (the info it had). */
    private static NetworkInfo setNetwork(NetworkInfo info) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The previous info is returned so the caller can restore the network; passing null makes
        // the active network info null.
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    private byte[] stored(String urlKey) {
        return backend.files.get(value(urlKey).substring((backend.baseUrl + "files/").length()));
    }

    @Test
    public void opensWithTheProjectFromTheBackend() {
        open();
        // The five fields are compared with the seed's values in this order, so a value loaded
        // into the wrong view fails.
        assertEquals(values("modelName", "desc", "poiName", "bgmName", "contact"), Arrays.asList(activity.etProjectName.getText().toString(),
                activity.etDescription.getText().toString(), activity.tvAddress.getText().toString(),
                activity.tvMusic.getText().toString(), activity.tvPhone.getText().toString()));
    }

    @Test
    public void withoutNetworkNothingLoadsAndNoRowOpens() {
        // Set before open(), so the load at start already finds no network.
        setNetwork(null);
        open();
        // Nothing was loaded, so the name field stays empty.
        assertEquals("", activity.etProjectName.getText().toString());
        for (int id : new int[]{R.id.ll_tags_edit, R.id.ll_plan, R.id.ll_logo, R.id.ll_phone_edit, R.id.ll_location_edit,
                R.id.ll_cover_edit, R.id.ll_music_edit, R.id.ll_start_point_edit, R.id.ll_default_setting_edit,
                R.id.ll_speech_setting, R.id.ll_city_express, R.id.ll_scene_correlation}) {
            click(id);
        }
        // Started intents queue up, so a null here means none of the twelve taps started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachRowOpensItsScreenWithItsExtras() {
        open();
        // Granted before the tap on the location row, so that row starts the place picker at once
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent tags = opened(R.id.ll_tags_edit, ProjectEditTagsActivity.class);
        // These tags and the two selected categories come from the seed file.
        assertEquals(Arrays.asList("三室", "南北通透"), tags.getStringArrayListExtra("tags"));
        assertEquals(2, ((List<?>) tags.getSerializableExtra("selectedCats")).size());
        assertEquals(1, opened(R.id.ll_plan, ProjectEditPicActivity.class).getIntExtra("mode", -1));
        assertEquals(2, opened(R.id.ll_logo, ProjectEditPicActivity.class).getIntExtra("mode", -1));
        // The extra is compared as a boxed Integer, so a Long or a String extra would not equal
        // 1920.
        assertEquals(1920, opened(R.id.ll_cover_edit, ProjectEditPicActivity.class).getSerializableExtra("width"));
        assertEquals(value("contact"), opened(R.id.ll_phone_edit, ProjectEditPhoneActivity.class).getStringExtra("phoneNum"));
        assertTrue(opened(R.id.ll_location_edit, PlaceChooseActivity.class).hasExtra("latLng"));
        assertEquals(value("desc"), opened(R.id.ll_music_edit, MusicLibraryActivity.class).getStringExtra("desc"));
        assertEquals(value("link"), opened(R.id.ll_start_point_edit, ProjectEditStartPointActivity.class).getStringExtra("link"));
        assertEquals(1L, opened(R.id.ll_default_setting_edit, ProjectEditDefaultSettingActivity.class).getLongExtra("modelUid", 0));
        assertEquals(value("desc"), opened(R.id.ll_speech_setting, ProjectSettingSynthesisActivity.class).getStringExtra("desc"));
        assertTrue(opened(R.id.ll_city_express, ProjectEditExpressActivity.class).hasExtra("workExpress"));
        assertEquals(1L, opened(R.id.ll_scene_correlation, SceneCorrelationActivity.class).getLongExtra("uid", 0));
    }

    @Test
    public void editedNameAndDescriptionAreSavedAlone() throws Exception {
        open();
        activity.etProjectName.setText("新名称");
        activity.etDescription.setText("新描述");
        saveAndExpectResult();
        // The contact is still the seed's, showing that saving the two texts left the phone
        // untouched.
        assertEquals(Arrays.asList("新名称", "新描述", "0571-88886666"), values("modelName", "desc", "contact"));
    }

    @Test
    public void saveWithNothingChangedJustCloses() {
        open();
        // No waiting loop: with nothing to send, the activity is already finishing once the tap
        // has been run.
        click(R.id.tv_save);
        assertTrue(activity.isFinishing());
        assertNotEquals(ProjectSettingActivity.PROJECT_SETTING_RESULT_CODE, shadowOf(activity).getResultCode());
    }

    @Test
    public void phoneIsSaved() throws Exception {
        open();
        result(101, new Intent().putExtra("phoneNum", "13800000000"));
        // The row is marked selected as soon as the result arrives, before any save.
        assertTrue(activity.tvPhone.isSelected());
        saveAndExpectResult();
        assertEquals("13800000000", value("contact"));
    }

    @Test
    public void tagsAreSavedWithTrailingCommasAndAnEmptyListAsEmpty() throws Exception {
        // Both rounds use the same backend, so the empty list must overwrite the a,b, saved by the
        // first round.
        for (String[] tags : new String[][]{{"a", "b"}, {}}) {
            open();
            result(104, new Intent().putStringArrayListExtra("tags", new ArrayList<>(Arrays.asList(tags))));
            saveAndExpectResult();
            // Each tag is followed by a comma, so a and b give a,b, while no tags give an empty
            // string. The backend drops the empty pieces when it splits the value again.
            assertEquals(tags.length == 0 ? "" : "a,b,", value("tags"));
        }
    }

    @Test
    public void defaultSettingsAreSentInThePresentersOrder() throws Exception {
        open();
        // Traced: setting1 gets the second flag (false), setting2 gets the first (true), and
        // settings 3 to 5 keep their places, giving false, true, true, false, false.
        result(105, new Intent().putExtra("settings", new boolean[]{true, false, true, false, false}));
        saveAndExpectResult();
        assertEquals(Arrays.asList("false", "true", "true", "false", "false"),
                values("setting1", "setting2", "setting3", "setting4", "setting5"));
    }

    @Test
    public void planAndLogoQueuedTogetherAreBothUploaded() throws Exception {
        open();
        // Mode 1 is the plan and mode 2 the logo, matching the row extras checked in
        // eachRowOpensItsScreenWithItsExtras; both stay queued until the one save.
        result(107, new Intent().putExtra("mode", 1).putExtra("imgPath", file("plan.png", new byte[]{1, 2}).getPath()));
        result(107, new Intent().putExtra("mode", 2).putExtra("imgPath", file("logo.png", new byte[]{3}).getPath()));
        saveAndExpectResult();
        // Each picture has different bytes, which shows that neither upload landed under the
        // other's key.
        assertArrayEquals(new byte[]{1, 2}, stored("apartmentLogoUrl"));
        assertArrayEquals(new byte[]{3}, stored("businessLogoUrl"));
    }

    @Test
    public void missingPlanAndLogoFilesAreReportedAndTheQueueGoesOn() throws Exception {
        open();
        result(107, new Intent().putExtra("mode", 1).putExtra("imgPath", "/nowhere/plan.png"));
        result(107, new Intent().putExtra("mode", 2).putExtra("imgPath", "/nowhere/logo.png"));
        // The save still completes, so a missing file does not stop the steps after it.
        saveAndExpectResult();
        // showedToast searches every toast shown in the test, not just the last one, so both
        // messages can be checked.
        assertTrue(ShadowToast.showedToast("平面图文件不存在"));
        assertTrue(ShadowToast.showedToast("Logo文件不存在"));
    }

    @Test
    public void expressTypeQrImageAndMiniProgramAreSaved() throws Exception {
        open();
        // One result carries the type, the QR picture and the mini program, and a single save
        // stores all three.
        result(4545, new Intent().putExtra("type", 2).putExtra("imgPath", file("qr.png", new byte[]{9}).getPath())
                .putExtra("wxStore", new WxStoreBean("wx9", "gh_9", "pages/shop")));
        saveAndExpectResult();
        assertArrayEquals(new byte[]{9}, stored("expressLogoUrl"));
        assertEquals(Arrays.asList("2", "wx9", "gh_9", "pages/shop"), values("expressType", "appId", "originId", "path"));
    }

    @Test
    public void anEmptyQrPathDeletesTheImageAndAPickedOneIsUploaded() throws Exception {
        open();
        // An empty path, with no type or mini program, must delete the stored picture, which
        // leaves an empty URL in the backend.
        result(4545, new Intent().putExtra("imgPath", ""));
        saveAndExpectResult();
        assertEquals("", value("expressLogoUrl"));
        // A new activity on the same backend, so its save starts from the deleted picture.
        open();
        // Mode 3 is the QR picture; it ends up under the same key the express result uses.
        result(107, new Intent().putExtra("mode", 3).putExtra("imgPath", file("qr3.png", new byte[]{7}).getPath()));
        saveAndExpectResult();
        assertArrayEquals(new byte[]{7}, stored("expressLogoUrl"));
    }

    @Test
    public void coverIsUploadedUnderItsKeyThenItsSizeIsSaved() throws Exception {
        File png = tmp.newFile("cover.png");
        // A real 64 by 48 PNG, so the size saved after the upload can be read from the picture
        // itself.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        open();
        result(107, new Intent().putExtra("mode", 0).putExtra("imgPath", png.getPath()));
        saveAndExpectResult();
        // The backend stores the upload under the object key the activity sends, which for project
        // 1 is this one.
        assertArrayEquals(Files.readAllBytes(png.toPath()), backend.files.get("https://oss.example/panorama/1/cover.jpg"));
        // The sizes reach the backend as form strings.
        assertEquals(Arrays.asList("64", "48"), values("coverWidth", "coverHeight"));
    }

    @Test
    public void aFailedCoverUploadToastsAndTheQueueGoesOn() throws Exception {
        open();
        result(107, new Intent().putExtra("mode", 0).putExtra("imgPath", "/nowhere/cover.png"));
        saveAndExpectResult();
        // The failure message is the last toast, even though the save went on to finish.
        assertEquals("封面上传失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLibraryTrackIsLinkedAndTheMediaCacheCleared() throws Exception {
        // Created before open(), in the external storage Robolectric gives the test; after a save
        // with a library track it must be gone.
        File cached = new File(Environment.getExternalStorageDirectory(), "ScanWorkspace/MediaCache/old.mp3");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        open();
        // Uid 8 must name a track in the seed (music.8); otherwise the backend refuses the link,
        // as aStepTheBackendRefusesIsReportedAndTheQueueGoesOn shows.
        result(103, new Intent().putExtra("musicUid", 8L).putExtra("musicName", "午后"));
        saveAndExpectResult();
        assertEquals(Arrays.asList("8", "午后"), values("bgmUid", "bgmName"));
        assertFalse(cached.exists());
    }

    @Test
    public void aLocalTrackIsUploadedThenLinkedAndAMissingOneSkipped() throws Exception {
        // First an existing file, then a missing one, both on one backend.
        for (String path : new String[]{file("song.mp3", new byte[]{5, 6}).getPath(), "/nowhere/gone.mp3"}) {
            open();
            result(103, new Intent().putExtra("musicName", "song").putExtra("url", path));
            saveAndExpectResult();
        }
        // The backend numbers uploads from 100, and the name sent is the file's own name; the
        // second round leaves both values as the first round set them.
        assertEquals(Arrays.asList("100", "song.mp3"), values("bgmUid", "bgmName"));
        assertArrayEquals(new byte[]{5, 6}, backend.files.get("music100-song.mp3"));
        // No upload took place for the missing file, so uid 101 was never handed out.
        assertNull(value("music.101"));
    }

    @Test
    public void aStepTheBackendRefusesIsReportedAndTheQueueGoesOn() throws Exception {
        open();
        // The seed has no music.999, so the backend answers 404.
        result(103, new Intent().putExtra("musicUid", 999L).putExtra("musicName", "无此曲"));
        activity.etProjectName.setText("仍然保存");
        saveAndExpectResult();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        // 7 is the seed's track uid, kept because the link was refused; the name change queued
        // after it was still saved.
        assertEquals(Arrays.asList("7", "仍然保存"), values("bgmUid", "modelName"));
    }

    @Test
    public void theDescriptionIsSpokenOverTheTrackThenUploadedAndLinked() throws Exception {
        File track = new File(tmp.getRoot(), "track.mp3");
        // Needs ffmpeg on the machine; it writes a five-second sine tone in the format that the
        // .mp3 extension selects.
        new ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "sine=duration=5", track.getPath()).start().waitFor();
        // Served back under files/track.mp3, which is the URL given as the track.
        backend.files.put("track.mp3", Files.readAllBytes(track.toPath()));
        open();
        result(103, new Intent().putExtra("musicUid", 8L).putExtra("url", backend.baseUrl + "files/track.mp3")
                .putExtra("speechDesc", "欢迎参观"));
        saveAndExpectResult();
        // The mixed audio was uploaded as a new track, uid 100, named bgmusic.mp3, and linked in
        // place of uid 8.
        assertEquals(Arrays.asList("100", "bgmusic.mp3"), values("bgmUid", "bgmName"));
        File mixed = file("mixed.mp3", backend.files.get("music100-bgmusic.mp3"));
        // The uploaded audio differs from the plain tone, so the spoken text was mixed in.
        assertFalse(Arrays.equals(Files.readAllBytes(track.toPath()), Files.readAllBytes(mixed.toPath())));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                mixed.getPath()).start();
        // ffprobe prints only the duration in seconds; a value above 3 shows that the tone's
        // length survived the mixing.
        assertTrue(Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim()) > 3);
    }

    @Test
    public void addressOpensThePickerWhetherPermissionIsRefusedOrGrantedAndItsChoiceIsSaved() throws Exception {
        open();
        // The first round denies and the second grants. Each tap must start a permission request,
        // and receiveResult hands the answer back through the activity's result handling. Either
        // answer must lead on to the place picker.
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            click(R.id.ll_location_edit);
            Intent request = shadowOf(activity).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
            assertEquals(PlaceChooseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // 30.5 and 120.25 are exact binary fractions, so they come back from the backend as the
        // same strings.
        PoiItem poi = new PoiItem("p1", new LatLonPoint(30.5, 120.25), "西湖", "西湖路1号");
        poi.setAdCode("330106");
        result(6465, new Intent().putExtra("poiItem", poi).putExtra("poiName", "西湖").putExtra("address", "西湖路1号"));
        saveAndExpectResult();
        assertEquals(Arrays.asList("西湖", "西湖路1号", "330106", "30.5", "120.25"),
                values("poiName", "address", "adCode", "latitude", "longitude"));
    }

    @Test
    public void aChosenStartPointMarksItsRow() {
        open();
        // An empty result is enough: the result code alone marks the row.
        result(1053, new Intent());
        assertTrue(activity.tvStartPoint.isSelected());
    }

    @Test
    public void aSecondTapAtOnceIsIgnoredAndCloseGoesBack() {
        open();
        // opened() waits a second and taps once, which starts the phone screen.
        opened(R.id.ll_phone_edit, ProjectEditPhoneActivity.class);
        // Tapped again at the same clock time, without the wait that click() adds.
        activity.findViewById(R.id.ll_phone_edit).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // click() waits a second first, so the close tap is not taken for a repeat.
        click(R.id.btn_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithoutNetworkKeepsTheQueueUntilSaveIsTappedAgain() throws Exception {
        open();
        activity.etProjectName.setText("离线修改");
        // Turned off after the project has loaded, so only the save meets the missing network.
        NetworkInfo connected = setNetwork(null);
        click(R.id.tv_save);
        assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // getLatestDialog would be null if no dialog had been shown, so this line also requires
        // one to have been shown and then closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Restores the info saved earlier rather than creating a new one.
        setNetwork(connected);
        saveAndExpectResult();
        // The edit made before the failed save was kept and goes out with the second save.
        assertEquals("离线修改", value("modelName"));
    }
}
