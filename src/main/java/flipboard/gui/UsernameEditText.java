/*
 * Provides a username input that checks its text on every change and shows a helper message and
 * color for the result. Text changes run validateInput at once. Names that match the pattern are
 * also sent, after a 500ms pause in typing, to the server for an availability check. A successful
 * response is stored in lastResponse and the input is validated again, so the result can move from
 * checking to available or taken. The state-change listener is notified after each validation
 * triggered here.
 */
package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import butterknife.BindColor;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.service.Account;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.BlockListSubscriber;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class UsernameEditText extends FLEditText {
    /**
     * Accepts 1 to 15 ASCII letters, digits or underscores. The 15 matches the length check in
     * validateInput.
     */
    public static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{1,15}");
    /**
     * Holds the result of the last validateInput call. isInputValid reads it without validating
     * again.
     */
    public boolean valid = true;

    UsernameStateChangeListener stateChangeListener;

    @BindColor(R.color.gray_light) int colorGray;
    @BindColor(R.color.brand_red) int colorRed;

    private boolean allowEmptyInput = false;
    /**
     * Holds only successful responses. validateInput uses it only when its username equals the
     * current text.
     */
    CheckUsernameResponse lastResponse;

    public UsernameEditText(Context context) {
        super(context);
        initialize();
    }

    public UsernameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public UsernameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Binding must come before the text stream starts, because validateInput uses the bound
        // colors.
        ButterKnife.bind(this);
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII);
        // Re-validate on every text change; well-formed names are checked for availability after a pause
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this).doOnNext(new rx.functions.Action1() {
            @Override
            public final void call(Object o) {
                validateInput();
                if (stateChangeListener != null) {
                    stateChangeListener.onStateChanged();
                }
            }
        }).filter(new rx.functions.Func1() {
            @Override
            public final Object call(Object sequence) {
                return isValidUsername((CharSequence) sequence);
            }
        }).debounce(500L, TimeUnit.MILLISECONDS).flatMap(new rx.functions.Func1() {
            @Override
            public final Object call(Object o) {
                final CharSequence sequence = (CharSequence) o;
                return FlapClient.getClient().checkUsernameAvailability(sequence.toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).filter(new rx.functions.Func1() {
                    @Override
                    public final Object call(Object responseObject) {
                        CheckUsernameResponse checkUsernameResponse = (CheckUsernameResponse) responseObject;
                        // Drops a response when the field no longer holds the name that was
                        // checked.
                        return getText().toString().equals(checkUsernameResponse.username);
                    }
                }).doOnNext(new rx.functions.Action1() {
                    @Override
                    public final void call(Object responseObject) {
                        CheckUsernameResponse response = (CheckUsernameResponse) responseObject;
                        // A failed response leaves any earlier result in place, but the input is
                        // still validated again so the helper text updates.
                        if (response.success) {
                            UsernameEditText.this.lastResponse = response;
                        }
                        validateInput();
                        if (stateChangeListener != null) {
                            stateChangeListener.onStateChanged();
                        }
                    }
                });
            }

        }).subscribe(new BlockListSubscriber());
    }

    @Override
    public final boolean validateInput() {
        String username = getText().toString();
        boolean currentValid;
        // With no flipboard account the current name is null, and the first branch never matches.
        Account account = FlipboardManager.instance.getCurrentUser().getAccount("flipboard");
        String currentUserName = account != null ? account.profile.getScreenname() : null;
        // The user's own current name is accepted first, before the length, pattern and
        // availability checks.
        if (username.equals(currentUserName)) {
            currentValid = true;
            setHelperText(getContext().getString(R.string.fl_account_username_status_current));
            setHelperTextColor(colorGray);
        } else if (username.isEmpty()) {
            if (allowEmptyInput) {
                currentValid = true;
                setHelperText(getContext().getString(R.string.optional));
                setHelperTextColor(colorGray);
            } else {
                currentValid = false;
                setHelperText(getContext().getString(R.string.fl_account_reason_required));
                setHelperTextColor(colorRed);
            }
        } else if (username.length() > 15) {
            currentValid = false;
            setHelperText(getContext().getString(R.string.fl_account_reason_too_long));
            setHelperTextColor(colorRed);
        } else if (!isValidUsername(username)) {
            currentValid = false;
            setHelperText(getContext().getString(R.string.fl_account_reason_invalid_characters));
            setHelperTextColor(colorRed);
        } else if (lastResponse != null && username.equals(lastResponse.username)) {
            if (lastResponse.available) {
                currentValid = true;
                setHelperText(getContext().getString(R.string.fl_account_username_status_available));
                setHelperTextColor(colorGray);
            } else {
                currentValid = false;
                setHelperText(getContext().getString(R.string.fl_account_reason_taken));
                setHelperTextColor(colorRed);
            }
        } else {
            currentValid = false;
            setHelperText(getContext().getString(R.string.fl_account_username_status_checking));
            setHelperTextColor(colorGray);
        }
        valid = currentValid;
        return currentValid;
    }

    @Override
    public final boolean isInputValid() {
        return valid;
    }

    /**
     * Validates again at once so the helper text shows the new empty-input rule.
     */
    public void setAllowEmptyInput(boolean allowEmptyInput) {
        this.allowEmptyInput = allowEmptyInput;
        validateInput();
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged();
        }
    }

    static boolean isValidUsername(CharSequence username) {
        return !TextUtils.isEmpty(username) && USERNAME_PATTERN.matcher(username).matches();
    }

    public void setOnStateChangedListener(UsernameStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public interface UsernameStateChangeListener {
        void onStateChanged();
    }
}
