package lorvilix.esion.browser.views.wheelview;

/**
 * Wheel scrolled listener interface.
 * <p>The OnWheelScrollListener is used for notifying listeners about starting or finishing scrolling.
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     */
    void onScrollingFinished(WheelView wheel);
}
