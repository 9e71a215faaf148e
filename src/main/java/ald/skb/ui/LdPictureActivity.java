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
	private List<String> list;
	GridView mGridView;
	private boolean isFinished;
	private int imgNum = 1;
	private int requestCode = 101;
	// 选择集合
	private List<Integer> mSelectList = new ArrayList<Integer>();
	private PhotoGridAdapter adapter;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private synchronized void doMyCheck(final String filePath) {
		if (isFinished) {
			return;
		}
		isFinished = true;
		if ((requestCode == 101 && TextUtils.isEmpty(filePath)) || (requestCode == 201 && mSelectList.size() == 0)) {
			Toast.makeText(this, "请选择要上传的图片", Toast.LENGTH_SHORT).show();
			isFinished = false;
			return;
		}
		showProgressBar("图片处理中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent();
				if (TextUtils.isEmpty(filePath)) {
					String[] paths = null;
					if (mSelectList.size() > 0) {
						paths = new String[mSelectList.size()];
						for (int i = 0; i < mSelectList.size(); i++) {
							paths[i] = ImageUtils.compressAndSave(list.get(mSelectList.get(i)));
						}
					}
					intent.putExtra("filePaths", paths);
				} else {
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
			setResult(requestCode, intent);
			finish();
		}
	}

	private void initViews() {
		View top_photo = findViewById(R.id.top_photo);
		TextView h1TV = (TextView) top_photo.findViewById(R.id.second_title);
		TextView top_right_button = (TextView) top_photo.findViewById(R.id.btn_right);

		ImageView back_white = (ImageView) findViewById(R.id.back_white);
		
		int height = 44 * TycApplication.screenWidth / 375;
		ViewGroup.LayoutParams lp;

		lp = top_photo.getLayoutParams();
		lp.height = height;
		top_photo.setLayoutParams(lp);

		int margins = 15 * TycApplication.screenWidth / 375;

		ViewGroup likeBack = (ViewGroup) back_white.getParent();
		lp = likeBack.getLayoutParams();
		lp.width = height + margins;
		likeBack.setLayoutParams(lp);

		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) back_white.getLayoutParams();
		lp2.width = 10 * TycApplication.screenWidth / 375;
		lp2.leftMargin = margins;
		back_white.setLayoutParams(lp2);

		h1TV.setMaxWidth(TycApplication.screenWidth / 2);
		h1TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * TycApplication.screenWidth / 375);

		top_right_button.setMinWidth(height);
		top_right_button.setMaxWidth(TycApplication.screenWidth / 3);
		top_right_button.setPadding(margins, 0, margins, 0);
		top_right_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * TycApplication.screenWidth / 375);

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
		list = intent.getStringArrayListExtra("data");
		imgNum = intent.getIntExtra("imgNum", 1);
		requestCode = intent.getIntExtra("requestCode", 101);
		adapter = new PhotoGridAdapter(this, list, mSelectList, imgNum);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View arg1, final int pos, final long arg3) {
				if (imgNum > 1) {
					PhotoGridAdapter.ViewHolder holder = (PhotoGridAdapter.ViewHolder) arg1.getTag();
					if (null != holder) {
						// true while the item is not yet selected
						boolean flag = true;
						for (Integer s : mSelectList) {
							if (s == pos) {
								flag = false;
							}
						}
						if (flag) {
							if (mSelectList.size() >= imgNum) {
								showWarningInfo("你最多只能选择" + imgNum + "张图片", 0);
								return;
							}
							mSelectList.add(pos);
						} else {
							for (int i = 0; i < mSelectList.size(); i++) {
								if (mSelectList.get(i) == pos) {
									mSelectList.remove(i);
								}
							}
						}
						holder.checkIcon.setImageResource(flag ? R.drawable.ld_photo_sel : R.drawable.ld_photo_unsel);
					}
				} else {
					doMyCheck(list.get(pos));
				}

			}
		});
		if(imgNum > 1){
			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		}
	}
}
