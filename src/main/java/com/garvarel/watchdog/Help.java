/*
 * Shows a swipeable help screen: a ViewPager fed by MainPagerAdapter, with four dot images that
 * mark the current page. Only page selection is handled, and it moves the filled dot to the
 * matching indicator.
 */
package com.garvarel.watchdog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

public class Help
    extends Activity implements ViewPager.OnPageChangeListener {

  private ViewPager pager = null;

  @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);

    pager = (ViewPager) findViewById(R.id.vp_adv);
    // The adapter builds its pages with this activity's layout inflater.
    MainPagerAdapter adapter = new MainPagerAdapter(this.getLayoutInflater());
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(this);
  }

  public void onPageScrollStateChanged(int state) {

  }

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * Lights the dot for the selected page and clears the other three. An index outside 0–3 leaves
   * the dots unchanged, and the dot shown before any selection comes from the layout.
   */
  public void onPageSelected(int index) {
    ImageView iv1 = (ImageView) findViewById(R.id.iv_index1);
    ImageView iv2 = (ImageView) findViewById(R.id.iv_index2);
    ImageView iv3 = (ImageView) findViewById(R.id.iv_index3);
    ImageView iv4 = (ImageView) findViewById(R.id.iv_index4);

    switch(index) {
      case 0:
        iv1.setImageResource(R.drawable.dot);
        iv2.setImageResource(R.drawable.dot_trans);
        iv3.setImageResource(R.drawable.dot_trans);
        iv4.setImageResource(R.drawable.dot_trans);
        break;

      case 1:
        iv1.setImageResource(R.drawable.dot_trans);
        iv2.setImageResource(R.drawable.dot);
        iv3.setImageResource(R.drawable.dot_trans);
        iv4.setImageResource(R.drawable.dot_trans);
        break;

      case 2:
        iv1.setImageResource(R.drawable.dot_trans);
        iv2.setImageResource(R.drawable.dot_trans);
        iv3.setImageResource(R.drawable.dot);
        iv4.setImageResource(R.drawable.dot_trans);
        break;

      case 3:
        iv1.setImageResource(R.drawable.dot_trans);
        iv2.setImageResource(R.drawable.dot_trans);
        iv3.setImageResource(R.drawable.dot_trans);
        iv4.setImageResource(R.drawable.dot);
        break;
    }
  }

}
