// Stand-in for GPUImage's preview view: a plain FrameLayout in place of the GL surface. It starts the
// camera's preview and saves the view's current content as a JPEG; no filter is rendered here.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends FrameLayout {

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }

    private GPUImageFilter mFilter;

    public GPUImageView(Context context) {
        super(context);
    }

    /**
     * Degrees and both flip flags are ignored in this stub, which only starts the preview, while
     * GPUImage applies rotation and flipping to the camera image it renders.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        camera.startPreview();
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
    }

    public void onPause() {
        // The real view pauses its GL thread here; this one has none.
    }

    public void saveToPictures(String folderName, String fileName, int degree, final OnPictureSavedListener listener) {
        Bitmap content = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(content));
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        final Bitmap picture = Bitmap.createBitmap(content, 0, 0, content.getWidth(), content.getHeight(), matrix, true);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        final File file = new File(folder, fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPictureSaved(file);
                    }
                });
            }
        }).start();
    }
}
