/*
 * Wraps a CircleProgressView in a dimmed, full-screen translucent dialog and adds retry and cancel
 * buttons for the error state. Callers pass progress, colors and messages through setters that
 * forward to the view. setError shows the buttons and switches the view to its error look.
 * setManualComplete and complete control whether reaching the maximum draws the check and the
 * completion message. A button tap reports a click event and calls the registered listener when
 * one is set, and cancel also dismisses. As in the complete dialog, show needs a non-finishing
 * Activity context, and show and dismiss log failures.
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
import com.nhncorp.nstatlog.ace.Ace;

public class CircleProgressDialog extends Dialog {
	protected static final String TAG = CircleProgressDialog.class.getSimpleName();
	private CircleProgressView circleProgressView;
	private View retryButton;
	private View cancelButton;
	private CancelListener cancelListener;
	private RetryListener retryListener;
	private Context context = null;

	public CircleProgressDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_progress);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Taps outside do not cancel the dialog, but back still does because it stays cancelable.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		this.context = context;
		initView();
	}

	private void initView() {
		circleProgressView = (CircleProgressView) findViewById(R.id.circle_progress_view);
		FrameLayout circleProgressViewRootView = (FrameLayout) findViewById(R.id.circle_progress_root_view);
		circleProgressViewRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// for consuming touch event
			}
		});
		retryButton = findViewById(R.id.circle_progress_dialog_retry_btn);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is redrawn on every retry tap, even when no listener is set.
				circleProgressView.invalidate();

				// The click event is reported only when a retry listener exists.
				if (retryListener != null) {
					Ace.client().nClick("Error", "err", "err.retry", "");
					retryListener.retry();
				}
			}
		});
		cancelButton = findViewById(R.id.circle_progress_dialog_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The listener, if any, runs first; the dialog is dismissed in either case.
                if (cancelListener != null) {
					Ace.client().nClick("Error", "err", "err.cancel", "");
					cancelListener.cancel();
				}
				dismiss();
			}
		});
	}

	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setRetryListener(RetryListener retryListener) {
		this.retryListener = retryListener;
	}

	public void setMaxProgress(float maxProgress) {
		circleProgressView.setMaxProgress(maxProgress);
	}

	public void setCurrentProgress(float currentProgress) {
		circleProgressView.setCurrentProgress(currentProgress);
	}

	public void setProgressColor(int progressColor) {
		circleProgressView.setProgressColor(progressColor);
	}

	public void setCircleBackgroundColor(int circleBackgroundColor) {
		circleProgressView.setCircleBackgroundColor(circleBackgroundColor);
	}

	public void setCompleteMessage(String completeMessage) {
		circleProgressView.setCompleteMessage(completeMessage);
	}

	public void setProgressMessage(String progressMessage) {
		circleProgressView.setProgressMessage(progressMessage);
	}

	/**
	 * true shows both buttons; false hides only retry and leaves cancel's visibility as it was.
	 */
	public void setError(boolean isError) {
		if (isError) {
			retryButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			retryButton.setVisibility(View.GONE);
		}
		circleProgressView.setError(isError);
		// The view's setError does not redraw on its own, so the dialog invalidates here.
		circleProgressView.invalidate();
	}


	/**
	 * manual complete mode
	 */
	public void setManualComplete() {
		// With auto-complete off, a full bar shows the progress message in place of the check and
		// the completion message, until complete is called.
		circleProgressView.setAutoComplete(false);
	}

	public void complete() {
		// This re-enables auto-complete and redraws, but the check appears only once current
		// progress has reached the max.
		circleProgressView.setAutoComplete(true);
		circleProgressView.invalidate();
	}

	@Override
	public void show() {
		try {
			// Non-Activity contexts and finishing Activities skip showing.
			if (context instanceof Activity) {
				if (!((Activity) context).isFinishing()) {
					super.show();
				}
			}
		} catch (Exception e) {
			TossLog.e(TAG, "show CircleProgressDialog  error", e);
		}
	}

	@Override
	public void dismiss() {
		try {
			if (isShowing()) {
				super.dismiss();
			}
		} catch (Exception e) {
			TossLog.e(TAG, "dismiss CircleProgressDialog  error", e);
		}
	}

	/**
	 * Runs from the cancel button before the dialog dismisses.
	 */
	public interface CancelListener {
		public void cancel();
	}

	public interface RetryListener {
		public void retry();
	}
}
