/*
 * Shows a contained view in a window with no title bar. The window is full screen when the
 * intent's EXTRA_FULLSCREEN flag is true, and otherwise full width with its height wrapping the
 * content.
 */
package com.brireto.baseui;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

public class ModalViewContainerActivity extends ViewContainerActivity {

    public static String EXTRA_FULLSCREEN = "fullscreen";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // hide the title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The base onCreate sets the content view, so it runs only after the no-title request,
        // because window features must be requested before content is added.
        super.onCreate(savedInstanceState);
        
        if(getIntent().getBooleanExtra(EXTRA_FULLSCREEN, false)){
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        else{
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
        }
        
        
    }

}
