package com.lanlevio.acticall.ads.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.ads.data.Ad;
import com.lanlevio.acticall.ads.data.AdType;
import com.lanlevio.acticall.ads.data.AdsConstants;
import com.lanlevio.acticall.ads.data.Category;
import com.lanlevio.acticall.ads.data.WebserviceError;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.ui.fragment.TrackedFragment;
import com.lanlevio.media.PictureHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.DateMidnight;
import org.joda.time.Period;

/**
 * Fragment publication d'une annonce.<br>
 * <br>
 * Criteres a remplir :<br>
 * - Recherché / Proposé<br>
 * - CATEGORIE 1<br>
 * - TITRE<br>
 * - Prix<br>
 * - Contenu<br>
 * - 3 Photos<br>
 */
public class PublishFragment extends TrackedFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Broadcast envoyé à la fin de la publication d'une annonce
     */
    public static final String AD_PUBLISHED = "published-ad";

    /**
     * One Bundle shared by every instance; each onActivityCreated overwrites the entry stored
     * under FRAGMENT_STR.
     */
    public static final Bundle FRAGMENT_BUNDLE = new Bundle();
    public static final String FRAGMENT_STR = PublishFragment.class.getSimpleName();

    /**
     * The listener is only set here; a fragment the system recreates has none, and then a publish
     * does not switch the pager back to the list.
     */
    public static PublishFragment newInstance(PublishDoneListener listener) {
        PublishFragment fragment = new PublishFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Goes through LocalBroadcastManager, so receivers registered with Context.registerReceiver,
     * like this fragment's own, do not get it.
     */
    private void sendPublishedBroadcast() {
        Intent intent = new Intent(AD_PUBLISHED);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    public interface PublishDoneListener {
        public void onPublishDone();
    }

    private PublishDoneListener listener;

    RadioButton recherche, propose;
    TextView name;
    Spinner categorie;
    TextView title, price;
    Spinner echeance;
    TextView description;
    ImageView photo1, photo2, photo3;
    View loading;
    TextView echeanceTxtv;
    TextView ajoutPhotoTxtv;

    /**
     * Gestionnaire de callback des appels aux activités intents (photos)
     */
    private PictureHelper.ActivityResultHandler bitmapHandler;

    /**
     * Fichiers correspondants aux images prises
     */
    private final File[] bmpFiles = new File[3];

    /**
     * l'index de la photo courante
     */
    private int currentPhotoIndex;

    /**
     * Réception de la confirmation d'envoi de l'annonce
     */
    private final AbstractAdBroadcastReceiver<HashMap<String, String>> receiver = new AbstractAdBroadcastReceiver<HashMap<String, String>>() {

        // The form is left filled so the user can retry after the error toast.
        @Override
        public void onError(WebserviceError webserviceError) {
            loading.setVisibility(View.GONE);
            showExceptionToast(getActivity(), webserviceError);
        }

        // The keyboard is hidden before the error check, so it closes whether or not the ad was
        // accepted.
        @Override
        public void onResponse(HashMap<String, String> response) {
            loading.setVisibility(View.GONE);
            // on fait rentrer le clavier systeme
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
            // A non-empty map holds server-side errors; the form is kept and no success is
            // signalled.
            if (!response.isEmpty()) {
                showErrorToast(getActivity(), response);
                return;
            }
            Toast.makeText(getActivity(), "Annonce publiée", Toast.LENGTH_SHORT).show();
            // clear infos
            clear();
            // On notifie du succes
            if (listener != null) {
                listener.onPublishDone();
            }
            sendPublishedBroadcast();
        }
    };

    /**
     * Nettoie les informations de la page
     */
    private void clear() {
        // The Recherché/Proposé choice and currentPhotoIndex are not reset here.
        name.setText("");
        categorie.setSelection(0);
        title.setText("");
        price.setText("");
        echeance.setSelection(0);
        description.setText("");
        photo1.setImageResource(R.drawable.img_annonce_takephoto);
        photo2.setImageResource(R.drawable.img_annonce_takephoto);
        photo3.setImageResource(R.drawable.img_annonce_takephoto);
        // Without this, the next ad would still send the previous photos, since sendAd reads every
        // non-null slot.
        Arrays.fill(bmpFiles, null);
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // putFragment needs this fragment to be added to this FragmentManager; it stores a
        // reference under the class's simple name.
        getFragmentManager().putFragment(FRAGMENT_BUNDLE, FRAGMENT_STR, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // bitmapHandler stays null until the first takePhoto, and afterwards it receives every
        // activity result.
        if (bitmapHandler != null) {
            // on laisse le handler effectuer toutes les opérations nécessaires
            bitmapHandler.onActivityResult(requestCode, resultCode, data);
            // on enregistre le fichier résultant
            bmpFiles[currentPhotoIndex] = bitmapHandler.getResultFile();
            // on popule l'image view
            Bitmap bm = bitmapHandler.getResult();
            if (bm != null) {
                // currentPhotoIndex is only set to 0, 1 or 2 by onClick.
                switch (currentPhotoIndex) {
                    case 0:
                        photo1.setImageBitmap(bm);
                        break;
                    case 1:
                        photo2.setImageBitmap(bm);
                        break;
                    case 2:
                        photo3.setImageBitmap(bm);
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_create_publish:
                sendAd();
                break;
            case R.id.ad_create_preview1:
                takePhoto(0);
                break;
            case R.id.ad_create_preview2:
                takePhoto(1);
                break;
            case R.id.ad_create_preview3:
                takePhoto(2);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_publish, container, false);
        recherche = (RadioButton) view.findViewById(R.id.ad_create_require);
        propose = (RadioButton) view.findViewById(R.id.ad_create_propose);
        name = (TextView) view.findViewById(R.id.ad_create_name);
        categorie = (Spinner) view.findViewById(R.id.ad_create_categorie);
        categorie.setAdapter(CategoryHolder.createAdapter(getActivity().getLayoutInflater(), getActivity()));
        title = (TextView) view.findViewById(R.id.ad_create_title);
        price = (TextView) view.findViewById(R.id.ad_create_price);
        echeanceTxtv = (TextView) view.findViewById(R.id.ad_create_echeance_txtv);
        echeance = (Spinner) view.findViewById(R.id.ad_create_echeance);
        echeance.setAdapter(PeriodAdapter.createHolderAdapter(getActivity().getLayoutInflater()));
        description = (TextView) view.findViewById(R.id.ad_create_content);
        ajoutPhotoTxtv = (TextView) view.findViewById(R.id.ad_create_ajout_photo_txtv);
        photo1 = (ImageView) view.findViewById(R.id.ad_create_preview1);
        photo1.setOnClickListener(this);
        photo2 = (ImageView) view.findViewById(R.id.ad_create_preview2);
        photo2.setOnClickListener(this);
        photo3 = (ImageView) view.findViewById(R.id.ad_create_preview3);
        photo3.setOnClickListener(this);
        Button send = (Button) view.findViewById(R.id.ad_create_publish);
        send.setOnClickListener(this);
        loading = view.findViewById(R.id.progress);
        // Only recherche has a listener; the search layout follows its checked state.
        this.recherche.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On le synch pour gerer les erreurs en toasts
        getActivity().registerReceiver(receiver, AdsConstants.WebService.PostAd.createIntentFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume so the visibility matches the current radio state.
        switchSearchModeVisibility(recherche.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.ad_create_require:
                switchSearchModeVisibility(isChecked);
                break;
        }
    }

    /**
     * Switch le format suivant si la recherche ou non
     *
     * @param isChecked vrai en mode recherche
     */
    public void switchSearchModeVisibility(boolean isChecked) {
        // Hidden fields keep their values, but in search mode sendAd sends no price or photos and
        // the default deadline.
        if (isChecked) {
            price.setVisibility(View.GONE);
            echeanceTxtv.setVisibility(View.GONE);
            echeance.setVisibility(View.GONE);
            ajoutPhotoTxtv.setVisibility(View.GONE);
            photo1.setVisibility(View.GONE);
            photo2.setVisibility(View.GONE);
            photo3.setVisibility(View.GONE);
        } else {
            price.setVisibility(View.VISIBLE);
            echeanceTxtv.setVisibility(View.VISIBLE);
            echeance.setVisibility(View.VISIBLE);
            ajoutPhotoTxtv.setVisibility(View.VISIBLE);
            photo1.setVisibility(View.VISIBLE);
            photo2.setVisibility(View.VISIBLE);
            photo3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the onStart registration.
        getActivity().unregisterReceiver(receiver);
    }

    private void sendAd() {
        Ad ad = new Ad();
        // A category whose name is empty counts as not chosen, and clear() resets the spinner to
        // position 0.
        Category categ = (Category) categorie.getSelectedItem();

        // Required fields are category, author, title and description; whitespace-only text
        // passes. Price is optional.
        if (categ.getName().equalsIgnoreCase("") ||
                name.getText().toString().equalsIgnoreCase("") ||
                title.getText().toString().equalsIgnoreCase("") ||
                description.getText().toString().equalsIgnoreCase("")
                ) {
            Toast.makeText(getActivity(), "Veuillez remplir les champs obligatoires", Toast.LENGTH_SHORT).show();
        } else {
            ad.setType(recherche.isChecked() ? AdType.Rechercher : AdType.Proposer);
            ad.setAuthor(name.getText().toString());
            ad.setCategory(categ);
            ad.setTitle(title.getText().toString());
            try {
                // A decimal comma, as in "12,5", is read as a point. An empty or non-numeric price
                // throws; the ad is still sent without a price.
                ad.setPrice(recherche.isChecked() ? 0 : Double.valueOf(price.getText().toString().replace(',', '.')));
            } catch (NumberFormatException pException) {
                Log.e("PublishFragment", pException.getMessage(), pException);
            }

            Period pEcheance = recherche.isChecked() ? Period.ZERO : (Period) echeance.getSelectedItem();
            // Reference comparison: it only matches when the adapter returns the Period.ZERO
            // constant itself.
            if (pEcheance == Period.ZERO) {
                pEcheance = Period.months(3);
            }
            // Deadline is today's midnight plus the period, for example three months after today
            // at 00:00 when ZERO was picked.
            Date date = DateMidnight.now().plus(pEcheance).toDate();
            ad.setEcheance(date);

            ad.setDescription(description.getText().toString());

            // Empty slots are skipped, so a lone third photo becomes the first entry; entries are
            // file: URIs. A search ad has no photos.
            for (File f : bmpFiles) {
                if (f != null && !recherche.isChecked()) {
                    ad.getBitmaps().add(f.toURI().toString());
                }
            }

            // On affiche le loading
            loading.setVisibility(View.VISIBLE);

            // On envoie le request
            DataManager.getInstance(getActivity()).getAdManager().sendAd(ad);
        }
    }

    /**
     * photoIndex is the photo slot 0–2; it is read back in onActivityResult, and a new call
     * replaces the pending handler.
     */
    private void takePhoto(int photoIndex) {
        currentPhotoIndex = photoIndex;
        // on instancie le picture helper
        PictureHelper helper = new PictureHelper(getActivity());
        // appeler la prise de photo avec les différents dialog et messages
        bitmapHandler = helper.getPicture(new PictureHelper.ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                // Launched from the fragment so the result comes back to this fragment's
                // onActivityResult.
                PublishFragment.this.startActivityForResult(intent, requestCode);
            }
        }, getResources().getDimensionPixelSize(R.dimen.preview_width),
                getResources().getDimensionPixelSize(R.dimen.preview_height),
                getString(R.string.picture_photo), getString(R.string.picture_gallery),
                getString(R.string.picture_cancel));
    }

    @Override
    protected String getScreenName() {
        // Name reported by TrackedFragment for this screen.
        return "PublierAnnonce";
    }
}
