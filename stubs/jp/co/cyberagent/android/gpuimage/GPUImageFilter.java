// Stand-in for GPUImage's filter base class: the real one is an OpenGL shader, which is not rebuilt here.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
