package nl.evvilio.android.thuisarts.webservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.net.MalformedURLException;
import java.util.List;

import nl.evvilio.android.thuisarts.general.GlobalAppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that maps each API task to a signed WebServiceRequest.
 */
public class Webservice {
    
    private Context mContext;
    /**
     * Static and reassigned from GlobalAppSettings whenever the singleton is created.
     */
    private static SparseArray<String> mServerInfo;

    // singleton
    @SuppressLint("StaticFieldLeak")
    private static Webservice mWebservice;
    
    /**
     * Only the context of the first call is used; later contexts are ignored.
     */
    public static Webservice getInstance(Context context) {
        if (mWebservice == null) {
            mWebservice = new Webservice(context);
        }
        return mWebservice;
    }
    
    private Webservice(Context context) {
        mServerInfo = GlobalAppSettings.getServerConnectInfo();
        mContext = context.getApplicationContext();  // get global application context (used if this may last long; prevents activity going out of scope)
    }               
    
    public JSONObject getModifiedSubjectAndSituations( long since) throws MalformedURLException, WebServiceRequest.NoNetworkException, WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        WebServiceRequest request = new WebServiceRequest(mContext, mServerInfo, "v1.getModifiedSubjectsAndSituations");
        
        request.addParameter("since", String.valueOf(since));
        
        JSONArray jsonArray = doRequest(request);
        
        JSONObject json = null;
        try {
            // An empty result array, or a first element that is not an object, makes this return
            // null.
            json = jsonArray.getJSONObject(0);
        } catch (JSONException e) {
            // ignore, we return json (which will get value null in this case)
        }
        return json;
    }
   
    
    public JSONObject retrieveTekstblokkenForSituationByNid( long nid) throws MalformedURLException, WebServiceRequest.NoNetworkException, WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
               
        WebServiceRequest request = new WebServiceRequest(mContext, mServerInfo, "v1.getSituationTextboxes");
        
        request.addParameter("nid", String.valueOf(nid));
              
        JSONArray jsonArray= doRequest(request);
        
        JSONObject json = null;
        try {
            json = jsonArray.getJSONObject(0);  // if Thuisarts does not return any error, it will put the result data of a position zero JSON array
        } catch (JSONException e) {
            // ignore, we return json (which will get value null in this case)
        }
        return json;
    }  
    
    public JSONObject getSubjects( List<Long> nids) throws MalformedURLException, WebServiceRequest.NoNetworkException, WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        
        WebServiceRequest request = new WebServiceRequest(mContext, mServerInfo, "v1.getSubjects");
        
        request.addParameter("nids", concatenateAsArrayString(nids));
        
        JSONArray jsonArray = doRequest(request);
        
        JSONObject json = null;
        try {
            json = jsonArray.getJSONObject(0);  // if Thuisarts does not return any error, it will put the result data of a position zero JSON array
        } catch (JSONException e) {
            // ignore, we return json (which will get value null in this case)
        }
        return json;
    }  

    public JSONObject getSituations( List<Long> nids) throws MalformedURLException, WebServiceRequest.NoNetworkException, WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        
        WebServiceRequest request = new WebServiceRequest(mContext, mServerInfo, "v1.getSituations");
        
        request.addParameter("nids", concatenateAsArrayString(nids));
        
        JSONArray jsonArray = doRequest(request);
        
        JSONObject json = null;
        try {
            json = jsonArray.getJSONObject(0);  // if Thuisarts does not return any error, it will put the result data of a position zero JSON array
        } catch (JSONException e) {
            // ignore, we return json (which will get value null in this case)
        }
        return json;
    }  
    
    public JSONArray getNews( Long since) throws MalformedURLException, WebServiceRequest.NoNetworkException, WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        
        WebServiceRequest request = new WebServiceRequest(mContext, mServerInfo, "v1.getNews");
        
        // A null since is sent as the text "null", since String.valueOf takes the Object overload
        // for a Long.
        request.addParameter("since", String.valueOf(since));
          
        // Returns the whole array, so several news items or none can come back.
        return doRequest(request);
    }    
    
    public JSONObject getNewsItem( Long nid) throws MalformedURLException, WebServiceRequest.NoNetworkException, WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        
        WebServiceRequest request = new WebServiceRequest(mContext, mServerInfo, "v1.getNewsItem");
        
            // A null nid is sent as the text "null".
            request.addParameter("nid", String.valueOf(nid));
              
        JSONArray jsonArray = doRequest(request);
        
        JSONObject json = null;
        try {
            json = jsonArray.getJSONObject(0);
        } catch (JSONException e) {
            // ignore, we return json (which will get value null in this case)
        }
        return json;
    }

    public JSONObject doSearch(String word, int offset) throws MalformedURLException, WebServiceRequest.NoNetworkException, WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        
        WebServiceRequest request = new WebServiceRequest(mContext, mServerInfo, "v1.search");
        
        request.addParameter("keyword", word);
        // E.g. offsets 0, 15 and 30 fetch the first three pages of the fixed limit of 15.
        request.addParameter("offset", String.valueOf(offset)); // search is paged by using offset and batches of limit hits
        request.addParameter("limit", String.valueOf(15));
        
        JSONArray jsonArray = doRequest(request);
        
        JSONObject json = null;
        try {
            json = jsonArray.getJSONObject(0);  // if Thuisarts does not return any error, it will put the result data of a position zero JSON array
        } catch (JSONException e) {
            // ignore, we return json (which will get value null in this case)
        }
        return json;
    }

    /**
     * Runs the request and returns the parsed "#data" as an array; single objects arrive wrapped
     * in a one-element array.
     */
    private JSONArray doRequest(WebServiceRequest request) throws MalformedURLException, WebServiceRequest.NoNetworkException,
            WebServiceRequest.ParameterCreateException, WebServiceRequest.WebRequestFailedException, WebServiceRequest.UnexpectedResponseException, WebServiceRequest.ParameterValidityException {
        request.execute();
        JSONArray json = request.getWebserviceResponse().getResultJSON();        
        Log.d(this.getClass().toString(), json.toString());
        return json;
    }

    /**
     * Formats ids as a JSON-like list, e.g. [3, 7] gives "[3,7]" and an empty list gives "[]".
     */
    private String concatenateAsArrayString(List<Long> list) {
        StringBuilder builder =new StringBuilder();
        builder.append("[");
        for ( int i = 0; i < list.size(); i++ ) {
            builder.append(String.valueOf(list.get(i)));
            if ( i < list.size() - 1 ) {
               builder.append(",");
            }
        }
        builder.append("]");
        return builder.toString();
    }
    
}
