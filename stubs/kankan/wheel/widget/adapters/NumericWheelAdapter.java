package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Small replacement for the kankan wheel library (no registry serves it): the numbers min..max,
 * item i shown as String.format(format, min + i) in a TextView inflated from the item layout.
 */
public class NumericWheelAdapter {
	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;
	private int itemResource;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public CharSequence getItemText(int index) {
		return String.format(format, minValue + index);
	}

	public TextView getItem(int index, ViewGroup parent) {
		TextView view = itemResource != 0
				? (TextView) LayoutInflater.from(context).inflate(itemResource, parent, false)
				: new TextView(context);
		view.setText(getItemText(index));
		return view;
	}
}
