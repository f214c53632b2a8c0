package com.brireto.baseui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * Base class to define what should be overridden by a contained view.
 * To be used with {@link ViewContainerActivity}.
 */
public abstract class BaseContainedView extends FrameLayout implements ActivityLifecycleListener {


	public static final String EXTRA_ENTER_TRANSITION = "EXTRA_ENTER_TRANSITION";

	public static final String EXTRA_EXIT_TRANSITION = "EXTRA_EXIT_TRANSITION";
	
	protected Context mContext;

	public ViewContainer getContainer() {
		return container;
	}

	public ViewContainer container;

	/**
	 * -1 means the arguments bundle carried no transition for this direction.
	 */
	private int enterTrans = -1;
	private int exitTrans = -1;
	protected Bundle mArguments;

	/**
	 * Inflation constructor: container, mContext and mArguments stay null, so container must be
	 * set before setResult, finish or onBackPressed are called.
	 */
	public BaseContainedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BaseContainedView(Context context, ViewContainer container, Bundle args) {
		super(context);
		this.mContext = context;
		// A null bundle becomes an empty one, so both transitions default to -1 and mArguments is
		// never null.
		if (args == null) {
			args = new Bundle();
		}
		this.enterTrans = args.getInt(EXTRA_ENTER_TRANSITION, -1);
		this.exitTrans = args.getInt(EXTRA_EXIT_TRANSITION, -1);

		// The context itself must implement ViewContainer; it becomes the target for results and
		// finish requests.
		if (context instanceof ViewContainer) {
			this.container = (ViewContainer) context;
		} else {
			throw new IllegalArgumentException("context must be a ViewContainer!");
		}
		
		this.mArguments = args;
	}

	/**
	 * Equivalent of android 'setResult(int code, Intent mIntent)'.
	 * 
	 * @param resultCode
	 *            Result code to be passed to the result
	 * @param data
	 *            Intent with data you want to send back.
	 */
	public void setResult(int resultCode, Intent data) {
		container.setViewResult(resultCode, data);
	}

	/**
	 * Requests the parent container to finish.
	 */
	public void finish() {
		container.viewFinish();
	}
	
	/**
	 * Called when the device's back button is pressed
	 */
	public void onBackPressed(){
		// By default back finishes the view, the same as finish(); override to handle back
		// differently.
		container.viewFinish();
	}

	public int getEnterTrans() {
		return enterTrans;
	}
    
    public int getExitTrans(){
    	return exitTrans;
    }

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onLowMemory() {
		
	}

	/**
	 * These two are not part of ActivityLifecycleListener and default to doing nothing.
	 */
	public void onStart() {}

	public void onStop() {}

	/**
	 * Called when the provided result is returned from  a child activity.
	 * @param requestCode The provided requestCode
	 * @param resultCode The resultCode from the other activity
	 * @param data Any data returned as scoped to the child activity
	 */
	public void onResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * Called when the requested permissions are returned as a result of a request.
	 * @param requestCode The provided requestCode
	 * @param permissions The response data mapping permission name to a result code
	 */
	public void onRequestPermissionsResult(int requestCode, Map<String, Integer> permissions) { }
}
