package nl.evvilio.android.thuisarts.views.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

/**
 * Removes or replaces a child of a ViewGroup at once, so the children stay in step with the data
 * rows they show. A removed child only fades out on screen after it has left the children.
 */
public class ViewGroupElementAnimator {

	/**
	 * Removes the child at index. An index outside the children does nothing.
	 */
	public static void animateRemove(final ViewGroup parent, int index, long durationMs) {
		if (index < 0 || index >= parent.getChildCount()) {
			return;
		}
		final View child = parent.getChildAt(index);
		if (durationMs <= 0 || !ViewCompat.isAttachedToWindow(parent)) {
			parent.removeViewAt(index);
			return;
		}
		// startViewTransition keeps the removed child drawn until endViewTransition, which the
		// listener calls when the fade ends or is cancelled.
		parent.startViewTransition(child);
		parent.removeViewAt(index);
		ObjectAnimator fade = ObjectAnimator.ofFloat(child, View.ALPHA, child.getAlpha(), 0f);
		fade.setDuration(durationMs);
		fade.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				parent.endViewTransition(child);
			}
		});
		fade.start();
	}

	/**
	 * Puts newChild in the place of the child at index. An index outside the children does
	 * nothing.
	 */
	public static void animateReplace(ViewGroup parent, View newChild, int index) {
		if (index < 0 || index >= parent.getChildCount()) {
			return;
		}
		parent.removeViewAt(index);
		// A view can have one parent only.
		if (newChild.getParent() instanceof ViewGroup) {
			((ViewGroup) newChild.getParent()).removeView(newChild);
		}
		parent.addView(newChild, index);
	}
}
