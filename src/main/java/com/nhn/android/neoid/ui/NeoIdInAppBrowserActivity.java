/*
 * Shows a login web page in a WebView: it either loads a URL from the launching intent or renders
 * HTML passed with it, using that URL as the base. onCreate reads the intent, builds the views in
 * code and starts loading. The view order is a thin progress bar, the WebView, and a bottom bar
 * with a close button. The web client checks each navigation. A URL starting with the finish
 * prefix stops loading and is handed back, then the screen closes. Other URLs either load in place
 * or open in an external app, depending on loadBrowser.
 */
package com.nhn.android.neoid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdDefine;
import com.nhn.android.neoid.util.DeviceAppInfo;

/**
 * Implements OnClickListener so that the close button can use the activity itself as its listener.
 */
public class NeoIdInAppBrowserActivity  extends Activity implements View.OnClickListener {
	
	private static final String TAG = "NeoIdSDK|NeoIdInAppBrowserActivity";
	
	private Context mContext;
	private LinearLayout mWholeView;
	private WebView mWebView;
	private ProgressBar mWebviewProgressbar;
	private ImageView mImgCloseButton;
    private ImageView mImgSeperator;
    private LinearLayout mNaviBar;
    private byte[] drawableByteBottomBackGroundImg;
    private byte[] drawableByteCloseBtnImg;
	public String mInOAuthUrl;
	/**
	 * HTML to render instead of fetching the URL; null or empty means mInOAuthUrl is loaded
	 * directly.
	 */
	private String mWebViewContent;
	/**
	 * Chooses how a finish URL is returned: as this activity's result when true, or through
	 * NeoIdSdkManager.callFinish when false.
	 */
	private boolean mInFromTokenLoginActivity;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initData fills the URL and content first, initView then builds the
		// WebView, and registerSizeChangeListener needs the mWholeView that initView creates.
		initData();
		initView();
		registerSizeChangeListener();
		
		if (TextUtils.isEmpty(mWebViewContent)) {
			if (NeoIdDefine.DEVELOPER_VERSION) {
				Log.d(TAG, "webview url -> " + mInOAuthUrl);
			}
			mWebView.loadUrl(mInOAuthUrl);
		} else {
			if (NeoIdDefine.DEVELOPER_VERSION) {
				Log.d(TAG, "webview url -> " + mInOAuthUrl);
				Log.d(TAG, "webview content -> " + mWebViewContent);
			}
			
			// Using the URL as the base makes relative links in the content resolve against it;
			// the null encoding and history URL leave the WebView defaults.
			mWebView.loadDataWithBaseURL(mInOAuthUrl, mWebViewContent, "text/html", null, null);
		}

	} 
	
	/**
	 * Missing extras leave the flag false and both strings null.
	 */
	private void initData() {
		mContext = this;
		if (getIntent() != null) {
			mInFromTokenLoginActivity = getIntent().getBooleanExtra(NeoIdInAppBrowserInIntentData.INTENT_PARAM_KEY_FROM_TOKEN_LOGIN, false);
			mInOAuthUrl = getIntent().getStringExtra(NeoIdInAppBrowserInIntentData.INTENT_PARAM_KEY_URL);
			mWebViewContent = getIntent().getStringExtra(NeoIdInAppBrowserInIntentData.INTENT_PARAM_KEY_CONTENT);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mWebView is null once finishInAppActivity has run, hence the check.
		if (mWebView != null)
			mWebView.resumeTimers();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		drawableByteBottomBackGroundImg = null;
		drawableByteCloseBtnImg = null;
		// Skipped when finishInAppActivity has already destroyed the WebView and cleared the
		// field; otherwise the view is detached from its parent before destroy.
		if (mWebView != null) {
			mWebView.stopLoading();
			
			// remove webview in parent layout
			if (mWholeView != null) {
				mWholeView.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
		}

	}

	/**
	 * Builds the whole layout in code; requestWindowFeature must run before the setContentView at
	 * the end, or Android throws. The bar background and close icon come from hex strings in
	 * NeoIdImage, decoded to bytes and then to bitmaps.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		// hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// init navi
		drawableByteBottomBackGroundImg = NeoIdImage.hexToByteArray(NeoIdImage.drawableByteStrBottomBackGroundImg);
		drawableByteCloseBtnImg = NeoIdImage.hexToByteArray(NeoIdImage.drawableByteStrCloseBtnImg);
		
		mWebviewProgressbar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// Spans the full width at 5 pixels tall and stays hidden until a page starts; a max of 100
		// matches the 0–100 range of WebChromeClient progress.
		LinearLayout.LayoutParams param4progress = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5);
		mWebviewProgressbar.setLayoutParams(param4progress);
		mWebviewProgressbar.setVisibility(View.GONE);
		mWebviewProgressbar.setMax(100);
		
		// set webview 
		mWebView = new WebView(this);
		// Weight 1 lets the WebView take whatever height is left after the progress bar and the
		// 40dp bottom bar.
		LinearLayout.LayoutParams param4webview = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		mWebView.setLayoutParams(param4webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollbarOverlay(true);
		mWebView.setWebViewClient(new InAppWebViewClient());
		mWebView.setWebChromeClient(new InAppWebChromeClient());
		mWebView.setDownloadListener(mDefaultDownloadListener);
		// setting user agent		
		String ua = mWebView.getSettings().getUserAgentString() + " " + DeviceAppInfo.getBaseInstance().getUserAgent(this);
		// Appends the SDK's agent string to the WebView default, separated by a space, so that
		// servers receive both.
		mWebView.getSettings().setUserAgentString(ua);
	
		// webview navi bar
		mNaviBar = new LinearLayout(this);
		LinearLayout.LayoutParams param4navibar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)NeoIdImage.convertDpToPixel(40, mContext));
		mNaviBar.setGravity(0x15);
		mNaviBar.setLayoutParams(param4navibar);
		mNaviBar.setOrientation(LinearLayout.HORIZONTAL);
		Drawable bt = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(drawableByteBottomBackGroundImg, 0, drawableByteBottomBackGroundImg.length));
		// setBackground exists from API 16 on, and older versions use setBackgroundDrawable; an
		// exception is only logged, leaving the bar without a background.
		try {
			if(Build.VERSION.SDK_INT >= 16) {
				mNaviBar.setBackground(bt);
			} else {
				mNaviBar.setBackgroundDrawable(bt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// bottom line
		mImgSeperator = new ImageView(this);
		// A 1dp black vertical line as tall as the bar, added before the close button so it sits
		// to the button's left.
		LinearLayout.LayoutParams param4seperator = new LinearLayout.LayoutParams((int)NeoIdImage.convertDpToPixel(1, mContext), LayoutParams.MATCH_PARENT);
		mImgSeperator.setLayoutParams(param4seperator);
		mImgSeperator.setBackgroundColor(android.graphics.Color.argb(255, 0, 0, 0));

		mImgSeperator.invalidate();
		
		// close button 
		mImgCloseButton = new ImageView(this);
		// The button is a quarter of the screen width, e.g. 270 pixels on a 1080-pixel-wide
		// screen, and 21.333334dp tall.
		LinearLayout.LayoutParams param4closeBtn = new LinearLayout.LayoutParams(NeoIdImage.getScreenWidth((Activity)mContext) / 4, (int)NeoIdImage.convertDpToPixel(21.333334f, mContext));
		mImgCloseButton.setLayoutParams(param4closeBtn);
		Drawable closeIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(drawableByteCloseBtnImg, 0, drawableByteCloseBtnImg.length));
		mImgCloseButton.setImageDrawable(closeIcon);
		mImgCloseButton.setClickable(true);
		mImgCloseButton.setOnClickListener(this);
		
		// set layout of webview to navi bar
		mNaviBar.addView(mImgSeperator);
		mNaviBar.addView(mImgCloseButton);
		
		// whole view
		mWholeView = new LinearLayout(this);
		LinearLayout.LayoutParams param4wholeView = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mWholeView.setLayoutParams(param4wholeView);
		mWholeView.setOrientation(LinearLayout.VERTICAL);
		// The order of addView sets the vertical order from top to bottom.
		mWholeView.addView(mWebviewProgressbar);
		mWholeView.addView(mWebView);
		mWholeView.addView(mNaviBar);
		setContentView(mWholeView);
	}

    /**
     * Runs on every layout pass and hides the bottom bar while the visible window is much shorter
     * than the root view, so the bar does not sit above the keyboard.
     */
    private void registerSizeChangeListener() {
	    final View activityRootView = mWholeView;
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
		        activityRootView.getWindowVisibleDisplayFrame(r);
		        // Example: root height 1920 with a visible frame from 72 to 1000 gives 1920 - 928
		        // = 992, which is over 100, so the bar is hidden; with a frame from 72 to 1920 the
		        // difference is 72 and the bar shows.
		        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
		        	mNaviBar.setVisibility(View.GONE);
		        } else {
		        	mNaviBar.setVisibility(View.VISIBLE);
		        }
			}
	    });
	}
    
	@Override
	public void onClick(View view) {
		// The close button is the only view registered with this listener.
		if (view == mImgCloseButton) {
			finishInAppActivity();
		}
	}
	
	/**
     * SDK close button
     */
    private void finishInAppActivity() {

		// Any exception during teardown is logged, including one from a WebView that is already
		// null, and finish still runs; clearing the field makes onResume and onDestroy skip the
		// WebView.
		try {
			mWebView.stopLoading();
			ViewGroup vg = (ViewGroup) (mWebView.getParent());
			vg.removeView(mWebView);

			mWebView.destroy();
			mWebView = null;
		} catch (Exception e) {
			Log.e(TAG, "clear webView fail");
			e.printStackTrace();
		}

        finish();
    }
    
    private class InAppWebViewClient extends WebViewClient {
    	
    	/**
    	 * Last URL this client loaded itself in shouldOverrideUrlLoading; it starts empty and is
    	 * logged and passed to isFinalUrl.
    	 */
    	private String preUrl = "";
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (NeoIdDefine.DEVELOPER_VERSION) {
				Log.d(TAG, "[star] pre url : " + preUrl);
				Log.d(TAG, "[star]     url : " + url);
			}
			// check finish url
			if (isFinalUrl(false, preUrl, url)) {
				mWebView.stopLoading();
				if (mInFromTokenLoginActivity) {
					// The token login screen receives the URL in onActivityResult; any other
					// caller gets it through callFinish.
					setResult(Activity.RESULT_OK, new Intent().putExtra(NeoIdInAppBrowserOutIntentData.INTENT_PARAM_KEY_URL, url));
				} else {
					NeoIdSdkManager.callFinish(mContext, url, null);
				}
				finishInAppActivity();
	        } else {
	        	super.onPageStarted(view, url, favicon);
	        	// Shown only for pages that are not final; onPageFinished or onReceivedError hides
	        	// it again.
	        	if (mWebviewProgressbar != null) {
	 				mWebviewProgressbar.setVisibility(View.VISIBLE);
	 			}
	        }
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (NeoIdDefine.DEVELOPER_VERSION) {
				Log.d(TAG, "[over] pre url : " + preUrl);
				Log.d(TAG, "[over]     url : " + url);
			}
			// The method always returns true, so the WebView never navigates on its own: the code
			// either finishes, opens an external app, or calls loadUrl itself.
			if (isFinalUrl(true, preUrl, url)) {
				mWebView.stopLoading();
				if (mInFromTokenLoginActivity) {
					setResult(Activity.RESULT_OK, new Intent().putExtra(NeoIdInAppBrowserOutIntentData.INTENT_PARAM_KEY_URL, url));
				} else {
					NeoIdSdkManager.callFinish(mContext, url, null);
				}
				finishInAppActivity();
	        } else {
	        	// If no app handles ACTION_VIEW, the error is only logged and the WebView stays on
	        	// its current page.
	        	if (loadBrowser(url)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri u = Uri.parse(url);
                    i.setData(u);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "no activity to handle url");
                        e.printStackTrace();
                    }
	        	} else {
	        		view.loadUrl(url);
	        		// Recorded only for URLs loaded in place.
	        		preUrl = url;
	        	}
	        }
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if (mWebviewProgressbar != null) {
				mWebviewProgressbar.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (mWebviewProgressbar != null) {
				mWebviewProgressbar.setVisibility(View.GONE);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}
		
    }
    
    private class InAppWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mWebviewProgressbar != null) {
				mWebviewProgressbar.setProgress(newProgress);
			}
		}
    }
    
    /**
     * True means the URL is handed to an external app. Empty strings, about:blank and the
     * permitted URL return false: an exact match ignoring case, or a case-sensitive prefix of that
     * URL followed by "?" or "/". With the permitted URL P, "P?x=1" and "P/next" stay in the
     * WebView, while any other non-empty URL goes out.
     */
    private boolean loadBrowser(String url) {
		return (url.length() > 0 && !url.contentEquals("about:blank")
				&& !url.equalsIgnoreCase(NeoIdDefine.URLCOND_WEBVIEW_PERMITTED)
				&& !url.startsWith(NeoIdDefine.URLCOND_WEBVIEW_PERMITTED + "?")
				&& !url.startsWith(NeoIdDefine.URLCOND_WEBVIEW_PERMITTED + "/")
				);
	}
    
    /**
     * A URL is final exactly when it is non-null and begins with URLCOND_FINISH; because this is a
     * prefix match, query strings after it still count.
     */
    private boolean isFinalUrl(boolean isShouldOverrideUrl, String preUrl, String url) {
    	return (url != null) &&
				(
				url.startsWith(NeoIdDefine.URLCOND_FINISH)
				);
    }
    
    /**
	 * When touch download button on inApp browser, try to open to external browser
	 */
	final DownloadListener mDefaultDownloadListener = new DownloadListener() {
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			// The first try includes the MIME type so that an app registered for that type can
			// open the file. On failure, setData clears the type and the plain view is retried,
			// and a second failure is ignored.
			viewIntent.setDataAndType(Uri.parse(url), mimetype);
			try {
				NeoIdInAppBrowserActivity.this.startActivity(viewIntent);
			} catch (Throwable t) {
				t.printStackTrace();
				try {
					viewIntent.setData(Uri.parse(url));
					NeoIdInAppBrowserActivity.this.startActivity(viewIntent);
				} catch (Exception e) {
				}
			}
		}
	};

    /*
     * NeoId inApp BrowserActivity InIntent Data interface (param key)
     */
	public class NeoIdInAppBrowserInIntentData {
		/**
		 * Keys read by initData; the token login screen sets all three.
		 */
		public static final String INTENT_PARAM_KEY_FROM_TOKEN_LOGIN = "from_token_login";
		public static final String INTENT_PARAM_KEY_URL = "url";
		public static final String INTENT_PARAM_KEY_CONTENT = "content";
	}
	
	public class NeoIdInAppBrowserOutIntentData {
		/**
		 * Key of the finish URL in the result intent.
		 */
		public static final String INTENT_PARAM_KEY_URL = "url";
	}
}
