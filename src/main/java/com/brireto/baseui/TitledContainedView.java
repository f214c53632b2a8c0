package com.brireto.baseui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

/**
 * Base class for a view which has a title.
 */
public abstract class TitledContainedView extends BaseContainedView {

	/**
	 * Inflation constructor; container stays null until set.
	 */
	public TitledContainedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * args may be null; the base class substitutes an empty bundle.
	 */
	public TitledContainedView(Context context, ViewContainer container, Bundle args) {
		super(context, container, args);
	}

	/**
	 * Returns the title for the view.
	 * @return The title of the page
	 */
	public abstract int getTitle();

}
