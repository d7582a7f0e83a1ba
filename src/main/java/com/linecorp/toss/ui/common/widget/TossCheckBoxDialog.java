/*
 * Shows a centered dialog with a message, a toggle and a caption for the toggle; tapping the OK
 * area passes the toggle's state to the listener. Nothing here dismisses the dialog on OK, so the
 * listener has to. Touching outside the dialog or pressing back cancels it.
 */
package com.linecorp.toss.ui.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;

public class TossCheckBoxDialog extends Dialog {

    public interface TossCheckBoxDialogListener {
        void  onClickOkButton(boolean isChecked) ;
    }

    /**
     * Called without a null check when OK is tapped, so it has to be set first.
     */
    private TossCheckBoxDialogListener dialogListener ;

    public void setTossCheckBoxDialogListener(TossCheckBoxDialogListener dialogListener) {
        this.dialogListener = dialogListener ;
    }

    private TextView dialogMessage ;
    private TextView checkBoxMessage ;

    private ToggleButton toggleButton ;



    public TossCheckBoxDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_toss_checkbox);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Dims the background at half strength, stronger than the bottom popup's 0.2.
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.CENTER ;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;



        setCanceledOnTouchOutside(true);
        setCancelable(true);

        initView();

    }

    private void initView () {

        dialogMessage = (TextView) findViewById(R.id.checkbox_dialog_message);
        toggleButton = (ToggleButton) findViewById(R.id.checkbox_dialog_toggle);
        checkBoxMessage  = (TextView) findViewById(R.id.checkbox_dialog_checkbox_message) ;

        // The OK target is a LinearLayout, so the whole row responds to taps, not just its text.
        LinearLayout okButtonLayout = (LinearLayout)findViewById(R.id.checkbox_dialog_ok_button);
        okButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the toggle at the moment of the tap, so it reports the state the user left
                // it in.
                dialogListener.onClickOkButton(toggleButton.isChecked());

            }
        });
    }

    public void setDialogMessage(CharSequence dialogMessage) {
        this.dialogMessage.setText(dialogMessage);
    }

    public void setCheckBoxMessage(CharSequence checkBoxMessage) {
        this.checkBoxMessage.setText(checkBoxMessage);
    }
}
