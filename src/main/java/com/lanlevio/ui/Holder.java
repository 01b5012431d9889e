package com.lanlevio.ui;

import android.view.LayoutInflater;
import android.view.View;

public interface Holder<T>
{
 /**
  * The LayoutInflater parameter is named context; content is the item shown.
  */
 public View getView(LayoutInflater context, T content);
 public void setContent(T content);
}
