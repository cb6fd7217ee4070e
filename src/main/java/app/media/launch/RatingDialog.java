/*
 * Shows a rating prompt built from Builder settings. Two values in the "DB" preferences gate it: a
 * session counter that show() raises on every call, and a RatingNever flag that ends prompting.
 * Once the counter reaches the session setting, show() displays the dialog, styles it from the
 * builder and wires the buttons and rating bar. A rating that clears the threshold opens the
 * builder's address; a lower one swaps the view to the feedback form, whose text goes to the
 * feedback listener.
 */
package app.media.launch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.garvimex.canlitv.R;

/**
 * Asks for a rating once the app has started session(n) times. A rating at or above the threshold
 * opens the store page, a lower one the feedback form. Maybe later starts the count again; Never
 * and any rating stop it for good.
 */
public class RatingDialog {

    /**
     * Called on every rating change with the result of the threshold check, before the dialog acts
     * on it.
     */
    public interface RatingChangedListener {
        void onRatingChanged(float rating, boolean thresholdCleared);
    }

    /**
     * Receives the trimmed text, and only when it is not empty.
     */
    public interface FeedbackListener {
        void onFeedbackSubmitted(String feedback);
    }

    /**
     * Kept by reference, so builder calls made after build() still take effect at the next show().
     */
    private final Builder builder;

    private RatingDialog(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Context context = builder.context;
        SharedPreferences preferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Once RatingNever is set, show() neither counts nor shows.
        if (preferences.getBoolean("RatingNever", false)) {
            return;
        }
        // Every call counts as a session, even one that then returns without a dialog. Example:
        // with session 3, the first two calls store 1 and 2 and return; the third stores 3 and
        // shows.
        int sessionCount = preferences.getInt("RatingSessionCount", 0) + 1;
        preferences.edit().putInt("RatingSessionCount", sessionCount).apply();
        if (sessionCount < builder.session) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(R.layout.dialog_rating);
        AlertDialog dialog = dialogBuilder.create();
        // The dialog is shown before the lookups because its content views only exist after
        // show().
        dialog.show();
        LinearLayout ratingLayout = dialog.findViewById(R.id.ratingLayout);
        TextView ratingTitle = dialog.findViewById(R.id.ratingTitle);
        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        Button ratingPositive = dialog.findViewById(R.id.ratingPositive);
        Button ratingNegative = dialog.findViewById(R.id.ratingNegative);
        LinearLayout feedbackLayout = dialog.findViewById(R.id.feedbackLayout);
        TextView feedbackTitle = dialog.findViewById(R.id.feedbackTitle);
        EditText feedbackText = dialog.findViewById(R.id.feedbackText);
        Button feedbackSubmit = dialog.findViewById(R.id.feedbackSubmit);
        Button feedbackCancel = dialog.findViewById(R.id.feedbackCancel);
        // If any view is missing, setup stops here and the shown dialog gets no texts or
        // listeners.
        if (ratingLayout == null || ratingTitle == null || ratingBar == null || ratingPositive == null || ratingNegative == null
                || feedbackLayout == null || feedbackTitle == null || feedbackText == null || feedbackSubmit == null || feedbackCancel == null) {
            return;
        }
        ratingTitle.setText(builder.title);
        // The color fields hold resource ids, which are resolved against the context here.
        ratingTitle.setTextColor(ContextCompat.getColor(context, builder.titleTextColor));
        ratingPositive.setText(builder.positiveButtonText);
        ratingPositive.setTextColor(ContextCompat.getColor(context, builder.positiveButtonTextColor));
        ratingNegative.setText(builder.negativeButtonText);
        ratingNegative.setTextColor(ContextCompat.getColor(context, builder.negativeButtonTextColor));
        // Progress tint lists exist from API 21; older devices keep the rating bar's default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, builder.ratingBarColor)));
        }
        feedbackTitle.setText(builder.formTitle);
        feedbackText.setHint(builder.formHint);
        feedbackSubmit.setText(builder.formSubmitText);
        feedbackCancel.setText(builder.formCancelText);
        ratingPositive.setOnClickListener(v -> {
            // Resetting to 0 makes the prompt wait a full count again. Example: with session 3 it
            // returns on the third show() after this.
            preferences.edit().putInt("RatingSessionCount", 0).apply();
            dialog.dismiss();
        });
        ratingNegative.setOnClickListener(v -> {
            preferences.edit().putBoolean("RatingNever", true).apply();
            dialog.dismiss();
        });
        // Every rating change sets RatingNever before anything else, so after any rating the
        // prompt never returns, whatever the outcome.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            preferences.edit().putBoolean("RatingNever", true).apply();
            // Example: with threshold 4, ratings of 4.0 and 5.0 clear it and 3.5 does not. The
            // default threshold of 1 is cleared by any rating of one star or more.
            boolean thresholdCleared = rating >= builder.threshold;
            if (builder.ratingChangedListener != null) {
                builder.ratingChangedListener.onRatingChanged(rating, thresholdCleared);
            }
            if (thresholdCleared) {
                dialog.dismiss();
                // A launch failure, such as no app able to open the address, is printed and
                // dropped; the dialog is already dismissed.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.playstoreUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The feedback form replaces the rating view inside the same dialog.
                ratingLayout.setVisibility(View.GONE);
                feedbackLayout.setVisibility(View.VISIBLE);
            }
        });
        feedbackSubmit.setOnClickListener(v -> {
            String feedback = feedbackText.getText().toString().trim();
            // An empty text is not sent
            if (!feedback.equals("") && builder.feedbackListener != null) {
                builder.feedbackListener.onFeedbackSubmitted(feedback);
            }
            // The dialog closes whether or not anything was sent.
            dialog.dismiss();
        });
        feedbackCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Defaults are session 1 and threshold 1; fields left unset keep Java defaults, null for texts
     * and listeners and 0 for color ids.
     */
    public static class Builder {
        private final Context context;
        private int session = 1;
        private float threshold = 1;
        private String title;
        private int titleTextColor;
        private String positiveButtonText;
        private String negativeButtonText;
        private int positiveButtonTextColor;
        private int negativeButtonTextColor;
        private String formTitle;
        private String formHint;
        private String formSubmitText;
        private String formCancelText;
        private int ratingBarColor;
        private String playstoreUrl;
        private RatingChangedListener ratingChangedListener;
        private FeedbackListener feedbackListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Number of show() calls needed before the prompt appears; a value of 1 or less shows it
         * on the first call.
         */
        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Takes a color resource id, not a color value; show() resolves it.
         */
        public Builder titleTextColor(int colorRes) {
            this.titleTextColor = colorRes;
            return this;
        }

        public Builder positiveButtonText(String text) {
            this.positiveButtonText = text;
            return this;
        }

        public Builder negativeButtonText(String text) {
            this.negativeButtonText = text;
            return this;
        }

        public Builder positiveButtonTextColor(int colorRes) {
            this.positiveButtonTextColor = colorRes;
            return this;
        }

        public Builder negativeButtonTextColor(int colorRes) {
            this.negativeButtonTextColor = colorRes;
            return this;
        }

        public Builder formTitle(String text) {
            this.formTitle = text;
            return this;
        }

        public Builder formHint(String text) {
            this.formHint = text;
            return this;
        }

        public Builder formSubmitText(String text) {
            this.formSubmitText = text;
            return this;
        }

        public Builder formCancelText(String text) {
            this.formCancelText = text;
            return this;
        }

        public Builder ratingBarColor(int colorRes) {
            this.ratingBarColor = colorRes;
            return this;
        }

        /**
         * Opened with ACTION_VIEW when a rating clears the threshold.
         */
        public Builder playstoreUrl(String url) {
            this.playstoreUrl = url;
            return this;
        }

        public Builder onRatingChanged(RatingChangedListener listener) {
            this.ratingChangedListener = listener;
            return this;
        }

        public Builder onFeedbackSubmitted(FeedbackListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        /**
         * Hands over this builder itself, not a copy of its settings.
         */
        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
