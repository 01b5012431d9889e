/*
 * Shows one image, given by URL, in a fragment, loading it through the app's shared image loader.
 * newInstance stores the URL in the arguments, and onCreate reads it back along with the loader
 * and a tag factory. onCreateView then tags the image view with the URL and asks the loader to
 * fill it.
 */
package com.lanlevio.acticall.ads.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.R;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

public class FragmentImageView extends Fragment {
	private ImageManager mImageManager;
	private ImageTagFactory mImageTagFactory;

	private ImageView view;
	private static final String IMG_PARAM = "IMG";

	private String url;

	public static FragmentImageView newInstance(String imgurl) {
		FragmentImageView fragment = new FragmentImageView();
		Bundle args = new Bundle();
		// The stored value is a String, so getString in onCreate reads it back.
		args.putSerializable(IMG_PARAM, imgurl);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageManager = Acticall.getImageLoader();

		mImageTagFactory = ImageTagFactory.newInstance(getActivity(), R.drawable.miniature_video);

		if (getArguments() != null) {
			// Without arguments the url stays null and is still passed to the tag factory.
			url = getArguments().getString(IMG_PARAM);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated layout root is cast directly, so fragment_image_view must have an ImageView
		// as its root.
		view = (ImageView) inflater.inflate(R.layout.fragment_image_view, null);

		ImageTag tag = mImageTagFactory.build(url, inflater.getContext());

		// The tag is set before load because load receives only the view and takes what to load
		// from it.
		view.setTag(tag);
		mImageManager.getLoader().load(view);

		return view;
	}
}
