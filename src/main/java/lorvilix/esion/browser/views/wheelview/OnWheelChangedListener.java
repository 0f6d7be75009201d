package lorvilix.esion.browser.views.wheelview;

/**
 * Wheel changed listener interface.
 * <p>The OnWheelChangedListener is used for notifying listeners about changes in wheel.
 */
public interface OnWheelChangedListener {
	
	/**
	 * Callback method to be invoked when current item changed 
	 * @param oldValue the old value of current item
	 * @param newValue the new value of current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
