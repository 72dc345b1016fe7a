package com.talmelia.pdf2excel.models;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that calls onSwipeLeft() or onSwipeRight() when a touch ends in a mostly
 * horizontal fling.
 */
public class SwipeGestureListener implements View.OnTouchListener {

  private static final int SWIPE_DISTANCE = 100;
  private static final int SWIPE_VELOCITY = 100;

  private final GestureDetector gestureDetector;

  public SwipeGestureListener(Context context) {
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent event) {
        return true;
      }

      @Override
      public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        float distanceX = end.getX() - start.getX();
        float distanceY = end.getY() - start.getY();
        if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE
            && Math.abs(velocityX) > SWIPE_VELOCITY) {
          if (distanceX > 0) {
            onSwipeRight();
          } else {
            onSwipeLeft();
          }
          return true;
        }
        return false;
      }
    });
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  public void onSwipeRight() {
  }

  public void onSwipeLeft() {
  }
}
