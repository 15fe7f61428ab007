package eu.garvivik.mybroadband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Half-circle gauge. A background arc spans the top half, and the bar and needle both turn
 * clockwise from 9 o'clock by needlePosition degrees.
 */
public class SpeedIndicator extends View {

	private int barWidth = 25;
	private int bgWidth = 25;
	private int needleWidth = 16; 
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;
	private int barColor = 0xFF06518A;
	private int bgColor = 0xFFE3E3E3;
	private int needleColor = 0xFF333333;
	
	private Paint barPaint  = new Paint();
	private Paint bgPaint   = new Paint();
	private Paint needlePaint = new Paint();
	private RectF arcBounds = new RectF();
	
	double needlePosition = 0.0;
	
	public SpeedIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.eu_garvivik_mybroadband_SpeedIndicator);
		this.readAttributes(styledAttrs);
		styledAttrs.recycle();
	}
	/**
	 * Runs only on attach, so colour and width setters called later do not change the drawing
	 * until the view is attached again.
	 */
	private void applyPaints() {
		// 0 - Bar color type
		this.barPaint.setColor(barColor);
		this.barPaint.setAntiAlias(true);
		this.barPaint.setStyle(Paint.Style.STROKE);
		this.barPaint.setStrokeWidth(barWidth);
		this.barPaint.setStrokeCap(Paint.Cap.BUTT);
		// 1 - Bar width type
		// 2 - Background color type
		this.bgPaint.setColor(bgColor);
		this.bgPaint.setAntiAlias(true);
		this.bgPaint.setStyle(Paint.Style.STROKE);
		this.bgPaint.setStrokeWidth(bgWidth);
		this.bgPaint.setStrokeCap(Paint.Cap.BUTT);
		// 3 - Background width
		// 4 - Needle color
		this.needlePaint.setColor(needleColor);
		this.needlePaint.setAntiAlias(true);
		this.needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.needlePaint.setStrokeWidth(1);
		this.needlePaint.setStrokeCap(Paint.Cap.ROUND);
		this.needlePaint.setStrokeJoin(Paint.Join.MITER);
		this.needlePaint.setStrokeMiter(0.1f);
	}
	
	private void readAttributes(TypedArray attrs) {
		//get the width of curve
        this.barWidth = (int) attrs.getDimension(R.styleable.eu_garvivik_mybroadband_SpeedIndicator_barWidth, barWidth);
        this.bgWidth = (int) attrs.getDimension(R.styleable.eu_garvivik_mybroadband_SpeedIndicator_bgWidth, bgWidth);
        this.needleWidth = (int) attrs.getDimension(R.styleable.eu_garvivik_mybroadband_SpeedIndicator_needleWidth, needleWidth);
        
        //get the color if the curve set by user
        this.barColor = attrs.getColor(R.styleable.eu_garvivik_mybroadband_SpeedIndicator_barColor, barColor);
        this.bgColor = attrs.getColor(R.styleable.eu_garvivik_mybroadband_SpeedIndicator_bgColor, bgColor);
        this.needleColor = attrs.getColor(R.styleable.eu_garvivik_mybroadband_SpeedIndicator_needleColor, needleColor);
	}
	
	private void computeBounds() {
		// getPadding* are overridden below to return these fields. The values therefore come from
		// the setPadding* setters, default 0, not from the view's own padding.
		this.paddingTop = this.getPaddingTop();
        this.paddingBottom = this.getPaddingBottom();
        this.paddingLeft = this.getPaddingLeft();
        this.paddingRight = this.getPaddingRight();
        // Inset by half the bar width because the stroke is centred on the path. With width 300
        // and bar 25, left is 12 and right is 288.
        float left = this.paddingLeft + this.barWidth / 2;
        float top = this.paddingTop + this.barWidth / 2;
        // Reads the layout params, so width and height must be set in pixels; MATCH_PARENT or
        // WRAP_CONTENT give negative bounds.
        float right = this.getLayoutParams().width - this.paddingRight - this.barWidth / 2;
        float bottom = this.getLayoutParams().height - this.paddingBottom - this.barWidth / 2;
        this.arcBounds = new RectF(left, top, right, bottom);
	}
	
	public int getBarColor() {
		return barColor;
	}
	public int getBarWidth() {
		return barWidth;
	}
	public int getBgColor() {
		return bgColor;
	}
	public int getBgWidth() {
		return bgWidth;
	}
	public int getNeedleColor() {
		return needleColor;
	}
	public int getNeedleWidth() {
		return needleWidth;
	}
	public int getPaddingBottom() {
		return paddingBottom;
	}
	public int getPaddingLeft() {
		return paddingLeft;
	}
	public int getPaddingRight() {
		return paddingRight;
	}
	public int getPaddingTop() {
		return paddingTop;
	}
	/**
     * Called when the view should render its content.
     * 
     * @param canvas The canvas on which to render the view.
     */
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        
        //draw probe path
        canvas.drawArc(this.arcBounds, 180.0f, 180.0f, false, this.bgPaint); 
        canvas.drawArc(arcBounds, 180.0f, (float)this.needlePosition, false, this.barPaint);
        
        Path needlePath = new Path();
        
        //draw central circle
        float arcCenterX = this.arcBounds.centerX();
        float arcCenterY = this.arcBounds.centerY();
        // The needle is a triangle pointing left from the hub plus a hub circle. Rotating it by
        // the bar's sweep puts the tip at the bar's end.
        needlePath.moveTo(arcCenterX, arcCenterY - this.needleWidth);
        needlePath.lineTo((float) this.paddingLeft, arcCenterY);
        needlePath.lineTo(arcCenterX, arcCenterY + this.needleWidth);
        needlePath.moveTo(arcCenterX, arcCenterY);
        needlePath.addCircle(arcCenterX, arcCenterY, this.needleWidth, Path.Direction.CCW);
        
        Matrix matrix = new Matrix();
        RectF bounds = new RectF();
        needlePath.computeBounds(bounds, true);
        matrix.postRotate((float)this.needlePosition, arcCenterX, arcCenterY);
        needlePath.transform(matrix);
        canvas.drawPath(needlePath, this.needlePaint);
    }
	/**
	 * Sets the color of the circle.
	 * @param a_gageColor A circle color.
	 */
	public void setBarColor(int a_gageColor) {
		this.barColor = a_gageColor;
	}
	/**
	 * Sets the width the circle.
	 * @param a_gageWidth A circle width
	 */
	public void setBarWidth(int a_gageWidth) {
		this.barWidth = a_gageWidth;
	}
	/**
	 * Sets the background color of the arc.
	 * @param a_gageBgColor a background color.
	 */
	public void setBgColor(int a_gageBgColor) {
		this.bgColor = a_gageBgColor;
	}
	/**
	 * Sets the width of the background arc.
	 * @param a_gageBgWidth a background width
	 */
	public void setBgWidth(int a_gageBgWidth) {
		this.bgWidth = a_gageBgWidth;
	}
	/**
	 * Sets the color of the needle hub.
	 * @param a_needleColor a hub color.
	 */
	public void setNeedleColor(int a_needleColor) {
		this.needleColor = a_needleColor;
	}
	/**
	 * Sets the needle position as the fourth root of the given value.
	 * @param a_needlePosition the value to show
	 */
	public void setNeedlePosition(int a_needlePosition) {
		// Fourth root: 16 gives 2 degrees and 10000 gives 10. A full 180 needs 1049760000.
		// Negative input gives NaN.
		this.needlePosition = Math.pow(a_needlePosition, 0.25);
    	this.invalidate();
	}
	/**
	 * Sets the width of the needle hub.
	 * @param a_needleWidth a hub width
	 */
	public void setNeedleWidth(int a_needleWidth) {
		this.needleWidth = a_needleWidth;
	}
	/**
	 * Sets the padding at the bottom edge of this view.
	 * 
	 * @param a_paddingBottom the bottom padding in pixels
	 */
	public void setPaddingBottom(int a_paddingBottom) {
		this.paddingBottom = a_paddingBottom;
	}
	/**
	 * Sets the padding at the left edge of this view.
	 * 
	 * @param a_paddingLeft the left padding in pixels
	 */
	public void setPaddingLeft(int a_paddingLeft) {
		this.paddingLeft = a_paddingLeft;
	}
	/**
	 * Sets the padding at the right edge of this view.
	 * 
	 * @param a_paddingRight the right padding in pixels
	 */
	public void setPaddingRight(int a_paddingRight) {
		this.paddingRight = a_paddingRight;
	}
	/**
	 * Sets the padding at the top of this view.
	 * 
	 * @param a_paddingTop the top padding in pixels
	 */
	public void setPaddingTop(int a_paddingTop) {
		this.paddingTop = a_paddingTop;
	}
	@Override
    public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.computeBounds();
		this.applyPaints();
		this.invalidate();
    }
	
}
