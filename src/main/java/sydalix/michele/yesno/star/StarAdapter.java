/*
 * Renders each StarRecord as one list row by reusing or inflating the row layout, then filling in
 * a star icon, the insert date and the description. The selected row is read from the parent
 * view's tag, which holds that row's index as text. That row gets the selected colors and every
 * other row gets the normal colors; with no tag, all rows use the normal colors. The icon is found
 * by name among the drawable resources, so a record's star type must match a drawable's name.
 */
package sydalix.michele.yesno.star;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import sydalix.michele.yesno.R;
import sydalix.michele.yesno.db.StarRecord;

public class StarAdapter extends ArrayAdapter<StarRecord> {
	private Context context;
	private int layoutResourceId;
	/**
	 * This is the same list handed to ArrayAdapter, and getView indexes it directly by position.
	 */
	private List<StarRecord> items;

	public StarAdapter(Context context, int layoutResourceId,
			List<StarRecord> items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout.LayoutParams lpFrame = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpFrame.setMargins(0, 2, 0, 0);

		LinearLayout.LayoutParams lpFrameTextView = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpFrameTextView.setMargins(5, 6, 5, 4);

		// The list passes in a recycled row when it has one, so the layout is inflated only when
		// there is nothing to reuse.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResourceId, null);
		}

		// These lookups also run on recycled rows, so every one of these ids must exist in the
		// layout passed to the constructor.
		ImageView imgStar = (ImageView) convertView
				.findViewById(R.id.imgStar);
		TextView txtInsert = (TextView) convertView
				.findViewById(R.id.textViewInsert);
		TextView txtDescription = (TextView) convertView
				.findViewById(R.id.textViewDescription);
		TextView txtInsertInvisible = (TextView) convertView
				.findViewById(R.id.textViewInsertInvisible);
		View ll1 = convertView.findViewById(R.id.ll1);
		View ll2 = convertView.findViewById(R.id.ll2);

		StarRecord star = items.get(position);
		// the parent's tag holds the index of the selected row, if any
		int row_selected = -1;
		if (parent.getTag() != null)
			row_selected = Integer.parseInt(parent.getTag().toString());

		if (star != null) {
			// getIdentifier returns 0 when no drawable has the star type's name.
			imgStar.setImageResource(context.getResources().getIdentifier(
					items.get(position).getStarType(), "drawable",
					context.getPackageName()));

			try {
				// A record's date is shown as year-month-day with zero padding, for example
				// "2014-01-01".
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String sInsertDate = df.format(items.get(position).getInsertDate());
				txtInsert.setText(sInsertDate);
				txtInsert.setFocusable(false);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			txtDescription.setText(items.get(position).getDescription());
			// Both branches set every color because rows are recycled. A view last drawn as the
			// selected row would otherwise keep its highlight when it is reused at another
			// position.
			if (row_selected >= 0 && position == row_selected) {
				txtInsertInvisible.setBackgroundColor(getContext().getResources()
						.getColor(R.color.cell_row_list_background_selected));
				ll1.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background_selected));
				ll2.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background_selected));
				imgStar.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background_selected));
				txtInsert.setTextColor(getContext().getResources().getColor(
						R.color.text_cell_row_list_selected));
				txtInsert.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background_selected));
				txtDescription.setTextColor(getContext().getResources().getColor(
						R.color.text_cell_row_list_selected));
				txtDescription.setBackgroundColor(getContext().getResources()
						.getColor(R.color.cell_row_list_background_selected));
			} else {
				txtInsertInvisible.setBackgroundColor(getContext().getResources()
						.getColor(R.color.cell_row_list_background));
				ll1.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background));
				ll2.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background));
				imgStar.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background));
				txtInsert.setTextColor(getContext().getResources().getColor(
						R.color.text_cell_row_list));
				txtInsert.setBackgroundColor(getContext().getResources().getColor(
						R.color.cell_row_list_background));
				txtDescription.setTextColor(getContext().getResources().getColor(
						R.color.text_cell_row_list));
				txtDescription.setBackgroundColor(getContext().getResources()
						.getColor(R.color.cell_row_list_background));
			}
		}
		return convertView;
	}
}
