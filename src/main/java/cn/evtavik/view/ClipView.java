/*
 * Draws a crop frame over whatever lies beneath it. A centred square, 80% of the screen width on
 * each side, is left clear, the area around it is shaded with the crop_img colour, and the square
 * is outlined with thin white lines.
 */
package cn.evtavik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

public class ClipView extends View {

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClipView(Context context) {
		super(context);
	}

	/**
	 * Converts dp to pixels with the density stored in the application, truncating toward zero.
	 */
	private int dp2px(int dp) {
		return (int) (TycApplication.screenDensity * dp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Horizontal extent comes from the application's stored screen width, while vertical
		// extent comes from this view's own height.
		int width = TycApplication.screenWidth;
		int height = getHeight();

		int x1, x2, y1, y2;
		// Example: width 1080 gives clipWidth 864, x1 108 and x2 972; with height 1600, y1 is 368
		// and y2 is 1232.
		int clipWidth = (int) (width * 0.8);
		x1 = (width - clipWidth) / 2;
		x2 = x1 + clipWidth;
		y1 = (height - clipWidth) / 2;
		y2 = y1 + clipWidth;

		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.crop_img));
		// The four bands tile the outside of the square without overlap: the top and bottom bands
		// span the full width, and the side strips cover only rows y1 to y2.
		canvas.drawRect(0, 0, width, y1, paint);
		canvas.drawRect(0, y1, x1, y2, paint);
		canvas.drawRect(x2, y1, width, y2, paint);
		canvas.drawRect(0, y2, width, height, paint);

		// 辅助线
		paint.setColor(Color.WHITE);
		// A stroke width of 0 draws hairlines one pixel wide.
		paint.setStrokeWidth(0);
		canvas.drawLine(x1, y1, x2, y1, paint);
		canvas.drawLine(x1, y1, x1, y2, paint);
		canvas.drawLine(x2, y1, x2, y2, paint);
		canvas.drawLine(x1, y2, x2, y2, paint);
	}

}
