/*
 * Robolectric test of LinearListView. An ArrayAdapter whose getView records every convert view it
 * is handed shows which old children the list passes back on setAdapter and on a data change, and
 * texts() reads the children's text.
 */
package com.lanlevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlevio.acticall.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinearListViewTest {

    /**
     * Convert views in getView call order, cleared before each step so each assertion sees only
     * that step's calls.
     */
    private final List<View> mConvertViews = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** Children follow the adapter, on set and on change, old children handed back in order. */
    @Test
    public void childrenFollowTheAdapter() {
        LinearListView list = new LinearListView(RuntimeEnvironment.getApplication());
        ArrayAdapter<String> first = adapter("a", "b", "c");
        list.setAdapter(first);
        assertEquals(Arrays.asList("a", "b", "c"), texts(list));
        assertEquals(Arrays.asList(null, null, null), mConvertViews);

        View[] old = {list.getChildAt(0), list.getChildAt(1), list.getChildAt(2)};
        mConvertViews.clear();
        // With notify on change off, remove and addAll do not each notify; the single
        // notifyDataSetChanged below makes one rebuild and also turns notify on change back on.
        first.setNotifyOnChange(false);
        first.remove("a");
        first.addAll("d", "e");
        first.notifyDataSetChanged();
        assertEquals(Arrays.asList("b", "c", "d", "e"), texts(list));
        // Four items, three old children: positions 0 to 2 get the old views in order, position 3
        // gets null.
        assertEquals(Arrays.asList(old[0], old[1], old[2], null), mConvertViews);
        assertSame(old[1], list.getChildAt(1));

        mConvertViews.clear();
        list.setAdapter(adapter("x"));
        assertEquals(Arrays.asList("x"), texts(list));
        // Only one item now, so only the first old child is handed back.
        assertEquals(Arrays.asList(old[0]), mConvertViews);

        // Since notifyDataSetChanged turned notify on change back on, this add notifies; the list
        // staying at "x" shows it no longer follows the first adapter.
        first.add("f");
        assertEquals(Arrays.asList("x"), texts(list));
    }

    /** A plain adapter of TextViews that notes the convert view it is handed. */
    private ArrayAdapter<String> adapter(String... items) {
        // The items are copied into an ArrayList because Arrays.asList is fixed-size and the later
        // remove and addAll would throw; the layout id 0 is never inflated since getView is
        // overridden.
        return new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(Arrays.asList(items))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                mConvertViews.add(convertView);
                TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
                view.setText(getItem(position));
                return view;
            }
        };
    }

    private static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
