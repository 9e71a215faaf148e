/*
 * Crops a square picture. The image at photoTempPath is loaded downsampled and turned upright,
 * then shown in an ImageView driven by a Matrix; touches on the ClipView above it drag or
 * pinch-scale that matrix. On confirm, the same matrix draws the image onto a bitmap the size of
 * the frame. That bitmap is saved as JPEG and returned with result code 2 as filePath. initMatrix
 * waits for layout through post, because the frame size comes from the ClipView's width.
 */
package ald.skb.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvidor.boxe2.R;

import cn.evtavik.view.ClipView;

import app.common.AppConstants;
import app.common.ImageUtils;

/**
 * 裁剪头像：图片（extra photoTempPath）显示在ClipView的方框下，可拖动、双指缩放；
 * 确定后裁出方框里的正方形，结果码2，extra filePath 为裁好的图片
 */
public class LdClipPicActivity extends BaseActivity implements View.OnTouchListener {

	/**
	 * Returned with filePath; back returns RESULT_CANCELED instead.
	 */
	public static final int RESULT_CLIPPED = 2;

	/** 解码时长边不超过的像素 */
	private static final int MAX_SIDE = 1600;

	private ImageView srcImage;
	private ClipView clipView;
	private Bitmap bitmap;
	/**
	 * Current display transform; shown on the ImageView and reused by clip so the saved crop
	 * matches the screen.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Snapshot taken when a gesture starts. Each move rebuilds the matrix from it, so offsets and
	 * scales do not pile up event after event.
	 */
	private final Matrix savedMatrix = new Matrix();
	/**
	 * Where the first finger went down; drag offsets are measured from here.
	 */
	private final PointF start = new PointF();
	/**
	 * Centre between the two fingers at pinch start; scaling is anchored there.
	 */
	private final PointF mid = new PointF();
	/**
	 * Finger distance at pinch start; each move's scale is relative to it.
	 */
	private float oldDist;
	private int mode; // 0 无, 1 拖动, 2 缩放
	/**
	 * Set while saving so repeated taps on confirm cannot save twice.
	 */
	private boolean clipping;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ld_clip_pic);
		fullScreenMyPage(false, false, false);

		String path = getIntent().getStringExtra("photoTempPath");
		// An empty path or a failed decode shows a warning and closes without setting a result, so
		// the caller gets RESULT_CANCELED.
		bitmap = TextUtils.isEmpty(path) ? null : loadBitmap(path);
		if (bitmap == null) {
			showWarningInfo(getString(R.string.act_clip_load_failed), Toast.LENGTH_SHORT);
			finish();
			return;
		}
		srcImage = (ImageView) findViewById(R.id.clip_src);
		clipView = (ClipView) findViewById(R.id.clip_view);
		srcImage.setImageBitmap(bitmap);
		clipView.setOnTouchListener(this);
		// The ClipView has no width before layout, so the initial matrix is computed after it.
		clipView.post(new Runnable() {
			@Override
			public void run() {
				initMatrix();
			}
		});
	}

	/**
	 * 按相片的EXIF方向转正，按MAX_SIDE缩小
	 */
	private Bitmap loadBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until the long side divided by it is at most 1600. For example,
		// 4000x3000 gives 4 and decodes to 1000x750.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null) {
			return null;
		}
		int degree = 0;
		try {
			// If EXIF cannot be read, degree stays 0 and the image is kept as decoded.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (degree != 0) {
			Matrix m = new Matrix();
			m.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			// createBitmap may return the same bitmap, so the source is recycled only when a new
			// one was made.
			if (rotated != bmp) {
				bmp.recycle();
			}
			bmp = rotated;
		}
		return bmp;
	}

	/** ClipView画的方框：宽的80%，居中 */
	private int clipSize() {
		// Returns 0 before layout, which doMyClip checks.
		return (int) (clipView.getWidth() * 0.8);
	}

	/**
	 * 图片缩放到刚好盖住方框，居中
	 */
	private void initMatrix() {
		int size = clipSize();
		// The larger ratio makes the shorter image side fill the frame. For example, a frame of
		// 800 and a 1000x750 bitmap gives max(0.8, 1.067) = 1.067, so the image becomes about
		// 1067x800 and covers the frame.
		float scale = Math.max(size / (float) bitmap.getWidth(), size / (float) bitmap.getHeight());
		matrix.reset();
		matrix.postScale(scale, scale);
		// Centres the scaled image in the ClipView, where the frame is also centred.
		matrix.postTranslate((clipView.getWidth() - bitmap.getWidth() * scale) / 2,
				(clipView.getHeight() - bitmap.getHeight() * scale) / 2);
		srcImage.setImageMatrix(matrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers under 10 px apart are ignored, so a tiny starting distance cannot produce a
			// huge scale.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = 2;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Any finger lift ends the gesture; the remaining finger does not drag until a new
			// touch starts.
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == 2 && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Scale is relative to the pinch start and applied to the snapshot around the
					// midpoint. For example, 200 px growing to 300 px gives 1.5.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			srcImage.setImageMatrix(matrix);
			break;
		}
		// Consumes every event so the ClipView keeps getting the rest of the gesture.
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 裁出方框里的正方形，空白处为白色
	 */
	private Bitmap clip() {
		int size = clipSize();
		// The frame's top-left corner in ClipView coordinates. Translating the canvas by its
		// negative maps that corner to 0,0, so drawing with the display matrix reproduces what is
		// inside the frame.
		int left = (clipView.getWidth() - size) / 2;
		int top = (clipView.getHeight() - size) / 2;
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// Parts of the frame the image does not cover come out white.
		canvas.drawColor(Color.WHITE);
		canvas.translate(-left, -top);
		canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	public void doMyClip(View v) {
		// Ignores repeat taps and taps before layout, when the frame size would be 0.
		if (clipping || clipView.getWidth() == 0) {
			return;
		}
		clipping = true;
		Bitmap out = clip();
		// Saved as JPEG quality 90 in the photo cache directory; an empty path means saving
		// failed.
		String path = ImageUtils.saveJpegAs(out, 90, AppConstants.dirPhotoCache, "clip_pic");
		out.recycle();
		if (TextUtils.isEmpty(path)) {
			// Reset so the user can try again after a failed save.
			clipping = false;
			showWarningInfo(getString(R.string.act_clip_failed), Toast.LENGTH_SHORT);
			return;
		}
		Intent data = new Intent();
		data.putExtra("filePath", path);
		setResult(RESULT_CLIPPED, data);
		finish();
	}

	public void doMyBack(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (srcImage != null) {
			// Detached first so the view never draws the bitmap after it is recycled.
			srcImage.setImageBitmap(null);
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
