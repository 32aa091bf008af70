package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Small replacement for the kankan wheel library (no registry serves it): shows the visible items
 * around the current one, the middle one highlighted. A vertical drag moves the current item, one
 * item per item height, wrapping when cyclic and stopping at the ends otherwise.
 */
public class WheelView extends LinearLayout {
	private NumericWheelAdapter adapter;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private int visibleItems = 3;
	private boolean cyclic = false;
	private int currentItem = 0;
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		refresh();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		refresh();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		refresh();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * The animated flag is ignored in this stub, which moves straight to the new item, unlike the
	 * kankan wheel library, which scrolls to it when the flag is true.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (cyclic)
			index = ((index % count) + count) % count;
		else
			index = Math.max(0, Math.min(index, count - 1));
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		refresh();
		for (OnWheelChangedListener listener : changingListeners)
			listener.onChanged(this, old, currentItem);
	}

	private void refresh() {
		removeAllViews();
		if (adapter == null)
			return;
		int count = adapter.getItemsCount();
		for (int i = currentItem - visibleItems / 2; i <= currentItem + visibleItems / 2; i++) {
			int index = cyclic ? ((i % count) + count) % count : i;
			TextView item = index >= 0 && index < count ? adapter.getItem(index, this) : new TextView(getContext());
			item.setAlpha(i == currentItem ? 1f : 0.4f);
			addView(item);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			int itemHeight = Math.max(1, getHeight() / Math.max(1, visibleItems));
			int steps = (int) ((lastY - event.getY()) / itemHeight);
			if (steps != 0) {
				lastY -= steps * itemHeight;
				setCurrentItem(currentItem + steps, false);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
