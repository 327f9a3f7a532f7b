/*
 * Sends one HTTP request to the server and captures the reply or an error code in a
 * WebServiceResponse, with no exceptions reaching the caller. getResponse first checks
 * connectivity, then opens the connection with the method from server info entry 8, adds Basic
 * authentication when entry 4 is set, writes the URL-encoded parameters as the body for POST and
 * reads the whole reply as one string. WebServiceRequest then checks the error list and parses the
 * string, storing the parsed array back into the same response object.
 */
package nl.evvilio.android.thuisarts.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nl.evvilio.android.thuisarts.util.WebserviceHelper;

import org.json.JSONArray;

class WebServiceRequestCall {

    // error types
    static final int EXCEPTION_IO = 0;
    /**
     * Codes stored in WebServiceResponse's error list; WebServiceRequest turns these first two
     * into exceptions.
     */
    static final int EXCEPTION_NO_NETWORK_AVAILABLE = 1;
    private static final int EXCEPTION_CONNECTION_TIMEOUT = 2;

    /**
     * On any failure the returned response holds an error code and no result string.
     */
    static WebServiceResponse getResponse(Context context, SparseArray<String> serverInfo, URL url, List<NameValuePair> params) {
        
        WebServiceResponse response = new WebServiceResponse();
        
        if (!isNetworkAvailable(context)) {
            // no point in sending the request, as there is no network available
            response.addError(EXCEPTION_NO_NETWORK_AVAILABLE);  
        } else {
            HttpURLConnection urlConnection = null; 
            try {            
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod(serverInfo.get(8));
                // Both the connect and the read phase give up after 5000 ms, surfacing as a
                // SocketTimeoutException.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput( true );
                
                if ( serverInfo.get(4) != null ) {
                    Log.d(WebServiceRequestCall.class.toString(), "Setting user credentials");
                    String whitelistUsername =serverInfo.get(4);
                    String whitelistPassword = serverInfo.get(5);
                    // NO_WRAP keeps Base64 from adding a line break, which would corrupt the
                    // header value; e.g. "user:pw" is encoded as one line after "Basic ".
                    String basicAuth = "Basic " + Base64.encodeToString((whitelistUsername + ":" + whitelistPassword).getBytes(), Base64.NO_WRAP);
                    urlConnection.setRequestProperty("Authorization", basicAuth);
                    urlConnection.setRequestProperty("User-Agent", "Thuisarts"); 
                }
                
                // write the request data
                String query = buildQuery(params);
                Log.d(WebServiceRequestCall.class.toString(), "Query is " + query);
                
                // Only a POST carries a body, and only when parameters were given.
                if ( serverInfo.get(8).equals("POST") && params != null ) {
                    OutputStream os = urlConnection.getOutputStream();
                    os.write( query.getBytes("UTF-8") );
                    os.flush();
                    os.close();       
                }
                
                // get response data
                response.setServerResponseCode();
                response.setResult(readStream(urlConnection.getInputStream()));
    
            } catch (SocketTimeoutException e) {
                response.addError(EXCEPTION_CONNECTION_TIMEOUT);
            } catch (UnsupportedEncodingException | ProtocolException e) {
                Log.e(WebServiceRequestCall.class.toString(), e.toString());
                e.printStackTrace();
                response.addError(EXCEPTION_IO);
            } catch (IOException e) {
                response.addError(EXCEPTION_IO);
            } finally {
                assert urlConnection != null;
                urlConnection.disconnect();
            }
        }
        return response;        
    }
    
    /**
     * Joins lines without separators, so "a\nb" comes back as "ab"; JSON parsing does not depend
     * on the line breaks.
     */
    private static String readStream(InputStream in) throws IOException {
        
        StringBuilder response = new StringBuilder();
        
        BufferedReader rd = new BufferedReader( new InputStreamReader(in) );
        String line;
        while ( (line = rd.readLine()) != null ) {
           response.append(line);
        }
        rd.close();
        
        return response.toString();
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        return (info != null && info.isConnected());
    }

    /**
     * Produces form encoding with escaped names and values, e.g. pairs (a,1) and (b,2) give
     * "a=1&b=2"; an empty list gives "".
     */
    private static String buildQuery(List<NameValuePair> params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {

            if (first)
                first = false;
            else
                result.append("&");
            result.append(WebserviceHelper.escape(pair.getName()));
            result.append("=");
            result.append(WebserviceHelper.escape(pair.getValue()));
        }

        return result.toString();
    }

    /**
     * Shared between the call and WebServiceRequest: this class fills the errors and the raw
     * string, and WebServiceRequest sets the parsed array.
     */
    static class WebServiceResponse {
        
        private List<Integer> mErrors = new ArrayList<Integer>();
        private String mResult;
        private JSONArray mResultJSON;

        List<Integer> getErrors() {
            return mErrors;
        }

        public String getResult() {
            return mResult;
        }

        void setServerResponseCode() {
        }

        public void setResult(String result) {
            this.mResult = result;
        }

        boolean hasErrors() {
            return !mErrors.isEmpty();
        }

        void addError(int errorCode) {
            mErrors.add(errorCode);
        }

        void setResultJSON(JSONArray resultJSON) {
            this.mResultJSON = resultJSON;
        }

        JSONArray getResultJSON() {
            return mResultJSON;
        }
    }
}
