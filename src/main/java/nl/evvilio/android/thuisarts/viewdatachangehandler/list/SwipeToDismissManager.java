package nl.evvilio.android.thuisarts.viewdatachangehandler.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

import nl.evvilio.android.thuisarts.viewdatachangehandler.common.DatabaseRecord;
import nl.evvilio.android.thuisarts.views.GetScrollPosition;
import nl.evvilio.android.thuisarts.views.OnScrollListener;
import nl.evvilio.android.thuisarts.views.animation.ViewGroupElementAnimator;

/**
 * Helper class that prepares all UndoPopupHandler for all TextViews within a HandledDataListView.
 * Will automatically dismiss Popups.
 */
public class SwipeToDismissManager implements UndoPopupHandler.OnElementChangeListener, UndoPopupHandler.OnDismissListener, 
        HandledDataListView.DataChangedListener, OnScrollListener {

    /**
     * Delay in milliseconds before a shown undo popup commits its delete: 5000 ms, or 5 seconds.
     */
    private static final int AUTO_HIDE_DELAY = 5000;
    
    /**
     * Every hide message uses this what-value, so removeMessages cancels all pending hides at
     * once.
     */
    private int mDelayedMsgId = 0;
    
    private View.OnClickListener mClickListener;
    private UndoPopupHandler mActiveUndoHandler;
    private String mUndoMessage;
    private String mUndoButtonLabel;
    private int mPopupLayoutId;
    private int mPopupTextViewId;
    private int mPopupButtonId;
    private long mAnimationTime;

    private HandledDataListView mWatchedView;
    private HideUndoPopupDelayedMessageHandler mMessageHandler;

    public SwipeToDismissManager(HandledDataListView watchedView, int messageResourceId, int undoButtonLabelResourceId,
            int popupLayoutId, int popupTextViewId, int popupButtonId) {
        mWatchedView = watchedView;

        Context context = mWatchedView.getContext();
        mUndoMessage = context.getString(messageResourceId);
        mUndoButtonLabel = context.getString(undoButtonLabelResourceId);
        // The platform's short animation duration, in milliseconds.
        mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mPopupLayoutId = popupLayoutId;
        mPopupTextViewId = popupTextViewId;
        mPopupButtonId = popupButtonId;

        // The handler holds the manager only weakly, so a pending delayed message does not keep it
        // alive. Once the manager is collected, the message does nothing.
        mMessageHandler = new HideUndoPopupDelayedMessageHandler(this);

        // Children that exist now get handlers here. The listener registered next covers children
        // added by later loads and inserts.
        attachUndoPopupHandlers(mWatchedView);
        watchedView.addDataChangedListener(this);
    }
    
    /**
     * Animates the removal of the given child view from the watched list.
     */
    @Override
    public void removeChild(View view) {
        int position = mWatchedView.indexOfChild(view);
        ViewGroupElementAnimator.animateRemove(mWatchedView, position, mAnimationTime);
    }

    @Override
    public void replaceChild(View v, View replaceView) {
        int position = mWatchedView.indexOfChild(v);
        ViewGroupElementAnimator.animateReplace(mWatchedView, replaceView, position);
    }

    /**
     * Makes the given handler the active one and returns the Undoable for its popup.
     */
    @Override
    public UndoPopupHandler.Undoable onDismiss(UndoPopupHandler handler, final View popupView) {
        // Make sure the current hideMessage gets discarded.
        mMessageHandler.removeMessages(mDelayedMsgId);

        // If there still was an active UndoPopupHander, make sure to delete the record.
        // User did not want to perform the undo.
        if (mActiveUndoHandler != null) {
            // Only one undo can be pending at a time. A new dismissal commits the delete of the
            // previous one.
            mActiveUndoHandler.performDelete();
        }

        mActiveUndoHandler = handler;

        // Make sure that when no click event has occurred within delay ms
        // the popup will disappear.
        mMessageHandler.sendMessageDelayed(mMessageHandler.obtainMessage(mDelayedMsgId), AUTO_HIDE_DELAY);
        
        // After 5000 ms without undo or discard, the delayed message commits this delete.
        return new UndoPopupHandler.Undoable() {
            @Override
            public String getTitle() {
                return mUndoMessage;
            }

            @Override
            public void discard() {
                // Discarding an UndoPopupHandler will remove the Popup AND the Container.
                int databaseItemIndex = mWatchedView.indexOfChild(popupView);
                // The index was read before removal starts, and deleteEntry uses it as the row
                // index. This relies on children and rows sharing the same order.
                removeChild(popupView);
                mWatchedView.deleteEntry(databaseItemIndex);

                mMessageHandler.removeMessages(mDelayedMsgId);
            }

            @Override
            public void undo() {
                // Stop the pending message that would hide the popup.
                mMessageHandler.removeMessages(mDelayedMsgId);
                // Clearing the handler stops a later scroll, timeout or dismissal from deleting
                // the restored item.
                mActiveUndoHandler = null;
            }
        };
    }

    @Override
    public void onLoaderFinish(HandledDataListView listView) {
        // When new children are added we need to make sure these to will get an UndoPopupHandler
        // when it will be swiped.
        attachUndoPopupHandlers(listView);
    }    

    /**
     * Attaches an UndoPopupHandler to all children of a HandledDataListView.
     * @param listView
     */
    private void attachUndoPopupHandlers(HandledDataListView listView) {
        // Loops over rows.size() but indexes children, so it assumes one child per row.
        for (int i = 0; i < listView.getCount(); i++) {
            /* Don't care; acts itself on whatever happens */
            new UndoPopupHandler(mWatchedView, listView.getChildAt(i), this, this, 
                    mUndoMessage, mUndoButtonLabel,
                    mPopupLayoutId, mPopupTextViewId, mPopupButtonId);
        }
    }
    
    @Override
    public void onFieldUpdate(HandledDataListView listView, View changedView) {
    }

    @Override
    public void onRowInsert(HandledDataListView listView, DatabaseRecord record, View view) {
        /* Don't care; acts itself on whatever happens */
        new UndoPopupHandler(mWatchedView, view, this, this, 
                mUndoMessage, mUndoButtonLabel, 
                mPopupLayoutId, mPopupTextViewId, mPopupButtonId);
    }
    
    /**
     * Additionally removes a possibly shown undo popup if there was one.
     */
    @Override
    public void onScroll(View scrollView, int scrollState) {
        // Only act while scrolling at a position other than the bottom.
        if (mActiveUndoHandler != null && ((GetScrollPosition)scrollView).getScrollPosition() != GetScrollPosition.SCROLL_POSITION_BOTTOM &&
                scrollState == SCROLL_STATE_SCROLLING &&
                mActiveUndoHandler != null) {
            // The pending delete is committed and cleared, so the timeout message finds nothing
            // left to delete.
            mActiveUndoHandler.performDelete();
            mActiveUndoHandler = null;
        }
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }
    
    @Override
    public void onClick(View v) {
        if (mClickListener != null) {
            mClickListener.onClick(v);
        }
    }
    
    /**
     * Will perform the data Delete regardless of the UndoDelete Popup
     */
    public void removePending() {
        if (mActiveUndoHandler != null) {
            mActiveUndoHandler.performDelete();
        }
    }
    
    /**
     * Static so that it holds no implicit reference to the manager. Only the weak reference below
     * points at it.
     */
    private static class HideUndoPopupDelayedMessageHandler extends Handler {
        
        WeakReference<SwipeToDismissManager> mManagerRef;
        
        HideUndoPopupDelayedMessageHandler(SwipeToDismissManager manager) {
            mManagerRef = new WeakReference<SwipeToDismissManager>(manager);   
        }

        @Override
        public void handleMessage(Message msg) {
            SwipeToDismissManager manager = mManagerRef.get();
            if (manager != null && manager.mActiveUndoHandler != null) {
                manager.mActiveUndoHandler.performDelete();
                // Cleared so that no later scroll or dismissal commits the same delete a second
                // time.
                manager.mActiveUndoHandler = null;
            }
        }
    } 
}
