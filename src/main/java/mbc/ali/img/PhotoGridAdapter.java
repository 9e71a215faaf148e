/*
 * Fills grid cells with thumbnails for a list of photo file paths. getView reuses cells through a
 * tagged ViewHolder and, when imgNum is above 1, shows a check icon for whether the position is in
 * the selected list. loadThumb shows the cached bitmap, or nothing, and otherwise queues a decode
 * on a two-thread pool. The decoded bitmap is stored in an LruCache and posted to the main thread,
 * where it is applied only if the holder still shows that path. clear() stops the pool, drops
 * pending posts and empties the cache, after which loadThumb queues no more work.
 */
package mbc.ali.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvidor.boxe2.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Grid of photo thumbnails (decoded in the background, kept in a memory cache). When more than one
 * photo may be picked, each cell shows a check mark for whether its position is in the selection.
 */
public class PhotoGridAdapter extends BaseAdapter {

	public static class ViewHolder {
		public ImageView image;
		public ImageView checkIcon;
		/**
		 * The path this holder is currently bound to. Late decode results compare against it so
		 * that a recycled cell does not get another photo's thumbnail.
		 */
		String path;
	}

	private LayoutInflater inflater;
	private List<String> list;
	private List<Integer> selected;
	private int imgNum;
	private int thumbSize;
	/**
	 * Decodes finish on pool threads, but the results must be set on views from the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService loader = Executors.newFixedThreadPool(2);
	private LruCache<String, Bitmap> cache;

	public PhotoGridAdapter(Context context, List<String> list, List<Integer> selected, int imgNum) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.selected = selected;
		this.imgNum = imgNum;
		// The target side is a quarter of the screen width. The floor of 1 keeps the halving loop
		// in decodeThumb bounded, because with 0 its test would always hold.
		this.thumbSize = Math.max(context.getResources().getDisplayMetrics().widthPixels / 4, 1);
		// The budget is in bytes, the same unit sizeOf returns. For example, a 256 MB heap gives a
		// 32 MB cache.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ld_photo_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.photo_item_img);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.photo_item_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (imgNum > 1) {
			holder.checkIcon.setVisibility(View.VISIBLE);
			// selected holds positions, not paths. The int is boxed for contains, so it matches
			// Integer elements.
			holder.checkIcon.setImageResource(selected.contains(position) ? R.drawable.ld_photo_sel : R.drawable.ld_photo_unsel);
		} else {
			holder.checkIcon.setVisibility(View.GONE);
		}
		loadThumb(holder, list.get(position));
		return convertView;
	}

	private void loadThumb(final ViewHolder holder, final String path) {
		// The path is set before any lookup, so tasks already queued for this holder's earlier
		// path see a mismatch and skip it.
		holder.path = path;
		Bitmap bitmap = cache.get(path);
		// A cache miss sets null, which clears the recycled cell's old picture while the decode
		// runs.
		holder.image.setImageBitmap(bitmap);
		// After clear() has shut the pool down, execute would reject the task, so nothing is
		// queued.
		if (bitmap != null || loader.isShutdown()) {
			return;
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				// If the decode returns null, nothing is cached or shown, and the next getView for
				// this path tries again.
				final Bitmap thumb = decodeThumb(path);
				if (thumb == null) {
					return;
				}
				cache.put(path, thumb);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view is touched only if the holder has not been rebound to another
						// path meanwhile.
						if (path.equals(holder.path)) {
							holder.image.setImageBitmap(thumb);
						}
					}
				});
			}
		});
	}

	private Bitmap decodeThumb(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample size doubles while both halved sides stay at least thumbSize. For a 4000x3000
		// photo with thumbSize 270, the sample goes 2, 4, 8 and stops because 4000/16 = 250 < 270.
		// The result is a 500x375 bitmap.
		while (options.outWidth / (sample * 2) >= thumbSize && options.outHeight / (sample * 2) >= thumbSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** stops loading thumbnails and drops the cached ones */
	public void clear() {
		// shutdownNow drops queued decodes and interrupts running ones. Removing the handler's
		// callbacks drops thumbnail updates that were posted but have not run yet.
		loader.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		cache.evictAll();
	}
}
