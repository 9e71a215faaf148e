/*
 * Downloads an image named in a JSON parameter, optionally renders it through a poster template,
 * and shows the result in a share dialog on the calling activity. startGeneration parses the JSON
 * and launches the task. The task shows a progress bar, builds the bitmap off the UI thread, then
 * closes the progress bar and shows either the dialog or a failure warning. The activity is held
 * by a soft reference, so nothing is shown once it has been collected.
 */
package bank.image.task;

import ald.skb.ui.BaseActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.ref.SoftReference;

import app.common.FileDownloader;
import app.common.PosterRenderer;
import app.dialog.SharePicDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTaskStarter {

   // returns 0 for empty input, 1 when the task was started, 2 for invalid JSON
   public static int startGeneration(BaseActivity activity, String paramJson){
      int result = 0;
      if (!TextUtils.isEmpty(paramJson)){
         JSONObject params = null;
         try {
            params = new JSONObject(paramJson);
            SoftReference<BaseActivity> activityRef = new SoftReference<>(activity);
            new ImageLoadTask(activityRef,params).execute();
            result = 1;
         } catch (Exception e) {
            e.printStackTrace();
            result = 2;
         }
      }
      return result;
   }


   static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

      private JSONObject params;
      private SoftReference<BaseActivity> activityRef;

      public ImageLoadTask(SoftReference<BaseActivity> activityRef,JSONObject params) {
         this.activityRef = activityRef;
         this.params = params;
      }

      @Override
      protected void onPreExecute() {
         BaseActivity activity = activityRef.get();
         if(activity != null){
            // Uses the JSON's loading text, or a default message when that key is absent.
            activity.showProgressBar(params.optString("loading","图片生成中..."), true);
         }
      }

      @Override
      protected Bitmap doInBackground(Void... v) {
         // A missing or empty img value skips the download, and null is returned.
         String imageUrl = params.optString("img","");
         JSONArray modelParam = params.optJSONArray("modelParam");


         if (!TextUtils.isEmpty(imageUrl)){
            String localPath = FileDownloader.downloadFile(imageUrl);
            if (!TextUtils.isEmpty(localPath)){
               Bitmap sourceBitmap = BitmapFactory.decodeFile(localPath);
               if( modelParam != null){
                  Bitmap renderedBitmap = PosterRenderer.renderPoster(sourceBitmap,modelParam);
                  // The source is recycled only when the renderer returned a different bitmap,
                  // since recycling the returned one would hand back an unusable bitmap.
                  if(renderedBitmap != sourceBitmap){
                     sourceBitmap.recycle();
                  }
                  return renderedBitmap;
               }
               else{
                  return sourceBitmap;
               }
            }
         }
         return null;
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {
         BaseActivity activity = activityRef.get();
         if(activity != null){
            activity.closeProgressBar();

            if (bitmap != null){

                // The dialog receives the original params along with the bitmap.
                new SharePicDialog(activity).show(bitmap,params);

            }
            else{
               activity.showWarningInfo("图片生成失败", Toast.LENGTH_SHORT);
            }
         }
      }
   }



}
