/*
 * Shows a full-width dialog anchored to the bottom of the screen, with a dimmed background, a
 * title, a subtitle and two buttons whose taps go to a BottomPopupDialogListener. The buttons do
 * not close the dialog; that is left to the listener. show displays the dialog only when it was
 * created with an Activity that is not finishing, and both show and dismiss log exceptions instead
 * of throwing them.
 */
package com.linecorp.toss.ui.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.support.TossLog;

public class TossBottomPopupDialog extends Dialog {

    private TextView okBtn;
    private TextView cancelBtn;
    private View layout ;
    private Context context ;
    private TextView titleTextView,subtitleTextView ;
    /**
     * Called without a null check, so it must be set before either button can be tapped.
     */
    private BottomPopupDialogListener bottomPopupDialogListener ;

    protected static final String TAG = TossBottomPopupDialog.class.getSimpleName();

    public interface BottomPopupDialogListener {
        void onClickOkBtn() ;
        void onClickCancelBtn() ;
    }

    public void setBottomPopupDialogListener(BottomPopupDialogListener bottomPopupDialogListener) {
        this.bottomPopupDialogListener = bottomPopupDialogListener ;
    }

    public TossBottomPopupDialog(Context context) {
        // Uses a translucent theme without a title; the window is then set to full screen, dimmed
        // to 0.2, bottom gravity and full width.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_toss_item_delete_popup);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.2f;
        lp.gravity = Gravity.BOTTOM  ;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Touching outside the dialog or pressing back cancels it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        initView();
        // Used only for the Activity check in show; with a context that is not an Activity, show
        // never displays the dialog.
        this.context = context ;

    }

    private void initView() {

        layout  = findViewById(R.id.bottom_popup_layout) ;

        okBtn = (TextView) findViewById(R.id.bottom_pooup_ok_btn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomPopupDialogListener.onClickOkBtn();
            }
        });

        cancelBtn = (TextView) findViewById(R.id.bottom_pooup_cancel_btn);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomPopupDialogListener.onClickCancelBtn();

            }
        });

        titleTextView = (TextView)findViewById(R.id.bottom_popup_diaglog_title) ;
        subtitleTextView = (TextView)findViewById(R.id.bottom_popup_diaglog_subtitle) ;
    }

    public void setMainTitle(String title) {
        titleTextView.setText(title);
    }

    public void setOkBtnText(String text) {
        okBtn.setText(text) ;
    }
    public void setCancelText(String text) {
        cancelBtn.setText(text) ;
    }

    /**
     * Takes a CharSequence, so styled text can be shown.
     */
    public void setSubtitle(CharSequence Subtitle) {
        subtitleTextView.setText(Subtitle);
    }

    public void setLayoutBackground(int resId) {
        layout.setBackgroundResource(resId);
    }

    public void setOkBtnBackground(int resId) {
        okBtn.setBackgroundResource(resId);
    }

    @Override
    public void show() {
        try {
            // Showing is skipped for a finishing Activity, and any exception is logged under TAG.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                super.show();
            }
        } catch (Exception e) {
            TossLog.e(TAG, "show TossBottomPopupDialog  error", e);
        }
    }

    @Override
    public void dismiss() {
        try {
            // Only a dialog that is showing is dismissed, so repeated calls do nothing.
            if (isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            TossLog.e(TAG, "dismiss TossBottomPopupDialog  error", e);
        }
    }



}
