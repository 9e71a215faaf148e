/*
 * Lists device images grouped by folder. A background thread queries MediaStore, groups image
 * paths by bucket id in newest-first order and decodes one cover per folder; the UI thread then
 * fills the list. Tapping a folder starts LdPictureActivity with that folder's paths, imgNum and
 * the caller's request code. A non-cancelled result is passed back unchanged and this page closes.
 * Covers are recycled in onDestroy.
 */
package ald.skb.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.boxe2.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册列表：按文件夹列出手机里的图片，点一个文件夹进入LdPictureActivity选图，选好的结果原样交回调用方
 */
public class LdAlbumActivity extends BaseActivity {

	/**
	 * decodeThumb keeps both sides at or above this many pixels while downsampling.
	 */
	private static final int THUMB_SIZE = 200;

	private int imgNum = 1;
	private int requestCode = 101;
	/**
	 * Filled only on the UI thread after loading finishes; the adapter reads it directly.
	 */
	private final List<Album> albums = new ArrayList<Album>();
	private AlbumAdapter adapter;
	private TextView emptyView;

	static class Album {
		String bucketId;
		String name;
		ArrayList<String> paths = new ArrayList<String>();
		Bitmap cover;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ld_list_album);
		fullScreenMyPage(false, true, false);

		Intent intent = getIntent();
		imgNum = intent.getIntExtra("imgNum", 1);
		requestCode = intent.getIntExtra("requestCode", 101);

		emptyView = (TextView) findViewById(R.id.album_empty);
		ListView listView = (ListView) findViewById(R.id.album_list);
		adapter = new AlbumAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAlbum(albums.get(position));
			}
		});

		showProgressBar("");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Album> result = queryAlbums();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeProgressBar();
						// The dialog is closed first; results that arrive after the page was
						// destroyed are dropped.
						if (isFinished) {
							return;
						}
						albums.addAll(result);
						adapter.notifyDataSetChanged();
						emptyView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * 图片按所在文件夹分组，新的在前
	 */
	private List<Album> queryAlbums() {
		// LinkedHashMap keeps folders in first-seen order, and rows arrive newest first, so
		// folders rank by their newest image. For example, if camera's latest photo is newer than
		// screenshots', camera comes first.
		Map<String, Album> map = new LinkedHashMap<String, Album>();
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					String bucketId = cursor.getString(1);
					// Rows without a path or bucket id are skipped, so every album key and path is
					// non-null.
					if (path == null || bucketId == null) {
						continue;
					}
					Album album = map.get(bucketId);
					if (album == null) {
						album = new Album();
						album.bucketId = bucketId;
						// The folder name comes from the first (newest) row of that bucket.
						album.name = cursor.getString(2);
						map.put(bucketId, album);
					}
					album.paths.add(path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		List<Album> list = new ArrayList<Album>(map.values());
		for (Album album : list) {
			// An album is created only when a path is added, so index 0 exists and is the folder's
			// newest image.
			album.cover = decodeThumb(album.paths.get(0));
		}
		return list;
	}

	private Bitmap decodeThumb(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample size while halving again still leaves both sides at least 200. For
		// example, 4000x3000 stops at 8 (500x375), since 16 would give 187 in height. An
		// unreadable file has negative bounds, stays at 1 and decodes to a null cover.
		while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private void openAlbum(Album album) {
		Intent intent = new Intent(this, LdPictureActivity.class);
		intent.putExtra("bucketId", album.bucketId);
		intent.putStringArrayListExtra("data", album.paths);
		intent.putExtra("imgNum", imgNum);
		intent.putExtra("requestCode", requestCode);
		// The request code is also sent as an extra so LdPictureActivity gets the caller's value.
		startActivityForResult(intent, requestCode);
	}

	public void doMyBack(View v) {
		finish();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Only results for this request that are not cancelled are forwarded; backing out of a
		// folder leaves the album list open.
		if (reqCode == requestCode && resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers are recycled only here; the list is no longer shown once the page is destroyed.
		for (Album album : albums) {
			if (album.cover != null) {
				album.cover.recycle();
				album.cover = null;
			}
		}
	}

	class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows, so each field is set on every call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.ld_album_item, parent, false);
			}
			Album album = albums.get(position);
			((ImageView) convertView.findViewById(R.id.album_cover)).setImageBitmap(album.cover);
			((TextView) convertView.findViewById(R.id.album_name)).setText(album.name);
			((TextView) convertView.findViewById(R.id.album_count))
					.setText(getString(R.string.act_album_count, album.paths.size()));
			return convertView;
		}
	}
}
