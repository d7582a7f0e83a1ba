/*
 * Shows the login progress layout in a full-screen translucent dialog with a light dim behind it.
 * show and dismiss act only when the call is valid, and they log any exception instead of throwing
 * it.
 */
package com.linecorp.toss.ui.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.linecorp.toss.R;
import com.linecorp.toss.support.TossLog;

/**
 * This is the class for LoginProgressDialog
 *
 */
public class LoginProgressDialog extends Dialog {
	protected static final String TAG = LoginProgressDialog.class.getSimpleName();
	
	private Context context = null;

    /**
     * LoginProgressDialog constructor.
     *
     * @param context Context of the application invoked LoginProgressDialog
     */
    public LoginProgressDialog(Context context){
    	super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.login_progress_dialog);
    	
    	// A new LayoutParams is applied, carrying only the dim flag and a dim amount of 0.1.
    	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.1f;

		getWindow().setAttributes(layoutParams);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The back key can cancel the dialog, but touches outside it are ignored.
		setCanceledOnTouchOutside(false);

		setCancelable(true);
		
		this.context = context;
    }
        
    /**
     * show LoginProgressDialog method
     * 
     */	
    @Override
    public void show(){
    	try {
    		// The dialog is shown only for an Activity context that is not finishing. For any
    		// other context, show does nothing.
    		if (this.context instanceof Activity && !((Activity)this.context).isFinishing()) {
    			super.show();
    		}
    	} catch(Exception e) {
    		TossLog.e(TAG, "show LoginProgressDialog  error", e);
    	}
    }
    
    /**
     * Dismiss LoginProgressDialog method
     * 
     */	
    @Override
	public void dismiss() {
		try {
			// Dismissing is skipped when the dialog is not showing. Failures are logged rather
			// than thrown.
			if (isShowing()) {
				super.dismiss();
			}
		} 
		catch (Exception e) {
			TossLog.e(TAG, "dismiss LoginProgressDialog  error", e);
		}
	}
}
