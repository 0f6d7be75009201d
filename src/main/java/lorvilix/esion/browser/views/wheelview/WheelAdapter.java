package lorvilix.esion.browser.views.wheelview;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {

	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public abstract int getItemsCount();
	
	/**
	 * Gets a wheel item by index.
	 * @param index the item index
	 * @return the wheel item text
	 */
	public abstract String getItem(int index);
	
	/**
	 * Gets maximum item length.
	 * @return the maximum item length
	 */
	public abstract int getMaximumLength();
}
