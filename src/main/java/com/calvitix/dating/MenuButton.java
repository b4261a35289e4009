/*
 * Draws a menu icon of three white horizontal bars in place of the button's normal drawing, and
 * fires a click when a touch is released.
 */
package com.calvitix.dating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class MenuButton extends AppCompatButton
{
  private Paint paint = new Paint();

  public boolean onTouchEvent(MotionEvent event)
  {
    // Every touch event is consumed, so the gesture stays with this view. Only ACTION_UP leads to
    // performClick, and the base class's press handling is never run.
    if (event.getAction() == MotionEvent.ACTION_UP)
      return performClick();
    return true;
  }

  public MenuButton(Context context)
  {
    super(context);
    setClickable(true);
    setFocusable(true);
  }

  public MenuButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setClickable(true);
    setFocusable(true);
  }

  public MenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setClickable(true);
    setFocusable(true);
  }

  protected void onDraw(Canvas canvas)
  {
    // This cast needs a parent whose layout params are MarginLayoutParams.
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)getLayoutParams();
    // The right margin sets both the left edge and the top edge of the bars.
    float offset = layoutParams.rightMargin;
    float width = getWidth() - layoutParams.leftMargin - layoutParams.rightMargin;
    float height = getHeight() - layoutParams.topMargin - layoutParams.bottomMargin;
    this.paint.setColor(Color.WHITE);
    this.paint.setStrokeWidth(0.0F);
    // three horizontal bars, each a fifth of the height, separated by equal gaps
    float barHeight = height / 5.0F;
    canvas.drawRect(offset + 0.0F, 0 * barHeight + offset, offset + width, 1 * barHeight + offset, this.paint);
    canvas.drawRect(offset + 0.0F, 2 * barHeight + offset, offset + width, 3 * barHeight + offset, this.paint);
    canvas.drawRect(offset + 0.0F, 4 * barHeight + offset, offset + width, 5 * barHeight + offset, this.paint);
  }
}
