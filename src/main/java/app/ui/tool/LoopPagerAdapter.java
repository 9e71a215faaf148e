/*
 * Adapts an ItemProvider to a ViewPager, mapping page positions onto item indices by remainder.
 * When looping with more than one item, a near-endless page count cycles through the same items.
 * Pages are the provider's own views, added to and removed from the pager directly.
 */
package app.ui.tool;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class LoopPagerAdapter extends PagerAdapter {

   private ItemProvider itemProvider;
   private int realCount;
   private boolean looping = false;


   public LoopPagerAdapter(ItemProvider itemProvider,int realCount){
      this.itemProvider = itemProvider;
      this.realCount = realCount;
   }


   @Override
   public void destroyItem(View container, int position, Object object) {
      if(object!= null){
         ((ViewPager)container).removeView((View)object);
      }
   }

   @Override
   public int getCount() {
      // A single item never loops, so the pager cannot scroll onto copies of it.
      if(looping && realCount > 1){
         return Integer.MAX_VALUE;
      }
      else{
         return realCount;
      }
   }

   @Override
   public Object instantiateItem(View container, int position) {

      int itemIndex = position;
      if (realCount > 0){
         // Positions wrap around: with 3 items, position 7 shows item 1. With 0 items the position
         // passes through unchanged.
         itemIndex = position % realCount;
      }

      View view = null;
      if(itemProvider != null){

         ViewPager viewPager = (ViewPager) container;
         view = itemProvider.instantiateItem(viewPager,itemIndex);
         if(view != null){
            viewPager.addView(view,0);
         }
      }

      return view;
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      return view == object;
   }




}
