/*
 * Builds a table of tappable letter cells A to Z from layout attributes and passes the text of a
 * tapped cell to a registered listener. The XML constructor reads the column count and cell
 * layout, inflates one TextView per cell row by row, and gives each letter cell its alphabet index
 * as view id. setInactiveButtons relies on those ids to find, disable and recolor cells by letter.
 * The context-only constructor adds no cells.
 */
package nl.evvilio.android.thuisarts.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import nl.evvilio.android.thuisarts.R;

public class AlphabetTable extends TableLayout implements View.OnClickListener {
	
	public static final String[] alphabet = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
	private OnLetterClickedListener mListener;
	
	public AlphabetTable(Context context) {
		super(context);
	}
	
	public AlphabetTable(Context context, AttributeSet attrs) {
		super(context, attrs);

		int elementLayoutId;
		int numCol;

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.NHGViews, 0, 0 );
		try {
			elementLayoutId = a.getResourceId(
					R.styleable.NHGViews_resourceLayoutId, R.layout.alphabet_square);
			// -1 marks a missing numCol attribute so the check below can reject it.
			numCol = a.getInt(R.styleable.NHGViews_numCol, -1);
		} finally {
			a.recycle();
		}

		if (numCol == -1) {
			throw new IllegalStateException(
					"Attribute 'numCol' must be set in the layout xml for the AlphabetTable.");
		}

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		int currentLetterIndex = 0;
		// Rows are rounded up: with 26 letters and numCol 4, 26/4 = 6.5 gives 7 rows and 28 cells,
		// the last two hidden.
		int nRow = Double.valueOf(Math.ceil((double) alphabet.length/(double) numCol)).intValue();

		for(int iRow = 0; iRow < nRow; iRow++) {
			TableRow row = new TableRow(getContext());
			row.setLayoutParams(rowParams);

			for (int iCol = 0; iCol < numCol; iCol++) {
				View view = inflater.inflate(elementLayoutId, row, false);

				if (! (view instanceof TextView)) {
					throw new IllegalStateException(
							"The view resource indicated by attribute " +
									"'resourceLayoutId' bust be of class TextView.");
				}

				TextView cell = (TextView) view;
				if(currentLetterIndex < alphabet.length) {
					cell.setText(alphabet[currentLetterIndex]);
					// Ids run from 0 for A to 25 for Z, matching the indexes getIndexForLetter
					// returns.
					cell.setId(currentLetterIndex);
					cell.setOnClickListener(this);
				} else {
					// INVISIBLE rather than GONE, so padding cells still take up space and keep
					// the columns aligned.
					cell.setVisibility(View.INVISIBLE);
				}

				row.addView(cell);
				currentLetterIndex++;
			}
			addView(row);
		}
	}
	
	public void setListener(OnLetterClickedListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		TextView view = (TextView) v;

		if(mListener != null) {
			mListener.onLetterClicked(view.getText().toString());
		}
	}

	public void setInactiveButtons(List<String> letters, int color) {
		for(String letter : letters) {
			int index = this.getIndexForLetter(letter);
			// getIndexForLetter returns alphabet.length for a letter not in the table, so such
			// entries are skipped.
			if(index < alphabet.length) {
				TextView v = (TextView) this.findViewById(index);
				v.setEnabled(false);
				v.setTextColor(color);
			}
		}
	}

	private int getIndexForLetter(String letter) {
		for(int i = 0; i < alphabet.length; i++) {
			if(alphabet[i].equals(letter)) {
				return i;
			}
		}
		return alphabet.length;
	}

	public interface OnLetterClickedListener {
		public void onLetterClicked(String letter);
	}
}
