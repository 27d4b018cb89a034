/*
 * Shows the first-launch cover screen. It builds a two-line tagline, wires the continue and
 * sign-in buttons, and submits an enter usage event on each resume and an exit usage event on each
 * pause. The skipUsageEvents and loginStarted flags cooperate across onPause, onActivityResult and
 * onResume so that the pause and resume around the login screen (request code 1338) are not logged
 * as extra visits. A successful login ends in a fresh task rooted at LaunchActivity. A Play Store
 * referral launch resolves a URL in the background and opens it if the answer arrives within
 * ReferredHandler.timeoutMillis.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import rx.Observable;

import flipboard.app.AnalyticsTracker;
import flipboard.app.R;
import flipboard.config.experiments.AppConfig;
import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.AccountStore;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.service.Section;
import flipboard.toolbox.EventBus;
import flipboard.toolbox.events.LifecycleBinder;
import flipboard.toolbox.events.NoopSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityHelper;
import flipboard.util.BrowserHelper;
import flipboard.util.Log2;
import flipboard.util.NavigationUtil;
import flipboard.util.OnboardingPrefs;
import flipboard.util.SpannableUtil;
import flipboard.util.UrlOpener;

import java.util.List;

public class FirstLaunchCoverActivity extends FlipboardActivity {
    @BindView(R.id.first_launch_cover_image) PanningImageView coverPanningImageView;
    @BindView(R.id.first_launch_cover_continue) IconButton continueButton;
    @BindView(R.id.first_launch_cover_sign_in) TextView signInTextView;
    @BindDimen(R.dimen.item_space_overflow) int itemSpaceOverflow;
    /**
     * Set by either button and reported as the exit event's success value (1 or 0); onResume
     * resets it to false.
     */
    private boolean continueClicked;
    /**
     * When true, onResume and onPause submit no usage events. onPause copies loginStarted into it
     * after logging, so the pause that opens login is still logged, but the resume and pause that
     * follow it are not.
     */
    private boolean skipUsageEvents;
    private String navFrom;
    private String partnerId;
    /**
     * True once a login activity has been started from this screen; reset in each onResume and
     * copied into skipUsageEvents at the end of onPause.
     */
    private boolean loginStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isImmersive = false;
        FlipboardManager.instance.resetState();
        setContentView(R.layout.first_launch_cover);
        ButterKnife.bind(this);

        // Produces two upper-cased lines: the app title in the accent colour, then the
        // value-proposition line in the default colour.
        SpannableStringBuilder tagline = new SpannableStringBuilder();
        SpannableUtil.appendColored(tagline,
                getString(R.string.flipboard_app_title).toUpperCase(),
                FlipboardManager.instance.getAccentColor());
        tagline.append("\n");
        tagline.append(getString(R.string.first_launch_cover_value_prop_title_news_for_every_passion).toUpperCase());
        ((TextView) findViewById(R.id.first_launch_cover_tagline)).setText(tagline);
        signInTextView.setText(BrowserHelper.makeLinksClickable(Html.fromHtml(getString(R.string.already_have_account_sign_in))));

        // Bound to this activity's lifecycle through LifecycleBinder. Each ActivityEvent whose
        // activity is this instance raises the stored "app_view_count" by one, for example from 3
        // to 4. onResume reads that stored count into its usage event and analytics bundle.
        EventBus.instance.events()
                .compose(LifecycleBinder.<EventBus.Event>bind(this))
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        EventBus.Event event = (EventBus.Event) o;
                        if (event instanceof EventBus.Event.ActivityEvent
                                && event.activity == FirstLaunchCoverActivity.this) {
                            // count each view of this cover screen
                            int appViewCount = FlipboardManager.instance.getPrefs().getInt("app_view_count", 0);
                            appViewCount++;
                            FlipboardManager.instance.getPrefs().edit().putInt("app_view_count", appViewCount).apply();
                        }
                    }
                });

        Intent intent = getIntent();
        // Launches from the reminder notification dismiss that notification first.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.dismissNotification();
            // clear extra for next launch
            intent.removeExtra("extra_from_reminder_notification");
        }
        // Both values are copied into every enter and exit event, and navFrom is also sent as the
        // analytics "source".
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Taken before subscribing, so the measured duration covers the whole background
            // lookup.
            final long startElapsed = SystemClock.elapsedRealtime();
            Observable<LengthenURLResponse> lengthenObservable = ReferredHandler.instance.lengthenUrl(LifecycleBinder.bind(this))
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            lengthenObservable.subscribe(new NoopSubscriber() {
                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Object o) {
                    LengthenURLResponse response = (LengthenURLResponse) o;
                    long duration = (SystemClock.elapsedRealtime() - startElapsed);
                    // A late answer is only logged, and the cover stays up. For example, with a
                    // 5000 ms limit, a reply after 6200 ms is ignored.
                    if (duration > ReferredHandler.timeoutMillis) {
                        Log2.Logger.log("FirstLaunchCoverActivity handle timeout");
                    } else {
                        UrlOpener.openUrl(FirstLaunchCoverActivity.this, response.result, "firstlaunch", null);
                        // Finishing after opening the resolved URL removes the cover from the back
                        // stack.
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.setupActivity(this);
        FirstLaunchReminderReceiver.clearReminder(this);
        // A pending account-details flag takes priority over the get-started config. Both branches
        // relabel the continue button, set its bottom margin to itemSpaceOverflow and hide the
        // sign-in link. If neither applies, the layout's own label and margin are kept.
        if (FlipboardManager.instance.getPrefs().getBoolean("pref_pending_account_details", false)) {
            continueButton.setText(R.string.finish_account_setup);
            ((ViewGroup.MarginLayoutParams) continueButton.getLayoutParams()).bottomMargin = itemSpaceOverflow;
            signInTextView.setVisibility(View.GONE);
        } else if (AppConfig.isGetStartedEnabled()) {
            continueButton.setText(R.string.first_launch_get_started_button);
            ((ViewGroup.MarginLayoutParams) continueButton.getLayoutParams()).bottomMargin = itemSpaceOverflow;
            signInTextView.setVisibility(View.GONE);
        }

        if (coverPanningImageView != null) {
            coverPanningImageView.startPanning();
        }
        // Both flags are cleared on every resume, so a click or login from an earlier visit is not
        // counted in this visit's exit event.
        continueClicked = false;
        loginStarted = false;
        if (!skipUsageEvents) {
            int appViewCount = FlipboardManager.instance.getPrefs().getInt("app_view_count", 0);
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.view_count, appViewCount)
                    .submit();

            // Log the cover view to analytics
            Bundle params = new Bundle();
            params.putString("source", navFrom);
            params.putInt("quantity", appViewCount);

            AnalyticsTracker.getInstance().logEvent(
                    "first_launch_cover", params);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (coverPanningImageView != null) {
            coverPanningImageView.stopPanning();
        }
        if (!skipUsageEvents) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.success, continueClicked ? 1 : 0)
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .submit();
        }
        // Runs after the exit event, so the pause caused by opening login is still recorded while
        // later lifecycle events are skipped. The next pause with loginStarted false turns
        // skipping off again.
        skipUsageEvents = loginStarted;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reminder is scheduled when the activity is destroyed, and onResume clears it again
        // when the cover is shown.
        if (FlipboardManager.instance.shouldShowReminder()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @OnClick(R.id.first_launch_cover_tap_target)
    public void onClickCover() {
    }

    @OnClick(R.id.first_launch_cover_continue)
    public void onClickContinue() {
        continueClicked = true;

        // A pending account-details flag counts as having an account, so the "finish account
        // setup" label also leads to the login screen.
        boolean hasAccountOrFinishingAccountDetails = FlipboardManager.instance.getAccountStore().hasAccount()
                || FlipboardManager.instance.getPrefs().getBoolean("pref_pending_account_details", false);

        // The login screen is opened only outside onboarding and with an account or pending
        // details; every other case opens home directly.
        if (!FlipboardManager.instance.isOnboarding() && hasAccountOrFinishingAccountDetails) {
            loginStarted = true;
            AccountLoginActivity.startForResult(this, false, true, "firstlaunch", 1338);
        } else {
            NavigationUtil.openHome(this);
        }
    }

    @OnClick(R.id.first_launch_cover_sign_in)
    public void onClickLogin() {
        continueClicked = true;
        loginStarted = true;
        // Uses the same request code 1338 as onClickContinue, so both logins finish in
        // onActivityResult.
        AccountLoginActivity.startForResult(this, true, true, "firstlaunch", 1338);
    }

    @Override
    public final String getPageName() {
        return "firstlaunch_cover";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for 1338 are handled here; every result, including 1338, still reaches
        // super afterwards.
        if (requestCode == 1338) {
            // Only a successful login that left an account in the store gets this setup. Without
            // one, the else branch runs instead.
            if (resultCode == RESULT_OK && FlipboardManager.instance.getAccountStore().hasAccount()) {
                // A missing result intent counts as a new account and so gets the default
                // sections.
                boolean loggedIntoExisting = data != null && data.getBooleanExtra("logged_into_existing_account", false);
                if (!loggedIntoExisting) {
                    OnboardingPrefs.putIntPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2);
                    ConfigFirstLaunch firstLaunchConfig = FlipboardManager.instance.getConfigFirstLaunch();
                    if (firstLaunchConfig != null) {
                        List<FirstRunSection> sections = firstLaunchConfig.TopicPickerDefaultSections;
                        if (sections != null) {
                            AccountStore accountStore = FlipboardManager.instance.getAccountStore();
                            int totalSections = sections.size();
                            // The third boolean passed to addSection is true only for the final
                            // section. For example, with three default sections it is true only
                            // when i is 2.
                            for (int i = 0; i < totalSections; i++) {
                                FirstRunSection defaultSection = sections.get(i);
                                Section section = new Section(defaultSection, defaultSection.title);
                                accountStore.addSection(section, true, i == totalSections - 1, "firstlaunch", null);
                            }
                        }
                    }
                }

                FlipboardManager.instance.onSignInComplete();
                FlipboardManager.instance.resetState();
                FlipboardManager.instance.getPrefs().edit().remove("key_playstore_flipit_redirect").apply();
                // CLEAR_TASK together with NEW_TASK removes this cover and everything under it, so
                // LaunchActivity starts as the root of a fresh task.
                Intent intent = LaunchActivity.createIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // A cancelled or unsuccessful login turns event logging back on, so the onResume
                // that follows records a new enter event.
                skipUsageEvents = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
