/*
 * Base activity that reports each start to the push agent and each resume and pause to analytics.
 * It offers a toolbar whose back icon closes the activity, and fills screenWidth and screenHeight
 * once the window is attached.
 */
package com.manager.appgo.app;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.manager.appgo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class AppBaseActivity extends AppCompatActivity {
  /**
   * Both stay 0 until onAttachedToWindow, so subclasses cannot rely on them in onCreate.
   */
  protected int screenHeight;
  protected int screenWidth;

  protected Toolbar toolbar;

  // Screen size in portrait orientation (x is the shorter side)
  private Point getScreenSize() {
    Point point = new Point();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      getWindowManager().getDefaultDisplay().getSize(point);
    } else {
      //noinspection deprecation
      point.set(getWindowManager().getDefaultDisplay().getWidth(),
          getWindowManager().getDefaultDisplay().getHeight());
    }

    // A landscape reading of 1920x1080 becomes 1080x1920, so x is the shorter side whatever the
    // current orientation.
    if (point.x > point.y) {
      point.set(point.y, point.x);
    }

    return point;
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PushAgent.getInstance(this).onAppStart();
  }

  /**
   * Needs a layout that contains R.id.toolbar, so it must be called after setContentView.
   */
  protected void initToolbar() {
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    toolbar.setNavigationIcon(R.drawable.ic_white_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
  }

  @Override protected void onPause() {
    super.onPause();

    MobclickAgent.onPause(this);
  }

  @Override protected void onResume() {
    super.onResume();

    MobclickAgent.onResume(this);
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Computed only once; the zero check stops later window attachments from recomputing.
    if (screenHeight == 0 && screenWidth == 0) {
      Point point = getScreenSize();
      screenWidth = point.x;
      screenHeight = point.y;
    }
  }
}
