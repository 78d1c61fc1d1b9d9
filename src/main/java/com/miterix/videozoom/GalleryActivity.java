/*
 * Shows the files FileManager holds as a grid of square thumbnails, in reverse of FileManager's
 * order, with txtEmpty shown when there are none. The list is copied before it is reversed, so
 * FileManager's own list keeps its order. The adapter reads only from that copy, and each cell's
 * image is loaded by the ImageLoader that NVApplication sets up.
 */
package com.miterix.videozoom;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.miterix.videozoom.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the app's photos and videos, newest first.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        final List<File> files = new ArrayList<>(FileManager.getInstance().getFiles());
        // FileManager keeps files oldest first, so reversing puts the newest at position 0; for
        // example [a, b, c] becomes [c, b, a].
        Collections.reverse(files);
        // 96 dp in pixels: at density 2.0 each cell is 192 px square.
        final int size = (int) (96 * getResources().getDisplayMetrics().density);
        GridView gridGallery = findViewById(R.id.gridGallery);
        gridGallery.setEmptyView(findViewById(R.id.txtEmpty));
        gridGallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell can be cast to ImageView because this adapter only ever returns
                // ImageViews.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(GalleryActivity.this);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // The image is requested on every call, including for reused cells, so a recycled
                // cell is pointed at its new position's file.
                ImageLoader.getInstance().displayImage(Uri.fromFile(files.get(position)).toString(), imageView);
                return imageView;
            }
        });
    }
}
