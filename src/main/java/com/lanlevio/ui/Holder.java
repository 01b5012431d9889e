package com.lanlevio.ui;

import android.view.LayoutInflater;
import android.view.View;

public interface Holder<T>
{
 /**
  * content is the item shown.
  */
 public View getView(LayoutInflater inflater, T content);
 public void setContent(T content);
}
