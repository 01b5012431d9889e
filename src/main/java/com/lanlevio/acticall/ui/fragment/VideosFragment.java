/*
 * Shows one grid of videos picked by mode (MODE_GROUPE, MODE_FILIALES or MODE_SITES) and opens the
 * tapped video in YoutubeActivity. onCreate reads the mode from the "Mode" argument. onCreateView
 * then asks DataManager's videos manager for that mode's list and hands it to VideosBaseAdapter. A
 * scroll listener writes whether the grid is flinging and which way it moves into the fields
 * animation and mIsScrollingUp. getView reads those fields to decide whether a bound cell animates
 * in, and a tap passes the Videos object to the player screen.
 */
package com.lanlevio.acticall.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.UserRight;
import com.lanlevio.acticall.manager.model.Videos;
import com.lanlevio.acticall.ui.activities.YoutubeActivity;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideosFragment extends TrackedFragment implements AdapterView.OnItemClickListener{

	/**
	 * Mode values equal the page positions VideosPagerFragment passes as the "Mode" argument: 0, 1
	 * and 2.
	 */
	public static final int MODE_GROUPE = 0;
	public static final int MODE_FILIALES = 1;
	public static final int MODE_SITES = 2;
	
	private int mMode = MODE_GROUPE;
	private GridView mVideosGridView;
	/**
	 * True only while the grid is in a fling; written by the scroll listener and read by getView.
	 */
	private boolean animation=false;
	/**
	 * True when the first visible position last moved to a lower index, that is, toward the start
	 * of the list.
	 */
	private boolean mIsScrollingUp = false;
	
	private ImageManager mImageManager;
    private ImageTagFactory mImageTagFactory;
	
	/**
	 * onCreate overwrites mMode with the "Mode" argument, so a value set here before onCreate does
	 * not survive.
	 */
	public void setMode(int mode){
		mMode=mode;
	}
	
	@Override
    protected String getScreenName() {
		// Any mode outside the three constants keeps "Unknown".
		String screenName = "Unknown";
		switch (mMode) {
		case MODE_GROUPE:
			screenName = "Video_group";
			break;
		case MODE_FILIALES:
			screenName = "Video_filiale";
			break;
		case MODE_SITES:
			screenName = "Video_site";
			break;
		}
	    return screenName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		mImageManager = Acticall.getImageLoader();
        // Tags built by this factory show the miniature_video drawable as the default image until
        // a thumbnail is loaded.
        mImageTagFactory = ImageTagFactory.newInstance(getActivity(), R.drawable.miniature_video);
        
		Bundle bundle = getArguments();
		mMode = bundle.getInt("Mode");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_videos, container, false);

		mVideosGridView = (GridView) layout.findViewById(R.id.videos_grid);
		
		// If mMode matches no case, the grid gets this empty list.
		List<Videos> videos = new ArrayList<Videos>();
		switch (mMode) {
		case MODE_GROUPE:
			videos = DataManager.getInstance(getActivity()).getVideosManager().findAllGroup();
			break;
		case MODE_FILIALES:
			videos = DataManager.getInstance(getActivity()).getVideosManager().findAllFiliales();
			break;
		case MODE_SITES:
			// Every user right adds its site, duplicates included, and the whole list goes to
			// findAllSites in one call.
			List<String> sites = new LinkedList<String>();
			List<UserRight> rights = DataManager.getInstance(getActivity()).getUserManager().findAllUserRight();
			for (UserRight right : rights) {
				Log.d("keywords","Site  : " + right.getSite());
				sites.add(right.getSite());
			}
			videos = DataManager.getInstance(getActivity()).getVideosManager().findAllSites(sites);
			break;
		}

		mVideosGridView.setAdapter(new VideosBaseAdapter(videos));
		mVideosGridView.setOnItemClickListener(this);
		mVideosGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int mLastFirstVisibleItem;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                	animation=true;
                } else {
                	animation=false;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Direction comes from comparing with the previous first position: moving from 4
                // to 6 clears mIsScrollingUp, 6 to 4 sets it, and an unchanged position leaves it
                // as it was.
                final int currentFirstVisibleItem = view.getFirstVisiblePosition();
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    mIsScrollingUp = false;
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    mIsScrollingUp = true;
                }
                mLastFirstVisibleItem = currentFirstVisibleItem;
			}
        });
		
		return layout;
	}
	
	private class VideosBaseAdapter extends BaseAdapter{

		private final List<Videos> mVideos;
		
		public VideosBaseAdapter(List<Videos> videos) {
			mVideos = videos;
		}
		
		@Override
		public int getCount() {
			return mVideos.size();
		}

		@Override
		public Object getItem(int position) {
			return mVideos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A null convertView means a fresh cell whose views are looked up once; otherwise the
			// Holder stored in its tag is reused.
			if(convertView==null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_videos, null);
				holder = new Holder();
				
				holder.title = (TextView) convertView.findViewById(R.id.cell_videos_title);
				holder.date = (TextView) convertView.findViewById(R.id.cell_videos_date_mois);
				holder.annee = (TextView) convertView.findViewById(R.id.cell_videos_date_annee);
				holder.img = (ImageView) convertView.findViewById(R.id.cell_videos_img);
				
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			
			// Cells bound during a fling toward later items fade from 0.8 to full alpha while
			// sliding 10 pixels up into place over 300 ms; flinging back toward the start skips
			// this.
			if(animation && !mIsScrollingUp){
				AnimatorSet set = new AnimatorSet();
	            set.playTogether(
	                    ObjectAnimator.ofFloat(convertView, "alpha", 0.8f, 1.0f),
	                    ObjectAnimator.ofFloat(convertView, "translationY", 10, 0)
	            );
	            set.setDuration(300);
	            set.start();
			}
			
			Videos videos = mVideos.get(position);
			Log.d("keywords","keywords "+videos.getKeywords());
			holder.title.setText(videos.getTitle());
			holder.date.setText(videos.getDateWithFormat("dd MMM"));
			holder.annee.setText(videos.getDateWithFormat("yyyy"));
			// The loader works from the tag set here, so a recycled ImageView gets a new tag built
			// from this position's thumbnail before load is called.
			holder.img.setTag(mImageTagFactory.build(videos.getThumbnail(), getActivity()));
			mImageManager.getLoader().load(holder.img);
			
			return convertView;
		}

		private class Holder{

			TextView title;
			TextView date;
			TextView annee;
			ImageView img;
			
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// getItemAtPosition returns the adapter's Videos entry, which is sent as a Serializable
		// extra under "videos".
		Videos videos  = (Videos) adapter.getItemAtPosition(position);
	 															
		Intent intent = new Intent(getActivity(), YoutubeActivity.class);
																
	 	Bundle bundle = new Bundle();
		bundle.putSerializable("videos", videos);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	    // On API 14 and above, zero resource ids turn off the window transition for the new
	    // activity.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	getActivity().overridePendingTransition(0, 0);
	    }
	}
	
}
