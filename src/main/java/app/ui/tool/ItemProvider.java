/*
 * Supplies the page view for an item index to a pager adapter.
 */
package app.ui.tool;

import android.support.v4.view.ViewPager;
import android.view.View;

public interface ItemProvider {

   public View instantiateItem(ViewPager viewPager, int itemIndex);


}
