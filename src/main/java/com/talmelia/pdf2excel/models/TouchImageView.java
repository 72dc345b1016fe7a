package com.talmelia.pdf2excel.models;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch and pans with a drag while zoomed. A listener set with
 * setOnTouchListener still gets every touch.
 */
public class TouchImageView extends ImageView {

  private static final float MAX_ZOOM = 4f;

  private final ScaleGestureDetector scaleDetector;
  private final Matrix zoomMatrix = new Matrix();
  private float zoom = 1f;
  private float lastX;
  private float lastY;
  private OnTouchListener userListener;

  public TouchImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
        zoomBy(factor, detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
    super.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isZoomed() && !scaleDetector.isInProgress()) {
          zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
          setImageMatrix(zoomMatrix);
        }
        lastX = event.getX();
        lastY = event.getY();
        if (userListener != null) {
          userListener.onTouch(view, event);
        }
        return true;
      }
    });
  }

  @Override
  public void setOnTouchListener(OnTouchListener listener) {
    userListener = listener;
  }

  public boolean isZoomed() {
    return zoom > 1f;
  }

  /**
   * Shows the image in the given scale type, then zooms it by scale around (focusX, focusY), given
   * as fractions of the view's size.
   */
  public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
    setScaleType(scaleType);
    zoom = 1f;
    if (scale > 1f) {
      zoomBy(scale, focusX * getWidth(), focusY * getHeight());
    }
  }

  private void zoomBy(float factor, float focusX, float focusY) {
    if (getScaleType() != ScaleType.MATRIX) {
      zoomMatrix.set(getImageMatrix());
      setScaleType(ScaleType.MATRIX);
    }
    zoom *= factor;
    zoomMatrix.postScale(factor, factor, focusX, focusY);
    setImageMatrix(zoomMatrix);
    if (!isZoomed()) {
      setScaleType(ScaleType.FIT_CENTER);
    }
  }
}
