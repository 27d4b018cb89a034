/*
 * Runs the sign-in and sign-up screen as a ViewFlipper with three pages: a page of method buttons,
 * an email or username plus password page, and a profile details page that new accounts fill in
 * afterwards. Email sign-in goes through SignInUtil with an inline callback. The SSO and
 * saved-credential paths go through LoginHelper, which reports back through the listener
 * interfaces this activity implements. In the continue flow, an email is checked against the
 * server first, and the answer picks the signup or login password step. A shared-preferences flag
 * marks accounts that still owe their details, so a later launch reopens the details page. The
 * result extra tells the caller whether an existing account was used.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.app.R
import flipboard.config.experiments.AppConfig
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindColor
import flipboard.gui.bindMaxFullNameLength
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.FeedItemTextFormatter
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.service.AppSettings
import flipboard.service.DialogHelper
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.login.GoogleSignInHelper
import flipboard.service.login.LoginHelper
import flipboard.service.login.LoginHelperCallback
import flipboard.toolbox.events.NoopSubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityHelper
import flipboard.util.NavigationUtil
import flipboard.util.SignInState
import flipboard.util.SignInUtil
import flipboard.util.bindToLifecycle

/**
 * Activity which handles login flow.
 */
class AccountLoginActivity : FlipboardActivity(), LoginHelperCallback, GoogleSignInHelper.CredentialResultListener,
    SignInUtil.SignInCallback {

    /**
     * Builds launch intents for this screen. The extra keys written here are the same literals
     * that onCreate reads back.
     */
    companion object Launcher {
        /**
         * Name of the boolean result extra. finishWithResult sets it to true when an existing
         * account signed in and to false after a new account finishes its details.
         */
        @JvmField
        var loggedIntoExistingAccountKey = "logged_into_existing_account"
        /**
         * Preference key set to true once a new account is signed in but its details are not yet
         * saved. onCreate reads it to resume on the details page, and LoginSubscriber clears it on
         * success.
         */
        @JvmField
        var pendingAccountDetailsKey = "pref_pending_account_details"

        /**
         * A null navFrom is stored as a null extra, and onCreate reads it back as a null string.
         */
        fun createIntent(
            context: Context,
            isLoginMode: Boolean,
            isFirstLaunch: Boolean,
            navFrom: String?,
            initializedFromBriefing: Boolean
        ) = Intent(context, AccountLoginActivity::class.java).apply {
            putExtra("extra_is_login", isLoginMode)
            putExtra("in_first_launch", isFirstLaunch)
            putExtra("extra_initialized_from_briefing", initializedFromBriefing)
            putExtra("extra_nav_from", navFrom)
        }

        /**
         * Uses a plain startActivity, so the caller gets no result and the system window
         * transition is not suppressed.
         */
        @JvmStatic
        fun launchFromContext(context: Context, isLoginMode: Boolean, navFrom: String?) {
            context.startActivity(
                createIntent(
                    context,
                    isLoginMode = isLoginMode,
                    isFirstLaunch = false,
                    navFrom = navFrom,
                    initializedFromBriefing = false
                )
            )
        }

        /**
         * Same as startForResultWithTransition, with the briefing flag fixed to false.
         */
        @JvmStatic
        fun startForResult(
            activity: Activity,
            isLoginMode: Boolean,
            isFirstLaunch: Boolean,
            navFrom: String?,
            requestCode: Int
        ) {
            startForResultWithTransition(
                activity,
                isLoginMode,
                isFirstLaunch,
                navFrom,
                requestCode,
                initializedFromBriefing = false
            )
        }

        /**
         * Starts the screen for a result under the caller's request code.
         */
        fun startForResultWithTransition(
            activity: Activity,
            isLoginMode: Boolean,
            isFirstLaunch: Boolean,
            navFrom: String?,
            requestCode: Int,
            initializedFromBriefing: Boolean
        ) {
            val intent = createIntent(
                context = activity,
                isLoginMode = isLoginMode,
                isFirstLaunch = isFirstLaunch,
                navFrom = navFrom,
                initializedFromBriefing = initializedFromBriefing
            )
            activity.startActivityForResult(intent, requestCode)
            // Passing 0 for both animations turns off the system window transition, so the bottom
            // slide that onCreate posts is the only entry animation.
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Starts a non-first-launch session under the fixed request code 9946, which the caller
         * must match in its own onActivityResult.
         */
        @JvmStatic
        fun startLoginActivity(
            activity: Activity,
            isLoginMode: Boolean,
            navFrom: String?,
            initializedFromBriefing: Boolean
        ) {
            startForResultWithTransition(
                activity = activity,
                isLoginMode = isLoginMode,
                isFirstLaunch = false,
                navFrom = navFrom,
                requestCode = 9946,
                initializedFromBriefing = initializedFromBriefing
            )
        }
    }

    /**
     * The full-screen and regular layouts can differ here: if no dedicated content layout exists,
     * the flipper itself is slid in and out. The !! makes a missing flipper fail on first access.
     */
    private val contentLayout: View by lazy {
        findViewById<View>(R.id.account_login_content_layout)
            ?: findViewById<View>(R.id.account_login_viewflipper)!!
    }
    /**
     * The child order of this flipper must match the index of each AccountPage, because the
     * currentPage setter selects children by that index.
     */
    private val viewFlipper: ViewFlipper by bindView(R.id.account_login_viewflipper)
    private val buttonsHeaderTextView: TextView by bindView(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bindView(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton by bindView(R.id.account_login_email_button)
    private val phoneButton: IconButton by bindView(R.id.account_login_phone_button)
    private val googleSsoButton: View by bindView(R.id.account_login_google_button)
    private val facebookSsoButton: View by bindView(R.id.account_login_facebook_button)
    private val twitterSsoButton: View by bindView(R.id.account_login_twitter_button)
    private val samsungSsoButton: View by bindView(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView: TextView by bindView(R.id.account_login_tos_and_privacy_policy)

    // Email input page.
    private val emailTitleTextView: TextView by bindView(R.id.account_login_email_title)
    private val emailHeaderTextView: TextView by bindView(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView by bindView(R.id.account_login_email_subheader)
    private val usernameOrEmailEditText: FLEditText by bindView(R.id.account_login_username_or_email)

    // User details page.
    private val detailsTitleTextView: TextView by bindView(R.id.account_login_details_title)
    private val detailsHeaderTextView: TextView by bindView(R.id.account_login_details_header)
    private val detailsSubheaderTextView: TextView by bindView(R.id.account_login_details_subheader)
    private val avatarImageView: ImageView by bindView(R.id.account_login_avatar)
    private val fullNameEditText: FLEditText by bindView(R.id.account_login_full_name)
    private val usernameEditText: UsernameEditText by bindView(R.id.account_login_username)
    private val passwordEditText: FLEditText by bindView(R.id.account_login_password)
    private val helpLinkTextView: TextView by bindView(R.id.account_login_help_link)
    private val emailNextButton: IconButton by bindView(R.id.account_login_email_next_button)
    private val detailsNextButton: IconButton by bindView(R.id.account_login_details_next_button)

    /**
     * Upper bound for the full-name validator. A name one character longer than this value fails
     * with validateErrorTooLong.
     */
    private val userFullNameMaxLength: Int by bindMaxFullNameLength()

    private val colorWhite: Int by bindColor(R.color.white)
    private val colorWhite30: Int by bindColor(R.color.white_30)

    private val validateErrorRequired: String by bindString(R.string.fl_account_reason_required)
    private val validateErrorInvalidEmail: String by bindString(R.string.fl_account_reason_invalid_email)
    private val validateErrorPasswordLength: String by bindString(R.string.password_minimum_length_info)
    private val validateErrorTooLong: String by bindString(R.string.fl_account_reason_too_long)
    private val loadingTextSigningIn: String by bindString(R.string.signing_in)
    private val loadingTextCreatingAccount: String by bindString(R.string.fl_account_progress_create)

    private var navFrom: String? = null
    /**
     * Becomes true after any successful sign-in, or when the details page is resumed. While false,
     * onDestroy logs an unsuccessful screen exit.
     */
    private var signInCompleted = false
    private var isFirstLaunch = false
    private var isLoginMode = false
    private var initializedFromBriefing = false
    /**
     * Assigned in onCreate before any button listener is set. Every SSO, credential and
     * activity-result path goes through it.
     */
    private lateinit var loginHelper: LoginHelper
    private lateinit var avatarChooserComponent: AvatarChooserComponent
    /**
     * Read lazily, so the config decides once per activity which flow is used, and the value stays
     * the same for the rest of the activity.
     */
    private val applyContinueFlow: Boolean by lazy { AppConfig.useContinueFlow() }
    /**
     * Assigning a page also switches the flipper. Callers set the in and out animations before
     * assigning so the switch slides in the right direction.
     */
    private var currentPage = AccountPage.BUTTONS
        set(value) {
            field = value
            viewFlipper.displayedChild = value.index
        }
    /**
     * Each assignment rewrites the email page texts and button label, and clears the password
     * along with its error. So switching between the email step and a password step always starts
     * with an empty password field.
     */
    private var inputMode = InputMode.INPUT_EMAIL
        set(value) {
            field = value
            emailHeaderTextView.setText(value.headerTextResId)
            emailSubheaderTextView.setText(value.subheaderTextResId)
            emailNextButton.setText(value.buttonTextResId)
            // Clearing the text also fires the password watcher, which recomputes whether the next
            // button is enabled.
            passwordEditText.setText(null)
            passwordEditText.error = null
            if (value == InputMode.INPUT_EMAIL) {
                passwordEditText.visibility = View.GONE
            } else {
                passwordEditText.visibility = View.VISIBLE
                passwordEditText.requestFocus()
                // Only the password steps change the login flag: INPUT_PASSWORD_LOGIN sets it true
                // and INPUT_PASSWORD_SIGNUP sets it false. INPUT_EMAIL leaves the previous value
                // in place.
                isLoginMode = value == InputMode.INPUT_PASSWORD_LOGIN
            }
            // The help link is shown only while logging in to an existing account, never on the
            // email or signup steps.
            helpLinkTextView.visibility = if (value == InputMode.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
        }
    /**
     * Rejects blank text, so input of only spaces fails with the required message.
     */
    private val nonEmptyValidator by lazy { NonEmptyValidator(validateErrorRequired) }
    /**
     * Validates the field, and is also used in checkEmailAndProceed to decide whether the input is
     * an email or a username.
     */
    private val emailValidator by lazy { RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern()) }
    /**
     * Used only in the continue flow, where one field accepts either an email or a username.
     */
    private val emailOrUsernameValidator by lazy { EmailOrUsernameValidator(validateErrorInvalidEmail) }
    /**
     * Token that comes with a retrieved credential. It is passed along to loginWithEmail and
     * createAccount, and reset to null when the form is cleared.
     */
    private var credentialToken: String? = null

    /**
     * Reads the launch extras, then sets up which sign-in methods are shown, validators, watchers
     * and click handlers. Finally it opens either the details page, when a new account still owes
     * its details, or the button page for the requested mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishOnUserChange = false
        // The view bindings resolve against whichever layout is chosen here, so both layouts must
        // contain the ids used below.
        setContentView(if (AppConfig.useFullScreenLogin()) R.layout.account_login_full_screen else R.layout.account_login)

        FeedItemTextFormatter.formatLinks(tosAndPrivacyTextView)
        isLoginMode = intent.getBooleanExtra("extra_is_login", false)
        isFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        navFrom = intent.getStringExtra("extra_nav_from")

        // Must exist before the availability checks below, which ask it which sign-in methods to
        // show.
        loginHelper = LoginHelper(this, initializedFromBriefing, this)
        // Phone login is never offered in the continue flow. When the phone button is hidden, the
        // email button stops centering its icon and text together.
        if (applyContinueFlow) {
            phoneButton.visibility = View.GONE
            emailButton.setCenterIconAndTextTogether(false)
        } else {
            if (!loginHelper.isPhoneLoginAvailable(isLoginMode)) {
                phoneButton.visibility = View.GONE
                emailButton.setCenterIconAndTextTogether(false)
            }
        }
        // setupGoogleSignIn returns false when Google sign-in cannot be set up, and the button is
        // then hidden.
        if (!loginHelper.setupGoogleSignIn(this)) {
            googleSsoButton.visibility = View.GONE
        }
        if (!loginHelper.isFacebookAvailable()) {
            facebookSsoButton.visibility = View.GONE
        }
        loginHelper.setupTwitterLogin()
        if (!loginHelper.isSamsungAvailable()) {
            samsungSsoButton.visibility = View.GONE
        }
        // Starts disabled, and only the watchers below enable it once the input validates.
        emailNextButton.isEnabled = false
        if (applyContinueFlow) {
            // Any edit to the email field in the continue flow drops back to the email step. That
            // also clears the password, so a changed address must be checked again.
            usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    inputMode = InputMode.INPUT_EMAIL
                }
            })
        }
        // Shared by both fields. It is registered after the continue-flow watcher, so an email
        // edit has already reset inputMode to INPUT_EMAIL when this runs.
        val emailNextButtonWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // On the continue flow's email step, only the email field has to be valid.
                // Otherwise both fields must be valid, for example a valid email with a
                // 5-character password stays disabled.
                emailNextButton.isEnabled = when {
                    applyContinueFlow && inputMode == InputMode.INPUT_EMAIL ->
                        usernameOrEmailEditText.isValid()
                    usernameOrEmailEditText.isValid() && passwordEditText.isValid() -> true
                    else -> false
                }
                emailNextButton.setTextColor(if (emailNextButton.isEnabled) colorWhite else colorWhite30)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(emailNextButtonWatcher)
        passwordEditText.addTextChangedListener(emailNextButtonWatcher)

        // The details button is enabled only by NextButtonUpdater, which is triggered by name
        // edits and username state changes.
        detailsNextButton.isEnabled = false
        val updateNextButton = NextButtonUpdater(this)
        fullNameEditText.addTextChangedListener(NextButtonTextWatcher(updateNextButton))
        usernameEditText.setOnStateChangedListener(UsernameStateListener(updateNextButton))
        // These starting validators are replaced in configureForMode, which clears them and adds
        // the ones for the chosen mode.
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        usernameOrEmailEditText.addValidator(emailValidator)
        passwordEditText.addValidator(nonEmptyValidator)
            .addValidator(object : METValidator(validateErrorPasswordLength) {
                // The length counts raw characters, so "abcde" (5) fails and "abcdef" (6) passes.
                override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length >= 6
            })
        fullNameEditText.addValidator(nonEmptyValidator)
            .addValidator(object : METValidator(validateErrorTooLong) {
                // A name exactly userFullNameMaxLength long passes, and one more character fails.
                override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length <= userFullNameMaxLength
            })
        // Lets the username field be left empty. Whether empty counts as valid is decided inside
        // UsernameEditText.
        usernameEditText.setAllowEmptyInput(true)
        usernameOrEmailEditText.floatingLabelText = null

        // The lambda puts focus back on the details inputs after the avatar chooser has finished.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView) {
            focusInput()
        }
        // The pending-details flag only counts for a signed-in, non-anonymous user. For an
        // anonymous user it is ignored even when it is set.
        val pendingDetails = if (!FlipboardManager.instance.currentUser.isAnonymous()) {
            FlipboardManager.instance.prefs.getBoolean(pendingAccountDetailsKey, false)
        } else false

        // When resuming the details page, the button page is configured as signup and no
        // screen-enter event is logged. signInCompleted also keeps onDestroy from logging a failed
        // exit.
        if (pendingDetails) {
            signInCompleted = true
            configureForMode(false)
            showDetailsInput()
        } else {
            configureForMode(isLoginMode)
            ActivityHelper.logLoginScreenEnter(isFirstLaunch, isLoginMode, currentPage.usageName, navFrom)
        }

        emailButton.setOnClickListener {
            ActivityHelper.logSignInMethodClicked(isFirstLaunch, isLoginMode, navFrom, SignInUtil.SignInMethod.flipboard)
            // requestCredentials returns false when no credential request was started. The email
            // page is then opened directly with an empty form.
            if (!loginHelper.requestCredentials(isLoginMode)) {
                fillCredentials(null)
            }
        }
        phoneButton.setOnClickListener {
            loginHelper.startSsoLogin(SignInUtil.SignInMethod.facebookaccountkit, isFirstLaunch, isLoginMode, navFrom)
        }
        googleSsoButton.setOnClickListener {
            loginHelper.startSsoLogin(SignInUtil.SignInMethod.google, isFirstLaunch, isLoginMode, navFrom)
        }
        facebookSsoButton.setOnClickListener {
            loginHelper.startSsoLogin(SignInUtil.SignInMethod.facebook, isFirstLaunch, isLoginMode, navFrom)
        }
        twitterSsoButton.setOnClickListener {
            loginHelper.startSsoLogin(SignInUtil.SignInMethod.twitter, isFirstLaunch, isLoginMode, navFrom)
        }
        samsungSsoButton.setOnClickListener {
            loginHelper.startSsoLogin(SignInUtil.SignInMethod.samsung, isFirstLaunch, isLoginMode, navFrom)
        }
        // Does nothing if the settings have no help URL.
        helpLinkTextView.setOnClickListener {
            val url = AppSettings.getSettings().AccountHelpURLString
            if (url != null) {
                NavigationUtil.openUrl(this, FlipboardManager.instance.prepareUrl(url))
            }
        }
        // In the continue flow's email step, the button checks the address. In any other state it
        // submits the password.
        emailNextButton.setOnClickListener {
            if (applyContinueFlow && inputMode == InputMode.INPUT_EMAIL) {
                checkEmailAndProceed()
            } else {
                submitPasswordStep()
            }
        }
        // Trims the full name before sending it, but not the username. Both success and error in
        // LoginSubscriber end the activity.
        detailsNextButton.setOnClickListener {
            val fullName = fullNameEditText.text.toString().trim()
            val avatarUrl = avatarChooserComponent.avatarUrl
            val username = usernameEditText.text.toString()
            FlipboardManager.updateUserDetails(fullName, avatarUrl, username)
                .observeOnMain()
                .bindToLifecycle(this)
                .subscribe(LoginSubscriber(this))
        }
        // The keyboard's Next key either runs the email check or moves to the password. Returning
        // false for other actions lets the default handling happen.
        usernameOrEmailEditText.setOnEditorActionListener { _, actionId, _ ->
            val handled = actionId == EditorInfo.IME_ACTION_NEXT
            if (handled) {
                if (applyContinueFlow) {
                    checkEmailAndProceed()
                } else {
                    passwordEditText.requestFocus()
                }
            }
            handled
        }
        // Done submits only when the password already validates. Otherwise the action is not
        // consumed.
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            val handled = actionId == EditorInfo.IME_ACTION_DONE && passwordEditText.isValid()
            if (handled) {
                submitPasswordStep()
            }
            handled
        }
        // Slide the content in from the bottom once it has been laid out.
        contentLayout.post {
            // Starts one full content height below its place, for example 1200 px, then animates
            // to 0 over 300 ms.
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate()
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
        }
    }

    /**
     * Every finish, including finishWithResult, first slides the content down by its height. The
     * real finish runs only when that animation ends.
     */
    override fun finish() {
        contentLayout.run {
            animate()
                .translationY(height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Calls the superclass finish directly, so this override does not run
                        // again.
                        super@AccountLoginActivity.finish()
                    }
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logs an exit with a success value of 0 only when no sign-in completed on this screen.
        if (signInCompleted.not()) {
            ActivityHelper.logLoginScreenExit(isFirstLaunch, isLoginMode, currentPage.usageName, navFrom, null, false, null, 0)
        }
    }

    /**
     * Back steps one level inside the flow, from the password step to the email step and from the
     * email page to the buttons. Only the buttons and details pages leave the activity.
     */
    override fun onBackPressed() {
        if (currentPage == AccountPage.EMAIL_INPUT) {
            // Setting inputMode back to INPUT_EMAIL clears the password. Selecting all lets the
            // user retype the address in one go.
            if (applyContinueFlow && inputMode != InputMode.INPUT_EMAIL) {
                inputMode = InputMode.INPUT_EMAIL
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                // These are the reverse of the slides set when moving forward, so the button page
                // comes back from the start side.
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                currentPage = AccountPage.BUTTONS
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets the titles, hint and validators of the button and email pages for one of three cases:
     * continue flow, login, or signup. It also stores the mode in the isLoginMode field.
     */
    private fun configureForMode(isLoginMode: Boolean) {
        val showHeaders = AppConfig.showLoginHeaders()
        // With headers shown, the header and subheader views are used and the plain title views
        // are hidden. Without headers, the layout's default visibility is kept.
        if (showHeaders) {
            (buttonsHeaderTextView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
            buttonsSubheaderTextView.visibility = View.VISIBLE
            emailHeaderTextView.visibility = View.VISIBLE
            emailSubheaderTextView.visibility = View.VISIBLE
            emailTitleTextView.visibility = View.GONE
            detailsHeaderTextView.visibility = View.VISIBLE
            detailsSubheaderTextView.visibility = View.VISIBLE
            detailsTitleTextView.visibility = View.GONE
        }
        // Assigned before the continue-flow branch. In that flow, the password step chosen later
        // can change it through the inputMode setter.
        this.isLoginMode = isLoginMode

        // The continue flow uses the same texts for login and signup, because the server check
        // decides the mode later.
        if (applyContinueFlow) {
            buttonsHeaderTextView.setText(R.string.flipboard_app_title)
            buttonsSubheaderTextView.setText(R.string.first_launch_cover_value_prop_title_news_for_every_passion_no_newlines)

            usernameOrEmailEditText.setHint(R.string.fl_account_email_label)
            usernameOrEmailEditText.clearValidators()
            usernameOrEmailEditText.addValidator(nonEmptyValidator)
            usernameOrEmailEditText.addValidator(emailOrUsernameValidator)
            inputMode = InputMode.INPUT_EMAIL
        } else if (isLoginMode) {
            if (showHeaders) {
                buttonsHeaderTextView.setText(R.string.first_launch_cover_page_sign_in)
                buttonsSubheaderTextView.setText(R.string.account_login_buttons_subheader_login)
                emailHeaderTextView.setText(R.string.first_launch_cover_page_sign_in)
                emailSubheaderTextView.setText(R.string.account_login_buttons_subheader_login)
            } else {
                buttonsHeaderTextView.setText(R.string.sign_in_with)
                emailTitleTextView.setText(R.string.first_launch_cover_page_sign_in)
            }

            usernameOrEmailEditText.setHint(R.string.username_or_email_login_form_entry)
            usernameOrEmailEditText.clearValidators()
            usernameOrEmailEditText.addValidator(nonEmptyValidator)

            helpLinkTextView.visibility = View.VISIBLE
        } else {
            if (showHeaders) {
                buttonsHeaderTextView.setText(R.string.fl_account_create_button_title)
                buttonsSubheaderTextView.setText(R.string.account_login_buttons_subheader_signup)
                emailHeaderTextView.setText(R.string.fl_account_create_button_title)
                emailSubheaderTextView.setText(R.string.account_login_buttons_subheader_signup)
            } else {
                buttonsHeaderTextView.setText(R.string.sign_up_with)
                emailTitleTextView.setText(R.string.create_account)
            }

            usernameOrEmailEditText.setHint(R.string.fl_account_email_label)
            usernameOrEmailEditText.clearValidators()
            usernameOrEmailEditText.addValidator(nonEmptyValidator)
            usernameOrEmailEditText.addValidator(emailValidator)

            helpLinkTextView.visibility = View.GONE
        }

        usernameOrEmailEditText.floatingLabelText = null
    }

    /**
     * Returns RESULT_OK with the existing-account flag, then runs the animated finish.
     */
    private fun finishWithResult(asExistingUser: Boolean) {
        setResult(RESULT_OK, Intent().putExtra(loggedIntoExistingAccountKey, asExistingUser))
        finish()
    }

    /**
     * Fills or clears the email page from a retrieved credential, defaults the email field when it
     * is blank, and opens the email page. It then focuses the first field that still needs input.
     */
    private fun fillCredentials(data: SignInUtil.CredentialData?) {
        if (data != null) {
            credentialToken = data.token
            usernameOrEmailEditText.setText(data.email)
            passwordEditText.setText(data.password)
            fullNameEditText.setText(data.name)
        } else {
            credentialToken = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }

        // This also runs after a credential with a blank email, so the device's default email
        // takes its place.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.setText(NavigationUtil.getDefaultEmail(this))
        }

        usernameOrEmailEditText.error = null
        passwordEditText.error = null
        fullNameEditText.error = null

        // The enter event is logged only when the page actually changes, so refilling the form
        // while already on the email page logs nothing.
        if (currentPage != AccountPage.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            currentPage = AccountPage.EMAIL_INPUT
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, currentPage.usageName)
                .set(UsageEvent.CommonEventData.method, if (isFirstLaunch) UsageEvent.MethodEventData.unknown else ActivityHelper.currentLoginMethod())
                .submit()
        }

        (if (usernameOrEmailEditText.text.isNullOrBlank()) usernameOrEmailEditText else passwordEditText).requestFocus()
    }

    /**
     * Used for new accounts after sign-in, and when resuming pending details.
     */
    private fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        currentPage = AccountPage.DETAILS_INPUT
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, currentPage.usageName)
            .submit()
        focusInput()
    }

    /**
     * Focuses the full name when it is blank, and the username otherwise.
     */
    private fun focusInput() {
        val editText = when {
            fullNameEditText.text.isNullOrBlank() -> fullNameEditText
            else -> usernameEditText
        }
        // Clearing focus first makes the field gain focus again even if it already had it.
        editText.clearFocus()
        editText.requestFocus()
    }

    /**
     * In the continue flow, asks the server whether the typed text is an existing account, and
     * picks the password step from the answer. The loading state shows on the next button until
     * the request ends.
     */
    fun checkEmailAndProceed() {
        emailNextButton.showLoading(null)
        val usernameOrEmail = usernameOrEmailEditText.text.toString()
        // Text that matches the email pattern is checked as an email. Anything else is treated as
        // a username.
        if (emailValidator.isValid(usernameOrEmail, false)) {
            FlapClient.client.checkEmail(usernameOrEmail)
                .subscribeOnIo()
                .observeOnMain()
                // Drop the response if the input has changed in the meantime.
                .filter {
                    // If the user edited the field while the request was in flight, the stale
                    // answer is dropped. In that case doOnTerminate still hides the loading state.
                    usernameOrEmailEditText.text.toString() == usernameOrEmail
                }
                .doOnNext {
                    // A valid new address leads to signup, an address already in use leads to
                    // login, and any other error code shows the invalid-email message.
                    when {
                        it.valid -> inputMode = InputMode.INPUT_PASSWORD_SIGNUP
                        it.errorcode == CheckEmailResponse.ERRORCODE_ACCOUNT_ALREADY_EXISTS ->
                            inputMode = InputMode.INPUT_PASSWORD_LOGIN
                        else -> usernameOrEmailEditText.error = validateErrorInvalidEmail
                    }
                }
                .doOnTerminate {
                    // Runs on completion and on error, so the button never stays in the loading
                    // state.
                    emailNextButton.hideLoading()
                }
                .subscribe(NoopSubscriber())
        } else {
            FlapClient.client.checkUsernameAvailability(usernameOrEmail)
                .subscribeOnIo()
                .observeOnMain()
                .filter {
                    usernameOrEmailEditText.text.toString() == usernameOrEmail
                }
                .doOnNext {
                    when {
                        // A username that is still available has no account behind it, so login is
                        // impossible and the field shows an error. A taken username goes to the
                        // login step.
                        it.available -> usernameOrEmailEditText.error = validateErrorInvalidEmail
                        else -> inputMode = InputMode.INPUT_PASSWORD_LOGIN
                    }
                }
                .doOnTerminate {
                    emailNextButton.hideLoading()
                }
                .subscribe(NoopSubscriber())
        }
    }

    /**
     * Signs in or creates the account from the email page, depending on isLoginMode. Its own
     * callback handles the result instead of the activity's SignInCallback methods.
     */
    fun submitPasswordStep() {
        // When offline, only a no-network failure is logged, and the button never enters the
        // loading state.
        if (ActivityHelper.isOffline(this)) {
            SignInUtil.logSignInFailure(
                UsageEvent.EventDataType.no_network.name,
                SignInUtil.SignInMethod.flipboard,
                isLoginMode
            )
            return
        }
        // The loading text matches the action, either signing in or creating the account.
        emailNextButton.showLoading(if (isLoginMode) loadingTextSigningIn else loadingTextCreatingAccount)

        val username = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        // On success it records the exit events, then hands off to saveCredential. What comes next
        // depends on whether the account already existed.
        val callback = object : SignInUtil.SignInCallback {
            override fun onSignInSuccess(
                signInMethod: SignInUtil.SignInMethod,
                doUserInfo: Boolean,
                userCredential: SignInUtil.CredentialData?
            ) {
                signInCompleted = true
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, AccountPage.EMAIL_INPUT.usageName)
                    .set(
                        UsageEvent.CommonEventData.method,
                        if (doUserInfo) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
                    )
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
                ActivityHelper.logLoginScreenExit(
                    isFirstLaunch, isLoginMode, currentPage.usageName, navFrom,
                    signInMethod, doUserInfo, userCredential, 1
                )
                // SignInState is updated only for signup here. The activity-level onSignInSuccess
                // updates it for every mode.
                if (isLoginMode.not()) {
                    SignInState.isExistingUser = doUserInfo
                    SignInState.signInMethodName = signInMethod.name
                }
                // The rest of the flow runs inside onFailed. An existing user leaves with the
                // result true, and a new user is marked pending and sent to the details page.
                loginHelper.saveCredential(userCredential, object : GoogleSignInHelper.FailureCallback {
                    override fun onFailed() {
                        if (doUserInfo) {
                            finishWithResult(true)
                        } else {
                            // Set before the details page opens, so leaving now means the details
                            // page comes back on the next launch.
                            FlipboardManager.instance.prefs.edit().putBoolean(pendingAccountDetailsKey, true).apply()

                            showDetailsInput()
                            emailNextButton.hideLoading()
                        }
                    }
                })
            }

            // A failed login gets the fatal-style dialog and a failed signup gets the simple
            // alert, because showLoginError is passed isLoginMode.
            override fun onSignInFailure(errorMessage: String?) {
                emailNextButton.hideLoading()
                showLoginError(isLoginMode, errorMessage)
            }
        }
        if (isLoginMode) {
            SignInUtil.loginWithEmail(
                username,
                password,
                credentialToken,
                callback
            )
        } else {
            SignInUtil.createAccount(
                username,
                password,
                credentialToken,
                callback
            )
        }
    }

    /**
     * LoginHelper has to see every result so that SSO and credential requests it started can
     * finish.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * An SSO token arrived. Exchanging it reports back through this activity's onSignInSuccess or
     * onSignInFailure.
     */
    override fun onServiceTokenReceived(serviceId: String, token: String, tokenSecret: String?) {
        showSigningInProgress()
        SignInUtil.signInWithService(serviceId, token, tokenSecret, isLoginMode, this)
    }

    /**
     * Logs the failure with the provider's reason, then shows it the same way as any other sign-in
     * failure.
     */
    override fun onServiceLoginFailed(serviceId: String, errorMessage: String?, errorReason: String?) {
        SignInUtil.logSignInFailure(errorReason, SignInUtil.signInMethodFor(serviceId), isLoginMode)
        onSignInFailure(errorMessage)
    }

    /**
     * Cancelling only logs the event. No dialog is shown and the page stays as it is.
     */
    override fun onSignInCancelled(signInMethod: SignInUtil.SignInMethod) {
        SignInUtil.logSignInFailure(
            UsageEvent.EventDataType.user_cancelled.name,
            signInMethod,
            isLoginMode
        )
    }

    /**
     * A complete saved credential signs in straight away, without showing the email page.
     */
    override fun onCredentialRetrieved(userCredential: SignInUtil.CredentialData) {
        showSigningInProgress()
        SignInUtil.signInWithCredential(userCredential, this)
    }

    /**
     * A hint only prefills the form. A null hint clears the form and falls back to the default
     * email.
     */
    override fun onCredentialHintRetrieved(userCredential: SignInUtil.CredentialData?) {
        fillCredentials(userCredential)
    }

    override fun onSmartLockCancelled(signInMethod: SignInUtil.SignInMethod) {
        SignInUtil.logSignInFailure(
            UsageEvent.EventDataType.user_cancelled_smartlock.name,
            signInMethod,
            isLoginMode
        )
    }

    /**
     * Handles success for SSO and saved credentials. An existing user finishes at once, and a new
     * user goes to the details page with the full name prefilled.
     */
    override fun onSignInSuccess(
        signInMethod: SignInUtil.SignInMethod,
        doUserInfo: Boolean,
        userCredential: SignInUtil.CredentialData?
    ) {
        signInCompleted = true
        ActivityHelper.logLoginScreenExit(
            isFirstLaunch, isLoginMode, currentPage.usageName, navFrom,
            signInMethod, doUserInfo, userCredential, 1
        )
        // Recorded for both login and signup here.
        SignInState.isExistingUser = doUserInfo
        SignInState.signInMethodName = signInMethod.name
        dismissProgressDialog()
        if (doUserInfo) {
            finishWithResult(true)
        } else {
            // Prefills the name from the flipboard account of the user who has just signed in. If
            // there is no such account, the field is cleared.
            fullNameEditText.setText(FlipboardManager.instance.currentUser.getAccount("flipboard")?.name)

            // Marks the details as pending before the page opens, the same as in the email-signup
            // path.
            FlipboardManager.instance.prefs.edit().putBoolean(pendingAccountDetailsKey, true).apply()

            showDetailsInput()
        }
    }

    /**
     * Failures reported through this interface always use the fatal-style dialog, whatever the
     * mode.
     */
    override fun onSignInFailure(errorMessage: String?) {
        dismissProgressDialog()
        showLoginError(true, errorMessage)
    }

    private fun showSigningInProgress() {
        createProgressDialog().setMessage(R.string.signing_in).build().show()
    }

    /**
     * A null or blank message is replaced with the generic try-again text.
     */
    private fun showLoginError(isFatal: Boolean, errorMessage: String?) {
        val msg = if (errorMessage.isNullOrBlank()) {
            getString(R.string.please_try_again_later)
        } else {
            errorMessage
        }
        // The fatal style shows an alert with OK and, when a help URL is configured, a Help
        // button. The other style uses DialogHelper with the create-account title.
        if (isFatal) {
            val builder = FLAlertDialog.Builder(this).apply {
                setTitle(getString(R.string.generic_login_err_title))
                setPositiveButton(R.string.ok_button, null)
                val url = AppSettings.getSettings().AccountHelpURLString
                if (url != null) {
                    setNeutralButton(R.string.help_button, HelpDialogClickListener(url, this, this@AccountLoginActivity, msg))
                }
                setMessage(msg)
            }
            showAlertDialog(builder)
        } else {
            DialogHelper.showAlert(this, getString(R.string.createaccount_failed_title), msg, false)
        }
    }

    override fun getUsageScreenName(): String {
        return "account_login"
    }

    /**
     * Opens the help URL, passed through prepareUrl, when the Help button is tapped.
     */
    private class HelpDialogClickListener(
        private val url: String,
        private val builder: FLAlertDialog.Builder,
        private val activity: Activity,
        private val message: String
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            NavigationUtil.openUrl(activity, FlipboardManager.instance.prepareUrl(url))
        }
    }

    /**
     * Accepts text that matches either the platform email pattern or
     * UsernameEditText.USERNAME_PATTERN. The isEmpty flag is not used.
     */
    private class EmailOrUsernameValidator(
        errorMessage: String
    ) : METValidator(errorMessage) {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(text).matches() ||
                    UsernameEditText.USERNAME_PATTERN.matcher(text).matches()
        }
    }

    /**
     * Uses isNotBlank instead of the isEmpty flag, so whitespace-only input also fails.
     */
    private class NonEmptyValidator(
        errorMessage: String
    ) : METValidator(errorMessage) {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return text.isNotBlank()
        }
    }

    /**
     * Finishes the details step. Both outcomes finish with the flag false, but only completion
     * clears the pending-details preference and logs a successful exit.
     */
    private class LoginSubscriber(private val activity: AccountLoginActivity) :
        NoopSubscriber<UserInfo>() {
        override fun onCompleted() {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountPage.DETAILS_INPUT.usageName)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()

            // Clearing the flag stops onCreate from reopening the details page on a later launch.
            FlipboardManager.instance.prefs.edit().putBoolean(pendingAccountDetailsKey, false).apply()
            activity.finishWithResult(false)
        }

        /**
         * On error, the pending flag stays set, so the details page comes back the next time a
         * signed-in user opens this screen.
         */
        override fun onError(e: Throwable) {
            activity.finishWithResult(false)
        }
    }

    /**
     * Enables the details button only when the full name and the username both validate, and dims
     * its text to white_30 otherwise.
     */
    private class NextButtonUpdater(private val activity: AccountLoginActivity) {
        fun update() {
            val enable = activity.fullNameEditText.isValid()
                    && activity.usernameEditText.isValid()
            activity.detailsNextButton.isEnabled = enable
            activity.detailsNextButton.setTextColor(if (enable) activity.colorWhite else activity.colorWhite30)
        }
    }

    /**
     * Recomputes the details button after every full-name edit.
     */
    private class NextButtonTextWatcher(private val updater: NextButtonUpdater) : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable) {
            updater.update()
        }
    }

    /**
     * Recomputes the details button whenever the username field reports a state change.
     */
    private class UsernameStateListener(private val updater: NextButtonUpdater) : UsernameEditText.UsernameStateChangeListener {
        override fun onStateChanged() {
            updater.update()
        }
    }
}
