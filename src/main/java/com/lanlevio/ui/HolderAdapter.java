package com.lanlevio.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * BaseAdapter over a list of T. Each row gets a Holder from the factory: getView of the holder makes
 * the row view, setContent fills it. With recycling on, a convert view is filled again by the
 * holder kept in its tag; turn it off when the rows are of mixed types, so that each row gets a new
 * holder and view.
 */
public class HolderAdapter<T> extends BaseAdapter
{
 private final LayoutInflater inflater;
 private final Factory<Holder<T>> factory;
 private final List<T> items = new ArrayList<T>();
 private final boolean recycle;

 public HolderAdapter(LayoutInflater inflater, Factory<Holder<T>> factory)
 {
  this(inflater, factory, true);
 }

 public HolderAdapter(LayoutInflater inflater, Factory<Holder<T>> factory, boolean recycle)
 {
  this.inflater = inflater;
  this.factory = factory;
  this.recycle = recycle;
 }

 public HolderAdapter(LayoutInflater inflater, Factory<Holder<T>> factory, Collection<? extends T> items)
 {
  this(inflater, factory, true);
  this.items.addAll(items);
 }

 public void addAll(Collection<? extends T> newItems)
 {
  items.addAll(newItems);
  notifyDataSetChanged();
 }

 public void clear()
 {
  items.clear();
  notifyDataSetChanged();
 }

 @Override
 public int getCount()
 {
  return items.size();
 }

 @Override
 public T getItem(int position)
 {
  return items.get(position);
 }

 @Override
 public long getItemId(int position)
 {
  return position;
 }

 @SuppressWarnings("unchecked")
 @Override
 public View getView(int position, View convertView, ViewGroup parent)
 {
  T item = items.get(position);
  Holder<T> holder;
  View view;
  if(recycle && convertView != null)
  {
   view = convertView;
   holder = (Holder<T>) convertView.getTag();
  }
  else
  {
   holder = factory.create();
   view = holder.getView(inflater, item);
   view.setTag(holder);
  }
  holder.setContent(item);
  return view;
 }
}
