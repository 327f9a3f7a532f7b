package nl.evvilio.android.thuisarts.viewdatachangehandler.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.evvilio.android.thuisarts.views.gesture.ClickSwipeFlingDetector;
import nl.evvilio.android.thuisarts.views.gesture.ClickSwipeFlingListener;

/**
 * Wrapper class that attaches UndoPopup functionally to an existing ClickSwipeFlingListener.
 *
 */
class UndoPopupHandler extends ClickSwipeFlingListener {
	private View mWatchedView;
	private OnDismissListener mDismissCallback;
	private OnElementChangeListener mElementCallback;

	private String mUndoMessage;
	private String mUndoButtonLabel;
	private int mUndoPopupLayoutId;
	private int mUndoPopupTextViewId;
	private int mUndoPopupButtonId;

	/**
	 * The fraction of the width of the watched view that should be swiped
	 * before the view is flung away
	 */
	private final double mWidthFractionLimit = .3;
	private int mStartLeft;
	private int mStartTop;
	private final UndoPopupHandler mHandler;
	private Context mContext;
	private int mAnimationTime;
	private UndoPopup mUndoPopup;

	/**
	 * Validates the popup layout ids once at construction, so a wrong id fails here rather than at
	 * the first dismissal.
	 */
	@SuppressLint("NewApi")
	UndoPopupHandler(
			 ViewGroup parent, View watchedView,
			 OnDismissListener dismissCallback, OnElementChangeListener elementChangeCallback,
			 String undoMessage, String undoButtonLabel, int popupLayoutId, int popupTextViewId,
			 int popupButtonId ) {
		mWatchedView = watchedView;
		mDismissCallback = dismissCallback;
		mElementCallback = elementChangeCallback;
		mUndoMessage = undoMessage;
		mUndoButtonLabel = undoButtonLabel;
		mUndoPopupLayoutId = popupLayoutId;
		mUndoPopupTextViewId = popupTextViewId;
		mUndoPopupButtonId = popupButtonId;
		// Passed to onDismiss from inside UndoPopup, where "this" refers to the popup rather than
		// to this handler.
		mHandler = this;

		// Create ClickSwipeFlingDetector using the watched view
		mContext = mWatchedView.getContext();
		// The duration for every slide-back, slide-away and restore animation in this handler.
		mAnimationTime = mContext.getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		// The popup view later gets its own detector bound to this same handler, so both views
		// share these callbacks.
		mWatchedView.setOnTouchListener(new ClickSwipeFlingDetector(mContext, this));

		// Create and destroy instance of popup layout
		// to determine instance of the button and text view
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated against the parent only to validate the ids; with attachToRoot false it is
		// never added to the parent.
		ViewGroup dummyPopup = (ViewGroup) inflater.inflate(
				mUndoPopupLayoutId, parent, false );
		if ( !(dummyPopup.findViewById(mUndoPopupButtonId) instanceof Button) )
			throw new IllegalArgumentException(
					"Button id does not point to a Button view type" );
		if ( !(dummyPopup.findViewById(mUndoPopupTextViewId) instanceof TextView) )
			throw new IllegalArgumentException(
					"TextView id does not point to a TextView view type" );
	}

	/**
	 * Callback for a swipe action, removes the view
	 * if the view is being swiped more than mWidthFractionLimit of its width
	 */
	public void onStopSwipe( View v, float deltaX, float deltaY ) {
		// Dismiss view if exceeding the width limit
		if ( Math.abs(deltaX) > (v.getWidth() * mWidthFractionLimit) ) {
			// The threshold uses the absolute delta, so both directions count. For example, a 400
			// px wide view is dismissed past 120 px.
			animateAway(v);
		} else {
			animateBack(v);
		}
	}

	/**
	 * Callback at the start of a swipe or fling,
	 * stores the current position of the view on screen
	 * 
	 */
	public void onStartSwipe( View v ) {
		// Determine view location on screen (don't use x or y keys,
		// since they're affected by transX and transY)
		int[] coordinates = new int[2];
		// Screen coordinates are used because x and y include translationX and translationY. These
		// values are passed to the undo popup.
		v.getLocationOnScreen(coordinates);
		mStartLeft = coordinates[0];
		mStartTop = coordinates[1];
	}

	public void onRightSwipe( View v, float delta ) {
		v.setTranslationX(delta);
		// Fades twice as fast as the view moves and is clamped to 0..1. For example, with a width
		// of 400 and a delta of 100, alpha is 0.5; at 200 or more it is 0.
		v.setAlpha( Math.max( 0f, Math.min(1f,
				1f - 2f * Math.abs(delta) / v.getWidth()) ) );
	}

	public void onRightFling( View v, float velocity, float delta ) {
		// The fling delta is compared without Math.abs, so it must arrive positive for a fling to
		// dismiss.
		if ( delta > (v.getWidth() * mWidthFractionLimit) ) {
			animateAway(v);
		} else {
			animateBack(v);
		}
	}

	public void onLeftSwipe( View v, float delta ) {
		v.setTranslationX(-delta);
		v.setAlpha( Math.max( 0f, Math.min(1f,
				1f - 2f * Math.abs(delta) / v.getWidth())));
	}

	public void onLeftFling( View v, float velocity, float delta ) {
		if ( delta > (v.getWidth() * mWidthFractionLimit) ) {
			animateAway(v);
		} else {
			animateBack(v);
		}
	}

	public void onClick( View v ) {
		v.requestFocus();
		mDismissCallback.onClick(v);
	}

	/**
	 * Using ViewPropertyAnimator, move view to it's default location
	 * and restore its alpha
	 */
	private void animateBack( View v ) {
		// Clears any listener so a stale animateAway end callback does not fire after the view has
		// snapped back.
		v.animate().
				translationX(0).
				alpha(1).
				setDuration(mAnimationTime).
				setListener(null);
	}

	/**
	 * Using ViewPropertyAnimator, move view off-screen and fade its alpha to 0
	 */
	private void animateAway( final View v ) {
		// The slide continues in the direction of the current drag. If translationX is 0, the
		// signum is 0 and the view only fades in place.
		int direction = (int) (Math.signum( v.getTranslationX() ));
		int width = v.getWidth();
		// slide the view away and make it disapear
		v.animate().
				translationX( direction * width ).
				// moving out of view direction..
						alpha(0).
						setDuration(mAnimationTime).
						setListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd( Animator animation ) {
								// Anything other than the watched view is the undo popup itself.
								// Swiping the popup away makes the pending dismissal final.
								if ( v != mWatchedView ) {
									// list item isn't undo view, simply dismiss
									performDelete();
								} else {
									showUndoPopup(v);
								}
								// Detaches the listener so later animations on this view do not
								// run the dismiss logic again.
								v.animate().setListener(null);
							}
						});
	}

	void performDelete() {
		// Does nothing when no popup is pending or onDismiss returned no Undoable. Clearing
		// mUndoPopup keeps discard from running twice.
		if ( mUndoPopup != null && mUndoPopup.getUndoable() != null ) {
			Undoable undoable = mUndoPopup.getUndoable();
			undoable.discard();
			mUndoPopup = null;
		}
	}

	private void showUndoPopup( final View dismissView ) {
		// After animation is finished replace the view that was dismissed with
		// the undo popup
		int originalHeight = dismissView.getHeight();
		int originalWidth = dismissView.getWidth();
		// Use the information of the original view prior to the transform
		// operations to position the popup in the same place as the view is
		// currently located

		// get all the info here to pass on to the popup and it's clicklistener
		UndoPopup newUndoPopup = new UndoPopup(
				dismissView, mStartLeft, mStartTop, originalHeight, originalWidth);
		// The popup takes the dismissed view's exact size, so the parent's layout keeps its slot
		// unchanged.
		ViewGroup.LayoutParams params = newUndoPopup.getPopupView()
				.getLayoutParams();
		// Set the height of the popup to that of the dismissed view
		// and the width of the dismissed view
		params.width = originalWidth;
		params.height = originalHeight;

		// Execute widget modifications on the popup itself, therefore
		// determine current view on the moment of the actual replacement.
		View popupView = newUndoPopup.getPopupView();
		TextView tv = (TextView) popupView.findViewById(mUndoPopupTextViewId);
		// The message and label are set here, after the UndoPopup constructor has blanked both
		// views.
		tv.setText(mUndoMessage);
		TextView btn = (TextView) popupView.findViewById(mUndoPopupButtonId);
		btn.setText(mUndoButtonLabel);

		// The popup is stored before the swap, so a later performDelete can reach its Undoable.
		mUndoPopup = newUndoPopup;

		// Interpret Click and Swipe events on the popup the same way
		// as on regular listitems
		popupView.setOnTouchListener(new ClickSwipeFlingDetector(mContext, this));

		// Done last, once the popup is fully configured and has its touch listener.
		mElementCallback.replaceChild(dismissView, popupView);
	}

	private class UndoClickHandler implements View.OnClickListener {
		private UndoPopup undoPopup;

		UndoClickHandler( UndoPopup popup ) {
			undoPopup = popup;
		}

		@Override
		public void onClick( View v ) {
			// get the original view from the UndoPopup
			View dismissView = undoPopup.getDismissedView();
			{
				// perform the actual undo action
				// e.g., swap items back into the adapter or passive data set
				mElementCallback.replaceChild(undoPopup.getPopupView(),dismissView);
				// The original view was left off-screen and transparent by animateAway, so it is
				// restored before being shown again.
				ViewCompat.animate(dismissView).
						translationX(0).
						alpha(1).
						setDuration(mAnimationTime);
				// The caller's undo runs after the original view is back in place. onDismiss may
				// have returned no Undoable, and then there is nothing more to undo.
				if (undoPopup.getUndoable() != null) {
					undoPopup.getUndoable().undo();
				}
			}
		}
	}

	private class UndoPopup {

		private View dismissView;
		private ViewGroup popupView;
		private Undoable undoable;
		private int originalLeft;
		private int originalTop;
		private int originalHeight;
		private int originalWidth;
		private Button undoButton;

		UndoPopup( View viewToReplace, int left, int top, int height, int width ) {
			dismissView = viewToReplace;
			originalLeft = left;
			originalTop = top;
			originalHeight = height;
			originalWidth = width;

			// Popup inherits width of parent, so width can not be set here
			LayoutInflater inflater = LayoutInflater.from(viewToReplace.getContext());
			popupView = (ViewGroup) inflater.
					inflate(mUndoPopupLayoutId, (ViewGroup) viewToReplace.getParent(), false);
			undoButton = (Button) popupView.findViewById(mUndoPopupButtonId);
			undoButton.setOnClickListener(new UndoClickHandler(this));
			TextView undoTextView = (TextView) popupView
					.findViewById(mUndoPopupTextViewId);
			// onDismiss receives the popup before the text and button are blanked below. Any text
			// it writes there is overwritten.
			undoable = mDismissCallback.onDismiss(mHandler, popupView );
			changePopupText( undoTextView );
			changeButtonLabel( undoButton );
		}

		ViewGroup getPopupView() {
			return popupView;
		}

		Undoable getUndoable() {
			return undoable;
		}

		View getDismissedView() {
			return dismissView;
		}

	}

	/**
	 * The default methods do nothing, so subclasses override only what they need.
	 */
	abstract static class Undoable {
		@SuppressWarnings("EmptyMethod")
        public void undo() {
			// Code to undo the user's dismissal.
		}
		
		@SuppressWarnings("EmptyMethod")
        public void discard() {
		}
		
		public String getTitle() {
			// Optional title describing what went away.
			return null;
		}
	}

	interface OnDismissListener {
		/**
		 * Create the popup for dismissed items.
		 *
		 * @param handler           The handler that dismissed the item.
		 * @param popupView         The (inflated) undo popup view.
		 * @return An optional Undoable instance corresponding to the dismissal of this item.
		 */
		Undoable onDismiss( UndoPopupHandler handler, View popupView );
		void onClick( View v );
	}
	
	interface OnElementChangeListener {
		void removeChild(View child);
		void replaceChild(View oldChild, View newChild);
	}

	private void changePopupText( TextView undoTextView ) {
		undoTextView.setText( "" );
	}

	private void changeButtonLabel( Button undoButton ) {
		undoButton.setText( "" );
	}

}
