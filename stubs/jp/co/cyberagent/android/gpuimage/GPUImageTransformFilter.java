// Stand-in for GPUImage's transform filter: it keeps the 4x4 transform; nothing renders it here.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTransformFilter extends GPUImageFilter {
    private float[] mTransform3D = new float[16];

    public void setTransform3D(float[] transform3D) {
        mTransform3D = transform3D;
    }
}
