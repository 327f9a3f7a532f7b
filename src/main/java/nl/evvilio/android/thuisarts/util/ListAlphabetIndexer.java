package nl.evvilio.android.thuisarts.util;

import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indexer of alphabets in a list of objects which can only handle single characters.
 * The sections are the first characters of the objects' string forms.
 */
public class ListAlphabetIndexer<T> implements SectionIndexer {

    private Map<String, Integer> mSectionIndexLookup = new HashMap<>();
    private List<T> mDataObjects;    // Data objects to handle

    // Section properties
    private String[] mAlphabetArray;
    private int mAlphabetLength;

    // Position in list properties
    private SparseIntArray mAlphaMap;
    private Collator mCollator;


    /**
     * New indexer for lists consisting of java.lang.Object instances (typically Strings)
     *
     * @param dataObjects Objects to index
     * @param alphabet    Alphabet
     */
    public ListAlphabetIndexer(List<T> dataObjects, CharSequence alphabet) {

        this.mDataObjects = dataObjects;
        // Every object's toString must be non-empty, since filterAlphabet reads its first
        // character. Sections keep the alphabet's order but include only letters that start at
        // least one object, matched exactly, case included.
        this.mAlphabetArray = filterAlphabet(dataObjects, alphabet);

        this.mAlphabetLength = mAlphabetArray.length;

        // Make map for row numbers per available symbol
        for (int i = 0; i < mAlphabetArray.length; i++) {
            mSectionIndexLookup.put(mAlphabetArray[i], i);
        }

        this.mAlphaMap = new SparseIntArray(this.mAlphabetLength);
        this.mCollator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so "a", "A" and "á" compare as the same
        // section.
        this.mCollator.setStrength(Collator.PRIMARY);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetArray;
    }

    public void setList(List<T> dataObjects) {
        this.mDataObjects = dataObjects;
        // Only the position cache is reset; the sections stay those built from the constructor's
        // list.
        mAlphaMap.clear();

    }

    /**
     * Compares the first letter of word with the given letter.
     *
     * @param word   The word whose first letter is compared.
     * @param letter The letter to compare with.
     * @return Negative if the first letter sorts before the given letter, positive if after, 0 if they are the same.
     */
    private int compare(String word, String letter) {
        // An empty string is compared as a space.
        String firstLetter = (word.length() == 0) ? " " : word.substring(0, 1);
        return mCollator.compare(firstLetter, letter);
    }


    @Override
    public int getPositionForSection(int sectionIndex) {
        SparseIntArray alphaMap = mAlphaMap;
        List<T> dataObjects = this.mDataObjects;

        if (dataObjects == null || mAlphabetArray == null || dataObjects.size() == 0) {
            return 0;
        }

        // Section 0 always maps to position 0, and an index past the end is clamped to the last
        // section.
        if (sectionIndex > 0) {
            // Make sure the numeric section is mapped correctly to A-Z
            if (sectionIndex >= mAlphabetLength) {
                sectionIndex = mAlphabetLength - 1;
            }

            int count = dataObjects.size();
            int start = 0;
            int end = count;
            String targetLetter = mAlphabetArray[sectionIndex];

            int targetLetterChar = targetLetter.charAt(0);
            // Positions found earlier are cached per letter until setList clears them.
            int pos = alphaMap.get(targetLetterChar, Integer.MIN_VALUE);

            if (Integer.MIN_VALUE != pos) {
                if (pos < 0) {
                    pos = -pos;
                    end = pos;
                } else {
                    return pos;
                }
            }

            if (sectionIndex > 0) {
                int prevLetterChar = mAlphabetArray[sectionIndex - 1].charAt(0);
                int prevLetterPos = alphaMap.get(prevLetterChar, Integer.MIN_VALUE);
                if (prevLetterPos != Integer.MIN_VALUE) {
                    // The previous section's cached position serves as a lower bound, which
                    // assumes the list is sorted by first letter under the collator.
                    start = Math.abs(prevLetterPos);
                }
            }

            // This is a binary search for the first item whose first letter equals the target, or
            // the insertion point if none does. For example, [Arm, Been, Buik, Hoofd] with
            // sections A, B, H gives 1 for B.
            int pivot = (start + end) / 2;

            while (pivot < end) {
                String curName = dataObjects.get(pivot).toString();
                if (curName != null) {
                    int diff = compare(curName, targetLetter);
                    if (diff != 0) {
                        if (diff < 0) {
                            start = pivot + 1;
                            if (start >= count) {
                                pivot = count;
                                break;
                            }
                        } else {
                            end = pivot;
                        }
                    } else {
                        // Looks like we found our letter, continue to get the first one we can find
                        if (start == pivot) {
                            break;
                        }
                        end = pivot;
                    }
                    pivot = (start + end) / 2;
                } else if (pivot == 0) {
                    break;
                } else {
                    pivot--;
                }
            }
            alphaMap.put(targetLetterChar, pivot);
            return pivot;
        } else {
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        String curName = mDataObjects.get(position).toString();
        // This is a linear scan, and a first letter that matches no section yields 0.
        for (int sectionIndex = 0; sectionIndex < mAlphabetLength; sectionIndex++) {
            String letter = mAlphabetArray[sectionIndex];
            if (compare(curName, letter) == 0) {
                return sectionIndex;
            }
        }

        return 0; // We couldn't find the position for the section name, return default
    }


    public int getPositionForSectionName(String sectionName) {
        // sectionName must be one of getSections(), because an unknown name unboxes null and
        // throws NullPointerException. Check with sectionIsEmpty first.
        return getPositionForSection(mSectionIndexLookup.get(sectionName));

    }

    /**
     * Filters the alphabet characters to contain only those used in the object list
     *
     * @param objects  Objects to check
     * @param alphabet Initial alphabet
     * @return A new alphabet
     */
    private String[] filterAlphabet(List<T> objects, CharSequence alphabet) {
        Set<Character> letters = new HashSet<>();

        // First make alphabet of objects
        for (T object : objects) {
            letters.add(object.toString().charAt(0));
        }

        List<String> newAlphabet = new ArrayList<>();
        // Then filter alphabet
        for (int i = 0; i < alphabet.length(); i++) {
            Character c = alphabet.charAt(i);
            // Check if objects contain this character
            if (letters.contains(c)) {
                newAlphabet.add(Character.toString(c));
            }
        }

        return newAlphabet.toArray(new String[newAlphabet.size()]);
    }

    public boolean sectionIsEmpty(String sectionName) {
        return !mSectionIndexLookup.containsKey(sectionName);
    }
}
