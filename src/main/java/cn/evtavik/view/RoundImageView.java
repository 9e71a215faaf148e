/*
 * Clips an ImageView's drawing to a circle or to a rectangle with rounded corners. The constructor
 * sets a default corner radius of 10 dp and then lets layout attributes override both the radius
 * and the shape. onMeasure makes a circle view square. onDraw rebuilds one reused clip path on
 * every draw, clips the canvas to it, lets ImageView draw, and then restores the canvas. setType
 * asks for a new layout because the shape changes measuring, while setBorderRadius only redraws.
 */
package cn.evtavik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvidor.boxe2.Styleable;

/**
 * ImageView that shows its picture inside a circle (type 0, kept square) or a rectangle with
 * rounded corners of borderRadius pixels (type 1).
 */
public class RoundImageView extends ImageView {

	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND = 1;

	private int type = TYPE_CIRCLE;
	private int borderRadius;
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default radius is 10 dp in pixels, truncated by the int cast. For example, density
		// 2.75 gives 27.5, which is stored as 27.
		borderRadius = (int) (10 * context.getResources().getDisplayMetrics().density);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleable.RoundImageView, 0, 0);
			borderRadius = a.getDimensionPixelSize(Styleable.RoundImageView_borderRadius, borderRadius);
			type = a.getInt(Styleable.RoundImageView_type, type);
			// Recycling hands the TypedArray back, so every read must come before it.
			a.recycle();
		}
	}

	public void setType(int type) {
		if (this.type != type) {
			this.type = type;
			// onMeasure depends on type, so a changed shape needs a new measure as well as a
			// redraw.
			requestLayout();
			invalidate();
		}
	}

	public void setBorderRadius(int borderRadius) {
		if (this.borderRadius != borderRadius) {
			this.borderRadius = borderRadius;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (type == TYPE_CIRCLE) {
			int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
			// For example, a view measured at 300x200 becomes 200x200.
			setMeasuredDimension(size, size);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		rect.set(0, 0, getWidth(), getHeight());
		if (type == TYPE_CIRCLE) {
			// The radius is half of the smaller side, with the circle centred. If the final layout
			// is not square, the circle still fits inside.
			float r = Math.min(getWidth(), getHeight()) / 2f;
			clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
		} else {
			clipPath.addRoundRect(rect, borderRadius, borderRadius, Path.Direction.CW);
		}
		// The save count lets restoreToCount undo exactly this clip, so the clip does not reach
		// drawing done after this view.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
