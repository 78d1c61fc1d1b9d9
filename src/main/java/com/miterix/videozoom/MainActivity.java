/*
 * Runs a full-screen camera screen that shows the preview through a GPU filter view, takes photos,
 * records videos, toggles the torch, switches cameras and focuses on tap. onCreate binds the
 * views, builds the CameraLoader and an orientation listener; onResume checks the camera
 * permission, then creates the preview view, opens the camera and installs a filter chain of a
 * scale transform followed by a movie writer; onPause takes all of that down again. Zoom from the
 * seek bar is split between hardware zoom steps and a GPU scale for anything beyond the largest
 * hardware ratio. Saved photos and videos are registered with FileManager and inserted into
 * MediaStore. Storage and audio permissions are requested when the user shoots, and the action is
 * retried after a grant.
 */
package com.miterix.videozoom;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.miterix.videozoom.utils.CameraLoader;
import com.miterix.videozoom.utils.FileManager;
import com.miterix.videozoom.widgets.RotateImageViewN;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Selects the prefix and extension in getOutputMediaFile; record passes the video type.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Upper clamp used by zoomTo; with the seek bar mapping (progress + 1) / 10, any progress of
     * 299 or more reaches it.
     */
    private static final float TOTAL_ZOOM = 30;
    private static final long AdInterval = 60000; // 60 seconds

    /**
     * True between the start and stop branches of record; onPause reads it to stop a recording
     * that is still running.
     */
    private boolean mIsRecording = false;
    /**
     * Laid-out positions of the zoom panel and the refresh button, taken once after the first
     * layout and used to move them back when orientation returns to 0.
     */
    private PointF pointZoom = new PointF();
    private PointF pointRefresh = new PointF();
    private int screenHeight, screenWidth;
    private boolean isFlashOn;
    /**
     * Snapped device orientation, always 0, 90 or 270; it rotates the controls and is passed to
     * photo saving and to the movie writer.
     */
    private int screenDegree = 0;
    /**
     * Gates tap-to-focus; it starts true and every ACTION_UP sets it to true again.
     */
    private boolean canFocus = true;

    /**
     * Seconds elapsed in the current recording; only the UI-thread tick changes it, and stopTimer
     * resets it to 0.
     */
    private long duration = 0;
    /**
     * The current tick task, or null when no recording timer runs; ticks compare themselves to it
     * to decide whether to act.
     */
    private TimerTask tTask;
    /**
     * One Timer thread for the activity, created in onCreate and cancelled in onDestroy; a
     * cancelled Timer cannot schedule again.
     */
    private Timer timer;

    /**
     * Hides the focus ring after a delay; autoFocus removes any pending run first so an older
     * delay cannot hide a newly shown ring.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };

    private View viewAnim;
    private View bottomBar, topBar;
    private RotateImageViewN imgGallery;
    private RotateImageViewN btnRefresh, btnCapture, btnRecord, btnChangeCameraType;
    private TextView txtFlash, txtZoom, txtDuration;
    private SeekBar seekBarZoom;
    private RelativeLayout layRoot;
    private ImageView imgFocus;
    private View layInfo;
    private TextView txtInfo;
    private View layZoom;
    /**
     * Read once from the package manager; when false the flash button only shows a toast.
     */
    private boolean hasFlash;
    private RotateImageViewN imgAnim;

    /**
     * Pixel size of the display, later used as the width and height given to the movie writer.
     */
    public void initScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    /**
     * Scales by horizontal physical dpi over the 160 baseline rather than the density bucket, e.g.
     * an xdpi of 320 turns 16 dp into 32 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        initScreenSize();

        lastAdShown = System.currentTimeMillis();
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        txtDuration = findViewById(R.id.txtDuration);
        layZoom = findViewById(R.id.layZoom);
        topBar = findViewById(R.id.topBar);
        bottomBar = findViewById(R.id.bottomBar);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        txtFlash = findViewById(R.id.txtFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        btnChangeCameraType = findViewById(R.id.btnChangeCameraType);
        imgGallery = findViewById(R.id.imgGallery);
        btnRefresh = findViewById(R.id.btnRefresh);
        imgAnim = findViewById(R.id.imgAnim);
        btnRefresh.setOnClickListener(this);
        txtFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnChangeCameraType.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        seekBarZoom = findViewById(R.id.seekBarZoom);
        seekBarZoom.setOnSeekBarChangeListener(this);

        // Built before the camera count check below; the switch button stays invisible when fewer
        // than two cameras exist.
        mCamera = new CameraLoader(this);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        if (mCamera.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }
        // Buckets the sensor angle: 315–45 gives 0, 45–135 gives 90, 135–225 gives 0 (upside down
        // is treated as upright), and 225–315 gives 270; e.g. 100 becomes 90 and 200 becomes 0.
        // ORIENTATION_UNKNOWN, reported when the device lies flat, leaves the last value in place.
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                if (orientation >= 315 || orientation < 45) {
                    screenDegree = 0;
                } else {
                    if (orientation >= 45 && orientation < 135) {
                        screenDegree = 90;
                    } else if (orientation >= 135 && orientation < 225) {
                        screenDegree = 0;
                    } else if (orientation >= 225 && orientation < 315) {
                        screenDegree = 270;
                    }
                }
                rotateViews(screenDegree);
            }
        };
        // The listener removes itself on its first callback, so the saved points are the original
        // layout positions, taken before any rotation animation moves the views; API 16 and later
        // use the new removal method, older ones the deprecated name.
        btnSwitchCamera.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            btnSwitchCamera.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            btnSwitchCamera.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        pointZoom = new PointF(layZoom.getX(), layZoom.getY());
                        pointRefresh = new PointF(btnRefresh.getX(), btnRefresh.getY());
                    }
                });
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Below API 18 the photo/video toggle is hidden; otherwise the screen starts selected,
        // which means video mode, with the duration label shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnChangeCameraType.setVisibility(View.INVISIBLE);
        } else {
            btnChangeCameraType.setSelected(true);
            txtDuration.setVisibility(View.VISIBLE);
        }
        seekBarZoom.setProgress(0);
        timer = new Timer();
    }

    /**
     * Returns early when imgGallery already reports this degree as its target, so repeated sensor
     * callbacks within the same bucket do not restart the animations. All animations run for 300
     * ms with linear timing.
     */
    private void rotateViews(int screenDegree) {
        if (screenDegree == imgGallery.getTargetDegree())
            return;
        // Panels counter-rotate the device turn: 270 gives +90, 90 gives -90 and 0 gives 0. The
        // parameter and the field hold the same value when the orientation listener calls this.
        int degree = screenDegree == 270 ? 90 : -screenDegree;
        layZoom.animate().rotation(degree).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        topBar.animate().rotation(degree).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        imgGallery.setDegree(this.screenDegree);
        btnRefresh.setDegree(this.screenDegree);
        btnCapture.setDegree(this.screenDegree);
        btnRecord.setDegree(this.screenDegree);
        imgAnim.setDegree(this.screenDegree);
        btnChangeCameraType.setDegree(this.screenDegree);
        // A view turned 90 degrees about its centre looks h wide, so x = -w/2 + h/2 + 16dp puts
        // its visible left edge 16dp from the left. Example: w 400, h 80 and 16dp = 40 gives x =
        // -120, and the visible edge is -120 + 200 - 40 = 40. The y value centres the panel in the
        // area above the bottom bar.
        if (screenDegree == 270) {
            //zoom
            layZoom.animate().x(-layZoom.getWidth() / 2 + layZoom.getHeight() / 2 + dpToPx(16)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().y((mGPUImageView.getHeight() - layZoom.getHeight() - bottomBar.getHeight()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //top bar
            topBar.animate().x(mGPUImageView.getWidth() - topBar.getWidth() / 2 - topBar.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().y((mGPUImageView.getHeight() - topBar.getHeight() - bottomBar.getHeight()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //btn Refresh
            btnRefresh.animate().x(-btnRefresh.getWidth() / 2 + btnRefresh.getHeight() / 2 + dpToPx(16)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnRefresh.animate().y(bottomBar.getY() - btnRefresh.getHeight() - dpToPx(24)).setDuration(300).setInterpolator(new LinearInterpolator()).start();


        } else if (screenDegree == 90) {
            //zoom
            layZoom.animate().x(mGPUImageView.getWidth() - layZoom.getWidth() / 2 - layZoom.getHeight() / 2 - dpToPx(16)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            // Mirror of the 270 case: x = W - w/2 - h/2 - 16dp puts the turned zoom panel's
            // visible right edge 16dp from the right, while the top bar is put against the left
            // edge and centred vertically above the bottom bar.
            layZoom.animate().y((mGPUImageView.getHeight() - layZoom.getHeight() - bottomBar.getHeight()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();


            //top bar
            topBar.animate().x(-topBar.getWidth() / 2 + topBar.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().y((mGPUImageView.getHeight() - topBar.getHeight() - bottomBar.getHeight()) / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();

            //btn refresh
            btnRefresh.animate().x(mGPUImageView.getWidth() - btnRefresh.getWidth() / 2 - btnRefresh.getHeight() / 2 - dpToPx(16)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnRefresh.animate().y(bottomBar.getY() - btnRefresh.getHeight() - dpToPx(24)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        } else {
            // Upright: the zoom panel and refresh button go back to their first-layout points and
            // the top bar goes back to the origin.
            layZoom.animate().x(pointZoom.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            layZoom.animate().y(pointZoom.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();

            topBar.animate().x(0).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            topBar.animate().y(0).setDuration(300).setInterpolator(new LinearInterpolator()).start();

            //btn refresh
            btnRefresh.animate().x(pointRefresh.x).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            btnRefresh.animate().y(pointRefresh.y).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        }
    }

    private GPUImageView mGPUImageView;

    /**
     * A new preview view is made on every resume and removed in onPause. Index 0 puts it first
     * among layRoot's children, so every other control draws above it. CameraLoader gets the view
     * before openCamera is called.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mCamera.setGpuImageView(mGPUImageView);
        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            // Kept between ACTION_DOWN and ACTION_UP of one single-finger gesture.
            float startX, startY;
            private int CLICK_ACTION_THRESHHOLD = 200;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without an open camera the event is not consumed.
                if (mCamera.getCamera() == null)
                    return false;
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                    }
                }
                // Any finger lift re-arms focusing, including lifts that did not count as a tap.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    canFocus = true;
                // Consuming the down event is what makes the later ACTION_UP of the same gesture
                // arrive here.
                return true;
            }

            // A tap means movement of at most 200 px on each axis, e.g. 150 by 30 counts as a tap
            // and 250 by 0 does not.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION_THRESHHOLD
                        || differenceY > CLICK_ACTION_THRESHHOLD);
            }
        });
    }

    /**
     * The touch point only places the ring; no focus area is set on the camera. The method forces
     * FOCUS_MODE_AUTO, restarts the preview and runs one autofocus pass. The callback shows a
     * success or failure image, and the ring disappears one second later.
     */
    void autoFocus(MotionEvent event) {
        if (mCamera.getCamera() == null) {
            return;
        }
        focusHandler.removeCallbacks(focusRunnable);
        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);
        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);
        try {
            Camera camera = mCamera.getCamera();
            camera.cancelAutoFocus();

            Camera.Parameters params = camera.getParameters();
            if (!params.getFocusMode().contentEquals(Camera.Parameters.FOCUS_MODE_AUTO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.cancelAutoFocus();
            camera.setParameters(params);
            camera.startPreview();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // After the focus pass the current mode is applied again through CameraLoader,
                    // with the toggle's selection standing for video.
                    if (btnChangeCameraType.isSelected())
                        changeToVideo();
                    else
                        changeToPhoto();
                    imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception e) {
            // Any camera error shows the failure image and follows the same one-second hide as a
            // finished pass.
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }

    }

    /**
     * The writer comes after the transform in the group, so recorded frames already carry the GPU
     * zoom. Both fields are replaced with new instances on every call. With keepZoom the current
     * seek bar progress is pushed into the new transform. Without it the progress is reset to 0;
     * setProgress only calls back when the value actually changes.
     */
    private void setFilter(boolean keepZoom) {
        List<GPUImageFilter> filters = new LinkedList<>();

        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);
        if (keepZoom)
            onProgressChanged(seekBarZoom, seekBarZoom.getProgress(), false);
        else
            seekBarZoom.setProgress(0);
    }

    private CameraLoader mCamera;

    private ImageView btnSwitchCamera;

    /**
     * The order matters: the torch goes off while the camera is still open, and a running
     * recording is stopped through record's stop branch. After that the timer is cleared, the
     * camera released, and the preview view paused and detached. The field keeps the old view, and
     * onResume replaces it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        turnOffFlash();
        if (mIsRecording) {
            record();
        }
        stopTimer();
        mCamera.releaseCamera();
        // the preview view only exists once onResume got past the permission check
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        myOrientationEventListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the Timer thread for good; startTimer must not run after this.
        timer.cancel();
    }

    /**
     * Without the camera permission the activity hands over to PermissionsActivity and finishes.
     * If opening fails, the filter chain, mode and orientation listener are skipped.
     * setFilter(true) keeps the zoom level across a pause, and only video mode is applied again
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        imgFocus.setVisibility(View.GONE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }
        try {
            initGpuImageView();
            mCamera.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }
        setFilter(true);
        if (btnChangeCameraType.isSelected())
            changeToVideo();
        if (myOrientationEventListener.canDetectOrientation())
            myOrientationEventListener.enable();
        // Reloads the list of saved paths before the newest one is shown as the thumbnail.
        FileManager.getInstance().initPhotosPaths();
        displayImage(false);
    }

    /**
     * Loads the newest saved item into the gallery thumbnail when one exists. With animate set,
     * viewAnim fades in over 200 ms and snaps back to alpha 0 at the end, giving a flash after
     * each save.
     */
    private void displayImage(boolean animate) {
        String uri = FileManager.getInstance().getLastPhotoUri();
        if (uri != null)
            ImageLoader.getInstance().displayImage(uri, imgGallery);
        if (animate) {
            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The refresh button reloads the camera and sets zoom back to 1x. The new transform
            // filter starts without the old zoom matrix.
            case R.id.btnRefresh:
                mCamera.refreshCamera();
                seekBarZoom.setProgress(0);
                setFilter(false);
                break;
            case R.id.txtFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn) {
                    turnOffFlash();
                } else {
                    turnOnFlash();
                }
                break;
            case R.id.btnCapture:
                capture();
                break;
            case R.id.btnRecord:
                record();
                break;
            case R.id.btnSwitchCamera:
                // The torch is turned off before switching, while its parameters still belong to
                // the camera that set them.
                if (isFlashOn)
                    turnOffFlash();
                mCamera.switchCamera();
                break;
            case R.id.btnChangeCameraType:
                // The selected state is the mode: selected means video with the duration label
                // visible, unselected means photo. The toggle is disabled during recording.
                btnChangeCameraType.setSelected(!btnChangeCameraType.isSelected());
                txtDuration.setVisibility(btnChangeCameraType.isSelected() ? View.VISIBLE : View.INVISIBLE);
                if (btnChangeCameraType.isSelected())
                    changeToVideo();
                else
                    changeToPhoto();
                break;
            case R.id.imgGallery:
                // The thumbnail opens GalleryActivity; it is disabled while recording.
                startActivity(new Intent(this, GalleryActivity.class));
                break;


        }
    }

    /**
     * Idempotent because of the isFlashOn guard. The flag and label change only after
     * setParameters succeeds, so a thrown error leaves the state as it was. Torch mode keeps the
     * light on continuously.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.getCamera() == null) {
                    return;
                }
                Camera.Parameters params = mCamera.getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.getCamera().setParameters(params);
                isFlashOn = true;
                toggleButtonImage();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counterpart of turnOnFlash with the same guard. onPause and the camera switch also rely on
     * it, and it does nothing when the torch is already off.
     */
    private void turnOffFlash() {
        try {
            if (isFlashOn) {
                if (mCamera.getCamera() == null) {
                    return;
                }
                Camera.Parameters params = mCamera.getCamera().getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.getCamera().setParameters(params);
                isFlashOn = false;
                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text, selected state and colour all follow isFlashOn, so this must run after the flag
     * changes.
     */
    private void toggleButtonImage() {
        if (isFlashOn) {
            txtFlash.setText("ON ");
            txtFlash.setSelected(true);
            txtFlash.setTextColor(Color.YELLOW);
        } else {
            txtFlash.setText("OFF");
            txtFlash.setSelected(false);
            txtFlash.setTextColor(Color.WHITE);
        }
    }

    /**
     * Cancels any earlier task and schedules a new one: first tick after 1 s, then one every
     * second on the Timer thread. Each tick posts its work to the UI thread.
     */
    void startTimer() {
        if (tTask != null) {
            tTask.cancel();
        }
        tTask = new TimerTask() {


            @Override
            public void run() {
                // Captured so the posted runnable can check whether this task is still the current
                // one.
                final TimerTask task = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is only touched on the UI thread, and a tick queued before
                        // stopTimer is dropped, so the reset label and indicator stay.
                        if (task != tTask)
                            return;
                        // Splits the seconds into fields, e.g. 3725 gives 1 hour, (3725 - 3600) /
                        // 60 = 2 minutes and 5 seconds, shown as "01:02:05". Each tick also flips
                        // the recording indicator, so it blinks once per second.
                        duration++;
                        long hours = duration / 3600;
                        long minutes = (duration - hours * 3600) / 60;
                        long seconds = duration - (hours * 3600 + minutes * 60);
                        String mins = minutes < 10 ? String.format(Locale.US, "0%d", minutes) : String.valueOf(minutes);
                        String secs = seconds < 10 ? String.format(Locale.US, "0%d", seconds) : String.valueOf(seconds);
                        if (hours == 0)
                            txtDuration.setText("00:" + mins + ":" + secs);
                        else
                            txtDuration.setText("0" + hours + ":" + mins + ":" + secs);
                        if (imgAnim.getVisibility() != View.VISIBLE)
                            imgAnim.setVisibility(View.VISIBLE);
                        else
                            imgAnim.setVisibility(View.GONE);
                    }
                });
            }
        };
        timer.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing when no task is running. It runs on the UI thread and clears tTask, so a tick
     * already queued sees a different task and leaves the reset label alone.
     */
    void stopTimer() {
        if (tTask == null)
            return;
        duration = 0;
        txtDuration.setText("00:00:00");
        imgAnim.setVisibility(View.GONE);
        tTask.cancel();
        tTask = null;
    }

    /**
     * Needs storage permission; if it is missing the request is made and the shot is retried from
     * onRequestPermissionsResult. In continuous-picture focus mode the shot is immediate.
     * Otherwise one autofocus runs first and the shot follows whatever its result. If autoFocus
     * throws, the shot is taken straight away. With no camera nothing happens.
     */
    private void capture() {
        if (!checkPermissionsForCapture())
            return;
        if (mCamera.getCamera() != null) {
            if (mCamera.getCamera().getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                takePicture();
            else {
                try {
                    mCamera.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            takePicture();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    takePicture();
                }
            }
        }
    }

    /**
     * The file of the recording in progress; it is set in the start branch and read in the stop
     * branch.
     */
    File recordFile;

    /**
     * Toggles recording. The stop branch finalises the writer, then registers the file with
     * FileManager and with MediaStore using its path in the _data column. It refreshes the
     * thumbnail with the flash effect now and once more a second later, and it enables the
     * controls again.
     */
    private void record() {
        // Without a movie writer (the camera has not opened yet) there is nothing to record.
        if (!checkPermissionsForRecord() || mMovieWriter == null)
            return;
        if (mIsRecording) {
            mIsRecording = false;
            mMovieWriter.stopRecording();
            FileManager.getInstance().addVideo(recordFile);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayImage(false);
                }
            }, 1000);
            displayImage(true);
            stopTimer();
            btnRefresh.setVisibility(View.VISIBLE);
            imgGallery.setEnabled(true);
            btnChangeCameraType.setEnabled(true);
            btnSwitchCamera.setEnabled(true);
            ContentValues content = new ContentValues();
            content.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
            content.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            content.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hash of the lowercased folder path, with the same scheme used
            // for photos.
            content.put(MediaStore.Video.Media.BUCKET_ID, recordFile.getParent().toLowerCase(Locale.US).hashCode());
            content.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getParentFile().getName().toLowerCase(Locale.US));
            content.put("_data", recordFile.getAbsolutePath());
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
        } else {
            // Null when the folder cannot be created, and then recording never starts.
            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (recordFile == null)
                return;
            mIsRecording = true;
            // The output size is the display's pixel size, and the snapped orientation goes along
            // as the rotation.
            mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);
            // Refresh, gallery, mode toggle and camera switch stay locked while recording, so the
            // camera and filter chain cannot be swapped mid-file.
            btnRefresh.setVisibility(View.GONE);
            imgGallery.setEnabled(false);
            btnChangeCameraType.setEnabled(false);
            btnSwitchCamera.setEnabled(false);
            startTimer();
        }
    }

    /**
     * Both are null until the first setFilter; updateZoom checks the transform and record checks
     * the writer before use.
     */
    private GPUImageTransformFilter scaleFilter;
    private GPUImageMovieWriter mMovieWriter;

    private long lastAdShown;

    /**
     * Saves the current filtered frame through the preview view into the folder named by
     * folder_name. The file name is the current millisecond count with .jpg, and the frame is
     * rotated by screenDegree. The callback registers the photo, runs the thumbnail flash and
     * inserts a MediaStore row built the same way as the video one.
     */
    private void takePicture() {
        mGPUImageView.saveToPictures(
                getString(R.string.folder_name), System.currentTimeMillis() + ".jpg",
                screenDegree,
                new GPUImageView.OnPictureSavedListener() {

                    @Override
                    public void onPictureSaved(final File file) {

                        FileManager.getInstance().addPhoto(file);
                        displayImage(true);
                        ContentValues content = new ContentValues();
                        content.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                        content.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                        content.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        content.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
                        content.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName().toLowerCase(Locale.US));
                        content.put("_data", file.getAbsolutePath());
                        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);

                    }
                });
    }

    /**
     * Only one shutter button is visible at a time; CameraLoader is told the mode as well.
     */
    private void changeToVideo() {

        btnCapture.setVisibility(View.INVISIBLE);
        btnRecord.setVisibility(View.VISIBLE);
        mCamera.changeToVideo();
    }

    private void changeToPhoto() {
        btnCapture.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.INVISIBLE);
        mCamera.changeToPhoto();
    }

    /**
     * Created in onCreate, enabled in onResume only when the sensor can report orientation, and
     * disabled in onPause.
     */
    private OrientationEventListener myOrientationEventListener;

    /**
     * Files go under the public Pictures directory in a folder named by folder_name, which is
     * created when missing. The result is null when mkdirs fails or the type is unknown. Names use
     * a seconds timestamp, so two files of the same type started within one second get the same
     * name.
     */
    private File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.folder_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * currentZoom is the requested total zoom, from 1 to TOTAL_ZOOM; currentScale is the part the
     * GPU transform applies on top of the hardware zoom.
     */
    private float currentZoom = 1;
    private float currentScale = 1;

    /**
     * Progress p maps to (p + 1) / 10: p = 0 gives 0.1, which is clamped to 1, and p = 19 gives
     * 2.0. The first ten steps therefore all show 1x.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBarZoom:
                currentZoom = (progress + 1) / 10f;
                zoomTo(currentZoom);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Clamps to the range 1 to TOTAL_ZOOM. The whole zoom is first assumed digital, which stays
     * true when hardware zoom is unsupported or the camera call throws.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (currentZoom > TOTAL_ZOOM)
            currentZoom = TOTAL_ZOOM;
        else if (currentZoom < 1)
            currentZoom = 1;
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Picks the hardware step whose ratio range holds the request. Below the last step the GPU
     * scale is 1, so the preview shows the lower step's ratio. Past the last step the GPU adds the
     * rest: with a largest ratio of 400, a request for 10 gives a scale of 10 / 4 = 2.5. An empty
     * ratio list is treated as [100], which makes all zoom digital.
     */
    private void updateZoom() {
        //set the camera zoom

        try {
            Camera.Parameters p = mCamera.getCamera().getParameters();
            if (p.isZoomSupported()) {
                List<Integer> zoomRatios = p.getZoomRatios();
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }
                int zoom = getCurrentZoomIndex(zoomRatios);

                // setParameters is skipped when the step is unchanged, so dragging within one
                // range does not touch the camera.
                if (p.getZoom() != zoom) {
                    p.setZoom(zoom);
                    mCamera.getCamera().setParameters(p);
                }
                if (zoom < zoomRatios.size() - 1)
                    currentScale = 1f;
                else {
                    float zoomRatio = zoomRatios.get(zoom) / 100f;
                    currentScale = currentZoom / zoomRatio;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Uniform scale on all three axes of an identity matrix, e.g. 2.5 enlarges the frame 2.5
        // times; the label shows the requested zoom, like "2.5x".
        float mMatrix[] = new float[16];
        Matrix.setIdentityM(mMatrix, 0);
        Matrix.scaleM(mMatrix, 0, currentScale, currentScale, currentScale);
        if (scaleFilter != null)
            scaleFilter.setTransform3D(mMatrix);
        txtZoom.setText(String.format(Locale.US, "%.1fx", currentZoom));
    }

    /**
     * Returns the first i with ratio[i] ≤ zoom ≤ ratio[i+1]. A request equal to a step's ratio
     * therefore matches the lower pair: 1.5 with [100, 150, 200] gives 0. When no pair matches, or
     * the list has one element, it returns the last index.
     */
    private int getCurrentZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; i++) {
            double left = zoomRatios.get(i) / 100d;
            double right = zoomRatios.get(i + 1) / 100d;
            if (left <= currentZoom && currentZoom <= right)
                return i;
        }
        return zoomRatios.size() - 1;
    }

    float mDist = 0;

    /**
     * Photos only need storage write access.
     */
    private boolean hasCapturePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Recording needs both storage write and audio; either one missing triggers a request for
     * both.
     */
    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 100 is matched for photos in onRequestPermissionsResult.
     */
    private boolean checkPermissionsForCapture() {
        if (!hasCapturePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }
        return true;
    }

    /**
     * Request code 200 is matched for recording in onRequestPermissionsResult.
     */
    private boolean checkPermissionsForRecord() {
        if (!hasRecordPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, 200);
            return false;
        }
        return true;
    }

    /**
     * Counts as granted only if every result is granted; an empty result array leaves it true, and
     * the retried action checks the permission again itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        switch (requestCode) {
            case 100:
                if (granted) {

                    // Retries the shot after one second, and only when a preview view exists. A
                    // denial shows the info panel with the explanation text instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                capture();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (granted) {
                    // Same pattern as code 100, retrying record; a denial shows the recording
                    // explanation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                record();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Public and taking a View, the signature a layout's android:onClick uses. It hides the info
     * panel and opens this app's details page in system settings so permissions can be granted
     * there.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Back first closes the info panel; only when it is hidden does the activity handle back
     * normally.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else super.onBackPressed();
    }
}
