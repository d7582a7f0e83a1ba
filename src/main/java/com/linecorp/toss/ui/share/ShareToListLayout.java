/*
 * Shows a list of contacts as bubble buttons wrapped across horizontal rows, with an optional
 * header label at the start and an optional single-line input box after the last bubble. The add
 * and set methods only change the ordered bubble list, and showBubbleButton tears down and
 * rebuilds every row from that list, so a change appears only after that rebuild. Clicks,
 * backspace and text edits act on the shared selection state of the bubbles and on the focus flag,
 * then report to the host through ShareFriendListLayoutListener. Backspace in an empty box first
 * selects the last bubble and a second press removes it.
 */
package com.linecorp.toss.ui.share;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.ui.common.widget.KeyboardCheckEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareToListLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = ShareToListLayout.class.getSimpleName();
    private static final int INPUT_BOX_MAX_LENGTH = 100;

    /**
     * Callbacks to the host; this class ignores the boolean returned by onRemoveUser.
     */
    public interface ShareFriendListLayoutListener {
        void hideKeyboard(View view);
        void onClickBubbleBtn(View view);
        void onClickInputText(View view);
        boolean onRemoveUser(View ShareToListLayout, Contact userContact);
        void inputTextChanged(View view, Editable s);
    }

    private final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is handled, so each backspace press acts once rather than again on
            // release.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        // Backspace with text in the box edits the text as usual; only an empty
                        // box acts on bubbles.
                        if(inputBox.getText().length() == 0) {
                            // isSelectedBubbleDelete removes the selected bubble as a side effect,
                            // so the rebuild that follows shows the list without it.
                            if(isSelectedBubbleDelete()) {//선택된 상태이면 삭제 처리
                                showBubbleButton(true);
                                inputBox.setText("");
                                inputBox.setCursorVisible(true);
                            } else { //아닌경우 선택상태로 변경
                                // First press: the last bubble becomes selected and the cursor is
                                // hidden, so the next backspace takes the delete branch.
                                int count = bubbleButtonList.size();
                                if(count > 0) {
                                    Button bubble = bubbleButtonList.get(count - 1);
                                    bubble.setSelected(true);
                                    inputBox.setText("");
                                    inputBox.setCursorVisible(false);
                                }
                            }
                        }
                        break;
                }
            }
            // Returning false lets the edit text still process the key itself.
            return false;
        }
    };

    private KeyboardCheckEditText inputBox;

    /**
     * Ordered source of truth for the bubbles; each button's tag holds its Contact.
     */
    private List<Button> bubbleButtonList = new ArrayList<Button>();
    private ShareFriendListLayoutListener mListener;
    /**
     * Keeps the input box drawn on rebuilds even when the caller passes false to showBubbleButton.
     */
    private boolean focusedFlag;
    private TextView headerView = null;

    /**
     * Width values are computed once by calculateThresholdWidth and then reused for every rebuild.
     */
    private int shareToListLayoutWidth = 0;
    private int thresholdWidth = 0;
    private int inputBoxMinWidth = 0;
    /**
     * Height of the last bubble measured during showBubbleButton.
     */
    int buttonHeight;

    private ScrollView scrollview;

    private boolean bubbleButtonClickable = true;

    private int childLayoutTemplateId;

    private void initInputText() {
        TextWatcher textWatcher = new TextWatcher() {
            //whether the text was empty before the change
            boolean isEmptyBeforeText = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records whether the box was empty so afterTextChanged can skip an empty-to-empty
                // change.
                if(s.toString().equalsIgnoreCase("")) {
                    isEmptyBeforeText = true;
                } else {
                    isEmptyBeforeText = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The host is told about every change except one where the text was empty before
                // and after, for example setText("") on an already empty box.
                if(!isEmptyBeforeText) {
                    mListener.inputTextChanged(ShareToListLayout.this, s);
                } else {
                    if(StringUtils.isNotEmpty(s.toString())) {
                        mListener.inputTextChanged(ShareToListLayout.this, s);
                    }
                }
            }
        };

        // Inflated without a parent; showBubbleButton attaches it to whichever row ends the
        // layout.
        inputBox = (KeyboardCheckEditText)inflate(getContext(), R.layout.template_assign_input_box, null);
        inputBox.requestFocus();
        inputBox.setFocusableInTouchMode(true);
        inputBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputBox.setCursorVisible(true);
                // Tapping the box drops any bubble selection so a following backspace does not
                // delete that bubble.
                cancelSelectedState();//클릭 이벤트 발생시 선택되었던 상태를 없애기 위함.
                inputBox.requestFocus();
                mListener.onClickInputText(v);
            }
        });
        inputBox.addTextChangedListener(textWatcher);
        inputBox.setOnKeyListener(onKeyListener);
        inputBox.setKeyboardCheckEditTextListener(new KeyboardCheckEditText.KeyboardCheckEditTextListener() {
            @Override
            public void onClickBackBtn(KeyEvent event) {
                mListener.hideKeyboard(inputBox);
            }
        });

        inputBox.setSingleLine();
        // Caps typed or pasted text at 100 characters.
        InputFilter[] filterArray = new InputFilter[] {new InputFilter.LengthFilter(INPUT_BOX_MAX_LENGTH)};
        inputBox.setFilters(filterArray);

        // Taps on the empty area of the layout are forwarded to the input box in onClick.
        this.setOnClickListener(this);
    }

    public void setScrollView(ScrollView scrollview) {
        this.scrollview = scrollview;
    }

    public void showInputBoxCursor(boolean isShow) {
        if(inputBox != null) {
            inputBox.setCursorVisible(isShow);
        }
    }

    private int bubbleTemplateId;

    public ShareToListLayout(final Context context) {
        this(context, null);
    }

    public ShareToListLayout(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareToListLayout(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShareToListLayout);
        // Attributes are read by position in the ShareToListLayout styleable: index 1 bubble
        // clickability, 2 whether to create the input box, 3 header text resource.
        bubbleButtonClickable = typedArray.getBoolean(1, bubbleButtonClickable);
        boolean isCreateInputBox = typedArray.getBoolean(2, true);
        int headerViewTextId = typedArray.getResourceId(3, -1);

        typedArray.recycle();

        childLayoutTemplateId = R.layout.template_horizontal_layout;
        bubbleTemplateId = R.layout.template_assign_blue_bubble;

        // A header is created only when a text resource was supplied; -1 marks its absence.
        if(headerViewTextId != -1) {
            headerView = (TextView)inflate(getContext(), R.layout.template_assign_header, null);
            headerView.setText(headerViewTextId);
        }

        // When disabled, inputBox stays null and rebuilds draw bubbles only.
        if(isCreateInputBox) {
            initInputText();
        }
    }

    @Override
    public void onClick(View v) {
        // The layout itself was tapped.
        if(v == this) {
            inputBox.performClick();
            return;
        }

        // Tapping a bubble that is already selected, or tapping while the box lacks focus, only
        // clears that bubble's selection.
        if(inputBox == null || !inputBox.isFocused() || v.isSelected()) {
            v.setSelected(false);
            return;
        }

        // Exactly one bubble stays selected: the others are cleared before this one is marked,
        // then the rows are rebuilt with the box shown and emptied.
        cancelSelectedState();
        v.setSelected(true);
        setFocus(true);
        showBubbleButton(true);
        inputBox.setText("");
        inputBox.setCursorVisible(true);

        mListener.onClickBubbleBtn(inputBox);
    }

    /**
     * Acts only on a real change; losing focus also clears any bubble selection.
     */
    public void setFocus(boolean isFocus) {
        if(focusedFlag != isFocus) {
            focusedFlag = isFocus;
            if(!focusedFlag) {//포커스 상태가 취소된 경우
                cancelSelectedState();
            }
        }
    }

    /**
     * Removes only the first selected bubble found and reports whether one was removed.
     */
    private boolean isSelectedBubbleDelete() {
        boolean bSelected = false;
        if (bubbleButtonList == null)
            return bSelected;

        for (Button button : bubbleButtonList) {
            if (button.isSelected()) {
                removeSelectedBubble(button);
                bSelected = true;
                break;
            }
        }

        return bSelected;
    }

    /**
     * Drops the bubble from the list and tells the host, which receives the Contact taken from the
     * button's tag.
     */
    private void removeSelectedBubble(Button button) {
        bubbleButtonList.remove(button);
        if(mListener != null) {
            mListener.onRemoveUser(this, (Contact) button.getTag());
        }
        inputBox.setCursorVisible(false);
    }

    /**
     * Matches by Contact.equals and removes only the first match; the host is not notified here.
     */
    public void removeSelectedBubble(Contact friendContact) {
        for (Button eachButton : bubbleButtonList) {
            Contact eachBubbleContact = (Contact)eachButton.getTag();
            if(friendContact.equals(eachBubbleContact)) {
                bubbleButtonList.remove(eachButton);
                break;
            }

        }
        inputBox.setCursorVisible(false);
    }

    /**
     * Creates the button for one contact and appends it to the list only; it is attached to a row
     * later by showBubbleButton.
     */
    private void addBubbleButton(Contact friendContact) {
        final Button newShareTo = (Button)inflate(getContext(), bubbleTemplateId, null);

        LayoutParams buttonLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Margins and padding here are raw pixels, not dp.
        buttonLayoutParam.setMargins(0,7,0,7);
        newShareTo.setLayoutParams(buttonLayoutParam);

        newShareTo.setText(friendContact.getDisplayName());
        newShareTo.setTag(friendContact);
        newShareTo.setPadding(10, 0, 10, 0);

        bubbleButtonList.add(newShareTo);

        cancelSelectedState();

        if(inputBox != null) {
            inputBox.setCursorVisible(false);
        }
    }

    /**
     * Applied on every rebuild so the clickable setting from the XML attribute holds for each
     * bubble.
     */
    private void setBubbleButtonClickEvent(Button button) {
        if(bubbleButtonClickable) {
            button.setEnabled(true);
            button.setClickable(true);
            button.setOnClickListener(this);
            button.setLongClickable(true);
        } else {
            button.setEnabled(false);
            button.setClickable(false);
        }
    }

    private DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final DisplayMetrics displayMetric = new DisplayMetrics();
        display.getMetrics(displayMetric);
        return displayMetric;
    }

    /**
     * Each row is emptied first because the bubbles and the input box are reused, and Android
     * refuses to add a view that still has a parent.
     */
    private void _removeAllViews() {
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            LinearLayout child = (LinearLayout)getChildAt(i);
            child.removeAllViews();
        }
        this.removeAllViews();
    }

    /**
     * Runs once: later calls return at once because thresholdWidth is no longer 0. getLayoutParams
     * must be FrameLayout.LayoutParams or the cast fails.
     */
    private void calculateThresholdWidth(LinearLayout firstLayout) {
        if(thresholdWidth == 0) {
            if(shareToListLayoutWidth == 0) {
                shareToListLayoutWidth = getMeasuredWidth();
                inputBoxMinWidth = (int)(70 * getDisplayMetrics().density);
            }

            // Example at density 3 with a measured width of 1080, no margins or own padding, and
            // 12 px row padding per side: 1080 − 30 = 1050, then 1050 − 48 = 1002 usable, with
            // inputBoxMinWidth 210.
            thresholdWidth = shareToListLayoutWidth  - (int)(10 * getDisplayMetrics().density);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
            thresholdWidth = thresholdWidth - layoutParams.leftMargin - layoutParams.rightMargin - getPaddingLeft() - getPaddingRight();
            // The row template's left and right padding is subtracted twice.
            thresholdWidth = thresholdWidth - firstLayout.getPaddingLeft() - firstLayout.getPaddingRight() - firstLayout.getPaddingLeft() - firstLayout.getPaddingRight();
        }
    }

    private void cancelSelectedState() {
        for(Button eachButton : bubbleButtonList) {
            if(eachButton.isSelected()) {
                eachButton.setSelected(false);
            }
        }
    }

    public CharSequence getText() {
        return inputBox.getText();
    }

    /**
     * Reports the input box's focus only, and false when there is no box.
     */
    public boolean hasFocus() {
        return inputBox == null ? false : inputBox.hasFocus();
    }

    public boolean hasChild() {
        return bubbleButtonList.size() > 0 ? true : false;
    }

    public void setShareFriendListLayoutListener(ShareFriendListLayoutListener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds all rows from bubbleButtonList. The input box goes last when requested or already
     * focused, and the scroll view is resized and scrolled to the bottom.
     */
    public synchronized void showBubbleButton(final boolean isDisplayEditText) {
        if(childLayoutTemplateId == 0) {
            return;
        }

        // init
        _removeAllViews();

        LinearLayout firstLayout = (LinearLayout)View.inflate(getContext(), childLayoutTemplateId, null);
        if(headerView != null) {
            firstLayout.addView(headerView);
            // Measured so the header's width counts against the first row.
            firstLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        int widthDrawnSoFar = firstLayout.getMeasuredWidth();
        LinearLayout currentLine = firstLayout;

        // The threshold is computed after the first row exists because its padding is part of the
        // calculation.
        calculateThresholdWidth(firstLayout);

        // draw bubble
        if(bubbleButtonList.size() > 0) {
            boolean isCheckFirstBubbleIndex = true;
            int eachBubbleWidth;

            for(Button eachButton : bubbleButtonList) {
                setBubbleButtonClickEvent(eachButton);

                eachButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                eachBubbleWidth = eachButton.getMeasuredWidth();
                buttonHeight = eachButton.getMeasuredHeight();


                // The first bubble never wraps. If it does not fit beside the header it is shrunk
                // to the remaining width, e.g. threshold 1002 with header 300 caps it at 702.
                if(isCheckFirstBubbleIndex) {
                	isCheckFirstBubbleIndex = false;
                	int maxValue = thresholdWidth - widthDrawnSoFar;
                	
                	if(eachBubbleWidth >= maxValue) {
                		eachBubbleWidth = maxValue;
                		eachButton.setWidth(eachBubbleWidth);
                        currentLine.addView(eachButton);
                        widthDrawnSoFar += eachBubbleWidth;
                        continue;
                	}
                } 
                
                // Any later bubble wider than a whole row is clipped to the row width.
                if (eachBubbleWidth >= thresholdWidth) {
					eachBubbleWidth = thresholdWidth;
					eachButton.setWidth(thresholdWidth);
				}
				
				// A bubble narrower than the minimum input width is tested as if that wide, so a
				// row keeps room for the box. Example: 800 drawn, a 150 bubble tests as 210, 1010
				// > 1002, so it starts a new row.
				int paddingWidth = Math.max(inputBoxMinWidth, eachBubbleWidth);
				if (widthDrawnSoFar + paddingWidth > thresholdWidth) {
                    addView(currentLine);
                    currentLine = (LinearLayout)View.inflate(getContext(), childLayoutTemplateId, null);
                    if(headerView != null) {
                        // Rows after the first are indented by the header width so bubbles line up
                        // after the header.
                        currentLine.setPadding(headerView.getMeasuredWidth(), currentLine.getPaddingTop(), currentLine.getPaddingRight(),currentLine.getPaddingBottom());
                    }
                    currentLine.removeAllViews();
                    currentLine.addView(eachButton);
                    widthDrawnSoFar = (headerView != null ? headerView.getMeasuredWidth() : 0) + eachBubbleWidth;
				} else {
					currentLine.addView(eachButton);
					widthDrawnSoFar = widthDrawnSoFar + eachBubbleWidth;
				}
               
            }
        }

        // draw inputBox
        if (inputBox != null && (isDisplayEditText || focusedFlag)) {
			// A new row is started when fewer than inputBoxMinWidth pixels remain.
			if (widthDrawnSoFar + inputBoxMinWidth > thresholdWidth) {
                addView(currentLine);
                currentLine = (LinearLayout) View.inflate(getContext(),
                        childLayoutTemplateId, null);
                if (headerView != null) {
                    currentLine.setPadding(headerView.getMeasuredWidth(),
                            currentLine.getPaddingTop(),
                            currentLine.getPaddingRight(),
                            currentLine.getPaddingBottom());
                }
                widthDrawnSoFar = headerView != null ? headerView.getMeasuredWidth() : 0;
			}

			// The box fills whatever width remains on its row.
			inputBox.setWidth(thresholdWidth - widthDrawnSoFar);
			// The hint shows only while there are no bubbles.
			if (bubbleButtonList.size() == 0) {
                inputBox.setHint(getResources().getString(R.string.name_phonenumber));
            } else {
                inputBox.setHint("");
            }
			currentLine.addView(inputBox);

			if (isDisplayEditText) {
                focusedFlag = true;
            }
		}

		// scroll view height depends on the number of lines (up to 3)
		if(scrollview != null && getChildCount() < 3) {
            int height;
            // getChildCount counts only completed rows, because the current row is added later.
            // Zero means one line (59.5dp), one means two lines (88dp), two means three lines
            // (119dp); from three completed rows on, the height is left unchanged.
            switch(getChildCount()) {
                case 0:
                    height = (int)DimensionUtils.dipToPixel(getDisplayMetrics(), 59.5f);
                    break;
                case 1:
                    height = (int) DimensionUtils.dipToPixel(getDisplayMetrics(), 88.0f);
                    break;
                default:
                    height = (int) DimensionUtils.dipToPixel(getDisplayMetrics(), 119.0f);
                    break;
            }

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			params.setMargins(0, 0, 0, 0);
			
			scrollview.setLayoutParams(params);
			scrollview.setPadding(0, 0, 0, 0);
			scrollview.invalidate();
			scrollview.requestLayout();
		}
		if(scrollview != null) {
			// Posted so the scroll runs after the new rows are laid out.
			scrollview.post(new Runnable() {
	            public void run() {
	                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
	            }
	        });
		}

        // The last row is attached only here, after the scroll view sizing used the count of
        // earlier rows.
        addView(currentLine);

        postInvalidate();


        // Focus is requested again because detaching and re-adding the box during the rebuild can
        // drop it.
        if(focusedFlag && inputBox != null) {
            inputBox.requestFocus();
        }
    }

    /**
     * Also clears the typed text, which fires the text watcher when the box had text.
     */
    public void addUser(Contact friendContact) {
        if(friendContact == null) {
            return;
        }

        addBubbleButton(friendContact);
        inputBox.setText("");
    }

    /**
     * Appends without clearing the typed text.
     */
    public void addUsers(Collection<Contact> friendContacts) {
        if(friendContacts == null) {
            return;
        }

        for(Contact each : friendContacts) {
            addBubbleButton(each);
        }
    }

    /**
     * Replaces every bubble with one contact; a null argument leaves the list unchanged.
     */
    public void setUser(Contact friendContact) {
        if(friendContact == null) {
            return;
        }
        bubbleButtonList.clear();
        addBubbleButton(friendContact);
    }

    /**
     * Replaces the whole list; a null collection leaves it unchanged, while an empty one clears
     * it.
     */
    public void setUsers(Collection<Contact> friendContacts) {
        if(friendContacts == null) {
            return;
        }

        bubbleButtonList.clear();

        for(Contact each : friendContacts) {
            addBubbleButton(each);
        }
    }

    /**
     * Unlike the other list setters, this one rebuilds the rows at once, with the input box shown
     * and its cursor hidden.
     */
    public void removeAllUsers() {
        bubbleButtonList.clear();
        showBubbleButton(true);
        showInputBoxCursor(false);
    }

}
