/*
 * Shows a grid of image paths handed in by the caller and returns compressed copies of the picked
 * images as the activity result. With imgNum of 1, a tap submits that path at once. Otherwise,
 * taps toggle positions in mSelectedPositions, a list the adapter also receives, and the right
 * button submits them. doMyCheck compresses on a worker thread, then goes back through mHandler to
 * close the progress bar and call doMyReturn. Header sizes are scaled from
 * TycApplication.screenWidth, so that value must be set before this screen opens.
 */
package ald.skb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.util.ArrayList;
import java.util.List;

import mbc.ali.img.PhotoGridAdapter;

import app.common.ImageUtils;

public class LdPictureActivity extends BaseActivity {

	private String bucketId;
	private List<String> photoPaths;
	GridView mGridView;
	/**
	 * Set on the first submit and cleared only when validation fails, so later taps are ignored
	 * while compression runs and the activity finishes.
	 */
	private boolean isSubmitting;
	private int imgNum = 1;
	/**
	 * Read from the launching intent and sent back as the result code; 101 expects a single path,
	 * and 201 expects a non-empty selection and gets an array back.
	 */
	private int requestCode = 101;
	// 选择集合
	private List<Integer> mSelectedPositions = new ArrayList<Integer>();
	private PhotoGridAdapter adapter;

	/**
	 * Created on the UI thread with the no-argument constructor, so it is bound to the main looper
	 * and post() runs the result step there; handleMessage is empty because this file only posts
	 * Runnables.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private synchronized void doMyCheck(final String filePath) {
		if (isSubmitting) {
			return;
		}
		isSubmitting = true;
		// Because doMyFinish passes null, a submit-button press in mode 101 always stops here,
		// while mode 201 needs at least one selected position.
		if ((requestCode == 101 && TextUtils.isEmpty(filePath)) || (requestCode == 201 && mSelectedPositions.size() == 0)) {
			Toast.makeText(this, "请选择要上传的图片", Toast.LENGTH_SHORT).show();
			isSubmitting = false;
			return;
		}
		showProgressBar("图片处理中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent();
				// An empty path means the submit button was used, so each selected position is
				// mapped back to photoPaths and compressed in selection order; paths stays null if
				// nothing is selected.
				if (TextUtils.isEmpty(filePath)) {
					String[] paths = null;
					if (mSelectedPositions.size() > 0) {
						paths = new String[mSelectedPositions.size()];
						for (int i = 0; i < mSelectedPositions.size(); i++) {
							paths[i] = ImageUtils.compressAndSave(photoPaths.get(mSelectedPositions.get(i)));
						}
					}
					intent.putExtra("filePaths", paths);
				} else {
					// A tapped path is still wrapped in an array for 201, so the caller reads the
					// same filePaths key either way.
					if (requestCode == 201) {
						intent.putExtra("filePaths", new String[] { ImageUtils.compressAndSave(filePath) });
					} else {
						intent.putExtra("filePath", ImageUtils.compressAndSave(filePath));
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeProgressBar();
						doMyReturn(intent);
					}
				});
			}
		}).start();
	}

	private void doMyReturn(Intent intent) {
		if (null != intent) {
			// The request code doubles as the result code, which lets the caller tell the
			// single-path reply from the array reply.
			setResult(requestCode, intent);
			finish();
		}
	}

	private void initViews() {
		View topBar = findViewById(R.id.top_photo);
		TextView titleView = (TextView) topBar.findViewById(R.id.second_title);
		TextView rightButton = (TextView) topBar.findViewById(R.id.btn_right);

		ImageView backIcon = (ImageView) findViewById(R.id.back_white);
		
		// Sizes scale from a 375-unit design width, multiplying before dividing so integer
		// division does not cut the ratio to zero; at 1080 px wide, 44*1080/375 gives 126 px and
		// 15*1080/375 below gives 43 px.
		int headerHeight = 44 * TycApplication.screenWidth / 375;
		ViewGroup.LayoutParams lp;

		lp = topBar.getLayoutParams();
		lp.height = headerHeight;
		topBar.setLayoutParams(lp);

		int margins = 15 * TycApplication.screenWidth / 375;

		ViewGroup backContainer = (ViewGroup) backIcon.getParent();
		lp = backContainer.getLayoutParams();
		// The back area spans the header height plus one margin, 126 + 43 = 169 px at 1080 wide.
		lp.width = headerHeight + margins;
		backContainer.setLayoutParams(lp);

		LinearLayout.LayoutParams backIconParams = (LinearLayout.LayoutParams) backIcon.getLayoutParams();
		backIconParams.width = 10 * TycApplication.screenWidth / 375;
		backIconParams.leftMargin = margins;
		backIcon.setLayoutParams(backIconParams);

		titleView.setMaxWidth(TycApplication.screenWidth / 2);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * TycApplication.screenWidth / 375);

		rightButton.setMinWidth(headerHeight);
		rightButton.setMaxWidth(TycApplication.screenWidth / 3);
		rightButton.setPadding(margins, 0, margins, 0);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * TycApplication.screenWidth / 375);

	}
	
	public void doMyBack(View v) {
		finish();
	}

	public void doMyFinish(View v) {
		doMyCheck(null);
	}

	@Override
	public void finish() {
		adapter.clear();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.ld_list_photos);
		fullScreenMyPage(false, true, false);
		
		initViews();

		mGridView = (GridView) findViewById(R.id.photoGird);
		bucketId = intent.getStringExtra("bucketId");
		photoPaths = intent.getStringArrayListExtra("data");
		// imgNum above 1 switches the grid to multi-select and sets the selection cap; a missing
		// extra means tap-to-submit.
		imgNum = intent.getIntExtra("imgNum", 1);
		requestCode = intent.getIntExtra("requestCode", 101);
		adapter = new PhotoGridAdapter(this, photoPaths, mSelectedPositions, imgNum);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
				if (imgNum > 1) {
					PhotoGridAdapter.ViewHolder holder = (PhotoGridAdapter.ViewHolder) view.getTag();
					if (null != holder) {
						// true while the item is not yet selected
						boolean isUnselected = true;
						// The Integer elements are unboxed for == against the int position, so
						// values are compared, not object identity.
						for (Integer selectedPos : mSelectedPositions) {
							if (selectedPos == pos) {
								isUnselected = false;
							}
						}
						if (isUnselected) {
							// The cap applies only when adding; deselecting is always allowed.
							if (mSelectedPositions.size() >= imgNum) {
								showWarningInfo("你最多只能选择" + imgNum + "张图片", Toast.LENGTH_SHORT);
								return;
							}
							mSelectedPositions.add(pos);
						} else {
							// Because i is an int, remove(int) removes by index, not by value.
							for (int i = 0; i < mSelectedPositions.size(); i++) {
								if (mSelectedPositions.get(i) == pos) {
									mSelectedPositions.remove(i);
								}
							}
						}
						// isUnselected holds the state before the tap, so true means the item was
						// just selected and gets the selected icon.
						holder.checkIcon.setImageResource(isUnselected ? R.drawable.ld_photo_sel : R.drawable.ld_photo_unsel);
					}
				} else {
					doMyCheck(photoPaths.get(pos));
				}

			}
		});
		// The submit button is shown only in multi-select, since single-select submits on tap.
		if(imgNum > 1){
			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		}
	}
}
