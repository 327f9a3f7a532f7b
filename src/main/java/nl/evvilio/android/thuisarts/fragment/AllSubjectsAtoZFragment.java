package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.AllSubjectsAtoZDatabaseHelper;
import nl.evvilio.android.thuisarts.database.AllSubjectsAtoZDatabaseHelper.LetterLink;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.ListAlphabetIndexer;
import nl.evvilio.android.thuisarts.views.AlphabetTable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AllSubjectsAtoZFragment extends ActivityCallbackBaseFragment
		implements AlphabetTable.OnLetterClickedListener
{
    /**
     * Use this method to get a new instance of the fragment.
     * The letter tag can be used to show a selection on start.
     */
	public static AllSubjectsAtoZFragment newInstance(String letterStartResults)
	{
        AllSubjectsAtoZFragment fragment = new AllSubjectsAtoZFragment();
		Bundle args = new Bundle();
        args.putString(BUNDLEKEY_LETTER_STARTRESULTS, letterStartResults);
        fragment.setArguments(args);
		return fragment;
	}

    /**
     * Use this method to get a new instance of the fragment in standard mode (no letter preselection).
     */
    public static AllSubjectsAtoZFragment newInstance()
    {
        return new AllSubjectsAtoZFragment();
    }

    public static final String BUNDLEKEY_LETTER_STARTRESULTS = "letter";

	private StickyListHeadersListView mListView;
    private String mLetterStartResults;
	/**
	 * Each instance of the fragment reads the database once, and its later views reuse the list.
	 */
	private LetterSectionedAdapter mAdapter; // Keep alive between view re-creations
	private String mHeaderPrefix;

    private boolean mTwoPaneLayout;
    private boolean mSinglePaneLayoutShowingSubjects;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // Restore from old state.
            mLetterStartResults = savedInstanceState.getString(BUNDLEKEY_LETTER_STARTRESULTS);
        }
        // Arguments are read after the saved state, so when both hold a letter the argument wins.
        if (getArguments() != null)
        {
            // Set from initial arguments.
            mLetterStartResults = getArguments().getString(BUNDLEKEY_LETTER_STARTRESULTS);
        }

        int res = R.layout.subjects_az_container_fragment;
        mTwoPaneLayout = false;
        mSinglePaneLayoutShowingSubjects = false;
        // Two-pane means the container already holds a subject list that is not GONE.
        if ( container.findViewById(R.id.subjectsList) != null && container.findViewById(R.id.subjectsList).getVisibility() != View.GONE)
        {
            // There is a list of subjects and they are not gone. Use both views.
            mTwoPaneLayout = true;
        }
        // In single pane, a start letter switches to the results layout. The two flags then decide
        // in onActivityCreated whether a list is set up.
        if ( !mTwoPaneLayout && mLetterStartResults != null)
        {
            // The layout is for showing the a to z navigation but it will be for showing subjects.
            res = R.layout.subjects_az_results_fragment;
            mSinglePaneLayoutShowingSubjects = true;
        }

        // Some layouts require only the result view to be displayed or the buttons an no result view.
        return inflater.inflate(res, container, false);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		View view = getView();
		if ( view != null )
		{
            boolean showAlphabetButtons = (view.findViewById(R.id.alphabetButtons) != null );

            // Set up the database
			AllSubjectsAtoZDatabaseHelper dbHelper = new AllSubjectsAtoZDatabaseHelper(getActivity().getApplicationContext());

            if ( mAdapter == null )
            {
                List<LetterLink> linksFromSubjectsAndSynonyms = dbHelper.getSubjectsAndSynonyms();
                mAdapter = new LetterSectionedAdapter(getActivity().getApplicationContext(), linksFromSubjectsAndSynonyms);
            }

			// Set up the fastscroller
			if (showAlphabetButtons)
            {
				// Set the inactive buttons
				AlphabetTable fastscroller = (AlphabetTable) getView().findViewById(R.id.alphabetButtons);

				// Letters without any entries are greyed out on the alphabet buttons.
				List<String> inactiveSections = mAdapter.getEmptySections();
				int inactiveColor = ContextCompat.getColor(getActivity(), R.color.thuisarts_grey_50_transparent);
				fastscroller.setInactiveButtons(inactiveSections, inactiveColor);

				fastscroller.setListener(this);
			}

			// mListView is only assigned here. When it stays null, onLetterClicked hands the
			// letter to the activity instead.
			if ( mTwoPaneLayout || mSinglePaneLayoutShowingSubjects )
			{
                // Set up the listview
                mListView = (StickyListHeadersListView) getView().findViewById(R.id.subjectsList);
                mListView.setAdapter(mAdapter);
                mListView.setOnItemClickListener(new MyItemClickListener());
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // Always show the fast scroller
					mListView.setFastScrollAlwaysVisible(true);
                }
                // Select an entry, if given through the fragment creation
                if (mLetterStartResults != null)
                {
                    // The list must already have its adapter, because the position is looked up
                    // through it.
                    setListSelection(mLetterStartResults);
                }
			}

			// Set the header prefix
			mHeaderPrefix = getActivity().getString(R.string.subjects_with);

            super.onActivityCreated(savedInstanceState);
		}
	}

	/**
	 * Jumps within the list when one is shown. Otherwise asks the activity to open the results for
	 * the letter.
	 */
	@Override
	public void onLetterClicked(String letter)
	{
		if ( mListView != null )
		{
			setListSelection(letter);
		}
		else
		{
			// Use the activity to switch fragment because the current is single-pane and showing the buttons.
			((MainActivity) getActivity()).showLetterNavigation(letter);
		}
	}

    @Override
    protected String getFragmentTag()
    {
        return MainActivity.FRAGMENT_TAG_ALL_SUBJECTS_A_TO_Z;
    }

    //region Views
	private class LetterSectionedAdapter extends BaseAdapter
			implements StickyListHeadersAdapter, SectionIndexer
	{
	    //region Properties
		private LayoutInflater inflater;
		List<AllSubjectsAtoZDatabaseHelper.LetterLink> dataObjects;
		/**
		 * Built over the same list, with 37 sections in order: a space, the ten digits, then A to
		 * Z.
		 */
		ListAlphabetIndexer<AllSubjectsAtoZDatabaseHelper.LetterLink> alphabetIndexer;
		//endregion

	    //region Constructor
		LetterSectionedAdapter(Context context, List<AllSubjectsAtoZDatabaseHelper.LetterLink> dataObjects)
		{
			inflater = LayoutInflater.from(context);

			// A list of all items
			this.dataObjects = dataObjects;

			// An indexing class
			alphabetIndexer = new ListAlphabetIndexer<AllSubjectsAtoZDatabaseHelper.LetterLink>(dataObjects, " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
	    //endregion
		//region Adapter
		@Override
		public int getCount()
		{
			return dataObjects.size();
		}

		@Override
		public Object getItem(int position)
		{
			return dataObjects.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Item ids are plain positions, so they change if the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as tag, so only new rows are inflated.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.letterlist_item, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.textItem);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			LetterLink dataObject = dataObjects.get(position);
			holder.text.setText(dataObject.toString());

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent)
		{
			HeaderViewHolder holder;
			if (convertView == null)
			{
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.letterlist_header_item, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.textItem);
				convertView.setTag(holder);
			}
			else
			{
				holder = (HeaderViewHolder) convertView.getTag();
			}

			// The header shows the prefix and the section string, such as the prefix followed by
			// "B".
			int section = alphabetIndexer.getSectionForPosition(position);
			String letter = (String) alphabetIndexer.getSections()[section];
			holder.text.setText(mHeaderPrefix + " " + letter);

			return convertView;
		}

		@Override
		public long getHeaderId(int position)
		{
			// Every item of one section gets the same id, the character code of the section's
			// first character ('A' gives 65). This makes the list draw one header per section.
			return ((String) alphabetIndexer.getSections()[alphabetIndexer.getSectionForPosition(position)]).charAt(0);
		}
		//endregion

	    //region SectionIndexer
		@Override
		public Object[] getSections()
		{
			return alphabetIndexer.getSections();
		}

		@Override
		public int getPositionForSection(int sectionIndex)
		{
			return alphabetIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return alphabetIndexer.getSectionForPosition(position);
		}
		//endregion

		int getSectionForName(String name)
		{
			// Returns a list position, not a section index. setListSelection passes it straight to
			// setSelection.
			return alphabetIndexer.getPositionForSectionName(name);
		}

		private List<String> getEmptySections()
		{
			List<String> emptyEntries = new ArrayList<>();
			// Only the entries of AlphabetTable.alphabet are checked, so only those can be
			// reported as empty.
			for ( int index = 0 ; index < AlphabetTable.alphabet.length ; index++ )
			{
				String letter = AlphabetTable.alphabet[index];
				if ( alphabetIndexer.sectionIsEmpty(letter) )
				{
					emptyEntries.add(letter);
				}
			}
			return emptyEntries;
		}
	}

	/**
	 * Does nothing when no list is shown.
	 */
	private void setListSelection(String letter)
	{
		if (mListView != null)
		{
			// The cast holds because only a LetterSectionedAdapter is ever set on this list.
			LetterSectionedAdapter adapter = (LetterSectionedAdapter) mListView.getAdapter();
			int pos = adapter.getSectionForName(letter);
			mListView.setSelection(pos);
		}
	}

	/**
	 * Click listener for list view items.
	 */
	private class MyItemClickListener implements android.widget.AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Clicks arriving after the fragment has left its activity are ignored.
			if (isAdded() && !isDetached() )
			{
				LetterLink letterLink = (LetterLink) mListView.getAdapter().getItem(position);

				// Use the activity to switch fragment.
				((MainActivity) getActivity()).showSubjectWebView(letterLink.getRecordId());
			}
		}
	}

	private class HeaderViewHolder
	{
		TextView text;
	}

	private class ViewHolder
	{
		TextView text;
	}
	//endregion
}
