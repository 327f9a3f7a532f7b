/*
 * Builds a signed request for one named server task, sends it through WebServiceRequestCall and
 * turns the JSON reply into a JSON array. Callers create it with a task name, add parameters with
 * addParameter, call execute, then read the result through getWebserviceResponse. Each attempt in
 * execute rebuilds the parameter list, adding a timestamp shifted by the stored server time
 * difference, a random nonce and an HMAC-SHA256 hash over them keyed with server info entry 11.
 * Network and I/O errors become the nested exception types, and a reply without "#error" false and
 * usable "#data" raises UnexpectedResponseException.
 */
package nl.evvilio.android.thuisarts.webservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nl.evvilio.android.thuisarts.general.AppLogic;
import nl.evvilio.android.thuisarts.util.WebserviceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceRequest {
    
    private Context mContext;
    /**
     * Caller parameters in the order addParameter received them; execute copies them into a new
     * list on every attempt, so the signing parameters are never stored here.
     */
    private List<NameValuePair> mParams = new ArrayList<NameValuePair>();
    private String mTaskName;
    /**
     * Holds the latest response; it is null until execute has made a call, so
     * getWebserviceResponse is only useful afterwards.
     */
    private WebServiceRequestCall.WebServiceResponse mResponse; 
    private long mTimeDiff;  // the time difference in milliseconds relative to the Thuisarts server
    /**
     * Loop counter for execute: starting at 2, at most two attempts are made when the first one
     * ends in an error that is not turned into an exception.
     */
    private int mNumRetries = 2;
    private SparseArray<String> mServerInfo;
    
    
    /**
     * Reads the stored server time difference once, so every attempt of this request signs with
     * that offset.
     */
    WebServiceRequest(Context context , SparseArray<String> serverInfo, String taskName) {
        mServerInfo = serverInfo;
        mTaskName = taskName;
        mContext = context;
        mTimeDiff = AppLogic.getServerTimeDiff(context);
    }


    void execute() throws ParameterCreateException, MalformedURLException, NoNetworkException, WebRequestFailedException, UnexpectedResponseException, ParameterValidityException {
        
        // Server info entry 0 is the endpoint address; a malformed value throws before any network
        // work.
        URL url = new URL(mServerInfo.get(0));
                
        while ( mNumRetries > 0 ) {
            // Rebuilt on every pass so each attempt carries a fresh timestamp, nonce and hash.
            List<NameValuePair> params = getParams(mParams);  // this WILL be blocking
            mResponse = WebServiceRequestCall.getResponse(mContext, mServerInfo, url, params);
            if ( mResponse.hasErrors() ) {
                // Only the first error code is examined. A connection timeout (code 2) matches
                // neither branch, so the loop simply tries again.
                int errorCode = mResponse.getErrors().get(0);
                if ( errorCode == WebServiceRequestCall.EXCEPTION_NO_NETWORK_AVAILABLE ) {
                    throw new NoNetworkException();
                } else if ( errorCode == WebServiceRequestCall.EXCEPTION_IO ) {
                    throw new WebRequestFailedException();
                }   
            } else {
                interpretServerResponse(mResponse);  // throws on a bad Thuisarts response
                if ( mResponse.hasErrors() ) {
                    mTimeDiff = getNewTimeDiffFromResult();  // timestamp problem, so we need to recalculate us with a time difference
                    AppLogic.setServerTimeDiff(mContext, mTimeDiff);
                    mNumRetries ++;  // force a retry in the loop
                } else {
                    // Zero followed by the decrement below gives -1, which ends the loop.
                    mNumRetries = 0; // stop retrying
                }                
            }
            mNumRetries --;            
        }
    
    }
    
    /**
     * Expects a JSON object with "#error" false. "#data" may be an object, wrapped here as a
     * one-element array, or an array, which may be empty and is used as is. Null or other "#data",
     * a field missing or of another type, a false "#error" check failing, or a bare array all
     * throw.
     */
    private void interpretServerResponse(WebServiceRequestCall.WebServiceResponse response) throws UnexpectedResponseException, ParameterValidityException {
        
        boolean hasError = false;
        String responseString = response.getResult();
        
        if ( WebserviceHelper.isValidJSONObject(responseString) ) {
            try {
                JSONObject obj = new JSONObject(responseString);
                // A missing "#error" or a true "#error" at the top level goes straight to the
                // bad-response path.
                if ( ( obj.has("#error") && obj.getBoolean("#error") == false ) ) {
                    if (obj.isNull("#data")) {
                        hasError = true;
                    } else if ( WebserviceHelper.isValidJSONObject(obj.getString("#data")) ) {
                        JSONObject dataObj = obj.getJSONObject("#data");
                        // a single result object
                        if ( !dataObj.isNull("#error") && dataObj.getBoolean("#error") ) {
                            // these two errors are only logged, any other error is fatal
                            String error = obj.getString("#message");
                            // The message is read from the outer object, not from "#data"; these
                            // two texts leave hasError false, so no exception follows.
                            if ( error.equals("Invalid API key.") || error.equals("Token has been used previously for a request. Re-try with another nonce key.") ) {
                                Log.d(this.getClass().toString(), "Call was ok, but no results obtained from server. Going for a retry!!!!\n" + responseString );
                            } else {
                                hasError = true;                                
                            }
                        } else {
                            JSONArray dataArray = new JSONArray();
                            // Wrapping the single object keeps the result shape uniform, so
                            // callers can always read index 0 of the array.
                            dataArray.put(dataObj);  // the JSONArray with the one object contained
                            mResponse.setResultJSON(dataArray);
                        }
                    } else if ( WebserviceHelper.isValidJSONArray(obj.getString("#data")) ) {  // there may be zero or more members in the data (JSON) array
                        JSONArray dataArray = obj.getJSONArray("#data");
                        mResponse.setResultJSON(dataArray);
                    } else {
                        hasError = true;
                    }
                } else {
                  hasError = true;
                }
            } catch (JSONException e) {
                // a field missing or of another type is a bad response
                hasError = true;
            }                  
            // Every failure inside the object branch ends here, after logging the raw reply.
            if ( hasError ) {
                Log.e(this.getClass().toString(), "Bad response (" + responseString + ")");
                throw new UnexpectedResponseException("With response " + responseString);
            }
        } else if ( WebserviceHelper.isValidJSONArray(responseString) ) {
            // a bare JSON array is not an expected response
            throw new UnexpectedResponseException("With response " + responseString);
        } else {
            Log.e(this.getClass().toString(), "Invalid JSON data (" + responseString + ")" );
            throw new UnexpectedResponseException("With response " + responseString);
        } 
    }
    
    /**
     * Returns the server_timestamp field of the single result object as is, or 0 when the array
     * does not hold exactly one object, the field is null or missing, or parsing fails.
     */
    private long getNewTimeDiffFromResult() {
        JSONArray arr = mResponse.getResultJSON();
        JSONObject obj;
        try {
            if ( arr.length() == 1 && arr.get(0) instanceof JSONObject ) {
                obj = arr.getJSONObject(0); 
                if ( !obj.isNull("server_timestamp") ) {
                    return obj.getLong("server_timestamp");       
                }
            }            
        } catch (JSONException e) {
            // ignore and return 0 next
        }
        return 0;
    }

    /**
     * Copies the caller parameters, then appends the signing parameters: method, both timestamps,
     * nonce, domain name and hash.
     */
    private List<NameValuePair> getParams(final List<NameValuePair> params) throws ParameterCreateException {
        
        final List<NameValuePair> paramsFinal = new ArrayList<NameValuePair>();
        
        if ( params != null) {
            for ( NameValuePair param : params ) {
                paramsFinal.add(param);
            }    
        }
        
        Thread thread = new Thread(new Runnable() {
              @SuppressLint("DefaultLocale")
            public void run(){
                  try {
                      // Local clock plus the stored offset, e.g. 1000000 ms local with an offset
                      // of -500 gives 999500.
                      long timestamp  = Calendar.getInstance().getTimeInMillis() + mTimeDiff;
                      String domainName = "ios.thuisarts.app";
                      int nonce = createNonce();
                      String salt = mServerInfo.get(11);
                      // Fields joined with semicolons, e.g. timestamp 999500, nonce 42 and task
                      // "v1.getNews" give "999500;ios.thuisarts.app;42;v1.getNews"; the server
                      // must join them in the same order to check the hash.
                      String paramData = String.valueOf(timestamp)   + ";" + domainName   + ";" + String.valueOf(nonce)   + ";" + mTaskName;
                      String hash = createHmacSHA256Hash( salt, paramData);
                      // The hex string comes out upper case from bytesToHex and is sent in lower
                      // case.
                      hash = hash.toLowerCase(Locale.getDefault());
                      // now construct the parameter names
    
                      paramsFinal.add(new NameValuePair("method", WebserviceHelper.escape(mTaskName)));
                      paramsFinal.add(new NameValuePair("domain_time_stamp", String.valueOf(timestamp)));
                      paramsFinal.add(new NameValuePair("timestamp", String.valueOf(timestamp)));
                      paramsFinal.add(new NameValuePair("nonce", String.valueOf(nonce)));
                      paramsFinal.add(new NameValuePair("domain_name", domainName));
                      paramsFinal.add(new NameValuePair("hash" , hash));
                      
                  } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                      //  paramsFinal will not be valid
                  }
              }
          });  
        // Calling run instead of start executes the body on the current thread, so paramsFinal is
        // complete when it is returned.
        thread.run();
        return paramsFinal;
        
    }

    // add a parameter for the web request (before calling execute)
    void addParameter(String key, String value) {
        mParams.add(new NameValuePair(key, value));
    }    
  
    private int createNonce() {        
        Random r = new Random();  // not cryptographically secure, no check on collisions here
        // Yields a value from 0 up to Integer.MAX_VALUE - 1, never negative.
        return r.nextInt(Integer.MAX_VALUE);
    } 
           
    private String createHmacSHA256Hash(String saltData, String paramData) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac sha256 = Mac.getInstance("HmacSHA256");
        // The key and message bytes use the platform default charset.
        sha256.init(new SecretKeySpec(saltData.getBytes(), "HmacSHA256"));  
        byte[] bytes = sha256.doFinal(paramData.getBytes());
        return bytesToHex(bytes);
    }   
            
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray(); // create a hex string form bytes
    /**
     * Two characters per byte, so a 32-byte HMAC-SHA256 result becomes 64 hex characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0..255, e.g. byte -85 becomes 171 (0xAB), which
            // yields 'A' from the high nibble 10 and 'B' from the low nibble 11.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    WebServiceRequestCall.WebServiceResponse getWebserviceResponse() {
        return mResponse;
    }
 
    /**
     * As a non-static inner class, each instance is tied to the WebServiceRequest that creates it.
     */
    public class UnexpectedResponseException extends Exception {
        private static final long serialVersionUID = 1L;

        UnexpectedResponseException(String message) {
            super(message);
        }
    }
    
    public class ParameterValidityException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParameterValidityException(String message) {
            super(message);
        }
    }
    
    public class NoNetworkException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public class WebRequestFailedException extends Exception {
        private static final long serialVersionUID = 1L;
    }
    
    public class ParameterCreateException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParameterCreateException(String message) {
            super(message);
        }
    }
    
}
