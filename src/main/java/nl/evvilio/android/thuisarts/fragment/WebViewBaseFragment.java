package nl.evvilio.android.thuisarts.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import nl.evvilio.android.thuisarts.R;
import nl.evvilio.android.thuisarts.database.TextboxesDatabaseHelper;
import nl.evvilio.android.thuisarts.general.MainActivity;
import nl.evvilio.android.thuisarts.views.ObservableWebView;
import nl.evvilio.android.thuisarts.webservice.WebServiceRequest;

/**
 * Shows a page of html built by the subclass in an ObservableWebView. Links with the app's own
 * schemes open the matching page in MainActivity; web links go to the browser.
 */
public abstract class WebViewBaseFragment extends ConnectivityAwareFragment
{
	/**
	 * The pages link styles.css and iphone.css relative to this folder.
	 */
	private static final String BASE_URL = "file:///android_asset/";

	private static final String SCHEME_SITUATION = "sit:";
	private static final String SCHEME_SUBJECT = "ond:";
	private static final String SCHEME_NEWS = "nws:";

	/**
	 * The subject shown last by this fragment, set by SubjectWebFragment.
	 */
	protected Long mLastSubjectId;

	/**
	 * Null while the view does not exist.
	 */
	private ObservableWebView mWebView;

	/**
	 * The page handed to onHtmlCreated; null until then.
	 */
	private String mHtml;

	private boolean mFetching = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.webview_fragment, container, false);
		mWebView = (ObservableWebView) view.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new LinkHandlingWebViewClient());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The page is built for every new view, so the subclass also sets up again what goes
		// with it (such as the situation's spinner). A fetch that is still running hands its page
		// to onHtmlCreated, which loads it into this view.
		if (!isFetching())
		{
			createHtml();
		}
	}

	@Override
	public void onDestroyView()
	{
		mWebView = null;
		super.onDestroyView();
	}

	/**
	 * Builds the page and hands it to {@link #onHtmlCreated(String)}, at once or after a fetch.
	 * Called each time the view is created, unless a fetch is still running.
	 */
	protected void createHtml()
	{
		// Subclasses build the page. Nothing is shared yet.
	}

	/**
	 * Keeps the page and shows it. The view may be gone by now.
	 */
	protected void onHtmlCreated(String html)
	{
		mHtml = html;
		loadHtml(html);
	}

	public boolean hasHtml()
	{
		return mHtml != null;
	}

	private void loadHtml(String html)
	{
		if (mWebView != null)
		{
			mWebView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
		}
	}

	public WebView getWebView()
	{
		return mWebView;
	}

	/**
	 * Reads a file from the assets folder as UTF-8.
	 */
	protected String readLocalHtml(String assetName) throws IOException
	{
		InputStream in = getActivity().getAssets().open(assetName);
		Reader reader = new InputStreamReader(in, "UTF-8");
		try
		{
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1)
			{
				sb.append(buffer, 0, read);
			}
			return sb.toString();
		}
		finally
		{
			reader.close();
		}
	}

	protected void setFetching(boolean fetching)
	{
		mFetching = fetching;
	}

	public boolean isFetching()
	{
		return mFetching;
	}

	/**
	 * A read-aloud button for the page. It reads the page text with the speech synthesis of the
	 * web view, and hides itself where the web view has none.
	 */
	protected String getReadSpeakerButtonHTML()
	{
		return "<div class='readspeaker' id='readspeaker'>"
				+ "<a href='#' onclick=\"if (window.speechSynthesis) { speechSynthesis.cancel(); "
				+ "var u = new SpeechSynthesisUtterance(document.body.innerText); u.lang = 'nl-NL'; "
				+ "speechSynthesis.speak(u); } return false;\">Voorlezen</a></div>"
				+ "<script>if (!window.speechSynthesis) "
				+ "document.getElementById('readspeaker').style.display = 'none';</script>";
	}

	/**
	 * Shows a message when the result holds an error: no connection when the request found no
	 * network, or else a general error. The page is not kept, so it is built again later.
	 *
	 * @return true when the result holds an error
	 */
	protected boolean respondToError(TextboxesDatabaseHelper.WebtaskBaseResult result)
	{
		if (!result.hasError())
		{
			return false;
		}
		Log.e(getClass().toString(), "Fetching the page failed.", result.error);
		if (!isAdded())
		{
			return true;
		}

		boolean noConnection = result.error instanceof WebServiceRequest.NoNetworkException
				|| !isConnected();
		String message = getString(noConnection ? R.string.no_connection : R.string.error_occurred);

		if (mWebView != null)
		{
			loadHtml("<html><head><link rel='stylesheet' type='text/css' href='styles.css' />"
					+ "<link rel='stylesheet' type='text/css' href='iphone.css' /></head>"
					+ "<body><p class='message'>" + TextUtils.htmlEncode(message) + "</p></body></html>");
		}
		else
		{
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/**
	 * Pages built from local data need nothing here. Subclasses that fetch override this.
	 */
	@Override
	protected void networkStateChanged(boolean wifiIsOn, boolean mobileIsOn)
	{
	}

	private class LinkHandlingWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url == null)
			{
				return false;
			}
			// Links may come in after the fragment has left its activity; they are then dropped.
			if (url.startsWith(SCHEME_SITUATION) || url.startsWith(SCHEME_SUBJECT)
					|| url.startsWith(SCHEME_NEWS))
			{
				if (isAdded())
				{
					openAppLink(url);
				}
				return true;
			}
			if (url.startsWith("http://") || url.startsWith("https://"))
			{
				if (isAdded())
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (ActivityNotFoundException e)
					{
						Log.w(getClass().toString(), "No app to open '" + url + "'.");
					}
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Example: 'sit:5' shows situation 5, 'ond:3' subject 3 and 'nws:42' news item 42.
	 */
	private void openAppLink(String url)
	{
		MainActivity activity = (MainActivity) getActivity();
		long id;
		try
		{
			id = Long.parseLong(url.substring(4).trim());
		}
		catch (NumberFormatException e)
		{
			Log.w(getClass().toString(), "Link '" + url + "' holds no valid id.");
			return;
		}
		if (url.startsWith(SCHEME_SITUATION))
		{
			activity.showSituationWebView(id);
		}
		else if (url.startsWith(SCHEME_SUBJECT))
		{
			activity.showSubjectWebView(id);
		}
		else
		{
			activity.showNewsWebView(id);
		}
	}
}
