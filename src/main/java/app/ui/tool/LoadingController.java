/*
 * Drives a loading overlay inside a given root view. showLoading reveals a spinner and starts a
 * 25-second timeout; after that, a result from onLoadFinished or the timeout either hides the
 * overlay or swaps in a failure panel with a reload button. One loading flag gates every
 * transition, so results after a hide are ignored, while a failure leaves the flag set. Pressing
 * reload restarts loading and then asks the weakly held callback to retry. bindViews sizes the
 * child views from the screen width, so the root must already contain the looked-up ids.
 */
package app.ui.tool;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvidor.boxe2.R;
import com.evvidor.boxe2.TycApplication;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingController {


   private View rootView;
   private View failView;
   private View loadingView;
   private ImageView spinnerImage;
   private TextView failText;
   private Button reloadButton;


   /**
    * True from showLoading until a success or dismiss; a failure leaves it true.
    */
   private boolean loading;

   /**
    * Held weakly, so the controller does not keep the callback alive. It stays null when no
    * callback was given, and then the reload button does nothing.
    */
   public WeakReference<ReloadCallback> reloadCallbackRef;

   /**
    * Created by each showLoading and cleared by cancelTimeout, so at most one timeout is pending.
    */
   private Timer timeoutTimer;




   public LoadingController(View rootView,ReloadCallback reloadCallback){
      this.rootView = rootView;
      if(reloadCallback != null){
         reloadCallbackRef = new WeakReference<>(reloadCallback);
      }
      bindViews();
   }




   private void hideLoading(boolean animate){
      // Does nothing after a success or dismiss; a failure panel leaves loading on, so a later
      // success still hides it.
      if (!loading){
         return;
      }
      cancelTimeout();
      loading = false;
      spinnerImage.clearAnimation();
      spinnerImage.setVisibility(View.GONE);
      // With animation, the root is hidden only when the fade-out ends, so it stays visible while
      // it animates.
      if (animate){
         rootView.clearAnimation();
         Animation endAnim = AnimationUtils.loadAnimation(rootView.getContext(),R.anim.shareout_0);
         endAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
               rootView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
         });
         rootView.setAnimation(endAnim);
      }
      else{
         rootView.setVisibility(View.GONE);
      }

   }

   private void cancelTimeout(){
      if (timeoutTimer != null){
         timeoutTimer.cancel();
         timeoutTimer.purge();
         // Cleared so that a repeated cancel does nothing.
         timeoutTimer = null;
      }
   }

   private void showFailure(){
      if(!loading){
         return;
      }
      cancelTimeout();
      spinnerImage.clearAnimation();
      spinnerImage.setVisibility(View.GONE);

      // A networkType of 0 picks the slow-network message; any other value picks the timeout
      // message.
      if (TycApplication.networkType == 0){
         failText.setText(R.string.net_exception_slow);
      }else{
         failText.setText(R.string.net_timeout);
      }
      loadingView.setVisibility(View.GONE);
      failView.setVisibility(View.VISIBLE);
   }

   /**
    * Runs on the UI thread through the post in showLoading, and does nothing once loading has
    * ended.
    */
   private void onTimeout(){
      showFailure();
   }


   private void bindViews(){

      loadingView = rootView.findViewById(R.id.myLoadingView);
      // Sizes scale a 750-wide design to the screen, multiplying before dividing to keep
      // precision. At screenWidth 1080 the width is 500*1080/750 = 720 and the height 107*1080/750
      // = 154 after truncation.
      int loadingWidth = 500 * TycApplication.screenWidth / 750;
      int loadingHeight = 107 * TycApplication.screenWidth / 750;
      ViewGroup.LayoutParams layoutParams = loadingView.getLayoutParams();
      layoutParams.width = loadingWidth;
      layoutParams.height = loadingHeight;
      loadingView.setLayoutParams(layoutParams);


      ImageView trackImage = (ImageView)rootView.findViewById(R.id.myLoadingImg3);
      layoutParams = trackImage.getLayoutParams();
      layoutParams.width = loadingWidth;
      layoutParams.height = loadingHeight;
      trackImage.setLayoutParams(layoutParams);

      spinnerImage = (ImageView) rootView.findViewById(R.id.myLoadingImg2);
      // At 1080 wide this gives 132; the spinner keeps the bar's height.
      int spinnerWidth = 92 * TycApplication.screenWidth / 750;
      layoutParams = spinnerImage.getLayoutParams();
      layoutParams.width = spinnerWidth;
      layoutParams.height = loadingHeight;
      spinnerImage.setLayoutParams(layoutParams);

       ImageView frameImage = (ImageView) rootView.findViewById(R.id.myLoadingImg1);
       layoutParams = frameImage.getLayoutParams();
       layoutParams.width = loadingWidth;
       layoutParams.height = loadingHeight;
       frameImage.setLayoutParams(layoutParams);


      failView = rootView.findViewById(R.id.myFailView);
      ImageView failImg = (ImageView)failView.findViewById(R.id.myFailImg);
      // The failure image is square: 240*1080/750 = 345 at 1080 wide.
      int failWidth = 240 * TycApplication.screenWidth / 750;
      layoutParams = failImg.getLayoutParams();
      layoutParams.width = failWidth;
      layoutParams.height = failWidth;
      failImg.setLayoutParams(layoutParams);



      failText = (TextView)failView.findViewById(R.id.myFailText);

      reloadButton = (Button)failView.findViewById(R.id.myReloadBtn);
      // Keeps a 120:35 width-to-height ratio, so a 345 width gives 35*345/120 = 100.
      int buttonHeight =  35 * failWidth / 120;
      layoutParams = reloadButton.getLayoutParams();
      layoutParams.width = failWidth;
      layoutParams.height = buttonHeight;
      reloadButton.setLayoutParams(layoutParams);




      reloadButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (reloadCallbackRef != null){
               ReloadCallback reloadCallback = reloadCallbackRef.get();
               if (reloadCallback != null){
                  // showLoading runs before tryReload. In the reverse order, a result delivered
                  // inside tryReload would be overwritten by the fresh spinner and timer.
                  showLoading();
                  reloadCallback.tryReload();
               }
            }
         }
      });
   }





   private void startSpinner(){
      spinnerImage.clearAnimation();
      Animation moveAnim = AnimationUtils.loadAnimation(rootView.getContext(),R.anim.loading_move);
      spinnerImage.setAnimation(moveAnim);
   }




   public void dismiss(){
      hideLoading(false);
   }


   public void onLoadFinished(boolean success){
     // Results after a success or dismiss are ignored; one after a failure still counts, e.g. when
     // the page reloads after the network comes back.
     if(!loading){
        return;
     }
      if (success){
         hideLoading(true);
      }
      else{
         showFailure();
      }
   }


   public void showLoading(){
      // Cancelling any earlier timer first means a repeated call leaves only the new timeout
      // pending.
      cancelTimeout();
      rootView.setVisibility(View.VISIBLE);
      failView.setVisibility(View.GONE);
      loadingView.setVisibility(View.VISIBLE);
      spinnerImage.setVisibility(View.VISIBLE);
      startSpinner();
      loading = true;
      timeoutTimer = new Timer();
      // 超时定时器
      TimerTask  timeoutTask = new TimerTask() {
         @Override
         public void run() {
            // Timer runs its task on a background thread, so the view work is posted to the UI
            // thread.
            rootView.post(new Runnable() {
               @Override
               public void run() {
                  onTimeout();
               }
            });
         }
      };
      // Fires once after 25 000 ms unless cancelTimeout runs first, through a result, dismiss or
      // another showLoading.
      timeoutTimer.schedule(timeoutTask,25*1000l);
   }








   /**
    * The reload button calls tryReload right after showLoading; if no result reaches
    * onLoadFinished, the timeout ends in the failure panel.
    */
   public interface ReloadCallback{
      void tryReload();
   }

}
