/*
 * Shows a full-screen translucent dialog that holds a CircleCompleteView, with the window behind
 * it dimmed by half. The two setters pass the circle color and the message straight to that view,
 * which then redraws itself. show goes ahead only when the dialog was built from an Activity that
 * is not finishing. show and dismiss both log failures instead of throwing them.
 */
package com.linecorp.toss.ui.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.linecorp.toss.R;
import com.linecorp.toss.support.TossLog;

public class CircleCompleteDialog extends Dialog {
	protected static final String TAG = CircleCompleteDialog.class.getSimpleName();
	private CircleCompleteView circleCompleteView;
	private Context context = null;

	public CircleCompleteDialog(Context context) {
		// requestWindowFeature has to come before setContentView, because Android rejects feature
		// requests once content has been set.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_complete);
		// A fresh LayoutParams replaces the window attributes wholesale, and FLAG_DIM_BEHIND with
		// dimAmount 0.5 darkens what lies behind to half brightness.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(true);
		// The context is kept so show can check whether the owning Activity is finishing.
		this.context = context;
		init();
	}

	private void init() {
		circleCompleteView = (CircleCompleteView) findViewById(R.id.circle_complete_view);
		FrameLayout circleCompleteViewRootView = (FrameLayout) findViewById(R.id.circle_complete_root_view);
		// Setting a listener makes the root view clickable, and that is what lets it swallow taps.
		circleCompleteViewRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// for consuming touch event
			}
		});
	}

	public void setCircleBackgroundColor(int circleBackgroundColor) {
		circleCompleteView.setCircleBackgroundColor(circleBackgroundColor);
	}

	public void setCompleteMessage(String completeMessage) {
		circleCompleteView.setCompleteMessage(completeMessage);
	}

	@Override
	public void show() {
		try {
			// With a context that is not an Activity, the dialog is never shown.
			if (context instanceof Activity) {
				if (!((Activity) context).isFinishing()) {
					super.show();
				}
			}
		} catch (Exception e) {
			TossLog.e(TAG, "show CircleCompleteDialog  error", e);
		}
	}

	@Override
	public void dismiss() {
		try {
			// Skipping dismiss when the dialog is not showing makes repeated calls harmless.
			if (isShowing()) {
				super.dismiss();
			}
		} catch (Exception e) {
			TossLog.e(TAG, "dismiss CircleCompleteDialog  error", e);
		}
	}
}
