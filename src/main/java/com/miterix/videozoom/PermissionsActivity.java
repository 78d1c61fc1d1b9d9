/*
 * Keeps the user on this screen until the camera permission is held, then opens MainActivity and
 * closes itself. A grant is detected in two places: the answer to the request made by btnGrant,
 * and onResume, which catches a grant made outside this screen. Both paths end in startMain.
 */
package com.miterix.videozoom;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Says why the camera is needed and asks for it. Once it is granted, MainActivity starts again.
 */
public class PermissionsActivity extends AppCompatActivity {

    /**
     * Checked in onRequestPermissionsResult so that only answers to this screen's own request lead
     * to the hand-over.
     */
    private static final int REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        findViewById(R.id.btnGrant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(PermissionsActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first show, so if the permission is already held, this screen
        // closes straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            startMain();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before the first entry is read.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startMain();
    }

    private void startMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // come here again.
        finish();
    }
}
