package com.example.test_app;

import android.content.Intent;

import unnamed.ActivityResultCallback;
import unnamed.BaseActivity;
import unnamed.ResultHolder;

public final class MainActivity extends BaseActivity {
  private static final int REQUEST_CAPTURE = 20647;

  public ResultHolder pendingResult;

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CAPTURE) {
      ResultHolder holder = pendingResult;
      if (holder != null) {
        ActivityResultCallback cb = (ActivityResultCallback) holder.callback;
        if (cb != null) {
          // Clearing the callback before calling it means a repeated result for this request code
          // reaches the callback at most once.
          holder.callback = null;
          cb.onResult(resultCode == android.app.Activity.RESULT_OK);
        }
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
