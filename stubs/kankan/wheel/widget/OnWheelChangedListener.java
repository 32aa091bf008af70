package kankan.wheel.widget;

/**
 * Small replacement for the kankan wheel library (no registry serves it): told of every change of
 * a wheel's current item.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
