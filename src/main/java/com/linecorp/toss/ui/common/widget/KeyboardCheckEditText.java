package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Reports the back key through dispatchKeyEventPreIme, which runs before the input method sees the
 * key, so the listener hears it even while the soft keyboard is open.
 */
public class KeyboardCheckEditText extends TossEditText {

	private Context context;

    /**
     * KeyboardCheckEditText constructor.
     * 
     */
	public KeyboardCheckEditText(Context context) {
		super(context);
		this.context = context;
	}

    /**
     * KeyboardCheckEditText constructor.
     * 
     * implements constructors of KeyboardCheckEditText.
     */
	public KeyboardCheckEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
     * KeyboardCheckEditText constructor.
     * 
     * implements constructors of KeyboardCheckEditText.
     */
	public KeyboardCheckEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
		
	/**
     * Dispatch KeyEvent of KeyboardCheckEditText.
     * 
     * @see android.view.View#dispatchKeyEventPreIme(android.view.KeyEvent)
     */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only key-up, so the listener fires once per press. The event is not consumed here and
		// still goes to super.
		if (event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			if (keyboardCheckEditTextListener != null) {
				keyboardCheckEditTextListener.onClickBackBtn(event);
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}
	
	/**
     * Set KeyboardCheckEditTextListener of KeyboardCheckEditText
     * 
     * @param keyboardCheckEditTextListener
     */
	public void setKeyboardCheckEditTextListener (KeyboardCheckEditTextListener keyboardCheckEditTextListener) {
		this.keyboardCheckEditTextListener = keyboardCheckEditTextListener;
	}
	
	// ----- Listeners & Callbacks
	
	private KeyboardCheckEditTextListener keyboardCheckEditTextListener;
	
    /**
     * This is KeyboardCheckEditText Listener.
     *  - method: onClickBackBtn
     */
	public interface KeyboardCheckEditTextListener {
		/**
		 * onClickBackBtn method
		 * 
		 * @param event KeyEvent Object
		 */
		public void onClickBackBtn (KeyEvent event);
	}
}
