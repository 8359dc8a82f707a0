package mil.nga.tearline.options.attribution;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mil.nga.tearline.R;

import static org.junit.Assert.*;

/** SourcesActivity reads assets/Sources.txt in blocks of four lines and a blank one. */
@RunWith(RobolectricTestRunner.class)
public class SourcesActivityTest {

    @Test
    public void parsesEveryBlockOfSourcesTxt() {
        SourcesActivity s = Robolectric.buildActivity(SourcesActivity.class).setup().get();
        ListView list = s.findViewById(android.R.id.list);
        // A block read out of step would shift every later field, changing this count or the last
        // item's title and URL.
        assertEquals(12, list.getCount());
        SourceItem first = (SourceItem) list.getItemAtPosition(0);
        assertEquals("https://developer.android.com/jetpack/androidx", first.getUrl());
        assertEquals("Copyright The Android Open Source Project", first.getCopyright());
        // contains is used because the first entry's license text holds more than the bare license
        // name.
        assertTrue(first.getLicense().contains("Apache License 2.0"));
        SourceItem last = (SourceItem) list.getItemAtPosition(11);
        assertTrue(last.getTitle().startsWith("DejaVu Fonts"));
        assertEquals("https://dejavu-fonts.github.io/", last.getUrl());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.copyright).getVisibility());
        // "UNSTATED" hides the copyright line
        row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.copyright).getVisibility());
        assertEquals("Apache License 2.0", ((TextView) row.findViewById(R.id.license)).getText().toString());
    }
}
