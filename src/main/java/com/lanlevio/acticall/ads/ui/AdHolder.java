/*
 * Binds one Ad to a list cell for HolderAdapter: getView inflates the cell and keeps its child
 * views in fields, and setContent then fills them. setContent relies on the fields and the
 * inflater set by getView, so getView must run first on the same holder. createAdapter supplies a
 * factory that makes one holder per cell.
 */
package com.lanlevio.acticall.ads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlevio.acticall.Acticall;
import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.ui.Factory;
import com.lanlevio.ui.Holder;
import com.lanlevio.ui.HolderAdapter;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AdHolder implements Holder <Ad> {

    /**
     * Short date style in the French locale, used for the "le <date>" part of the subtitle.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE);
    
    private ImageView img;
    private TextView title;
    private TextView author;
    private TextView subtitle;
    private TextView price;
    private LayoutInflater mInflater;
    
    /**
     * Shared image loader taken from the application class. Thumbnails are loaded through it
     * asynchronously using the tag placed on the ImageView.
     */
    private ImageManager mImageManager = Acticall.getImageLoader();
    private ImageTagFactory mImageTagFactory;

    public AdHolder(Context context) {
        mImageTagFactory =
                ImageTagFactory.newInstance(context, R.drawable.miniature_video);
    }

    public static HolderAdapter<Ad> createAdapter(LayoutInflater inflater, final Context context) {
        return new HolderAdapter<Ad>(inflater, new Factory<Holder<Ad>>() {
            @Override
            public Holder<Ad> create() {
                return new AdHolder(context);
            }});
    }

    @Override
    public View getView(LayoutInflater inflater, Ad item) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.ad_cell, null);
        img = (ImageView) view.findViewById(R.id.ad_cell_picture);
        title = (TextView) view.findViewById(R.id.ad_cell_title);
        author = (TextView) view.findViewById(R.id.ad_cell_author);
        subtitle = (TextView) view.findViewById(R.id.ad_cell_subtitle);
        price = (TextView) view.findViewById(R.id.ad_cell_price);
        return view;
    }

    @Override
    public void setContent(Ad ad) {
        title.setText(ad.getTitle());
        // The publisher line uses the first site of the ad, or an empty string when the site list
        // is empty.
        author.setText(mInflater.getContext().getString(R.string.publie_par, ad.getAuthor(), ad.getSites().isEmpty() ? "" : ad.getSites().get(0)));
        // Produces for example "<type> - <category> - le <short date>", with the type converted by
        // AdType.getFormattedType.
        subtitle.setText(String.format("%s - %s - le %s", AdType.getFormattedType(ad.getType()), ad.getCategory(), dateFormat.format(ad.getDate())));
        NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.FRANCE);
        
        if (priceFormat instanceof DecimalFormat) {
        	DecimalFormat format = (DecimalFormat) priceFormat;
            DecimalFormatSymbols symbol = format.getDecimalFormatSymbols(); 
            // Sets the NaN symbol to a space, so a NaN price formats as a blank instead of the
            // default NaN sign.
            symbol.setNaN(" ");
           
            // When the currency is "MAD" in any letter case, that code replaces the French
            // locale's currency symbol. Other currencies keep the locale symbol.
            if (ad.getCurrency().equalsIgnoreCase("MAD")) 
            	symbol.setCurrencySymbol("MAD");
            
            format.setDecimalFormatSymbols(symbol);
        }
        // A price of exactly 0 leaves the price field empty rather than showing a zero amount.
        if (ad.getPrice() != 0) {
            price.setText(priceFormat.format(ad.getPrice()));
        } else {
            price.setText("");
        }
        if (!ad.getBitmaps().isEmpty()) {
            // Only the first bitmap URL is used. The tag factory was built with the
            // miniature_video drawable, and the loader reads the tag from the ImageView to fetch
            // the picture.
            ImageTag tag =
                    mImageTagFactory.build(ad.getBitmaps().get(0), mInflater.getContext());
            img.setTag(tag);
            mImageManager.getLoader().load(img);
        } else {
            // With no bitmaps the view is cleared, so the cell shows no picture.
            img.setImageBitmap(null);
        }
    }
}
