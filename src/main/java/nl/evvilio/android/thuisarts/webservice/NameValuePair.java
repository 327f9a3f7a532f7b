package nl.evvilio.android.thuisarts.webservice;

/**
 * One request parameter: a name and its value, sent in the form body.
 */
public class NameValuePair {
    private final String mName;
    private final String mValue;

    public NameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
