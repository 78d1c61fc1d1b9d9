/*
 * Owns the one open Camera. openCamera opens the current id, applies the focus mode and hands the
 * camera to the GPUImageView with a rotation matched to the display; releaseCamera stops and frees
 * it. setGpuImageView must be called before openCamera, because openCamera uses the view. The
 * photo or video flag outlives a reopen because openCamera applies the focus mode again each time.
 * refreshCamera and switchCamera are a release followed by an open, and switchCamera first moves
 * to the next id.
 */
package com.miterix.videozoom.utils;

import android.app.Activity;
import android.hardware.Camera;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens, switches and releases the camera that feeds the GPUImageView, and keeps the focus mode of
 * the current photo or video mode.
 */
public class CameraLoader {

    /**
     * Read once in the constructor; switchCamera cycles the id modulo this count.
     */
    public int NumberOfCameras;

    private final Activity mActivity;
    private GPUImageView mGPUImageView;
    private Camera mCamera;
    private int mCurrentCameraId = 0;
    private boolean mVideoMode = false;

    public CameraLoader(Activity activity) {
        mActivity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        mGPUImageView = gpuImageView;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void openCamera() {
        // Camera.open throws when the camera can't be opened; onResume shows a toast then.
        mCamera = Camera.open(mCurrentCameraId);
        setFocusMode();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, info);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Example: a back camera with sensor orientation 90 and the display at ROTATION_90 gives
        // (90 - 90 + 360) % 360 = 0. A front camera with orientation 270 and the same display
        // gives (270 + 90) % 360 = 0.
        int orientation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        mGPUImageView.setUpCamera(mCamera, orientation, front, false);
    }

    public void releaseCamera() {
        if (mCamera == null)
            return;
        mCamera.stopPreview();
        mCamera.release();
        // Setting this to null makes a second release, and a focus change while closed, return
        // early.
        mCamera = null;
    }

    public void refreshCamera() {
        releaseCamera();
        openCamera();
    }

    public void switchCamera() {
        releaseCamera();
        // With two cameras the id goes 0, 1, 0; with one camera it stays 0 and the same camera is
        // opened again.
        mCurrentCameraId = (mCurrentCameraId + 1) % NumberOfCameras;
        openCamera();
    }

    public void changeToVideo() {
        mVideoMode = true;
        setFocusMode();
    }

    public void changeToPhoto() {
        mVideoMode = false;
        setFocusMode();
    }

    private void setFocusMode() {
        if (mCamera == null)
            return;
        String mode = mVideoMode ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        Camera.Parameters params = mCamera.getParameters();
        List<String> supported = params.getSupportedFocusModes();
        // If the list is missing or lacks the wanted mode, the parameters are left untouched.
        if (supported != null && supported.contains(mode)) {
            params.setFocusMode(mode);
            mCamera.setParameters(params);
        }
    }
}
