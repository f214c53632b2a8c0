/*
 * Hosts one BaseContainedView, chosen at runtime by the class name in the launching intent. It
 * also keeps a custom tabs service bound while the activity is started. onCreate builds the view
 * by reflection and adds it to the layout's frame. onStart binds the tabs service, whose callbacks
 * set tabServiceConnected, and onStop unbinds it and clears that flag.
 */
package com.brireto.baseui;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.brireto.R;
import com.brireto.library.BriretoCrashLogger;

/**
 * Container for an extension of {@link BaseContainedView}.
 */
public class ViewContainerActivity extends BaseViewContainerActivity {

	public static final String KEY_VIEW_NAME = "ViewContainerActivity_view_name";

	private static final int ID_MAIN_VIEW = 0xFFF0;

	@Override
	protected void onStart() {
		super.onStart();
		CustomTabsClient.bindCustomTabsService(this, TAB_PACKAGE_NAME, connection);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinding is tried even if binding never succeeded; any exception is ignored, and the
		// flag is reset either way.
		try {
			unbindService(connection);
		} catch (Exception e) {}
		tabServiceConnected = false;
	}

	private CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {

		@Override
		public void onCustomTabsServiceConnected(ComponentName name,
				CustomTabsClient customTabsClient) {
			customTabsClient.warmup(0L);
			tabServiceConnected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			tabServiceConnected = false;
		}

	};
	
	private boolean tabServiceConnected = false;

	@Override
	public boolean isTabServiceConnected() {
		return tabServiceConnected;
	}

	private static final String TAB_PACKAGE_NAME = "com.android.chrome";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_holder);
		System.out.println("GO TO CONTAINED VIEW: " + getIntent().getExtras());
		String view = getIntent().getStringExtra(KEY_VIEW_NAME);
		try {
			Class<BaseContainedView> clazz = (Class<BaseContainedView>) Class.forName(view);
			// The named class needs a public (Context, ViewContainer, Bundle) constructor. This
			// activity is passed as both the context and the container, and the intent extras
			// become the view's arguments.
			BaseContainedView viewInstance = clazz.getConstructor(Context.class, ViewContainer.class, Bundle.class).newInstance(this, this, getIntent().getExtras());
			setContainedView(viewInstance);
		} catch (Exception e) {
			// A null or unknown class name, a missing constructor, or a constructor that throws
			// all end here and are rethrown, so the activity never goes on without a view.
			BriretoCrashLogger.INSTANCE.logException(e);
			e.printStackTrace();
			throw new RuntimeException("Error occurred when initializing " + view, e);
		}
		getContainedView().setId(ID_MAIN_VIEW);
		((FrameLayout) findViewById(R.id.container_contained_view)).addView(getContainedView());
	}
}
