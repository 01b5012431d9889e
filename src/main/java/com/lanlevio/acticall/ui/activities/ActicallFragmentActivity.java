/*
 * Base FragmentActivity that attaches an ActionbarHelper to the layout's action bar each time a
 * content view is set, exposes that bar's view, and reports start and stop to EasyTracker. It also
 * offers a logout path that opens LoginActivity. Subclasses must call setContentView before
 * onDestroy runs, since the helper only exists after it.
 */
package com.lanlevio.acticall.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.lanlevio.acticall.manager.DataManager;

@SuppressLint("Registered")
public class ActicallFragmentActivity extends FragmentActivity {

   
    private ActionbarHelper mActionHelper;

   

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#setContentView(int)
     */
    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        // The helper is built after super.setContentView so its findViewById lookup of the action
        // bar sees the inflated layout; calling setContentView again replaces the helper with a
        // new one.
        mActionHelper = new ActionbarHelper();
        mActionHelper.onCreate(this);

    }

   

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        mActionHelper.onDestroy();
        super.onDestroy();
    }


    /**
     * Affiche l'écran de loggin.
     * Déconnecte l'utilisateur de ce fait
     */
    public void displayLoginActivity() {
        DataManager.getInstance(this).getUserManager().logout();
        final Intent intent = new Intent(this, LoginActivity.class);
        // Logout happens before the login screen starts; FLAG_ACTIVITY_CLEAR_TOP finishes the
        // activities above an existing LoginActivity in the task instead of stacking another one
        // on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    public View getAlticallActionBar() {

        return this.mActionHelper.getActionbar();
    }


    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
