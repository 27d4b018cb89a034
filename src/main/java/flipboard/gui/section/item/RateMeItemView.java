package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionScreen;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServerConfig;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.HelpshiftHelper;

/**
 * A rating prompt card. bind only stores the item and paints the background; the behaviour lives
 * in click handlers that ButterKnife wires to the inflated children. "Yes" saves the choice, opens
 * the configured rating URL, logs a usage event and swaps in a follow-up message one second later.
 * "No" saves the refusal, logs an event, animates the buttons and message out and slides in a
 * support link, which opens the support screen.
 */
public class RateMeItemView extends FrameLayout implements SectionItemView {
    @BindView(R.id.rate_me_yes)
    View yesButton;
    @BindView(R.id.rate_me_no)
    View noButton;
    @BindView(R.id.rate_me_message)
    View messageView;
    @BindView(R.id.rate_me_support)
    FLTextView supportText;
    @BindView(R.id.rate_me_after_top)
    TextView afterTopTextView;
    @BindView(R.id.rate_me_after_bottom)
    TextView afterBottomTextView;

    public RateMeItemView(Context context) {
        super(context);
    }

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateMeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private FeedItem item;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Adds the underline flag to the existing paint flags so the link keeps its other text
        // styling.
        supportText.setPaintFlags(supportText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int actionButtonType) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionButtonType, View.OnClickListener listener) {

    }

    @Override
    public final boolean applyTopInset(int topInset) {
        return false;
    }

    @Override
    public final boolean isFullBleed() {
        return false;
    }

    @OnClick(R.id.rate_me_yes)
    public void rateMe() {
        // The choice is written both to shared preferences under RATE_STATE and to the current
        // user object.
        FlipboardManager.instance.getPrefs().edit().putString(SectionScreen.RATE_STATE, "yes").apply();
        FlipboardManager.instance.getCurrentUser().setRateState("yes");
        Uri uri = Uri.parse(ServerConfig.getConfig().AppRatingURL);
        // Launches ACTION_VIEW on the configured URL; startActivity throws
        // ActivityNotFoundException if nothing can handle it.
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

        flipboard.toolbox.usage.UsageEvent event = flipboard.toolbox.usage.UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert);
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "rate_app");
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.target_id, "rate clicked");
        // The event reports how many times the prompt was shown, read from preferences with 0 when
        // nothing is stored.
        int currCount = FlipboardManager.instance.getPrefs().getInt(SectionScreen.RATE_ME_SHOWN_COUNT, 0);
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.number_items, currCount);
        event.submit();

        // The swap runs one second after the rating screen is launched. INVISIBLE keeps the
        // buttons' space, so the card does not change size.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                afterTopTextView.setText(getResources().getString(R.string.confirm_email_follow_up_completion_alert_title));
                afterBottomTextView.setText(getResources().getString(R.string.section_swipe_up_for_more_content));
                afterTopTextView.setVisibility(VISIBLE);
                afterBottomTextView.setVisibility(VISIBLE);
                yesButton.setVisibility(INVISIBLE);
                noButton.setVisibility(INVISIBLE);
                messageView.setVisibility(INVISIBLE);
            }
        }, 1000);
    }

    @OnClick(R.id.rate_me_no)
    public void noThanks() {
        FlipboardManager.instance.getPrefs().edit().putString(SectionScreen.RATE_STATE, "no").apply();
        FlipboardManager.instance.getCurrentUser().setRateState("no");
        flipboard.toolbox.usage.UsageEvent event = flipboard.toolbox.usage.UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert);
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "rate_app");
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.target_id, "rate denied");
        int currCount = FlipboardManager.instance.getPrefs().getInt(SectionScreen.RATE_ME_SHOWN_COUNT, 0);
        event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.number_items, currCount);
        event.submit();

        afterTopTextView.setText(getResources().getString(R.string.section_swipe_up_for_more_content));
        // Turns off clipping so the animated children can be drawn outside this view's bounds
        // while they slide.
        setClipChildren(false);
        // Over 400 ms, yes and no slide down by their own height, the message slides up by its
        // height, and all three fade to 0.
        yesButton.animate().translationY(yesButton.getHeight()).alpha(0f).setDuration(400).start();
        noButton.animate().translationY(noButton.getHeight()).alpha(0f).setDuration(400).start();
        messageView.animate().translationY(-messageView.getHeight()).alpha(0f).setDuration(400).start();

        afterTopTextView.setVisibility(VISIBLE);
        supportText.setVisibility(VISIBLE);

        // The revealed views start one height away, the follow-up text below and the support text
        // above, at alpha 0. They then animate back to their laid-out place.
        afterTopTextView.setTranslationY(afterTopTextView.getHeight());
        supportText.setTranslationY(-supportText.getHeight());

        afterTopTextView.setAlpha(0f);
        supportText.setAlpha(0f);

        afterTopTextView.animate().alpha(1f).translationY(0).setDuration(400).start();
        supportText.animate().alpha(1f).translationY(0).setDuration(400).start();
        // A redraw is requested once the 400 ms animations have finished.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 400);
    }

    @OnClick(R.id.rate_me_support)
    public void support() {
        // This needs an Activity context; any other context makes the cast throw.
        HelpshiftHelper.openSupport((Activity) getContext(), "layout");
    }
}
