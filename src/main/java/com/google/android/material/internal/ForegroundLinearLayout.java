/*
 * Draws an optional Drawable over a LinearLayoutCompat's children, placed by a gravity inside
 * either the whole view or its padded area. The constructor reads the foreground, the gravity and
 * the padding flag from styled attributes. onLayout and onSizeChanged raise
 * foregroundBoundsChanged, and the next draw recomputes the drawable's bounds only then, before
 * painting it after super.draw. The hotspot, state, jump and verifyDrawable overrides pass view
 * events on to the current foreground. setForeground detaches any previous drawable before
 * attaching the new one as its callback.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * A {@link LinearLayout} which supports arbitrary Drawables that can be drawn on top of the contents
 * within its bounds.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {

  /**
   * Null means nothing is drawn over the children, and setForeground then lets the view skip
   * drawing.
   */
  private Drawable foreground;

  /**
   * Reused on every bounds recompute so draw allocates nothing: selfBounds is the container area
   * and drawBounds is the gravity-placed result.
   */
  private final Rect selfBounds;
  private final Rect drawBounds;

  private int foregroundGravity = Gravity.FILL;

  /**
   * When true the foreground spans the whole view from 0,0 to width,height; when false it is
   * confined to the area inside the padding.
   */
  protected boolean foregroundInsidePadding = true;

  /**
   * Set by layout or size changes and cleared by draw once it recomputes bounds, so frames with an
   * unchanged layout reuse the previous bounds.
   */
  boolean foregroundBoundsChanged = false;

  public ForegroundLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    selfBounds = new Rect();
    drawBounds = new Rect();
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
                context,
                attrs,
                R.styleable.ForegroundLinearLayout,
                defStyleAttr,
                0);

    // The field initializer, FILL, is the fallback when the attribute is absent; the value is
    // stored directly, without the START and TOP defaulting that setForegroundGravity applies.
    foregroundGravity = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
    final Drawable foreground = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    if (foreground != null) {
      // Routed through setForeground so the callback, the drawable state and the willNotDraw flag
      // are set up the same way as for a call at runtime.
      setForeground(foreground);
    }

    foregroundInsidePadding = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);

    a.recycle();
  }

  @Override
  public void draw(Canvas canvas) {
    // Children are drawn first so the foreground lands on top of them.
    super.draw(canvas);

    if (foreground != null) {
      final Drawable foreground = this.foreground;

      if (foregroundBoundsChanged) {
        foregroundBoundsChanged = false;
        final Rect selfBounds = this.selfBounds;
        final Rect drawBounds = this.drawBounds;

        // Width and height come from the current layout position, so the bounds are relative to
        // the view's own origin.
        final int w = getRight() - getLeft();
        final int h = getBottom() - getTop();

        if (foregroundInsidePadding) {
          selfBounds.set(0, 0, w, h);
        } else {
          selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }

        // With FILL the drawable stretches over selfBounds; otherwise, for example, a 24x24
        // drawable with CENTER in a 100x60 area gets drawBounds 38,18 to 62,42.
        Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(),
                foreground.getIntrinsicHeight(), selfBounds, drawBounds);
        foreground.setBounds(drawBounds);
      }

      foreground.draw(canvas);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);

    if (foreground != null) {
      foreground.setHotspot(x, y);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only stateful drawables receive the view's state array, so pressed or focused appearances
    // follow the view.
    if (foreground != null && foreground.isStateful()) {
      foreground.setState(getDrawableState());
    }
  }

  /**
   * @return the Drawable used as the foreground of this layout. The foreground drawable, if
   *     non-null, is always drawn on top of the children.
   */
  @Override
  public Drawable getForeground() {
    return foreground;
  }

  @Override
  public int getForegroundGravity() {
    return foregroundGravity;
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (foreground != null) {
      foreground.jumpToCurrentState();
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // OR-ing keeps a flag already raised by onSizeChanged set even when this layout pass reports
    // no change.
    foregroundBoundsChanged |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    foregroundBoundsChanged = true;
  }

  /**
   * Supply a Drawable that is to be rendered on top of all of the child views in the layout.
   *
   * @param drawable The Drawable to be drawn on top of the children.
   */
  @Override
  public void setForeground(Drawable drawable) {
    // Passing the current drawable again does nothing, which avoids a redundant layout and
    // invalidate.
    if (foreground != drawable) {
      if (foreground != null) {
        // Clearing the old drawable's callback and unscheduling it stop it from invalidating or
        // animating this view after it is replaced.
        foreground.setCallback(null);
        unscheduleDrawable(foreground);
      }

      foreground = drawable;

      if (drawable != null) {
        // The foreground must be drawn even when the layout has no background, so draw skipping is
        // turned off here and turned back on when the foreground is removed.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
        if (foregroundGravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      requestLayout();
      invalidate();
    }
  }

  @Override
  public void setForegroundGravity(int foregroundGravity) {
    if (this.foregroundGravity != foregroundGravity) {
      // A gravity without a horizontal part gets START, and one without a vertical part gets TOP;
      // for example CENTER_VERTICAL alone becomes CENTER_VERTICAL|START.
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.foregroundGravity = foregroundGravity;

      if (this.foregroundGravity == Gravity.FILL && foreground != null) {
        Rect padding = new Rect();
        foreground.getPadding(padding);
      }

      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Lets the view accept invalidation and scheduling requests that come through the foreground's
    // callback.
    return super.verifyDrawable(who) || (who == foreground);
  }
}
