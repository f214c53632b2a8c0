/*
 * Shows the referral terms in a contained screen and turns acceptance into a contacts-permission
 * request. The constructor inflates the layout, fills the text view from an HTML string resource,
 * appends a tappable terms label that opens a web page, and wires the cancel and accept buttons.
 * Accepting asks the container for READ_CONTACTS. Only a granted result stores a preference flag,
 * reports RESULT_OK and finishes; cancel and back report RESULT_CANCELED. With EXTRA_JUST_DISPLAY
 * set, the accept button is hidden, so the screen can only be read and dismissed.
 */
package com.brireto.referfriend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brireto.R;
import com.brireto.baseui.BaseContainedView;
import com.brireto.baseui.ViewContainer;
import com.brireto.library.Utils;

import java.util.Map;

import org.oshkimaadziig.george.androidutils.SpanFormatter;

public class ReferTermsConditionsView extends BaseContainedView{
    public static final String EXTRA_JUST_DISPLAY = "EXTRA_JUST_DISPLAY";
    /**
     * Defaults to false, so a null bundle or a missing extra leaves the accept button visible.
     */
    private boolean justDisplay = false;
    public ReferTermsConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    TextView termsContent;
    public ReferTermsConditionsView(final Context context, ViewContainer container, final Bundle extras) {
        super(context, container, extras);
        inflate(context, R.layout.view_friend_terms_conditions, this);
        findViewById(R.id.button_cancel).setOnClickListener(this::cancelClicked);
        findViewById(R.id.button_accept).setOnClickListener(this::acceptClicked);
        // Must be assigned before createSpanForTermsAndConditions runs, because that method
        // appends to this view.
        termsContent = (TextView)findViewById(R.id.terms_content_text);
        if(extras != null){
            justDisplay = extras.getBoolean(EXTRA_JUST_DISPLAY, false);
        }

        if(justDisplay){
            hideAccept();
        }
        String termsRawText = getResources().getString(R.string.refer_friend_terms_conditions);
        termsContent.setText(Html.fromHtml(termsRawText));
        // Lets links inside the HTML resource respond to taps, not only the span appended
        // afterwards.
        termsContent.setMovementMethod(LinkMovementMethod.getInstance());
        createSpanForTermsAndConditions();
    }

    private void createSpanForTermsAndConditions() {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Runs before the base call, so the paint changes made by the utility are already
                // in place when ClickableSpan applies its own link styling.
                Utils.setDefaultLinkColor(ds, getContext());
                super.updateDrawState(ds);
            }

            @Override
            public void onClick(View widget) {
                String url = "https://app.ledger-assist.example/terms";
                Uri webpage = Uri.parse(url);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                // Starts the intent only when some activity can show a web page; otherwise the tap
                // does nothing instead of throwing ActivityNotFoundException.
                if (webIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(webIntent);
                }
            }
        };
       SpannableString spanned = SpanFormatter.makeSpannedString(
              getResources().getString(R.string.label_terms_and_conditions), clickableSpan);
       termsContent.setMovementMethod(LinkMovementMethod.getInstance());
       // append keeps the HTML text already set and adds the clickable label after it.
       termsContent.append(spanned);
    }

    private void hideAccept() {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // it is hidden.
        findViewById(R.id.button_accept).setVisibility(View.INVISIBLE);
    }

    public void cancelClicked(View v){
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }


    public void acceptClicked(View v){
        // Request code 0 comes back in onRequestPermissionsResult, and the screen stays open until
        // that callback reports a grant.
        container.requestPermission(0, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Usually called as callback when the permission dialog is closed
     * @param requestCode the request code you passed to #requestPermission()
     * @param result a map of the permissions you requested to which permissionGranted / permissionDenied were received
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, Map<String, Integer> result){
        // A denied result sets no result and does not finish, so the user stays here and can
        // accept again or cancel.
        if(result.get(Manifest.permission.READ_CONTACTS).intValue() == PackageManager.PERMISSION_GRANTED){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Records acceptance under this key in the default shared preferences; apply writes it
            // to disk asynchronously.
            sp.edit().putBoolean("com.brireto.REFER_TERMS_CONDITIONS", true).apply();
            setResult(Activity.RESULT_OK, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }
}
