package com.miterix.videozoom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * An image that stays upright while the device turns: it is rotated opposite to the device angle
 * given to setDegree, the same way as the bars in MainActivity.
 */
public class RotateImageViewN extends ImageView {

    /**
     * The device angle as given to setDegree, not the rotation actually applied.
     */
    private int targetDegree = 0;

    public RotateImageViewN(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(int degree) {
        targetDegree = degree;
        // 0 gives 0, 90 gives -90, and 270 gives 90 rather than -270: the same final angle,
        // reached with a quarter turn.
        int rotation = degree == 270 ? 90 : -degree;
        animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
    }

    public int getTargetDegree() {
        return targetDegree;
    }
}
