// Stand-in for GPUImage's movie writer filter: it creates and closes the output file, but encodes no
// frames, since no GL renderer or video encoder runs here.
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream mOutput;

    /**
     * Width, height and degree are ignored here.
     */
    public void startRecording(String path, int width, int height, int degree) {
        try {
            mOutput = new FileOutputStream(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stopRecording() {
        try {
            mOutput.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
