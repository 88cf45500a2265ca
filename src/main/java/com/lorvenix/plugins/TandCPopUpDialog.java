/*
 * Shows HTML text in a scrollable dialog with Decline and Accept buttons, and reports which button
 * was pressed through the Cordova callback. The constructor stores the HTML and the callback
 * before it builds the whole view tree, because the parsing and the click listeners read them. A
 * click passes a fixed string to returnButtonResult, which completes the callback and closes the
 * dialog. The inner text view scrolls itself: onTouchEvent tracks the finger and its speed and
 * starts a Scroller on a fast release, and computeScroll advances that Scroller on each redraw.
 */
package com.lorvenix.plugins;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import org.apache.cordova.CallbackContext;

public class TandCPopUpDialog extends Dialog
{
	private String htmlString;
	private CallbackContext callbackContext;

	public TandCPopUpDialog(Context context, String htmlString, CallbackContext callbackContext)
	{
		super(context);

		this.callbackContext = callbackContext;
		this.htmlString = htmlString;

		initViews(context);
	}

	private void initViews(Context context)
	{
		RelativeLayout mainRelativeLayout = new RelativeLayout(context);

		LinearLayout outerLinearLayout = new LinearLayout(context);
		outerLinearLayout.setOrientation(LinearLayout.VERTICAL);
		outerLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mainRelativeLayout.addView(outerLinearLayout);

		LinearLayout buttonLinearLayout = new LinearLayout(context);
		buttonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Weight 1 with a height of MATCH_PARENT lets the text fill whatever height the button row
		// below it leaves free.
		FlingScrollTextView termsTextView = new FlingScrollTextView(context);
		LinearLayout.LayoutParams termsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		termsLayoutParams.setMargins(getDP(16), getDP(16), getDP(16), getDP(12));
		termsTextView.setLayoutParams(termsLayoutParams);
		termsTextView.setVerticalScrollBarEnabled(true);

		Spanned spanned = Html.fromHtml(htmlString);
		SpannableString termsSpannableString = new SpannableString(spanned);
		termsTextView.setText(termsSpannableString);
		termsTextView.setMovementMethod(new ScrollingMovementMethod());

		outerLinearLayout.addView(termsTextView);

		Button disagreeButton = new Button(context);
		disagreeButton.setText("Decline");
		disagreeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnButtonResult("disagreeButton");
			}
		});
		// Both buttons have weight 1, so they split the row width equally.
		disagreeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttonLinearLayout.addView(disagreeButton);

		Button agreeButton = new Button(context);
		agreeButton.setText("Accept");
		agreeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnButtonResult("agreeButton");
			}
		});
		agreeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttonLinearLayout.addView(agreeButton);

		outerLinearLayout.addView(buttonLinearLayout);

		setContentView(mainRelativeLayout);
	}

	/**
	 * Sends the button's identifier as the success result, then closes the dialog.
	 */
	private void returnButtonResult(String resultString)
	{
		callbackContext.success(resultString);
		super.dismiss();
	}

	/**
	 * Converts dp to pixels and truncates; for example, 16 dp at a density of 2.0 gives 32.
	 */
	private int getDP(int dpValue)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
	}

	private class FlingScrollTextView extends TextView
	{
		private Scroller mScroller;
		private int mScrollY;
		private int mMinScroll;
		private float mLastMotionY;
		private boolean didMove;
		private int mFlingV;
		/**
		 * Fixed at 1 and subtracted from the text height to get the touch scroll limit, while
		 * computeScroll uses the real view height.
		 */
		private int sHeight;

		private VelocityTracker mVelocityTracker;

		public FlingScrollTextView(Context context)
		{
			super(context);
			mScroller = new Scroller(context);
			mScrollY = 0;
			mMinScroll = 1;

			mFlingV = 750;
			sHeight = 1;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev)
		{
			// The base class and its movement method still see every event, and returning true
			// keeps the rest of the gesture coming here.
			super.onTouchEvent(ev);
			if (mVelocityTracker == null)
			{
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(ev);

			final int action = ev.getAction();
			final float y = ev.getY();

			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				// A new touch stops any running fling, so the finger takes over from the current
				// offset.
				if (!(mScroller.isFinished()))
				{
					mScroller.abortAnimation();
				}
				mLastMotionY = y;
				mScrollY = getScrollY();
				didMove = false;
				break;
			case MotionEvent.ACTION_MOVE:
				didMove = true;
				// A positive value means the finger moved up, which scrolls the content down; each
				// move shifts only mMinScroll pixels, however far the finger went.
				int deltaY = (int) (mLastMotionY - y);
				mLastMotionY = y;
				if (deltaY < 0)
				{
					if (mScrollY > 0)
					{
						// Example: with mScrollY 5 and mMinScroll 1, dy is 1 and the view moves up
						// one pixel, while at mScrollY 0 nothing moves.
						int dy = mScrollY - mMinScroll < 0 ? mScrollY : mMinScroll;
						scrollBy(0, -dy);
					}

				}
				else if (deltaY > 0)
				{
					int maxScroll = (this.getLineCount() * this.getLineHeight()) - sHeight;
					if (mScrollY < maxScroll - mMinScroll)
					{
						scrollBy(0, mMinScroll);
					}
				}
				postInvalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Velocity is measured in pixels per mFlingV milliseconds and compared with that
				// same number, and it is negated so that a downward swipe scrolls toward the top.
				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(mFlingV);
				int initialVelocity = (int) velocityTracker.getYVelocity();
				if ((Math.abs(initialVelocity) > mFlingV))
				{
					int maxScroll = (this.getLineCount() * this.getLineHeight()) - sHeight;
					mScroller.fling(0, mScrollY, 0, -initialVelocity, 0, 0, 0, maxScroll);
				}
				else
				{
					// The tracker is recycled only on a slow release, and after a fling it is kept
					// for the next gesture.
					if (mVelocityTracker != null)
					{
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
				}
				break;
			}
			// Refreshed after every event so that the next move or fling starts from the actual
			// offset.
			mScrollY = getScrollY();
			return true;
		}

		@Override
		public void computeScroll()
		{
			// While the Scroller is active, it moves to the Scroller's offset, capped at the text
			// height minus the view height, and posts another redraw, so the fling goes on frame
			// by frame.
			if (mScroller.computeScrollOffset())
			{
				mScrollY = mScroller.getCurrY();
				int totalHeight = (this.getLineCount() * this.getLineHeight()) - this.getHeight();
				if (mScrollY > totalHeight)
				{
					mScrollY = totalHeight;
				}
				scrollTo(0, mScrollY);
				postInvalidate();
			}
		}

		public void onScrollChanged()
		{

		}
	}
}
