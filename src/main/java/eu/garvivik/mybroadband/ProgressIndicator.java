/*
 * Custom view that draws a horizontal bar at mid-height across its padded area, plus a dot placed
 * along it by a 0–100 progress value. In reverse mode the dot travels leftward from the right end;
 * otherwise it travels from the left. XML attributes set widths and colors in the constructor, and
 * paints are built from them on attach. Bounds are recomputed from padding and size on every draw.
 */
package eu.garvivik.mybroadband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressIndicator extends View
{
  /**
   * Only MODE_REVERSE changes drawing; forward, static and any other value place the dot from the
   * left edge.
   */
  public static int MODE_FORWARD = 1;
  public static int MODE_REVERSE = 2;
  public static int MODE_STATIC = 3;

  /**
   * Pixel defaults, replaced by XML attributes when given. lineWidth is the bar's stroke thickness
   * and dotWidth the circle radius, with a stroke of the same width adding half of it outside.
   */
  private int lineWidth = 25;
  private int dotWidth = 25;

  private int paddingTop = 0;
  private int paddingBottom = 0;
  private int paddingLeft = 0;
  private int paddingRight = 0;

  private int lineColor = 0xFF06518A;
  private int dotColor = 0xFFE3E3E3;

  private Paint linePaint;
  private Paint dotPaint;
  private RectF bounds;

  int progress;
  int mode;

  public ProgressIndicator(Context context, AttributeSet tags)
  {
    super(context, tags);

    linePaint = new Paint();
    dotPaint = new Paint();
    bounds = new RectF();

    progress = 0;
    mode = MODE_REVERSE;

    TypedArray attrs = context.obtainStyledAttributes(tags, R.styleable.eu_garvivik_mybroadband_ProgressIndicator);
    readAttributes(attrs);
    attrs.recycle();
  }

  /**
   * Paints are built only here, from onAttachedToWindow, so width and color setters reach drawing
   * only after the next attach.
   */
  private void initPaints()
  {
    linePaint.setColor(lineColor);
    linePaint.setAntiAlias(true);
    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    linePaint.setStrokeWidth(lineWidth);
    linePaint.setStrokeCap(Paint.Cap.BUTT);

    dotPaint.setColor(dotColor);
    dotPaint.setAntiAlias(true);
    dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    dotPaint.setStrokeWidth(dotWidth);
    dotPaint.setStrokeCap(Paint.Cap.BUTT);
  }

  private void readAttributes(TypedArray attrs)
  {
    // getDimension returns pixels, truncated to int; absent attributes keep the current field
    // values.
    lineWidth = (int) attrs.getDimension(R.styleable.eu_garvivik_mybroadband_ProgressIndicator_lineWidth, lineWidth);
    dotWidth = (int) attrs.getDimension(R.styleable.eu_garvivik_mybroadband_ProgressIndicator_dotWidth, dotWidth);
    lineColor = attrs.getColor(R.styleable.eu_garvivik_mybroadband_ProgressIndicator_lineColor, lineColor);
    dotColor = attrs.getColor(R.styleable.eu_garvivik_mybroadband_ProgressIndicator_dotColor, dotColor);
  }

  private void updateBounds()
  {
    // The view's own padding, since the getters below return these fields.
    paddingTop = super.getPaddingTop();
    paddingBottom = super.getPaddingBottom();
    paddingLeft = super.getPaddingLeft();
    paddingRight = super.getPaddingRight();

    // Uses the laid-out size, so any layout width and height work.
    bounds.set(paddingLeft, paddingTop, getWidth() - paddingRight, getHeight() - paddingBottom);
  }

  public void setProgress(int progress, int mode)
  {
    // Out-of-range progress is ignored and the previous value kept, but the mode is still applied
    // and a redraw requested.
    if (progress >= 0 && progress <= 100)
    {
      this.progress = progress;
    }

    this.mode = mode;
    invalidate();
  }

  public int getDotColor()
  {
    return dotColor;
  }

  public int getDotWidth()
  {
    return dotWidth;
  }

  public int getLineColor()
  {
    return lineColor;
  }

  public int getLineWidth()
  {
    return lineWidth;
  }

  public int getMode()
  {
    return mode;
  }

  public int getPaddingBottom()
  {
    return paddingBottom;
  }

  public int getPaddingLeft()
  {
    return paddingLeft;
  }

  public int getPaddingRight()
  {
    return paddingRight;
  }

  public int getPaddingTop()
  {
    return paddingTop;
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    updateBounds();
    initPaints();
    invalidate();
  }

  @Override 
  protected void onDraw(Canvas c)
  {
    super.onDraw(c);
    updateBounds();

    float startFrom = 0f;
    int multiplier = 1;

    if (this.mode == MODE_REVERSE)
    {
      startFrom = (bounds.right - bounds.left);
      multiplier = -1;
    }
    else if (this.mode == MODE_STATIC)
    {
    }
    else if (this.mode == MODE_FORWARD)
    {
    }

    c.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), linePaint);
    // x = left + startFrom + multiplier × (width/100 × progress), in float math. For example,
    // width 400 and progress 25 give left+100 forward and left+300 reverse.
    c.drawCircle(bounds.left+startFrom+multiplier*(((bounds.right-bounds.left)/100)*progress), bounds.centerY(), dotWidth, dotPaint);
  }

  public void setDotColor(int dotColor)
  {
    this.dotColor = dotColor;
  }

  public void setDotWidth(int dotWidth)
  {
    this.dotWidth = dotWidth;
  }

  public void setLineColor(int lineColor)
  {
    this.lineColor = lineColor;
  }

  public void setLineWidth(int lineWidth)
  {
    this.lineWidth = lineWidth;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
    invalidate();
  }

  /**
   * Overwritten by the view's own padding at the next updateBounds, which runs on attach and on
   * every draw.
   */
  public void setPaddingBottom(int paddingBottom)
  {
    this.paddingBottom = paddingBottom;
  }

  public void setPaddingLeft(int paddingLeft)
  {
    this.paddingLeft = paddingLeft;
  }

  public void setPaddingRight(int paddingRight)
  {
    this.paddingRight = paddingRight;
  }

  public void setPaddingTop(int paddingTop)
  {
    this.paddingTop = paddingTop;
  }
}
