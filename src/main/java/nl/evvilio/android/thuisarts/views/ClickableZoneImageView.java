package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ClickableZoneImageView extends FrameLayout {
	
	private int mZoneLayoutId = -1;
	/**
	 * Holds the zones currently shown under the finger. It is compared by view id on each touch
	 * event.
	 */
	private List<View> mVisibleZones = new ArrayList<View>();
	private List<View> mZones = new ArrayList<View>();
	private List<ZoneDefinition> mZoneDefinitions = new ArrayList<ZoneDefinition>();
	/**
	 * Zone view ids start at 0 and increase. Child 0 is the ImageView, which is skipped during hit
	 * testing.
	 */
	private int mZoneId = 0;
	
	// configurable booleans
	private TouchedZoneSelection mZoneSelectionType = TouchedZoneSelection.RETURN_SMALLEST;
	private ShowZoneOnClick mShowZoneOnClick = ShowZoneOnClick.TRUE;
	
	private enum ShowZoneOnClick {
		TRUE,
		FALSE;
	}
	private enum TouchedZoneSelection {
		RETURN_LARGEST,
		RETURN_SMALLEST,
		RETURN_ALL;
	}

	public ClickableZoneImageView(Context context) {
		this(context, null);
	}
	
	public ClickableZoneImageView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}
	
	// set image to Draw
	public void setImage(ImageView imageView) {
		// add this to the Framelayout
		addView(imageView, 0);

		// set a touch listener
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return zoneTouched(event);
			}
		});
		
		// zones can only be positioned once the image has been laid out
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The drawable size and image matrix are only known after layout.
						// Definitions are therefore queued and turned into views here.
						for (ZoneDefinition def : mZoneDefinitions) {
							createZoneFromDef(def);
						}
						// Cleared so each definition creates exactly one zone. The listener stays
						// registered, so zones added later are created on the next layout pass.
						mZoneDefinitions.clear();
					}
	    	});
	}

	private void createZoneFromDef(ZoneDefinition def) {

		ImageView imageView = (ImageView) getChildAt(0);
		Drawable d = imageView.getDrawable();

		int origW = d.getIntrinsicWidth();
		int origH = d.getIntrinsicHeight();

		final Matrix matrix = imageView.getImageMatrix();
		float[] values = new float[9];
		matrix.getValues(values);

		float scaleX = values[Matrix.MSCALE_X];
		float scaleY = values[Matrix.MSCALE_Y];
		float transX = values[Matrix.MTRANS_X];
		float transY = values[Matrix.MTRANS_Y];

		// Percentages refer to the displayed image, not the view. For example, a 200 px drawable
		// at scaleX 1.5 is 300 px wide, so leftPercent 10 puts the zone 30 px right of transX.
		int actW = Math.round(origW * scaleX);
		int actH = Math.round(origH * scaleY);
		int imageLeft = Math.round(transX);
		int imageTop = Math.round(transY);

		int zoneWidth = Math.round((actW/100f) * def.widthPercent);
		int zoneHeight = Math.round((actH/100f) * def.heightPercent);
		int zoneLeft = Math.round(imageLeft + (actW/100f) * def.leftPercent);
		int zoneTop = Math.round(imageTop + (actH/100f) * def.topPercent);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View zone = inflater.inflate(mZoneLayoutId, null);
		zone.setId(mZoneId++);

		FrameLayout.LayoutParams lp = new LayoutParams(zoneWidth,zoneHeight);
		// Gravity TOP combined with both margins places the zone at absolute offsets inside the
		// frame.
		lp.gravity = Gravity.TOP;
		lp.leftMargin = zoneLeft;
		lp.topMargin = zoneTop;

		zone.setLayoutParams(lp);

		// Zones stay hidden until touched. Hit testing uses getHitRect, which works whether or not
		// the zone is visible.
		zone.setVisibility(View.INVISIBLE);
		// The tag holds the callback, which zoneTouched casts back on every event.
		zone.setTag(def.callback);

		this.addView(zone);
		mZones.add(zone);
	}


	/**
	 * Add zone to the Imageview, using image coordinates
	 *
	 * @param leftPercent 	- horizontal distance in percents from left border of the picture
	 * @param topPercent	- vertical distance in percents from top border of the picture
	 * @param widthPercent 	- zone width in percents of the picture width
	 * @param heightPercent - zone height in percents of the picture height
	 * @param callback 		- called when the zone is touched, clicked or released empty
	 */
	public void addClickableZone( float leftPercent, float topPercent,
							 float widthPercent, float heightPercent, ZoneClickCallback callback) {

		// Both the zone layout and the image must be set before zones are added.
		if (mZoneLayoutId == -1) {
			throw new IllegalStateException(
					"No Shape resource id has been set. Use the setZoneShapeResourceId() method to pass the resource id.");
		}
		
		if ( !(this.getChildAt(0) instanceof ImageView) )
			throw new IllegalStateException("No ImageView has been set for this view. " +
					"Please use the setImage() method before calling addClickableZone().");

		mZoneDefinitions.add(new ZoneDefinition(leftPercent, topPercent,
												widthPercent, heightPercent, callback));
	}
	
	protected boolean zoneTouched(MotionEvent event) {
		boolean consumed = false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// DOWN and MOVE return true so the gesture keeps being delivered. UP returns
				// false.
				consumed = true;
				// Determine the view which is touched
				List<View> touchedZones = detectTouchedZones(event);
				// Determine which zones should be shown and which should be removed
				List<View> toShow = getZonesToShow(touchedZones, mVisibleZones);
				List<View> toHide = getZonesToHide(touchedZones, mVisibleZones);

				showZones(toShow);
				hideZones(toHide);

				// Pass over the current visible zones
				mVisibleZones = touchedZones;
				for (View child : mVisibleZones) {
					((ZoneClickCallback) child.getTag()).zoneTouched();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				consumed = true;
				// Determine the view which is touched
				List<View> touchedZones = detectTouchedZones(event);
				// Determine which zones should be shown and which should be removed
				List<View> toShow = getZonesToShow(touchedZones, mVisibleZones);
				List<View> toHide = getZonesToHide(touchedZones, mVisibleZones);

				showZones(toShow);
				hideZones(toHide);

				// Pass over the current visible zones
				mVisibleZones = touchedZones;
				for (View child : mVisibleZones) {
					((ZoneClickCallback) child.getTag()).zoneTouched();
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				// Click all visible views
				for (View child : mVisibleZones)  {
					((ZoneClickCallback) child.getTag()).zoneClicked();
				}
				// Only call the empty release if no release has been identified
				if ( mVisibleZones.size() == 0 && !mZones.isEmpty() )  {
					((ZoneClickCallback) mZones.get(0).getTag()).zoneEmptyRelease();
				}
				// Hide all the visible views
				hideZones(mVisibleZones);
				// Hidden before clearing, so no zone stays visible after release. The
				// empty-release callback is taken from the first zone ever added.
				mVisibleZones.clear();
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				// A cancelled gesture clicks nothing, but its touched zones are hidden all the same.
				hideZones(mVisibleZones);
				mVisibleZones.clear();
				break;
			}
		}
		return consumed;
	}
	
	private List<View> getZonesToShow( List<View> touchedZones, List<View> visibleViews ) {
		List<View> selectedViews = new ArrayList<View>();
		Set<Integer> visibleZoneIds = new HashSet<Integer>();
		for ( View zone : visibleViews )
			visibleZoneIds.add(zone.getId());
		// add only the zones which aren't in the visibleZones list
		for (View zoneToShow : touchedZones)
			if ( !visibleZoneIds.contains(zoneToShow.getId()) )
				selectedViews.add(zoneToShow);
		return selectedViews;
	}
	
	private List<View> getZonesToHide( List<View> touchedZones, List<View> visibleViews ) {
		List<View> selectedViews = new ArrayList<View>();
		Set<Integer> touchedZoneIds = new HashSet<Integer>();
		for ( View zone : touchedZones )
			touchedZoneIds.add(zone.getId());
		// add only the zones which aren't in the touchedZones list
		for (View visibleZone : visibleViews )
			if ( !touchedZoneIds.contains(visibleZone.getId()) )
				selectedViews.add(visibleZone);
		return selectedViews;
	}
	
	private List<View> detectTouchedZones(MotionEvent event) {
		// Determine the scroll offset
		int[] touchCoordinates = new int[2];
		getLocationOnScreen(touchCoordinates);
		// Create rectangle to set the coordinates in relation to the 
		// point of reference of the views, in the local coordinates
		int x = (int) event.getRawX() - touchCoordinates[0];
		// Raw screen coordinates minus this view's screen position give local coordinates that
		// match the zones' hit rects.
		int y = (int) event.getRawY() - touchCoordinates[1];
		List<View> touchedZones = new ArrayList<View>();
		Rect rect = new Rect();
		// Start at i = 1, since the zeroth child is always the imageview
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			
			// retrieve zone area rect
			child.getHitRect(rect);
			// check if x and y are within Rect bounds
			if ( rect.contains(x, y) ) {
				// always add the first element
				if (touchedZones.size() == 0 || mZoneSelectionType == TouchedZoneSelection.RETURN_ALL ) {
					// RETURN_ALL collects every zone containing the point. The other modes keep a
					// single zone in slot 0.
					touchedZones.add(child);
				}
				
				// On equal area the earlier-added zone stays, because the comparisons are strict.
				if (mZoneSelectionType == TouchedZoneSelection.RETURN_LARGEST && 
						child.getWidth()*child.getHeight() > touchedZones.get(0).getWidth()*touchedZones.get(0).getHeight()) {
					// if the new view is larger than the current "largest" view, then switch the view.
					touchedZones.set(0, child);
				} else if (mZoneSelectionType == TouchedZoneSelection.RETURN_SMALLEST && 
						child.getWidth()*child.getHeight() < touchedZones.get(0).getWidth()*touchedZones.get(0).getHeight()) {
					// if the new view is smaller than the current "smallest" view, then switch the view.
					touchedZones.set(0, child);
				}
			}
		}
		return touchedZones;
	}

	private void showZones(List<View> zones) {
		// With ShowZoneOnClick FALSE, visibility is never touched, but callbacks still fire.
		if (mShowZoneOnClick == ShowZoneOnClick.TRUE)
			for (View view : zones)
				view.setVisibility(View.VISIBLE);
	}
	
	private void hideZones(List<View> zones) {
		if (mShowZoneOnClick == ShowZoneOnClick.TRUE)
			for (View view : zones)
				view.setVisibility(View.INVISIBLE);
	}
	
	// the following method should be called before adding clickable zones
	public void setZoneShapeResourceId(int zoneShapeResourceId) {
		// this is the layout resource that is inflated for each zone
		mZoneLayoutId = zoneShapeResourceId;
	}

	private class ZoneDefinition {
		private float leftPercent;
		private float topPercent;
		private float widthPercent;
		private float heightPercent;
		private ZoneClickCallback callback;

		ZoneDefinition (float leftPercent, float topPercent,
						float widthPercent, float heightPercent, ZoneClickCallback callback) {
			this.leftPercent = leftPercent;
			this.topPercent = topPercent;
			this.widthPercent = widthPercent;
			this.heightPercent = heightPercent;
			this.callback = callback;
		}

		public float getLeftPercent() {
			return leftPercent;
		}

		public float getTopPercent() {
			return topPercent;
		}

		public float getWidthPercent() {
			return widthPercent;
		}

		public float getHeightPercent() {
			return heightPercent;
		}

		public ZoneClickCallback getCallback() {
			return callback;
		}
	}

	public static abstract class ZoneClickCallback {

		public void zoneTouched() {
			// touched zone
		}

		public void zoneClicked() {
			// clicked zone
		}

		public void zoneEmptyRelease() {
			// released touch without an active zone
		}
	}

}
