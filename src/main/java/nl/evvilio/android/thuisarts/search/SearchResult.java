package nl.evvilio.android.thuisarts.search;

import android.support.annotation.NonNull;

/**
 * Represents a search result.
 */
public class SearchResult implements Comparable<SearchResult> {
    private String mTitle;
    private long mRecordId;
    private String mTableType;
    
    /**
     * Hash code computed at construction, shown by toString.
     */
    private int mHashCode;

    public SearchResult(String title, Long id, String tableType) {
        this.mTitle = title;
        // A null id throws a NullPointerException when it is unboxed into the long field.
        this.mRecordId = id;
        this.mTableType = tableType;
        // This has to stay after the field assignments, since hashCode() reads mRecordId and
        // mTableType.
        mHashCode = hashCode();
    }

    /**
     * Whether this search result is the same as another one. Compares the record id, the table type and the title.
     */
    @Override
    public boolean equals(Object o) {
        // An object of another type, or null, makes this throw instead of returning false.
        if (!(o instanceof SearchResult))
            throw new IllegalArgumentException("Can only compare SearchResult objects with instances of same class"); 
        SearchResult other = (SearchResult)o;
        return (other.getRecordId() == mRecordId && other.getTableType().equals(mTableType) && other.getTitle().equals(mTitle));
    }
    
    @Override
    public int hashCode() {
        // The title is left out of the hash, which still agrees with equals, since equals also
        // compares id and type. Ids outside the int range throw here.
        return (31 * (217 + safeLongToInt(mRecordId)) + mTableType.hashCode());
    }

    /* Getters */
    public String getTitle() {
        return mTitle;
    }

    public long getRecordId() {
        return mRecordId;
    }

    public String getTableType() {
        return mTableType;
    }
    
    private static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    /**
     * Compares this search result to another. Takes the title into account so SearchResult objects can be sorted properly. 
     * Identical search terms can be distinguished because they will have a different category (that determines their sorting).
     * The suggestion list thus is ordered by category first, and then alphabetically by title.
     */
    
    @Override
    public int compareTo(@NonNull SearchResult another) {
        // A type that differs and is not ONDERWERP always sorts after the other result.
        if (!getTableType().equals(another.getTableType())) {
            // Subjects come before the other types
            return getTableType().equals("ONDERWERP") ? -1 : 1;
        } else {
            return getTitle().compareTo((another.getTitle()));
        }
    }
    
    @Override
    public String toString() {
        return "<" + String.valueOf(mRecordId) + ":" + mTableType + ":" +  mHashCode  + ">";
    }
}
