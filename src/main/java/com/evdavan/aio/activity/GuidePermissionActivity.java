/*
 * Shows a permission screen whose single button asks for microphone access with request code 1001,
 * sends an analytics event for the grant outcome, and then closes with RESULT_OK. The back button
 * is disabled, so the screen ends only through the permission callback.
 */
package com.evdavan.aio.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.logging.core.Log2;

import com.evdavan.aio.R;

import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;

public class GuidePermissionActivity extends AppCompatActivity {
 
 @Override
 public void onBackPressed() {
 }
 
 @Override
 protected void onCreate(@Nullable Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  setContentView(R.layout.permission_activity);
  init();
 }
 
 private void init() {
  StatusBarHelper.makeStatusBarTransparent(this);
  findViewById(R.id.authorization).setOnClickListener(v -> {
   onAuthorizeClick(v);
  }
  );
 }
 
 private void onAuthorizeClick(View view) {
  ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 1001);
 }
 
 /**
  * setResult and finish run for every callback, whatever the request code or outcome, so the
  * caller always receives RESULT_OK and cannot tell grant from denial by the result code alone.
  */
 @Override
 public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  if (requestCode == 1001) {
   // Errors from the analytics calls are caught and logged so they cannot stop the activity from
   // finishing.
   try {
    if (grantResults.length > 0) {
     if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
      FirebaseEventUtil.sendSimpleEvent(this, "Sleep_Guide3_Micro_Denied");
     } else {
      FirebaseEventUtil.sendSimpleEvent(this, "Sleep_Guide3_Micro_Granted");
     }
    }
   } catch (Throwable e) {
    Log2.e(e.getMessage());
   }
  }

  setResult(Activity.RESULT_OK);
  finish();
 }
}
