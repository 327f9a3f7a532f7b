package nl.evvilio.android.thuisarts.fragment;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import nl.evvilio.android.thuisarts.general.MainActivity;

/**
 * The fragment {@code InstructionsWebFragment} creates the html document to be 
 * displayed in the web view from the help file matching the html tag passed as 
 * argument.
 */
public class InstructionsWebFragment extends WebViewBaseFragment {
	/**
	 * Tag for the key in the bundle used to pass as argument the html tag.
	 */
	public static final String BUNDLE_KEY_HTML_TAG  = "html_tag";
	/**
	 * Tag for the help text regarding the main page of the app.
	 */
	public static final String HTML_TAG_GENERAL     = "general";
	/**
	 * Tag for the help text displayed when the user tap the help button in the 
	 * letter bar of the alphabetical list.
	 */
	public static final String HTML_TAG_LETTERBAR   = "letterbar";
	/**
	 * Tag for the help text displayed when the user tap the help button in the 
	 * body parts selection screen.
	 */
	public static final String HTML_TAG_BODYPART    = "bodypart";
	/**
	 * Tag for the help text displayed when the user tap the help button in the 
	 * search words selection screen.
	 */
	public static final String HTML_TAG_SEARCHWORD  = "searchword";
	public static final String FILENAME_GENERAL_HTML    = "hlp_general.html";
	public static final String FILENAME_LETTERBAR_HTML  = "hlp_letterbar.html";
	public static final String FILENAME_BODYPART_HTML   = "hlp_bodypart.html";
	public static final String FILENAME_SEARCHWORD_HTML = "hlp_searchword.html";
	private String mHtmlTag;
	
	
	public static InstructionsWebFragment newInstance(String htmlTag) {
		InstructionsWebFragment f = new InstructionsWebFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_HTML_TAG, htmlTag);
		f.setArguments(args);
		return f;
	}
	
	public static InstructionsWebFragment newInstance() {
		return newInstance(HTML_TAG_GENERAL);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read after saved state, so they win when both are present.
		if (savedInstanceState != null) {
			mHtmlTag = savedInstanceState.getString(BUNDLE_KEY_HTML_TAG);
		}
		
		if (getArguments() != null) {
			mHtmlTag = getArguments().getString(BUNDLE_KEY_HTML_TAG);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// The tag is saved so a recreated fragment that has no arguments can still pick its help
		// file.
		super.onSaveInstanceState(outState);
		
		//Save the html tag stored in the member variable
		outState.putString(BUNDLE_KEY_HTML_TAG, mHtmlTag);
	}

	@Override
	public void createHtml() {
		String htmlFile;
		// A null tag throws NullPointerException in this string switch. An unknown tag throws
		// IllegalArgumentException.
		switch(mHtmlTag) {
		case HTML_TAG_GENERAL:
			htmlFile = FILENAME_GENERAL_HTML;
			break;
		case HTML_TAG_LETTERBAR:
			htmlFile = FILENAME_LETTERBAR_HTML;
			break;
		case HTML_TAG_BODYPART:
			htmlFile = FILENAME_BODYPART_HTML;
			break;
		case HTML_TAG_SEARCHWORD:
			htmlFile = FILENAME_SEARCHWORD_HTML;
			break;
		default:
			throw new IllegalArgumentException("Html file tag '" + mHtmlTag + "' is not recognized.");
		}
		
		String html;
		try {
			
			html = readLocalHtml(htmlFile);
			if (mHtmlTag.equals(HTML_TAG_GENERAL)) {
				// Only the general page has the **NUMBEZOCHT** placeholder; it is replaced with
				// 15.
				html = html.replace("**NUMBEZOCHT**", String.valueOf(15));
			}
			// The stylesheet links are relative, so they resolve against the web view's base URL.
			// The div class carries the tag, e.g. "help help_letterbar".
			html =	"<html><head><link rel='stylesheet' type='text/css' href='styles.css' />" +
					"<link rel='stylesheet' type='text/css' href='iphone.css' /></head>" +
					"<body><div class='help help_" + mHtmlTag + "'>" + html + "</div></body></html>";
		} catch (IOException e) {
			// The checked IOException becomes an unchecked exception, so a missing asset stops the
			// fragment.
			Log.e(getClass().toString(), "Cannot open asset with tag '" + htmlFile + "'.");
			throw new IllegalArgumentException("Cannot open asset with filename '" + htmlFile + "'.");
		}
		// This is reached only when the file was read and wrapped without error.
		onHtmlCreated(html);
	}
	
	//
	//Helper methods
	//
	@Override
	protected String getFragmentTag() {
		return MainActivity.FRAGMENT_TAG_INSTRUCTIONS;
	}
	
	/**
	 * The help pages are read from local files, so network state changes are ignored.
	 */
	@Override
	protected void networkStateChanged(boolean wifiIsOn, boolean mobileIsOn) {}
}
