/*
 * Serves the integers minValue through maxValue as wheel items, with index 0 being minValue,
 * either as plain numbers or through a String.format pattern.
 */
package lorvilix.esion.browser.views.wheelview;

/**
 * Numeric Wheel adapter: items min..max, formatted when a format is given.
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public String getItem(int index) {
		int value = minValue + index;
		// On an adapter starting at 0 with "%02d", index 5 gives 05.
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public int getMaximumLength() {
		// Only the first and last items are measured; for 1900 to 2200 that gives 4.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}
}
