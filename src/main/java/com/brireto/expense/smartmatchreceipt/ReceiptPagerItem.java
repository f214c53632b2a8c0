/*
 * A single receipt page that loads the receipt's image URL with Glide, then splits the decoded
 * picture into a top part and a bottom part and shows them in two image views. The split point
 * comes from the receipt's y coordinate. Large images are shrunk before they are split. The
 * listener hears loading() when a load starts and doneLoading() when it ends. After the first
 * successful load it also hears the layout width, once. If the load fails, an error image is shown
 * instead. setReceipt must be called before anything is loaded.
 */
package com.brireto.expense.smartmatchreceipt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brireto.GlideApp;
import com.brireto.R;
import com.brireto.library.Utils;
import com.brireto.realm.UnclassifiedReceipt;

public class ReceiptPagerItem extends FrameLayout {
    private UnclassifiedReceipt receipt;
    private ExpenseReceiptSelect.ReceiptPagerAdapter.ReceiptPagerListener listener;
    LinearLayout receiptLayout;
    /**
     * Halves shown by the last successful load, kept so that the next load can recycle them after
     * the views stop using them.
     */
    Bitmap topBitmap = null, bottomBitmap = null;
    /**
     * Reports the layout width once: it nulls its own field after running, so later loads no
     * longer post it. It is posted to receiptLayout so that it runs after layout, when getWidth is
     * measured.
     */
    private Runnable receiptLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.receiptViewSize(receiptLayout.getWidth());
                receiptLayoutRunnable = null;

            }
        }
    };

    public ReceiptPagerItem(Context context) {
        super(context);
        // Inflating into this frame must come before findViewById, which searches the inflated
        // children.
        inflate(context, R.layout.view_pager_receipt, this);

        receiptLayout = findViewById(R.id.pager_item_receipt_layout);
    }

    public ReceiptPagerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_pager_receipt, this);
        receiptLayout = findViewById(R.id.pager_item_receipt_layout);
    }

    /**
     * receipt must be non-null, since updateView reads its URL straight away.
     */
    public void setReceipt(UnclassifiedReceipt receipt, ExpenseReceiptSelect.ReceiptPagerAdapter.ReceiptPagerListener listener) {
        this.receipt = receipt;
        this.listener = listener;
        updateView();

    }

    private void updateView() {
        // Hides the error image from an earlier load before a new one starts.
        findViewById(R.id.pager_item_full_receipt).setVisibility(GONE);
        // With no URL nothing is loaded and the listener gets neither loading() nor doneLoading().
        if (receipt.getImageUrl() == null)
            return;

        if (listener != null)
            listener.loading();

        ImageView img = findViewById(R.id.pager_item_top_receipt);
        // The placeholder goes into the top image while loading; the listener below returns true,
        // so Glide does not put the result into img itself.
        GlideApp
                .with(this)
                .load(receipt.getImageUrl())
                .placeholder(R.drawable.attach_receipt_icon)
                .addListener(glideListener)
                .into(img);

    }

    private RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

            // Posted so the view and listener work runs as a separate message on the view's
            // thread, not inside Glide's callback.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.doneLoading();
                        // This path reports the width only when it is above 100 and never clears
                        // receiptLayoutRunnable.
                        if (receiptLayout.getWidth() > 100)
                            listener.receiptViewSize(receiptLayout.getWidth());


                    }

                    //If there is no receipt image, show the error image
                    ImageView img = findViewById(R.id.pager_item_full_receipt);
                    img.setVisibility(VISIBLE);
                    img.setImageResource(R.drawable.ic_no_receipt);
                }
            });

            // Returning true tells Glide the failure is handled, so the target's own failure
            // handling is skipped.
            return true;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Returning true below keeps Glide from setting the drawable on the target; the split
            // halves replace it here instead.
            post(new Runnable() {
                @Override
                public void run() {
                    // Bitmaps from the previous load are freed once new ones replace them in the views.
                    final Bitmap oldTop = topBitmap, oldBottom = bottomBitmap;
                    Bitmap orignal = ((BitmapDrawable) resource).getBitmap();
                    float ratio = 1f;
                    // Example: a 4000x3000 image becomes 1000x750, while an 800-wide image keeps
                    // ratio 1 and its size.
                    if (orignal.getWidth() > 1000)
                        ratio = 0.25f;

                    int width = Math.round(ratio * orignal.getWidth());
                    int height = Math.round(ratio * orignal.getHeight());

                    // With ratio 1 this can hand back the source bitmap itself, which the check
                    // before bm.recycle() allows for.
                    Bitmap bm = Bitmap.createScaledBitmap(orignal, width, height, false);


                    topBitmap = Utils.transformTopReceipt(bm);

                    // On a null half the method stops before touching the views, so the earlier
                    // images stay on screen and doneLoading is not sent.
                    if (topBitmap == null)
                        return;


                    // The y coordinate is in full-image pixels, so it is scaled by the same ratio;
                    // for example, 2000 at ratio 0.25 becomes 500, and negatives become 0.
                    int yCoord = Math.round(receipt.getyCoordinate() * ratio);
                    if (yCoord < 0)
                        yCoord = 0;
                    bottomBitmap = Utils.transformBottomReceipt(bm, yCoord);
                    if (bottomBitmap == null)
                        return;

                    ImageView imageTop = findViewById(R.id.pager_item_top_receipt);
                    ImageView imageBottom = findViewById(R.id.pager_item_bottom_receipt);

                    imageTop.setImageBitmap(topBitmap);
                    imageBottom.setImageBitmap(bottomBitmap);
                    // Old halves are recycled only after the new ones are set, so no view draws a
                    // recycled bitmap, and only if they are different objects.
                    if (oldTop != null && oldTop != topBitmap)
                        oldTop.recycle();
                    if (oldBottom != null && oldBottom != bottomBitmap)
                        oldBottom.recycle();
                    // The scaled copy is only an intermediate; it is freed unless it is Glide's
                    // own bitmap.
                    if (bm != orignal)
                        bm.recycle();

                    if (listener != null) {
                        listener.doneLoading();
                        // Non-null only until the first report, so the width goes out after the
                        // first successful load only.
                        if(receiptLayoutRunnable != null)
                            receiptLayout.post(receiptLayoutRunnable);
                    }
                }
            });

            return true;
        }
    };


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops later loads from posting the width report once the page has left the window.
        receiptLayoutRunnable = null;
    }
}
