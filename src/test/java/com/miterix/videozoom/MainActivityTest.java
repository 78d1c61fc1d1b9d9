/*
 * Drives MainActivity, PermissionsActivity and GalleryActivity under Robolectric. Before each
 * test, a shadow back camera is registered and fake zoom and focus capabilities are written into
 * its parameters. Each test starts the activity through start, which grants the camera permission
 * plus any extra ones. Helpers reach the opened Camera through the activity's CameraLoader field,
 * wait on background work by pumping the main looper, and simulate device rotation with
 * accelerometer events. Assertions check views, shadow camera state, the shared Parameters object,
 * files in the media folder and MediaStore inserts.
 */
package com.miterix.videozoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miterix.videozoom.utils.CameraLoader;
import com.miterix.videozoom.utils.FileManager;
import com.miterix.videozoom.widgets.RotateImageViewN;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private Camera.Parameters params;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The shadow camera keeps one Parameters object per id, shared with the camera the app opens.
        params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        // Zoom index is capped at 2, and the ratios are in hundredths, so 100, 200 and 400 mean
        // 1x, 2x and 4x.
        params.set("max-zoom", "2");
        params.set("zoom-ratios", "100,200,400");
        // Both continuous modes are listed so CameraLoader.setFocusMode can apply them; without
        // them the focus mode would be left as it is.
        params.set("focus-mode-values", "auto,continuous-picture,continuous-video");
    }

    private static void addCamera(int id, int facing) {
        // Only the facing is set, so the sensor orientation stays 0 and CameraLoader's preview
        // rotation depends on the display alone.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private ActivityController<MainActivity> start(String... permissions) {
        // The camera permission is always granted so MainActivity does not hand over to
        // PermissionsActivity. setup runs create, start and resume, so the camera is open when
        // this returns.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).grantPermissions(permissions);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Camera camera(MainActivity activity) {
        // Reads the activity's private CameraLoader by reflection; the result is null after pause,
        // because releaseCamera clears the camera.
        return ReflectionHelpers.<CameraLoader>getField(activity, "mCamera").getCamera();
    }

    private static <T extends View> T view(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done holds, while background work (saving, the timer) goes on. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 polls of 25 ms, about 5 seconds in all, before giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again after the loop so that a timeout fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static File mediaFolder() {
        // Expected to be the same folder FileManager builds from the folder_name string.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VideoZoom");
    }

    private static ContentValues lastInsert(MainActivity activity, Uri table) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The newest insert recorded by the shadow resolver; the next line fails if it went to a
        // different table.
        ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
        assertEquals(table, last.getUri());
        return last.getContentValues();
    }

    private static void turnDevice(int orientation) {
        // OrientationEventListener reads the angle back as 90 - atan2(-y, x) from the accelerometer.
        double angle = Math.toRadians(90 - orientation);
        // Gravity of 9.8 is split between x and y so the listener's formula yields the requested
        // angle. z is 0 so the device reads as held upright rather than lying flat.
        float[] values = {(float) (-Math.cos(angle) * 9.8), (float) (Math.sin(angle) * 9.8), 0};
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
    }

    @Test
    public void withoutCameraPermissionHandsOverToPermissionsActivityUntilGranted() {
        // No permission is granted here, so MainActivity is expected to start PermissionsActivity
        // and finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        permissions.findViewById(R.id.btnGrant).performClick();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(permissions).getLastRequestedPermission().requestedPermissions);
        // A denial keeps the permission screen open. The grant is then recorded in the shadow app
        // before the second answer, as a real grant would be.
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(permissions.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void resumeShowsThePreviewInVideoModeAndPauseReleasesTheCamera() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        RelativeLayout layRoot = view(activity, R.id.layRoot);
        // The GPUImageView is expected as the first child of layRoot while resumed, and gone from
        // it after pause.
        View preview = layRoot.getChildAt(0);
        assertTrue(preview instanceof GPUImageView);
        Camera camera = camera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(View.VISIBLE, view(activity, R.id.btnRecord).getVisibility());
        assertEquals(View.INVISIBLE, view(activity, R.id.btnCapture).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.txtDuration).getVisibility());

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera(activity));
        assertEquals(-1, layRoot.indexOfChild(preview));

        // A camera that fails on the first resume leaves no filters: zoom and record must not crash.
        ShadowCamera.clearCameraInfo();
        // Storage and audio are granted so that recording is not stopped by a permission request.
        MainActivity failed = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).get();
        assertEquals("Failed to open the camera", ShadowToast.getTextOfLatestToast());
        ((SeekBar) view(failed, R.id.seekBarZoom)).setProgress(29);
        assertEquals("3.0x", text(failed, R.id.txtZoom));
        view(failed, R.id.btnRecord).performClick();
        // listFiles returns null for a folder that does not exist, so null means no video was
        // written.
        assertNull(mediaFolder().listFiles());
    }

    @Test
    public void seekBarZoomsFromOneToThirtyTimes() {
        MainActivity activity = start().get();
        SeekBar seekBar = view(activity, R.id.seekBarZoom);
        // Progress 299 asks for (299 + 1) / 10 = 30x, the top of the range.
        assertEquals(299, seekBar.getMax());
        assertEquals("1.0x", text(activity, R.id.txtZoom));
        // Progress 29 asks for 3.0x; the largest listed ratio under 300 is 200, at index 1.
        seekBar.setProgress(29);
        assertEquals("3.0x", text(activity, R.id.txtZoom));
        assertEquals(1, camera(activity).getParameters().getZoom());
        seekBar.setProgress(299);
        assertEquals("30.0x", text(activity, R.id.txtZoom));
        assertEquals(2, camera(activity).getParameters().getZoom());
        // Progress 5 asks for 0.6x, yet the label reads 1.0x and the index drops to 0, so the zoom
        // bottoms out at 1x.
        seekBar.setProgress(5);
        assertEquals("1.0x", text(activity, R.id.txtZoom));
        assertEquals(0, camera(activity).getParameters().getZoom());
    }

    @Test
    public void tapOnThePreviewFocusesThereAndHidesTheRing() {
        MainActivity activity = start().get();
        View preview = ((RelativeLayout) view(activity, R.id.layRoot)).getChildAt(0);
        ImageView imgFocus = view(activity, R.id.imgFocus);
        Camera camera = camera(activity);
        // Run twice, so the second tap also covers a failed focus after a successful one.
        for (boolean success : new boolean[]{true, false}) {
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
            // Down and up 80 ms apart and moved by 4 and 2 pixels form a tap at about (100, 150).
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 104, 152, 0));
            assertEquals(View.VISIBLE, imgFocus.getVisibility());
            assertEquals(R.drawable.focus, shadowOf(imgFocus.getDrawable()).getCreatedFromResId());
            assertTrue(shadowOf(camera).hasRequestedAutoFocus());
            // Completing the pending autofocus is expected to switch the ring to the success or
            // failure image.
            shadowOf(camera).invokeAutoFocusCallback(success, camera);
            assertEquals(success ? R.drawable.focus_succeed : R.drawable.focus_failed,
                    shadowOf(imgFocus.getDrawable()).getCreatedFromResId());
            // The ring is expected to hide within one second of the focus result.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, imgFocus.getVisibility());
        }
    }

    @Test
    public void txtFlashTurnsTheTorchOnAndOff() {
        // Without FEATURE_CAMERA_FLASH, a tap only shows a toast, and the flash mode stays auto.
        TextView noFlash = view(start().get(), R.id.txtFlash);
        noFlash.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("flash"));
        assertEquals("OFF", noFlash.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, params.getFlashMode());

        // With the flash feature declared, taps toggle between torch and off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        TextView txtFlash = view(activity, R.id.txtFlash);
        txtFlash.performClick();
        // The ON label has a trailing space, making it three characters like OFF.
        assertEquals("ON ", txtFlash.getText().toString());
        assertEquals(Color.YELLOW, txtFlash.getCurrentTextColor());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        txtFlash.performClick();
        assertEquals("OFF", txtFlash.getText().toString());
        assertEquals(Color.WHITE, txtFlash.getCurrentTextColor());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());

        // Turned on again and then paused, the torch is expected to be off and the label reset.
        txtFlash.performClick();
        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals("OFF", txtFlash.getText().toString());
    }

    @Test
    public void btnSwitchCameraOpensTheOtherCamera() {
        // With only camera 0 registered, the switch button is hidden.
        assertEquals(View.INVISIBLE, view(start().get(), R.id.btnSwitchCamera).getVisibility());

        // A front camera as id 1 makes two cameras, so the button shows and taps alternate between
        // ids 1 and 0.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = start().get();
        ImageView btnSwitchCamera = view(activity, R.id.btnSwitchCamera);
        assertEquals(View.VISIBLE, btnSwitchCamera.getVisibility());
        Camera back = camera(activity);
        btnSwitchCamera.performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        btnSwitchCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void btnChangeCameraTypeSwitchesBetweenPhotoAndVideo() {
        MainActivity activity = start().get();
        // The activity starts in video mode, so the continuous video focus mode is applied when
        // the camera opens.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params.getFocusMode());
        view(activity, R.id.btnChangeCameraType).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.btnCapture).getVisibility());
        assertEquals(View.INVISIBLE, view(activity, R.id.btnRecord).getVisibility());
        assertEquals(View.INVISIBLE, view(activity, R.id.txtDuration).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        view(activity, R.id.btnChangeCameraType).performClick();
        assertEquals(View.VISIBLE, view(activity, R.id.btnRecord).getVisibility());
        assertEquals(View.INVISIBLE, view(activity, R.id.btnCapture).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.txtDuration).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params.getFocusMode());
    }

    @Test
    public void btnCaptureSavesAPhotoAndShowsItAsTheThumbnail() throws Exception {
        // Storage is granted so the capture does not stop at a permission request.
        MainActivity activity = start(Manifest.permission.WRITE_EXTERNAL_STORAGE).get();
        ImageView imgGallery = view(activity, R.id.imgGallery);
        Drawable placeholder = imgGallery.getDrawable();
        // Switches from the starting video mode to photo mode, where btnCapture is shown.
        view(activity, R.id.btnChangeCameraType).performClick();
        view(activity, R.id.btnCapture).performClick();
        // Saving happens in the background; the wait ends once FileManager has the new file.
        await(() -> !FileManager.getInstance().getFiles().isEmpty());
        File photo = FileManager.getInstance().getFiles().get(0);
        assertEquals(mediaFolder(), photo.getParentFile());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // A JPEG begins with the bytes 0xFF 0xD8, so real JPEG data was written.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(photo.getAbsolutePath(), lastInsert(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).getAsString("_data"));
        // The thumbnail loads asynchronously; a changed drawable shows the placeholder was
        // replaced.
        await(() -> imgGallery.getDrawable() != placeholder);
        assertEquals(Uri.fromFile(photo).toString(), FileManager.getInstance().getLastPhotoUri());
    }

    @Test
    public void btnRecordWritesAVideoWhileTheTimerRuns() throws Exception {
        MainActivity activity = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).get();
        View btnRecord = view(activity, R.id.btnRecord);
        btnRecord.performClick();
        // The file exists as soon as recording starts, named VID_ with an 8-digit date and a
        // 6-digit time.
        File[] videos = mediaFolder().listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName(), videos[0].getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertFalse(view(activity, R.id.imgGallery).isEnabled());
        assertFalse(view(activity, R.id.btnChangeCameraType).isEnabled());
        assertFalse(view(activity, R.id.btnSwitchCamera).isEnabled());
        // The timer is expected to tick once a second while recording.
        await(() -> text(activity, R.id.txtDuration).equals("00:00:01"));

        btnRecord.performClick();
        assertTrue(view(activity, R.id.imgGallery).isEnabled());
        assertTrue(view(activity, R.id.btnChangeCameraType).isEnabled());
        assertTrue(view(activity, R.id.btnSwitchCamera).isEnabled());
        // Stopping resets the label, makes the video the latest file and inserts it into the video
        // MediaStore table.
        assertEquals("00:00:00", text(activity, R.id.txtDuration));
        assertEquals(Uri.fromFile(videos[0]).toString(), FileManager.getInstance().getLastPhotoUri());
        assertEquals(videos[0].getAbsolutePath(), lastInsert(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsString("_data"));
    }

    @Test
    public void btnRefreshReopensTheCameraAtOneTimes() {
        MainActivity activity = start().get();
        SeekBar seekBar = view(activity, R.id.seekBarZoom);
        // Progress 99 asks for 10x, so the reset to 1.0x and index 0 afterwards is visible.
        seekBar.setProgress(99);
        Camera before = camera(activity);
        view(activity, R.id.btnRefresh).performClick();
        assertTrue(shadowOf(before).isReleased());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals(0, seekBar.getProgress());
        assertEquals("1.0x", text(activity, R.id.txtZoom));
        assertEquals(0, params.getZoom());
    }

    @Test
    public void turningTheDeviceRotatesTheButtons() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added before start so the activity's orientation listener finds an accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity activity = start().get();
        // All six are RotateImageViewN, and each should report the same target angle.
        int[] buttons = {R.id.imgGallery, R.id.btnRefresh, R.id.btnCapture, R.id.btnRecord, R.id.imgAnim, R.id.btnChangeCameraType};
        // Device angle, then the angle the buttons take: upside-down counts as upright.
        int[][] turns = {{80, 90}, {170, 0}, {260, 270}, {330, 0}, {30, 0}, {100, 90}, {300, 270}, {200, 0}};
        // The pairs mark the bucket edges: 80 and 100 give 90, 300 already gives 270, while 330
        // and 30 give 0.
        for (int[] turn : turns) {
            turnDevice(turn[0]);
            // setDegree turns a view by -90 for 90 and by +90 for 270.
            for (int id : buttons)
                assertEquals("device at " + turn[0], turn[1], ((RotateImageViewN) view(activity, id)).getTargetDegree());
        }
    }

    @Test
    public void imgGalleryOpensTheGalleryOfPhotosAndVideos() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        view(activity, R.id.imgGallery).performClick();
        GalleryActivity empty = Robolectric.buildActivity(GalleryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The media folder is still empty, so the grid has no items and txtEmpty shows.
        assertEquals(0, ((GridView) empty.findViewById(R.id.gridGallery)).getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtEmpty).getVisibility());

        mediaFolder().mkdirs();
        File photo = new File(mediaFolder(), "1000.jpg");
        File video = new File(mediaFolder(), "VID_20260101_000000.mp4");
        new FileOutputStream(photo).close();
        new FileOutputStream(video).close();
        // The photo is newer, so FileManager's oldest-first list ends with the photo, and the
        // reversed gallery shows it first.
        photo.setLastModified(2000000);
        video.setLastModified(1000000);
        // Pausing and resuming is expected to rescan the folder and start loading the newest file
        // into the thumbnail.
        controller.pause().resume();
        // startsWith because the loader's key for a view can carry size details after the URI.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) view(activity, R.id.imgGallery))
                .startsWith(Uri.fromFile(photo).toString()));
        view(activity, R.id.imgGallery).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        assertEquals(2, grid.getCount());
        assertEquals(photo, grid.getItemAtPosition(0));
        assertEquals(video, grid.getItemAtPosition(1));
        assertEquals(View.GONE, gallery.findViewById(R.id.txtEmpty).getVisibility());
        // Both cells are laid out, so getView has run for each position.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void refusedPermissionShowsTheNoticeThatOpensTheAppSettings() {
        MainActivity activity = start().get();
        View layInfo = view(activity, R.id.layInfo);
        view(activity, R.id.btnChangeCameraType).performClick();
        view(activity, R.id.btnCapture).performClick();
        // Code 100 is the storage request made for a photo; code 200 below is the audio request
        // made for recording.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, layInfo.getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(activity, R.id.txtInfo));
        // No file is written after the refusal.
        assertFalse(mediaFolder().exists() && mediaFolder().list().length > 0);

        // The Turn On handler opens this app's settings page and hides the notice.
        activity.btnTurnOn_Click(layInfo);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.miterix.videozoom"), settings.getData());
        assertEquals(View.GONE, layInfo.getVisibility());

        // The second toggle returns to video mode for the recording attempt.
        view(activity, R.id.btnChangeCameraType).performClick();
        view(activity, R.id.btnRecord).performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_permission), text(activity, R.id.txtInfo));
        // The first Back only closes the visible notice; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, layInfo.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zoomTakesTheHardwareStepBelowTheRequestedZoom() {
        MainActivity activity = start().get();
        SeekBar seekBar = view(activity, R.id.seekBarZoom);
        // progress p asks for (p + 1) / 10 times
        Object[][] cases = {{"100,200,400", 99, 2}, {"100,150,200", 16, 1}, {"100,200,400", 19, 0}, {"100,200,400", 20, 1}};
        for (Object[] c : cases) {
            // The ratios are rewritten on the shared Parameters object between cases, so each
            // setProgress sees the new list.
            params.set("zoom-ratios", (String) c[0]);
            seekBar.setProgress((Integer) c[1]);
            assertEquals(c[0] + " at " + c[1], c[2], params.getZoom());
        }
    }

    @Test
    public void timerShowsHoursMinutesAndSeconds() throws Exception {
        MainActivity activity = start().get();
        // 3724 s is 1 h 2 min 4 s, so 01:02:05 appears after one tick.
        ReflectionHelpers.setField(activity, "duration", 3724L);
        activity.startTimer();
        await(() -> text(activity, R.id.txtDuration).equals("01:02:05"));
        activity.stopTimer();
        assertEquals("00:00:00", text(activity, R.id.txtDuration));
    }

    @Test
    public void grantedPermissionRetriesTheShotOrRecordingAfterASecond() {
        MainActivity activity = start(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO).get();
        Camera camera = camera(activity);
        // A granted storage answer schedules the shot after a delay, so nothing is focused until
        // the looper moves on one second.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The retried capture begins with an autofocus request.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // A granted audio answer likewise retries recording after a second, which disables the
        // gallery button and creates one video file.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(view(activity, R.id.imgGallery).isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(view(activity, R.id.imgGallery).isEnabled());
        assertEquals(1, mediaFolder().list().length);
    }
}
