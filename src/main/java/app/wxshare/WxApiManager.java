/*
 * Lazily created singleton that sends share, login, mini program launch and payment requests
 * through the WeChat Open SDK. Each entry point first checks that com.tencent.mm is installed. It
 * then registers an IWXAPI for the given app id on first use, caches it in apiMap and fetches it
 * through getApi, which also stores that id in AppConstants. Each entry point records the caller's
 * authState, which getAuthState returns until the next call replaces it. Sharing runs in
 * ShareTask: the image is fetched off the main thread, then the message is built and sent on the
 * main thread.
 */
package app.wxshare;

import ald.skb.ui.BaseActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.common.AppConstants;
import app.common.FileDownloader;
import app.common.PosterRenderer;
import app.common.UpdateHelper;

import com.pay.paytypelibrary.OrderInfo;
import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WxApiManager {

	/**
	 * The instance and the initialized flag are set together inside the synchronized init;
	 * getInstance reads the instance without the lock.
	 */
	private static boolean initialized = false;
	private static WxApiManager instance;
	/**
	 * Last state passed in. share sets it before the JSON is parsed; the other entry points set it
	 * only after an api is found.
	 */
	private String authState;
	/**
	 * One IWXAPI per app id, filled by registerApi. Entries are never removed, so each id is
	 * registered with the SDK at most once per instance.
	 */
	private HashMap<String, IWXAPI> apiMap = new HashMap<String, IWXAPI>();

	private WxApiManager() {
	}

	/**
	 * The type is followed by the current millisecond count, e.g. "img" at 12345 ms gives
	 * "img12345". A null type gives just the digits.
	 */
	private String newTransaction(String type) {
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * The bitmap is recycled only after compress has written into the stream, and the bytes are
	 * copied out before the stream is closed.
	 */
	private byte[] compressJpeg(Bitmap bmp, boolean shouldRecycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		if (shouldRecycle)
			bmp.recycle();
		byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * PNG is lossless, so the quality value of 100 does not change the output.
	 */
	private byte[] compressPng(Bitmap bmp, boolean shouldRecycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if (shouldRecycle)
			bmp.recycle();
		byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Stretches to exactly 150 by 150 whatever the aspect ratio, e.g. a 600 by 300 image becomes
	 * 150 by 150. With shouldRecycle, the scaled copy is recycled after encoding, not the source.
	 */
	private byte[] scaleThumb(Bitmap source, boolean isJpeg, boolean shouldRecycle) {
		Bitmap scaled = Bitmap.createScaledBitmap(source, 150, 150, true);
		if (scaled == null)
			return null;
		return isJpeg ? compressJpeg(scaled, shouldRecycle) : compressPng(scaled, shouldRecycle);
	}

	/**
	 * Returns null for an empty or unregistered id. On a hit it also writes the id to
	 * AppConstants, so the last successful lookup decides the id stored there.
	 */
	private IWXAPI getApi(String appId) {
		if (!TextUtils.isEmpty(appId) && apiMap.containsKey(appId)) {
			AppConstants.setWxAppId(TycApplication.getInstance(), appId);
			return apiMap.get(appId);
		}
		return null;
	}

	/**
	 * If init has not run yet, creates the instance with no app id registered.
	 */
	public static final WxApiManager getInstance() {
		if (instance == null)
			init(null);
		return instance;
	}

	/**
	 * Later calls keep the same instance and only add the app id. An empty id just makes sure the
	 * instance exists.
	 */
	public synchronized static void init(String appId) {
		if (!initialized) {
			instance = new WxApiManager();
			initialized = true;
		}
		if (!TextUtils.isEmpty(appId))
			instance.registerApi(appId);
	}

	/**
	 * Empty ids and ids already in apiMap are ignored, so repeated calls for one id create and
	 * register only one IWXAPI.
	 */
	private void registerApi(String appId) {
		if (!TextUtils.isEmpty(appId) && !apiMap.containsKey(appId)) {
			IWXAPI api = WXAPIFactory.createWXAPI(TycApplication.getInstance(), appId);
			api.registerApp(appId);
			apiMap.put(appId, api);
		}
	}
	
	/**
	 * Returns 0 when com.tencent.mm is not installed. Returns 2 when the content is not valid JSON
	 * or its appid is empty. Returns 1 once ShareTask is started; the request itself is sent
	 * later, in onPostExecute, and may still be skipped there.
	 */
	public int share(BaseActivity activity, String authState, String content) {
		int wxStatus = 0;
		if (UpdateHelper.isPackageInstalled("com.tencent.mm")) {
			this.authState = authState;
			try {
				JSONObject json = new JSONObject(content);
				String appId = json.optString("appid");
				registerApi(appId);
				IWXAPI api = getApi(appId);
				if (api == null)
					return 2;
				// The SoftReference lets the activity be collected while the download runs; the
				// progress bar calls are then skipped.
				new ShareTask(new SoftReference<BaseActivity>(activity), json, api).execute();
				wxStatus = 1;
			} catch (Exception e) {
				e.printStackTrace();
				wxStatus = 2;
			}
		}
		return wxStatus;
	}

	class ShareTask extends AsyncTask<Void, Void, Bitmap> {

		private SoftReference<BaseActivity> activityRef;
		private JSONObject params;
		private IWXAPI api;

		public ShareTask(SoftReference<BaseActivity> activityRef, JSONObject params, IWXAPI api) {
			this.activityRef = activityRef;
			this.params = params;
			this.api = api;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			String imageUrl = params.optString("img", "");
			boolean useDefaultIcon = params.optBoolean("useIcon");
			JSONArray modelParam = params.optJSONArray("modelParam");
			Bitmap thumb = null;
			if (!TextUtils.isEmpty(imageUrl)) {
				String localImage = FileDownloader.downloadFile(imageUrl);
				if (!TextUtils.isEmpty(localImage)) {
					thumb = BitmapFactory.decodeFile(localImage);
					if (modelParam != null) {
						Bitmap renderedThumb = PosterRenderer.renderPoster(thumb, modelParam);
						// A new bitmap from the renderer makes the original unneeded, so it is
						// recycled. If the same object comes back, it is still in use and must not
						// be recycled.
						if (renderedThumb != thumb)
							thumb.recycle();
						thumb = renderedThumb;
					}
				}
			} else if (useDefaultIcon) {
				thumb = BitmapFactory.decodeResource(TycApplication.getInstance().getResources(), R.drawable.ic_launcher);
			}
			return thumb;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			BaseActivity activity = activityRef.get();
			if (activity != null)
				activity.closeProgressBar();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			WXMediaMessage msg = new WXMediaMessage();
			int type = params.optInt("type");
			int scene = params.optInt("scene");
			String title = params.optString("title", "");
			String description = params.optString("description", "");
			String url = params.optString("url", "");
			String userName = params.optString("userName", "");
			String path = params.optString("path", "");
			// 1 maps to the chat session, 2 to the timeline and 3 to favorites. Any other value,
			// including a missing scene read as 0, falls back to the session.
			scene = scene == 1 ? SendMessageToWX.Req.WXSceneSession 
				: (scene == 2 ? SendMessageToWX.Req.WXSceneTimeline
				: (scene == 3 ? SendMessageToWX.Req.WXSceneFavorite 
				: SendMessageToWX.Req.WXSceneSession));
			String transactionType = "";
			switch (type) {
			case 1:
				WXTextObject textObj = new WXTextObject();
				textObj.text = description;
				msg.mediaObject = textObj;
				msg.description = description;
				transactionType = "text";
				break;
			case 2:
				// An image share needs a bitmap. Without one, the method returns before anything
				// is sent.
				if (result == null)
					return;
				WXImageObject imageObj = new WXImageObject(result);
				msg.mediaObject = imageObj;
				// The thumbnail is a scaled JPEG copy. scaleThumb recycles only the copy, so
				// result stays usable until after the switch.
				msg.thumbData = scaleThumb(result, true, true);
				transactionType = "img";
				break;
			case 3:
				WXMusicObject musicObj = new WXMusicObject();
				musicObj.musicUrl = url;
				msg.mediaObject = musicObj;
				msg.title = title;
				msg.description = description;
				// Music, video and webpage thumbnails are scaled PNGs. Without a bitmap, the
				// message is sent with no thumbnail.
				if (result != null)
					msg.thumbData = scaleThumb(result, false, true);
				transactionType = "music";
				break;
			case 4:
				WXVideoObject videoObj = new WXVideoObject();
				videoObj.videoUrl = url;
				msg.mediaObject = videoObj;
				msg.title = title;
				msg.description = description;
				if (result != null)
					msg.thumbData = scaleThumb(result, false, true);
				transactionType = "video";
				break;
			case 5:
				WXWebpageObject webpageObj = new WXWebpageObject();
				webpageObj.webpageUrl = url;
				msg.mediaObject = webpageObj;
				msg.title = title;
				msg.description = description;
				if (result != null)
					msg.thumbData = scaleThumb(result, false, true);
				transactionType = "webpage";
				break;
			case 6:
				WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
				miniProgramObj.webpageUrl = url; // 兼容低版本的网页链接
				miniProgramObj.userName = userName;     // 小程序原始id
				miniProgramObj.path = path;       //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
				msg.mediaObject = miniProgramObj;
				msg.title = title;                    // 小程序消息title
				msg.description = description;             // 小程序消息desc
				// The mini program thumbnail is the full bitmap encoded as JPEG, not scaled to 150
				// by 150.
				if (result!= null)
					msg.thumbData = compressJpeg(result, true);
				// Uses the same transaction prefix as a webpage share.
				transactionType = "webpage";
				break;
			}
			// Every branch that gets here is done with the bitmap, so it is freed before the
			// request goes out.
			if (result != null)
				result.recycle();
			// An unknown type leaves transactionType empty, so no request is sent.
			if (TextUtils.isEmpty(transactionType))
				return;
			req.transaction = newTransaction(transactionType);
			req.message = msg;
			req.scene = scene;
			api.sendReq(req);
		}

		@Override
		protected void onPreExecute() {
			BaseActivity activity = activityRef.get();
			if (activity != null)
				activity.showProgressBar(params.optString("loading"), true);
		}
	}

	/**
	 * Asks for the snsapi_userinfo scope, with authState as the state. Returns 0 when
	 * com.tencent.mm is not installed and 1 when sendReq returns true. Returns 2 when no api
	 * exists for the id or sendReq returns false.
	 */
	public int login(String appId, String authState) {
		int wxStatus = 0;
		if (UpdateHelper.isPackageInstalled("com.tencent.mm")) {
			registerApi(appId);
			IWXAPI api = getApi(appId);
			if (api == null)
				return 2;
			this.authState = authState;
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = authState;
			wxStatus = api.sendReq(req) ? 1 : 2;
		}
		return wxStatus;
	}

	public String getAuthState() {
		return authState;
	}

    /**
     * Returns false when com.tencent.mm is not installed, when no api exists for the id, or when
     * the type is not numeric. Otherwise it returns the result of sendReq.
     */
    public boolean launchMiniProgram(OrderInfo orderInfo,String authState) {
		boolean wxStatus = false;
        if (UpdateHelper.isPackageInstalled("com.tencent.mm")) {
			String appId = orderInfo.getWxAppId();
			registerApi(appId);
			IWXAPI api = getApi(appId);
			if (api == null)
				return false;
			this.authState = authState;
			WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
			req.userName = orderInfo.getGhOriId(); // 填小程序原始id
			// The token is appended directly, so getPathUrl must already end with its separator,
			// e.g. "pages/pay?" and token "T1" give "pages/pay?token_id=T1".
			req.path = orderInfo.getPathUrl()+"token_id="+orderInfo.getTokenId();                  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页
			// A null or non-numeric type starts nothing: false.
			try {
				// Integer.parseInt also throws NumberFormatException for null, so a missing type
				// is caught here too.
				req.miniprogramType = Integer.parseInt(orderInfo.getMiniProgramType());// 可选打开 开发版，体验版和正式版
			} catch (NumberFormatException e) {
				return false;
			}
			wxStatus = api.sendReq(req);
		}
		return wxStatus;
	}

	/**
	 * Returns false when com.tencent.mm is not installed, when params is null or has an empty
	 * partner id, or when no api exists. Otherwise it copies the seven fields into a PayReq and
	 * returns the result of sendReq.
	 */
	public boolean pay(WxPayParams params, String authState) {
		boolean wxStatus = false;
		if (UpdateHelper.isPackageInstalled("com.tencent.mm")) {
			if (params == null || TextUtils.isEmpty(params.getPartnerId()))
				return false;
			String appId = params.getAppId();
			registerApi(appId);
			IWXAPI api = getApi(appId);
			if (api == null)
				return false;
			this.authState = authState;
			PayReq request = new PayReq();
			request.appId = appId;
			request.partnerId = params.getPartnerId();
			request.prepayId = params.getPrepayId();
			request.packageValue = params.getPackageValue();
			request.nonceStr = params.getNonceStr();
			request.timeStamp = params.getTimestamp();
			request.sign = params.getSign();
			wxStatus = api.sendReq(request);
		}
		return wxStatus;
	}

	public boolean payWithJson(JSONObject json, String authState) {
		// A null json makes fromJson return null, so pay returns false.
		return pay(WxPayParams.fromJson(json), authState);
	}

	/**
	 * A null or empty string and unparsable JSON both give false; the JSON case prints the stack
	 * trace first.
	 */
	public boolean payFromJsonString(String json, String authState) {
		if (!TextUtils.isEmpty(json)){
			try {
				return payWithJson(new JSONObject(json), authState);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
}
