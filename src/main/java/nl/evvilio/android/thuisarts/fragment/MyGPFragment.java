/*
 * Shows the fields of one record from the huisarts table and turns some of them into actions.
 * newInstance puts the user id in the arguments and onCreate reads it back. onActivityCreated then
 * opens the record through a HandledDataSource and passes each view with its column name to
 * ViewDataHandlerFactory. onClick reads the displayed text back from those views to dial a number,
 * start an e-mail or open a website, so each action uses whatever text the view holds at click
 * time.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.DatabaseHelper;
import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.util.PhoneDialer;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.HandledDataSource;
import nl.evvilio.android.thuisarts.viewdatachangehandler.common.ViewDataHandlerFactory;

public class MyGPFragment extends ActivityCallbackBaseFragment implements View.OnClickListener {

	/**
	 * Boxed so that null can mean no id was found; onCreate throws in that case, so later
	 * lifecycle methods can rely on it being set.
	 */
	private Long mUserId;
	
	/**
	 * The id is stored as a primitive long, so a null userId fails on unboxing here rather than
	 * later in onCreate.
	 */
	public static MyGPFragment newInstance(Long userId)
	{
		MyGPFragment f = new MyGPFragment();
		Bundle args = new Bundle();
		args.putLong(MainActivity.BUNDLEKEY_USER_ID, userId);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * The arguments are read after the saved state, so when both hold the key the argument wins:
	 * saved 5 and argument 7 give mUserId 7. Either source alone is enough.
	 */
	@Override
	/**
	 * Reads the user record identifier from the saved state or the arguments.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(MainActivity.BUNDLEKEY_USER_ID))
        	mUserId = savedInstanceState.getLong(MainActivity.BUNDLEKEY_USER_ID);

        if ((getArguments() != null) && getArguments().containsKey(MainActivity.BUNDLEKEY_USER_ID))
        	mUserId = getArguments().getLong(MainActivity.BUNDLEKEY_USER_ID);

        if (mUserId == null)
        	throw new IllegalStateException("The fragment expects the user record identifier.");

	}

	@Override
	/**
	 * Creates the fragments view
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mygp_fragment, container, false);
    }

	@Override
	/**
	 * Prepares the fragment's user interface.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		
		DatabaseHelper db = DatabaseHelper.getInstance(getActivity().getApplicationContext());
		// The data source gets the table name, the key column, and the user id as the value for
		// the gebruiker_id column. The same source and a single cursor are shared by every handler
		// call below.
		HandledDataSource dSource = new HandledDataSource(db, "huisarts", "_id", new String[] {"gebruiker_id"}, new String[] {String.valueOf(mUserId)});
		Cursor cursor = dSource.getRecord(mUserId);

		View view = getView();
		if (view != null) {
			// Each call pairs one view with one column name of the record; the last two arguments
			// are always null here.
			ViewDataHandlerFactory.handle(view.findViewById(R.id.practice_name), cursor, dSource, "practijknaam", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.name_gp), cursor, dSource, "naam", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.name_practice_nurse), cursor, dSource, "ondersteuner", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.address), cursor, dSource, "adres", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.postcode), cursor, dSource, "postcode", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.city), cursor, dSource, "plaats", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.phone_general), cursor, dSource, "tel_algemeen", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.phone_emergency), cursor, dSource, "tel_spoed", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.phone_number_prescriptions), cursor, dSource, "tel_recept", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.tel_fax), cursor, dSource, "tel_fax", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.availability), cursor, dSource, "bereikbaar_op", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.emailAddress), cursor, dSource, "email", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.websiteAddress), cursor, dSource, "website", null, null);
			ViewDataHandlerFactory.handle(view.findViewById(R.id.notes), cursor, dSource, "notities", null, null);

			// Closed only after all fourteen handler calls, since they all read from this cursor.
			cursor.close();

			view.findViewById(R.id.sendEmail).setOnClickListener(this);
			view.findViewById(R.id.visitWebsite).setOnClickListener(this);

			// On non-phone devices the dial buttons are hidden and get no listener, so the dial
			// branches in onClick only run on phones.
			if (!AppLogic.deviceIsPhone(getActivity())) {
				view.findViewById(R.id.dialGeneralNumber).setVisibility(View.GONE);
				view.findViewById(R.id.dialPrescriptionsNumber).setVisibility(View.GONE);
				view.findViewById(R.id.dialEmergencyNumber).setVisibility(View.GONE);
			}
			else {
				view.findViewById(R.id.dialGeneralNumber).setOnClickListener(this);
				view.findViewById(R.id.dialEmergencyNumber).setOnClickListener(this);
				view.findViewById(R.id.dialPrescriptionsNumber).setOnClickListener(this);
			}

			super.onActivityCreated(savedInstanceState);
		}
	}
	
	/**
	 * The dial branches pass the shown number to PhoneDialer and leave intent null, so only the
	 * e-mail and website branches reach startActivity. Every value is read from the views as
	 * displayed, not from the database.
	 */
	@Override
	public void onClick(View v) {
		View view = getView();
		if (view != null) {
			Intent intent = null;
			if (v.getId() == R.id.dialGeneralNumber) {
				String phone = ((TextView)getView().findViewById(R.id.phone_general)).getText().toString();
				PhoneDialer.callNumber(getActivity(), phone);
			}
			else if (v.getId() == R.id.dialEmergencyNumber) {
				String phone = ((TextView)getView().findViewById(R.id.phone_emergency)).getText().toString();
				PhoneDialer.callNumber(getActivity(), phone);
			}
			else if (v.getId() == R.id.dialPrescriptionsNumber) {
				String phone = ((TextView)getView().findViewById(R.id.phone_number_prescriptions)).getText().toString();
				PhoneDialer.callNumber(getActivity(), phone);
			}
			else if (v.getId() == R.id.sendEmail) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				String address = ((TextView)view.findViewById(R.id.emailAddress)).getText().toString();
				// An empty field shows a message and returns before any activity is started.
				if (address.equals("")) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.no_email_address_specified), Toast.LENGTH_SHORT).show();
					return;
				}
				intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{address});
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT   , "");
			}
			else if (v.getId() == R.id.visitWebsite) {
				intent = new Intent(Intent.ACTION_VIEW);
				String url = ((TextView)view.findViewById(R.id.websiteAddress)).getText().toString();
				if (url.equals("")) {
					Toast.makeText(getActivity(), getActivity().getString(R.string.no_website_specified), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!url.startsWith("http"))
					url = "http://" + url;
				intent.setData(Uri.parse(url));
			}
			if (intent != null) {
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					Log.e("MyGPFragment", "Intent failed", ex);
				}
			}
		}
	}

	@Override
	protected String getFragmentTag() {
		return MainActivity.FRAGMENT_TAG_MY_GP;
	}
}
