/*
 * Shows one body part: its picture, its name from the JSON map that BodyNavigationFragment
 * supplies, and a list of subject titles for that part and sex from BodySituationsDatabaseHelper.
 * The part key is read from arguments or saved state in onCreate and split in onActivityCreated
 * into a numeric id and a sex. Tapping a row passes the row id to MainActivity.showSubjectWebView.
 * Each created view opens its own cursor, and onDestroyView releases it.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.BodySituationsDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BodySituationsFragment extends ActivityCallbackBaseFragment
{
	public static BodySituationsFragment newInstance(String currentPartKey, int currentPictureResourceId)
	{
		BodySituationsFragment fragment = new BodySituationsFragment();
		// With a null key no arguments are set, so the key and picture stay unset unless saved
		// state supplies them.
		if (currentPartKey != null)
		{
			Bundle args = new Bundle();
			args.putString(BodyNavigationFragment.FROMID_BUNDLEKEY, currentPartKey);
			args.putInt(BodyNavigationFragment.PICTURERESOURCEID_BUNDLEKEY, currentPictureResourceId);
			fragment.setArguments(args);
		}
		return fragment;
	}

	private String currentPartKey;
	private int currentPictureResourceId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			currentPartKey = savedInstanceState.getString(BodyNavigationFragment.FROMID_BUNDLEKEY);
			currentPictureResourceId = savedInstanceState.getInt(BodyNavigationFragment.PICTURERESOURCEID_BUNDLEKEY);
		}
		// Arguments are read last, so they override the saved-state values.
		if (getArguments() != null)
		{
			currentPartKey = getArguments().getString(BodyNavigationFragment.FROMID_BUNDLEKEY);
			currentPictureResourceId = getArguments().getInt(BodyNavigationFragment.PICTURERESOURCEID_BUNDLEKEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.bodysituations_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		View view = getView();
		if (view != null)
		{
			// Set the image
			ImageView image = (ImageView) view.findViewById(R.id.imageContainer);
			image.setImageResource(currentPictureResourceId);

			// Find the views for reuse
			ListView listView = (ListView) view.findViewById(R.id.listView);
			TextView textView = (TextView) view.findViewById(R.id.textView);

			// Set up the database
			BodySituationsDatabaseHelper dbHelper = new BodySituationsDatabaseHelper(getActivity().getApplicationContext());
			Map<String, JSONObject> bodypartsKeyToJSONObject = BodyNavigationFragment.getBodypartsKeyToJSONObject(getActivity().getApplicationContext());

			// Example: key "12_female" gives nid 12 and sex "female"; a key without "_" throws
			// ArrayIndexOutOfBoundsException, and a non-numeric first part throws
			// NumberFormatException.
			String[] keyparts = currentPartKey.split("_");
			int bodypartNid = Integer.parseInt(keyparts[0]);
			String sex = keyparts[1];

			// Example: if "12_male" is not in the map, "12_female" is tried; if that is missing
			// too, the next check throws.
			JSONObject bodypartObject = bodypartsKeyToJSONObject.get(currentPartKey);
			if ( bodypartObject == null )
			{
				// Fall back to the female variant of the body part
				bodypartObject = bodypartsKeyToJSONObject.get(keyparts[0] + "_female");
			}
			if ( bodypartObject == null )
			{
				throw new IllegalStateException("Cannot find key '" + currentPartKey + "' in the BodyNavigationFragment hash.");
			}

			// Stays "No name" when the JSON object has no "name" string.
			String bodypartName = "No name";
			try
			{
				bodypartName = bodypartObject.getString("name");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			textView.setText(bodypartName);

			// Get a cursor through the wrapper class and attach it to a basic list item.
			Cursor subjects = dbHelper.getSubjectsForBodyPart(bodypartNid, sex);

			// Bind to our new adapter.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.letterlist_item, subjects, new String[]{"titel"}, new int[]{R.id.textItem}, 0);
			listView.setAdapter(adapter);

			// Set up the listener
			listView.setOnItemClickListener(new MyItemClickListener());

			super.onActivityCreated(savedInstanceState);
		}

	}

	@Override
	public void onDestroyView()
	{
		// Each view opens its own cursor in onActivityCreated; it is closed with that view.
		ListView listView = (ListView) getView().findViewById(R.id.listView);
		((SimpleCursorAdapter) listView.getAdapter()).changeCursor(null);
		super.onDestroyView();
	}

	@Override
	protected String getFragmentTag()
	{
		return MainActivity.FRAGMENT_TAG_BODY_PART_SITUATION;
	}

	/**
	 * Click listener for list view items.
	 */
	private class MyItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Skips the click when the fragment is no longer attached to its activity.
			if (isAdded() && !isDetached())
			{
				// Use the activity to switch fragment.
				((MainActivity) getActivity()).showSubjectWebView(id);
			}
		}
	}


}
