// Stand-in for the Zopim chat SDK's com.zopim.android.sdk.prechat.ZopimChatActivity: there is no
// chat server here, so the screen only shows the visitor it was given.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        if (visitor != null) {
            text.setText(visitor.getName() + "\n" + visitor.getEmail() + "\n" + visitor.getPhoneNumber() + "\n\n" + visitor.getNote());
        }
        setContentView(text);
    }
}
