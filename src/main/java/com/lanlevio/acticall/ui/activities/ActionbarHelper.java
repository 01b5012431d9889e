/*
 * Wires the bar view with id actionbar inside an ActicallFragmentActivity. Its logout button shows
 * the stored user's first and last name, or is hidden when no user is stored. A tap asks for
 * confirmation before the activity's displayLoginActivity logs out. onCreate must run after the
 * activity's layout is set, and onDestroy flags the helper so later taps do nothing.
 */
package com.lanlevio.acticall.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.lanlevio.acticall.R;
import com.lanlevio.acticall.manager.DataManager;
import com.lanlevio.acticall.manager.model.User;
import com.lanlevio.acticall.ui.view.roboto.Button;

public class ActionbarHelper {

    /** L'actionbar */
    private View mActionbar;
    /** L'activité actuelle */
    private ActicallFragmentActivity mActivity;
    /** Lorsque le onDestroy est appelé */
    private boolean mIsDestroy;

    
    /**
     * @return the mActionbar
     */
    public View getActionbar() {

        return mActionbar;
    }
    
    
    /**
     * Initialise l'actionbar de l'activité donnée.
     */
    public void onCreate(final ActicallFragmentActivity activity) {
        mIsDestroy = false;
        mActivity = activity;
        // Layouts without this id leave mActionbar null, skip initialisation and make getActionbar
        // return null.
        mActionbar = activity.findViewById(R.id.actionbar);
        if (mActionbar != null) {
            initActionBar();
        }
    }

    /**
     * Appelé lors de la destruction de l'activité.
     */
    public void onDestroy() {
        mIsDestroy = true;
    }
    
    /**
     * Created with the helper, before onCreate, so it reads mActivity and mIsDestroy at tap time;
     * the guard keeps a dialog from being built on an activity whose onDestroy already ran.
     */
    private View.OnClickListener userOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActivity != null && !mIsDestroy) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                dialog.setMessage(R.string.user_logout);
                dialog.setPositiveButton(R.string.user_logout_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.displayLoginActivity();
                    }
                });
                // A null listener lets the negative button simply close the dialog.
                dialog.setNegativeButton(R.string.user_logout_cancel, null);
                dialog.show();
            }
        }
    };

    private void initActionBar() {
        // Assumes the bar holds a roboto Button with this id; the listener is attached even when
        // the button is hidden just after.
        final Button userButton = (Button) mActionbar.findViewById(R.id.actionbar_logout);
        userButton.setOnClickListener(this.userOnClickListener);
        User user = DataManager.getInstance(mActivity).getUserManager().find();
        if (user == null) {
            userButton.setVisibility(View.GONE);
        } else {
            // For example, a first name A and last name B display as "A B".
            userButton.setText(String.format("%s %s", user.getPrenom(), user.getNom()));
        }
    }

}
