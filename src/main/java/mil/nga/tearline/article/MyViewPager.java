/*
 * Plain ViewPager subclass with no added behaviour; both constructors pass straight to ViewPager,
 * the two-argument one for layout inflation.
 */
package mil.nga.tearline.article;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The article page's ViewPager, declared in activity_page_main.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
