/*
 * Shows each item of an Adapter as a direct child view of this LinearLayout. An inner
 * DataSetObserver rebuilds the children on each change and clears them on invalidation, while
 * setAdapter registers it and builds the first children.
 */
package com.lanlevio.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class LinearListView extends LinearLayout
{
 private class Observer extends DataSetObserver
 {  
  public void onChanged()
  {
   int i;
   ArrayList<View> views = new ArrayList<View>(getChildCount());
   for(i=0; i<getChildCount(); i++)
   {
    views.add(getChildAt(i)); 
   }
   // Old children are handed back to the adapter as convert views
   Iterator<View> iter =  views.iterator();

   // Old children are gathered first because removeAllViews empties what getChildAt reads.
   removeAllViews();

   for(i=0; i<adapter.getCount(); i++)
   {
    // Past the old views, null is passed, so three old children and five items reuse views only at
    // positions 0 to 2.
    View view = iter.hasNext() ? iter.next() : null;
    addView(adapter.getView(i, view, LinearListView.this));
   }
   super.onChanged();
  }

  public void onInvalidated()
  {
   removeAllViews();
   super.onInvalidated();
  }
 }

 Adapter adapter;
 Observer observer = new Observer();

 public LinearListView(Context context)
 {
  super(context);
 }

 public LinearListView(Context context, AttributeSet attrs)
 {
  super(context, attrs);
 }

 public void setAdapter(Adapter adapter)
 {
  if(this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
  this.adapter = adapter;
  adapter.registerDataSetObserver(observer);
  observer.onChanged();
 }
}
