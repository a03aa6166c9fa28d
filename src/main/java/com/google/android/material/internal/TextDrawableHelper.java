package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * A helper class that updates calculations and manages drawing for text inside of a Drawable.
 */
public class TextDrawableHelper {

  /** An interface for getting callbacks when the text state has changed in a drawable. */
  public interface TextDrawableDelegate {
    boolean onStateChange(int[] state);

    int[] getState();

    void onTextSizeChange();
  }

  private final TextPaint textPaint;
  private TextAppearance textAppearance;
  private float textWidth;
  private boolean textWidthDirty = true;

  /**
   * The delegate is held weakly so this helper does not keep it alive. Every use null-checks the
   * result of get().
   */
  private WeakReference<TextDrawableDelegate> delegateRef = new WeakReference<>(null);

  private final TextAppearanceFontCallback textPaintCallback =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int fontResId) {
          textWidthDirty = true;
          TextDrawableDelegate delegate = delegateRef.get();
          if (delegate != null) {
            delegate.onTextSizeChange();
          }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
          // A typeface delivered synchronously needs no onTextSizeChange here. setTextAppearance
          // marks the width dirty itself after that call returns.
          if (!fontResolvedSynchronously) {
            textWidthDirty = true;
            TextDrawableDelegate delegate = delegateRef.get();
            if (delegate != null) {
              delegate.onTextSizeChange();
            }
          }
        }
      };

  public TextDrawableHelper(TextDrawableDelegate delegate) {
    textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    setDelegate(delegate);
  }

  private float calculateTextWidth(CharSequence text) {
    // A null text measures as 0.
    return (text == null) ? 0 : textPaint.measureText(text, 0, text.length());
  }

  public TextAppearance getTextAppearance() {
    return textAppearance;
  }

  public TextPaint getTextPaint() {
    return textPaint;
  }

  public float getTextWidth(String text) {
    // The cached width is returned whatever text is passed. Callers that change the text must call
    // setTextWidthDirty(true) first.
    if (!textWidthDirty) {
      return textWidth;
    }
    textWidth = calculateTextWidth(text);
    textWidthDirty = false;
    return textWidth;
  }

  public void setDelegate(TextDrawableDelegate delegate) {
    this.delegateRef = new WeakReference<>(delegate);
  }

  public void setTextAppearance(TextAppearance textAppearance, Context context) {
    // Passing the same appearance again is a no-op. A null appearance still reaches the
    // delegate's onTextSizeChange and re-sends its state.
    if (this.textAppearance != textAppearance) {
      this.textAppearance = textAppearance;

      if (textAppearance != null) {
        textAppearance.updateMeasureState(context, textPaint, textPaintCallback);

        TextDrawableDelegate delegate = delegateRef.get();
        if (delegate != null) {
          textPaint.drawableState = delegate.getState();
        }
        textAppearance.updateDrawState(context, textPaint, textPaintCallback);
        textWidthDirty = true;
      }

      TextDrawableDelegate delegate = delegateRef.get();
      if (delegate != null) {
        delegate.onTextSizeChange();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void setTextWidthDirty(boolean textWidthDirty) {
    this.textWidthDirty = textWidthDirty;
  }

  public void updateTextPaintDrawState(Context context) {
    // Requires a non-null appearance set earlier through setTextAppearance.
    textAppearance.updateDrawState(context, textPaint, textPaintCallback);
  }
}
