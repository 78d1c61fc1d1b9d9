/*
 * Keeps one process-wide list of the app's media files. initPhotosPaths rebuilds it from the
 * pictures folder in modification order, addPhoto and addVideo append new files at the end, and
 * getLastPhotoUri reads the last entry. getFiles returns the live list, so a caller that reorders
 * it copies it first, as GalleryActivity does.
 */
package com.miterix.videozoom.utils;

import android.net.Uri;
import android.os.Environment;

import com.miterix.videozoom.NVApplication;
import com.miterix.videozoom.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The app's photos and videos in Pictures/folder_name, oldest first.
 */
public class FileManager {

    private static FileManager instance;

    private final List<File> files = new ArrayList<>();

    public static FileManager getInstance() {
        if (instance == null)
            instance = new FileManager();
        return instance;
    }

    public void initPhotosPaths() {
        // Clearing first stops a repeat call from duplicating entries, and leaves the list empty
        // if the folder cannot be listed.
        files.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.folder_name));
        File[] found = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4");
            }
        });
        // listFiles returns null when the folder is missing or unreadable.
        if (found == null)
            return;
        Arrays.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Ascending: a file stamped 1000000 comes before one stamped 2000000.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        files.addAll(Arrays.asList(found));
    }

    public void addPhoto(File file) {
        files.add(file);
    }

    public void addVideo(File file) {
        files.add(file);
    }

    public List<File> getFiles() {
        return files;
    }

    public String getLastPhotoUri() {
        if (files.isEmpty())
            return null;
        // The last entry is the most recently added file or, right after a rebuild, the latest
        // modified one.
        return Uri.fromFile(files.get(files.size() - 1)).toString();
    }
}
