/*
 * Runs the account screen, which rebuilds its whole view tree in renderContent into one of four
 * states: server not configured, signed-in account summary, the TV code flow, or the
 * sign-in/registration form. Work that can block, such as the TV code request and the credential
 * submission, runs on a single background executor, while results come back to methods like
 * setLoading, showMessage, showDeviceLimit and onAccountReady. A generation counter, bumped on
 * every rebuild and on destroy, is handed to the TV task when it starts so its result can be
 * matched against the screen that asked for it. Codes from pair and tv-login links are kept in
 * fields and, on a signed-in phone, turn into confirmation dialogs either at startup or right
 * after sign-in.
 */
package br.com.lorvevo.m3uplayer;

import app.auth.TvAuthTask;
import app.dispatch.UiTask;

import app.media.MediaUtils;

import app.ui.AccountStepTask;
import app.ui.AccountClickListener;
import app.ui.AccountDialogClickListener;
import app.ui.AccountPrefs;
import app.ui.AccountSaveClickListener;
import app.ui.ActionClickListener;
import app.ui.ApiClient;
import app.ui.AppDialog;
import app.ui.ClickHandler;
import app.ui.DeviceAuthClickListener;
import app.ui.DialogBuilder;
import app.ui.DialogShowListener;
import app.ui.EditorActionListener;
import app.ui.ListDialogClickListener;
import app.ui.LoginRunnable;
import app.ui.MultiClickListener;
import app.ui.Plan;
import app.ui.PlanCatalog;
import app.ui.PlanHelper;
import app.ui.ScreenLayout;
import app.ui.StateSync;
import app.ui.StringCallback;
import app.ui.WeakRef;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import app.util.AppHelpers;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountActivity extends Activity {
    /**
     * Single thread, so background tasks run one at a time in submission order; onDestroy calls
     * shutdownNow, which interrupts the running task and drops queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main looper; onDestroy clears every pending callback and message on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AccountPrefs accountPrefs;
    public ApiClient apiClient;
    public boolean isTv;
    /**
     * True when the launching intent carries mode "register" or the saved state says so; it
     * switches the form between sign-in and account creation.
     */
    public boolean registerMode;

    /**
     * Only ever true on a TV: set when the TV reports a touchscreen or the intent asks for
     * tv_email, and then the TV shows the e-mail form instead of the phone-code flow.
     */
    public boolean tvEmailMode;
    /**
     * Codes taken from a pair or tv-login link, empty when absent; on a phone with a token, a
     * non-empty value opens the matching confirmation dialog.
     */
    public String pairCode = "";
    public String tvLoginCode = "";
    /**
     * Incremented by resetState on each rebuild and on destroy; renderContent copies it into
     * requestGen before starting the TV task, so a later comparison tells whether the screen has
     * been rebuilt since.
     */
    public int generation;
    /**
     * Reset to zero on every rebuild together with the other per-render state.
     */
    public int attempts;
    /** Poll token of the TV login code on screen, and its local deadline (elapsedRealtime). */
    public String deviceCode = "";
    public long expiresAt;
    /**
     * Set only to a button made for the current render; resetState nulls it so showCodeExpired
     * never focuses a view from an earlier layout.
     */
    public Button retryButton;
    public ScreenLayout screenLayout;

    public LinearLayout contentLayout;
    public LinearLayout messageLayout;
    public ProgressBar progressBar;
    public EditText nameField;
    public EditText emailField;
    /**
     * Typed name and e-mail kept across recreation: onSaveInstanceState fills them from the
     * fields, onCreate restores them, and renderContent writes them back into the new inputs. The
     * password is never kept.
     */
    public String typedName = "";
    public String typedEmail = "";
    public long lastActionTime;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the intent and saved state are read because the later branch and
        // renderContent both ask it whether a token exists.
        accountPrefs = new AccountPrefs(this, 1);
        apiClient = new ApiClient((Context) this);
        isTv = MediaUtils.isTvDevice(this);
        // A missing intent or missing extra leaves registerMode false, since
        // "register".equals(null) is false.
        registerMode = "register".equals(getIntent() == null ? null : getIntent().getStringExtra("mode"));
        tvEmailMode = isTv && (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                || getIntent() != null && getIntent().getBooleanExtra("tv_email", false));
        // Saved values are read after the intent so that a recreated activity keeps the mode the
        // user switched to; each lookup falls back to the intent-derived value when the key is
        // absent.
        if (savedInstanceState != null) {
            tvEmailMode = savedInstanceState.getBoolean("tv_email_mode", tvEmailMode);
            registerMode = savedInstanceState.getBoolean("register_mode", registerMode);
            typedName = savedInstanceState.getString("typed_name", "");
            typedEmail = savedInstanceState.getString("typed_email", "");
        }
        Uri data = getIntent() == null ? null : getIntent().getData();
        // Only the lorvevo scheme is read. The code is trimmed and upper-cased, and a missing
        // parameter leaves it empty. Hosts other than pair and tv-login are ignored.
        if (data != null && "lorvevo".equalsIgnoreCase(data.getScheme())) {
            String code = data.getQueryParameter("code") == null
                    ? "" : data.getQueryParameter("code").trim().toUpperCase();
            if ("pair".equalsIgnoreCase(data.getHost())) pairCode = code;
            if ("tv-login".equalsIgnoreCase(data.getHost())) tvLoginCode = code;
        }
        // Must exist before renderContent, which takes contentLayout from it and sizes every row
        // through it.
        screenLayout = new ScreenLayout(this, isTv);
        contentLayout = (LinearLayout) screenLayout.content;
        renderContent();
        // Only a signed-in phone asks right away; when both codes are present the tv-login
        // question wins. A signed-out phone gets these dialogs from onAccountReady after it signs
        // in.
        if (accountPrefs.hasToken() && !isTv) {
            if (!tvLoginCode.isEmpty()) showAuthorizeDialog();
            else if (!pairCode.isEmpty()) showPairDialog();
        }
    }

    @Override
    public final void onDestroy() {
        // resetState comes first so any late result carries an older generation; then pending
        // main-thread posts are dropped and the executor is interrupted before the activity is
        // torn down.
        resetState();
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on first creation, so plan data can be
        // updated after the user leaves for a browser or another screen.
        PlanCatalog.requestPlanRefresh(this, null);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fields are null when not on screen (nameField is null outside register mode, both are
        // null on the account summary), and then the previously stored text is kept unchanged.
        if (nameField != null) {
            typedName = nameField.getText().toString().trim();
        }
        if (emailField != null) {
            typedEmail = emailField.getText().toString().trim();
        }
        outState.putBoolean("register_mode", registerMode);
        outState.putBoolean("tv_email_mode", tvEmailMode);
        outState.putString("typed_name", typedName);
        outState.putString("typed_email", typedEmail);
    }

    /**
     * Called at the start of every render and on destroy; besides moving the generation on, it
     * clears the status text, the attempt count and the retry button that belonged to the old
     * layout.
     */
    public final void resetState() {
        generation++;
        statusText = "";
        attempts = 0;
        retryButton = null;
    }

    public final void renderContent() {
        // renderContent can be reached from callbacks such as onAccountReady after the activity
        // has started closing, so it does nothing then.
        if (isFinishing() || isDestroyed()) return;
        resetState();
        contentLayout.removeAllViews();
        boolean loggedIn = accountPrefs.hasToken();
        // Header label, for example: signed in gives "Minha conta", a TV without e-mail mode gives
        // "Entrar pelo celular", anything else gives "Entrar".
        String secondaryLabel = loggedIn ? "Minha conta"
                : isTv && !tvEmailMode ? "Entrar pelo celular" : "Entrar";
        contentLayout.addView(screenLayout.createHeader(secondaryLabel, new AccountStepTask(AccountActivity.this, 5)));
        // Recreated on every render; showMessage and setLoading only ever write into this
        // container, so messages never survive a rebuild.
        messageLayout = new LinearLayout(this);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(messageLayout, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
        // Hidden until setLoading is called with loading true.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        contentLayout.addView(progressBar, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                MediaUtils.dpToPx((Activity) screenLayout.host, 3), 8));
        // Checked before the signed-in test, so without a usable base URL even a signed-in user
        // sees only the notice and the back button.
        if (!apiClient.hasValidBaseUrl()) {
            contentLayout.addView(MediaUtils.createInfoRow(this, 2,
                            "Conta indispon\u00edvel nesta vers\u00e3o",
                            "O app ainda n\u00e3o est\u00e1 ligado ao servidor do Vistara. Suas listas locais continuam funcionando."),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16));
            View back = MediaUtils.createActionButton(this, "Voltar para o Vistara", 0);
            back.setOnClickListener(new AccountClickListener(AccountActivity.this, 9));
            contentLayout.addView(back, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    screenLayout.getToolbarHeight(), 16));
            return;
        }
        if (loggedIn) {
            boolean active = accountPrefs.hasActiveAccess();
            boolean trial = accountPrefs.isTrialPlan();
            String planLabel = MediaUtils.getPlanLabel(accountPrefs.getPlan());
            LinearLayout identity = new LinearLayout(this);
            identity.setOrientation(LinearLayout.HORIZONTAL);
            identity.setGravity(Gravity.CENTER_VERTICAL);
            // First letter of the saved name, upper-cased; a blank name falls back to the letter
            // K.
            String nameInit = accountPrefs.prefs.getString("name", "").trim();
            TextView initial = MediaUtils.createTextView(this,
                    nameInit.isEmpty() ? "K" : nameInit.substring(0, 1).toUpperCase(), 20, 0xFFFFFFFF, Typeface.BOLD);
            initial.setGravity(Gravity.CENTER);
            initial.setBackground(MediaUtils.createRoundedDrawable(this, 0xFF0A74E6, 0, 0, 24));
            identity.addView(initial, new LinearLayout.LayoutParams(MediaUtils.dpToPx((Activity) screenLayout.host, 48),
                    MediaUtils.dpToPx((Activity) screenLayout.host, 48)));
            LinearLayout identityText = new LinearLayout(this);
            identityText.setOrientation(LinearLayout.VERTICAL);
            identityText.setPadding(MediaUtils.dpToPx((Activity) screenLayout.host, 14), 0, 0, 0);
            TextView name = MediaUtils.createTextView(this,
                    accountPrefs.prefs.getString("name", "").isEmpty() ? "Sua conta"
                            : accountPrefs.prefs.getString("name", ""),
                    isTv ? 20 : 18, 0xFFF2F6FB, Typeface.BOLD);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            identityText.addView(name);
            TextView email = MediaUtils.createTextView(this,
                    accountPrefs.prefs.getString("email", ""), isTv ? 15 : 13, 0xFFA1B2C8, Typeface.NORMAL);
            email.setSingleLine(true);
            email.setEllipsize(TextUtils.TruncateAt.END);
            identityText.addView(email);
            identity.addView(identityText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            contentLayout.addView(identity, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
            LinearLayout resume = MediaUtils.createVerticalContainer(this);
            resume.setPadding(MediaUtils.dpToPx((Activity) screenLayout.host, 18),
                    MediaUtils.dpToPx((Activity) screenLayout.host, 16),
                    MediaUtils.dpToPx((Activity) screenLayout.host, 18),
                    MediaUtils.dpToPx((Activity) screenLayout.host, 18));
            // Red when access has ended, blue for an active trial, green for an active paid plan;
            // the badge and answer text below follow the same three cases.
            int accessColor = active ? trial ? 0xFF36A7FF : 0xFF3DDC97 : 0xFFFF7A7A;
            resume.addView(MediaUtils.createBadge(this,
                            !active ? "ACESSO ENCERRADO" : trial ? "TESTE GR\u00c1TIS"
                                    : "PLANO " + planLabel.toUpperCase(), accessColor),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            resume.addView(createHint("Meu acesso est\u00e1 ativo?"), screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
            resume.addView(createBodyText(active ? 0xFF3DDC97 : 0xFFFF7A7A,
                    !active ? "N\u00e3o. Seu acesso terminou."
                            : trial ? "Sim, voc\u00ea est\u00e1 no teste gr\u00e1tis."
                                    : "Sim, o plano " + planLabel + " est\u00e1 ativo."),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            resume.addView(createHint(active ? "Quando termina?" : "Quando terminou?"),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
            // A value of zero or less means no end date; the remaining time is appended only while
            // access is active, so an ended plan shows just its end date.
            long accessUntil = accountPrefs.getAccessUntil();
            resume.addView(createBodyText(0xFFF2F6FB,
                            accessUntil <= 0 ? "Sem data de t\u00e9rmino."
                                    : MediaUtils.formatDateTime(accessUntil)
                                    + (active ? "  \u00b7  restam " + MediaUtils.formatRemainingTime(
                                    accountPrefs.getRemainingAccessMillis()) : "")),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            View planBar = null;
            // Duration of the loaded plan, read only for an active trial; zero in every other
            // case, which leaves the progress bar out.
            int trialHours = trial && active ? ((Plan) PlanCatalog.loadPlans(this).source).durationHours : 0;
            if (trialHours > 0) {
                // Fraction of the trial period still remaining
                float fraction = Math.max(0f, Math.min(1f,
                        (float) accountPrefs.getRemainingAccessMillis() / (trialHours * 3600000L)));
                LinearLayout progressBar = new LinearLayout(this);
                progressBar.setOrientation(LinearLayout.HORIZONTAL);
                progressBar.setBackground(MediaUtils.createRoundedDrawable(this, 0xFF0D1522, 0, 0, 4));
                View fill = new View(this);
                // Below 15 percent remaining the fill switches to amber; at 0.25 it stays blue.
                fill.setBackground(MediaUtils.createRoundedDrawable(this,
                        fraction < 0.15f ? 0xFFF5B83D : 0xFF36A7FF, 0, 0, 4));
                // The two children share the width by weight, so 0.25 gives weights 0.25 and 0.75;
                // the 0.02 floor keeps a visible sliver at zero and the 0.0001 floor keeps the
                // empty part from reaching weight zero at full.
                progressBar.addView(fill, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(0.02f, fraction)));
                progressBar.addView(new View(this), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(0.0001f, 1f - fraction)));
                // Announced percentage is rounded, so 0.25 reads as 25 and 0.996 as 100.
                progressBar.setContentDescription("Resta " + Math.round(fraction * 100) + " por cento do teste");
                planBar = progressBar;
            }
            if (planBar != null) {
                resume.addView(planBar, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        MediaUtils.dpToPx((Activity) screenLayout.host, 6), 8));
            }
            // A missing or zero device_limit leaves the device question out entirely.
            String deviceText = accountPrefs.prefs.getInt("device_limit", 0) > 0
                    ? MediaUtils.formatDeviceCount(accountPrefs.prefs.getInt("device_limit", 0)) : "";
            if (!deviceText.isEmpty()) {
                resume.addView(createHint("Quantos aparelhos posso usar?"),
                        screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
                resume.addView(createBodyText(0xFFF2F6FB, "Seu plano permite " + deviceText + "."),
                        screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            }
            resume.addView(createHint("Onde consigo ajuda?"), screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
            // The support URL comes from the remote-config preferences; only when isHttpUrl
            // accepts it does the button offer direct support, otherwise the text and button point
            // to the website, and the listener receives both the flag and the URL.
            String supportUrl = getSharedPreferences("lorvevo_remote_config", Context.MODE_PRIVATE)
                    .getString("support_url", "");
            boolean hasDirectSupport = MediaUtils.isHttpUrl(supportUrl);
            resume.addView(createBodyText(0xFFF2F6FB,
                            hasDirectSupport ? "Fale com a equipe de suporte do Vistara."
                                    : "Acesse vistara.example e pe\u00e7a ajuda pelo site."),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
            View support = MediaUtils.createActionButton(this,
                    hasDirectSupport ? "Falar com o suporte" : "Abrir vistara.example", 1);
            support.setOnClickListener(new MultiClickListener(AccountActivity.this, hasDirectSupport, supportUrl));
            resume.addView(support, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    MediaUtils.dpToPx((Activity) screenLayout.host, isTv ? 54 : 48), 12));
            contentLayout.addView(resume, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
            // A paid, active plan gets the secondary style and renewal wording; a trial or ended
            // plan gets the primary style and the subscribe wording.
            boolean renewColor = active && !trial;
            View renew = MediaUtils.createActionButton(this,
                    renewColor ? "Renovar ou trocar de plano" : "Ver planos e assinar", renewColor ? 1 : 0);
            renew.setOnClickListener(new AccountClickListener(AccountActivity.this, 1));
            contentLayout.addView(renew, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 16));
            View sync = MediaUtils.createActionButton(this, "Sincronizar agora", 1);
            sync.setOnClickListener(new AccountClickListener(AccountActivity.this, 2));
            contentLayout.addView(sync, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 10));
            // The devices button appears only for a token_type of user; any other or missing type
            // hides it.
            if ("user".equals(accountPrefs.prefs.getString("token_type", ""))) {
                View devices = MediaUtils.createActionButton(this, "Meus dispositivos", 1);
                devices.setOnClickListener(new AccountClickListener(AccountActivity.this, 3));
                contentLayout.addView(devices, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 10));
            }
            View about = MediaUtils.createActionButton(this, "Conhecer o aplicativo", 1);
            about.setOnClickListener(new AccountClickListener(AccountActivity.this, 4));
            contentLayout.addView(about, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 10));
            View logout = MediaUtils.createActionButton(this,
                    isTv ? "Desvincular esta TV" : "Sair da conta", 3);
            logout.setOnClickListener(new AccountClickListener(AccountActivity.this, 5));
            contentLayout.addView(logout, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 10));
            // Zero or missing last_sync_at means this device has never synced, and a fixed
            // sentence replaces the timestamp.
            String lastSyncLabel = accountPrefs.prefs.getLong("last_sync_at", 0L) > 0
                    ? "\u00daltima sincroniza\u00e7\u00e3o: " + MediaUtils.formatDateTime(
                    accountPrefs.prefs.getLong("last_sync_at", 0L))
                    : "Ainda n\u00e3o sincronizado neste aparelho.";
            TextView version = MediaUtils.createTextView(this,
                    lastSyncLabel + "\nVistara 2.0.0",
                    12, 0xFF8696AD, Typeface.NORMAL);
            version.setLineSpacing(0, 1.3f);
            contentLayout.addView(version, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16));
            // Posted so UiTask runs on the renew button only after this render has returned and
            // the view is attached.
            renew.post(new UiTask(3, renew));
            return;
        }
        // TV without e-mail mode: a loading message is shown and the code request runs in the
        // background with the generation of this render.
        if (isTv && !tvEmailMode) {
            contentLayout.addView(screenLayout.createSubtitle(6,
                    "Para n\u00e3o digitar e-mail e senha com o controle, use o celular. Se preferir, entre com e-mail e senha aqui mesmo."));
            setLoading("Gerando c\u00f3digo seguro\u2026", true);
            // Read after resetState at the top of this method, so it equals the value this render
            // established.
            int requestGen = generation;
            // The e-mail button is built here but handed to the task rather than added to the
            // layout in this method.
            View emailLogin = MediaUtils.createActionButton(this, "Entrar com e-mail e senha", 1);
            emailLogin.setOnClickListener(new AccountClickListener(AccountActivity.this, 0));
            executor.execute(new TvAuthTask(AccountActivity.this, requestGen, emailLogin, 1));
            return;
        }
        // Only a phone can have a pending link, so a TV never sees the authorize-this-TV title.
        boolean hasDeeplink = !isTv && (!pairCode.isEmpty() || !tvLoginCode.isEmpty());
        PlanHelper plans = PlanCatalog.loadPlans(this);
        // May be empty; each label below then drops the duration, for example "Criar conta e
        // testar grátis" instead of "Criar conta e testar por" plus the duration.
        String durationLabel = plans.formatDuration();

        View logo = screenLayout.createLogo(84);
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.topMargin = MediaUtils.dpToPx((Activity) screenLayout.host, 6);
        contentLayout.addView(logo);
        TextView title = screenLayout.createTitle(10, hasDeeplink
                ? "Entre para autorizar esta TV"
                : registerMode ? "Crie sua conta" : "Entre na sua conta");
        title.setGravity(Gravity.CENTER);
        contentLayout.addView(title);
        // In register mode with an active plan and a 7-day duration label this reads "Informe seus
        // dados para começar o teste grátis de 7 dias. A mesma conta vale no celular e na TV."
        String subtitleText = registerMode
                ? (plans.active ? "Informe seus dados para come\u00e7ar"
                + (durationLabel.isEmpty() ? " o teste gr\u00e1tis"
                : " o teste gr\u00e1tis de " + durationLabel) : "Informe seus dados para criar a conta")
                + ". A mesma conta vale no celular e na TV."
                : "Sua conta sincroniza listas, favoritos e o ponto onde voc\u00ea parou em todos os seus aparelhos.";
        TextView subtitle = screenLayout.createSubtitle(6, subtitleText);
        subtitle.setGravity(Gravity.CENTER);
        contentLayout.addView(subtitle);
        LinearLayout mode = new LinearLayout(this);
        mode.setOrientation(LinearLayout.HORIZONTAL);
        mode.setBackground(MediaUtils.createRoundedDrawable(this, 0xFF0D1522, 0xFF24364B, 1, 14));
        mode.setPadding(MediaUtils.dpToPx((Activity) screenLayout.host, 4), MediaUtils.dpToPx((Activity) screenLayout.host, 4),
                MediaUtils.dpToPx((Activity) screenLayout.host, 4), MediaUtils.dpToPx((Activity) screenLayout.host, 4));
        mode.addView(createTab("Entrar", !registerMode),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mode.addView(createTab("Criar conta", registerMode),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        contentLayout.addView(mode, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                MediaUtils.dpToPx((Activity) screenLayout.host, 52), 18));
        // Both inputs are always created, but the name input is only added to the layout and
        // tracked in nameField in register mode.
        EditText nameInput = MediaUtils.createEditText(this, "Como devemos te chamar");
        EditText emailInput = MediaUtils.createEditText(this, "voce@exemplo.com");
        // Null in sign-in mode so onSaveInstanceState keeps the stored name instead of reading a
        // field that is not on screen.
        nameField = registerMode ? nameInput : null;
        emailField = emailInput;
        EditText passwordInput = MediaUtils.createEditText(this, registerMode ? "M\u00ednimo de 8 caracteres" : "Sua senha");
        if (registerMode) {
            contentLayout.addView(MediaUtils.createTextView(this, "Nome", 12, 0xFFA1B2C8, Typeface.BOLD),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            nameInput.setText(typedName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nameInput.setAutofillHints("name");
            }
            contentLayout.addView(nameInput, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    MediaUtils.dpToPx((Activity) screenLayout.host, 52), 6));
        }
        contentLayout.addView(MediaUtils.createTextView(this, "E-mail", 12, 0xFFA1B2C8, Typeface.BOLD),
                screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailInput.setText(typedEmail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailInput.setAutofillHints("emailAddress");
        }
        contentLayout.addView(emailInput, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                MediaUtils.dpToPx((Activity) screenLayout.host, 52), 6));
        contentLayout.addView(MediaUtils.createTextView(this, "Senha", 12, 0xFFA1B2C8, Typeface.BOLD),
                screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 14));
        // Register mode asks autofill for a new password; sign-in asks for a stored one.
        FrameLayout passwordRow = createPasswordField(passwordInput, registerMode ? "newPassword" : "password");
        contentLayout.addView(passwordRow, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                MediaUtils.dpToPx((Activity) screenLayout.host, 52), 6));
        String loginPrimaryLabel = registerMode
                ? (plans.active ? (durationLabel.isEmpty() ? "Criar conta e testar gr\u00e1tis"
                : "Criar conta e testar por " + durationLabel) : "Criar conta")
                : "Entrar";
        View submit = MediaUtils.createActionButton(this,
                loginPrimaryLabel, 0);
        // The listener receives the name input even in sign-in mode, where it is not on screen.
        submit.setOnClickListener(new ActionClickListener(AccountActivity.this, nameInput, emailInput, passwordInput, 0));
        // The password input's Done action is routed to the submit button, so pressing Done on the
        // keyboard follows the same path as tapping it.
        passwordInput.setOnEditorActionListener(new EditorActionListener(submit, 0));
        contentLayout.addView(submit, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                screenLayout.getToolbarHeight(), 20));
        if (!registerMode) {
            View forgot = MediaUtils.createActionButton(this, "Esqueci minha senha", 2);
            forgot.setOnClickListener(new ClickHandler(AccountActivity.this, emailInput, 0));
            contentLayout.addView(forgot, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    MediaUtils.dpToPx((Activity) screenLayout.host, isTv ? 54 : 48), 6));
        } else {
            // The price sentence is appended only when priceLabel returns text.
            String price = plans.priceLabel();
            contentLayout.addView(MediaUtils.createInfoRow(this, 0,
                            durationLabel.isEmpty() ? "Teste gr\u00e1tis" : "Teste gr\u00e1tis de " + durationLabel,
                            "O teste come\u00e7a assim que a conta \u00e9 criada."
                                    + (price.isEmpty() ? "" : " Depois, o plano Mensal custa " + price + ".")),
                    screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 18));
        }
        // A TV in e-mail mode also offers a way back to phone sign-in; that listener receives the
        // e-mail and name inputs.
        if (isTv) {
            View qr = MediaUtils.createActionButton(this, "Entrar pelo celular (QR Code)", 1);
            qr.setOnClickListener(new AccountSaveClickListener(AccountActivity.this, emailInput, nameInput));
            contentLayout.addView(qr, screenLayout.createParams(ViewGroup.LayoutParams.MATCH_PARENT, screenLayout.getToolbarHeight(), 14));
            // UiTask runs on the e-mail input only when no e-mail was restored, so restored text
            // is left as it was.
            if (typedEmail.isEmpty()) {
                emailInput.post(new UiTask(4, emailInput));
            }
        }
    }

    /**
     * A non-empty message replaces the message area; a null or empty message clears it only when
     * loading stops, and leaves it untouched while loading starts.
     */
    public final void setLoading(String message, boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (message != null && !message.isEmpty()) {
            showMessage(0, message, null);
        } else if (!loading) {
            showMessage(0, null, null);
        }
    }

    /**
     * Always empties the area first, so a null or empty title clears the message; the state is
     * passed unchanged to createInfoRow.
     */
    public final void showMessage(int state, String title, String message) {
        if (messageLayout == null) return;
        messageLayout.removeAllViews();
        if (title == null || title.isEmpty()) return;
        messageLayout.addView(MediaUtils.createInfoRow(this, state, title, message),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The selected tab gets a filled background and a spoken "selecionado" suffix; the other gets
     * a focus-state background for remote navigation. The click handler receives the label.
     */
    public final TextView createTab(String label, boolean selected) {
        TextView tab = MediaUtils.createTextView(this, label, 15, selected ? 0xFFFFFFFF : 0xFFA1B2C8, Typeface.BOLD);
        tab.setGravity(Gravity.CENTER);
        tab.setFocusable(true);
        tab.setClickable(true);
        tab.setSelected(selected);
        tab.setContentDescription(label + (selected ? ", selecionado" : ""));
        tab.setBackground(selected
                ? MediaUtils.createRoundedDrawable(this, 0xFF0A74E6, 0, 0, 10)
                : MediaUtils.createFocusStateDrawable(this, 0, 0, 0, 0xFF142D49, 10));
        tab.setOnClickListener(new ClickHandler(AccountActivity.this, label, 1));
        return tab;
    }

    /**
     * Input type, Done action and autofill hint are set here on the caller's input, which then
     * fills the row under an overlaid show/hide toggle.
     */
    public final FrameLayout createPasswordField(EditText input, String autofillHint) {
        FrameLayout row = new FrameLayout(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTypeface(Typeface.DEFAULT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Right padding of 86dp clears the toggle's 76dp width plus its 6dp margin, leaving 4dp so
        // typed text never runs under the toggle.
        input.setPadding(MediaUtils.dpToPx((Activity) screenLayout.host, 14), 0, MediaUtils.dpToPx((Activity) screenLayout.host, 86), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.setAutofillHints(autofillHint);
        }
        row.addView(input, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView toggle = MediaUtils.createTextView(this, "Mostrar", 13, 0xFF36A7FF, Typeface.BOLD);
        toggle.setGravity(Gravity.CENTER);
        toggle.setFocusable(true);
        toggle.setClickable(true);
        toggle.setContentDescription("Mostrar senha");
        toggle.setBackground(MediaUtils.createFocusStateDrawable(this, 0, 0, 0, 0xFF142D49, 9));
        // The handler receives the input and the toggle itself.
        toggle.setOnClickListener(new ClickHandler(input, toggle));
        FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(
                MediaUtils.dpToPx((Activity) screenLayout.host, 76), MediaUtils.dpToPx((Activity) screenLayout.host, 40),
                Gravity.END | Gravity.CENTER_VERTICAL);
        toggleParams.rightMargin = MediaUtils.dpToPx((Activity) screenLayout.host, 6);
        row.addView(toggle, toggleParams);
        return row;
    }

    public final TextView createHint(String text) {
        return MediaUtils.createTextView(this, text, isTv ? 14 : 12, 0xFF8696AD, Typeface.BOLD);
    }

    public final TextView createBodyText(int color, String text) {
        TextView body = MediaUtils.createTextView(this, text, isTv ? 19 : 16, color, Typeface.BOLD);
        body.setLineSpacing(0, 1.15f);
        return body;
    }

    /**
     * Cleared on every rebuild by resetState and again when a code expires.
     */
    public String statusText = "";

    /**
     * Does nothing on a TV, without a token or without a pending pair code; the same checks as in
     * onCreate guard the call from onAccountReady.
     */
    public final void showPairDialog() {
        if (pairCode.isEmpty() || isTv || !accountPrefs.hasToken()) {
            return;
        }
        // Copied into a final local so the message and the listener both use the code shown at
        // this moment.
        final String code = pairCode;
        DialogBuilder builder = new DialogBuilder(AccountActivity.this);
        builder.title = "Vincular esta TV?";
        builder.message = "A TV mostra o c\u00f3digo " + code + ". S\u00f3 continue se esse c\u00f3digo estiver na tela da sua TV.";
        // Not cancelable, so the user has to pick Cancelar or Vincular.
        builder.cancelable = false;
        builder.negativeText = "Cancelar";
        builder.negativeListener = new AccountDialogClickListener(AccountActivity.this, 3);
        builder.positiveText = "Vincular";
        builder.positiveListener = new DeviceAuthClickListener(AccountActivity.this, code, 1);
        builder.show();
    }

    public final void showAuthorizeDialog() {
        // Same guards as showPairDialog, but on the tv-login code; the cancel listener is built
        // with a different mode value.
        if (tvLoginCode.isEmpty() || isTv || !accountPrefs.hasToken()) {
            return;
        }
        final String code = tvLoginCode;
        DialogBuilder builder = new DialogBuilder(AccountActivity.this);
        builder.title = "Autorizar esta TV?";
        builder.message = "A TV mostra o c\u00f3digo " + code
                + ". S\u00f3 autorize se esse c\u00f3digo estiver na tela da sua TV: ela entrar\u00e1 na sua conta Vistara.";
        builder.cancelable = false;
        builder.negativeText = "Cancelar";
        builder.negativeListener = new AccountDialogClickListener(AccountActivity.this, 0);
        builder.positiveText = "Autorizar";
        builder.positiveListener = new DeviceAuthClickListener(AccountActivity.this, code, 0);
        builder.show();
    }

    /**
     * Builds a row with a 30dp round badge holding the given number and the text to its right,
     * which takes the remaining width.
     */
    public final LinearLayout createStepRow(String number, String text) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView badge = MediaUtils.createTextView(this, number, 15, 0xFFFFFFFF, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(MediaUtils.createRoundedDrawable(this, 0xFF0A74E6, 0, 0, 16));
        row.addView(badge, new LinearLayout.LayoutParams(MediaUtils.dpToPx((Activity) screenLayout.host, 30),
                MediaUtils.dpToPx((Activity) screenLayout.host, 30)));
        TextView description = MediaUtils.createTextView(this, text, 16, 0xFFF2F6FB, Typeface.NORMAL);
        description.setLineSpacing(0, 1.2f);
        description.setPadding(MediaUtils.dpToPx((Activity) screenLayout.host, 14), MediaUtils.dpToPx((Activity) screenLayout.host, 3), 0, 0);
        row.addView(description, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * Stops loading first; a null response or an empty or missing devices array shows only the
     * message row, using the server message when there is one.
     */
    public final void showDeviceLimit(final JSONObject response, final StringCallback callback) {
        if (isFinishing() || isDestroyed()) return;
        setLoading(null, false);
        JSONArray devices = response == null ? null : response.optJSONArray("devices");
        String message = response == null ? "" : response.optString("message", "");
        if (devices == null || devices.length() == 0) {
            showMessage(3, message.isEmpty() ? "Limite de aparelhos atingido" : message,
                    "Remova um aparelho em \u201cMinha conta\u201d \u2192 \u201cMeus dispositivos\u201d em outro aparelho j\u00e1 conectado.");
            return;
        }
        // Parallel arrays: ids[i] belongs to labels[i], and the list listener receives both so the
        // chosen row maps back to its id.
        final String[] labels = new String[devices.length()];
        final String[] ids = new String[devices.length()];
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            // A non-object entry becomes an empty object, giving an empty id and the label
            // "Aparelho" with "Sem uso registrado".
            if (device == null) {
                device = new JSONObject();
            }
            ids[index] = device.optString("id");
            long lastSeen = device.optLong("last_seen_at");
            // Example: name "Sala" with last_seen_at set gives "Sala" on one line and "Último uso:
            // " plus the formatted date on the next; a zero or missing time gives "Sem uso
            // registrado".
            labels[index] = device.optString("name", "Aparelho") + "\n"
                    + (lastSeen > 0 ? "\u00daltimo uso: " + MediaUtils.formatDateTime(lastSeen) : "Sem uso registrado");
        }
        showMessage(2, "Sua conta j\u00e1 est\u00e1 em " + devices.length() + " aparelhos",
                "Escolha um que voc\u00ea n\u00e3o usa mais para liberar a vaga.");
        DialogBuilder builder = new DialogBuilder(AccountActivity.this);
        builder.title = "Limite de aparelhos";
        builder.message = (message.isEmpty() ? "Seu plano chegou ao limite de aparelhos." : message)
                + " Toque no aparelho que deve sair da conta.";
        builder.setItems(labels, new ListDialogClickListener(AccountActivity.this, labels, callback, ids));
        builder.negativeText = "Agora n\u00e3o";
        builder.negativeListener = null;
        builder.show();
    }

    /** The TV login was approved: the code on screen no longer needs polling. */
    public final void clearPairing() {
        deviceCode = "";
        expiresAt = 0;
    }

    /**
     * Also drops the status text and loading state; focus moves to the retry button only if the
     * current render created one.
     */
    public final void showCodeExpired() {
        statusText = "";
        setLoading(null, false);
        showMessage(2, "O c\u00f3digo expirou", "Toque em \u201cGerar novo c\u00f3digo\u201d ou entre com e-mail e senha.");
        if (retryButton != null) {
            retryButton.requestFocus();
        }
    }

    public final void showEmailConfirm(final String email) {
        // A fresh ApiClient is used here only as a form holder: addRow puts the code field in it
        // and getContainer becomes the dialog's custom view.
        final ApiClient form = new ApiClient(AccountActivity.this);
        final EditText codeField = MediaUtils.createEditText(AccountActivity.this, "C\u00f3digo de 6 d\u00edgitos");
        // Numeric keyboard for the code; spacing and size only affect how the digits look.
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeField.setGravity(Gravity.CENTER);
        codeField.setTextSize(22);
        codeField.setLetterSpacing(0.25f);
        form.addRow(codeField, MediaUtils.dpToPx((Activity) screenLayout.host, 54), 0);
        DialogBuilder builder = new DialogBuilder(AccountActivity.this);
        builder.title = "Confirme seu e-mail";
        builder.message = "Digite o c\u00f3digo de 6 d\u00edgitos enviado para " + email
                + ". Se n\u00e3o encontrar, olhe tamb\u00e9m a caixa de spam.";
        builder.customView = form.getContainer();
        builder.negativeText = "Reenviar c\u00f3digo";
        // Both button listeners are null here; the DialogShowListener set below receives the
        // dialog, the form, the e-mail and the code field once the dialog is showing.
        builder.negativeListener = null;
        builder.positiveText = "Confirmar";
        builder.positiveListener = null;
        AppDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(AccountActivity.this, dialog, form, email, codeField));
        dialog.show();
    }

    public final void submitCredentials(boolean register, EditText nameInput, EditText emailInput,
                                        EditText passwordInput, String linkCode) {
        // Name and e-mail are trimmed; the password is taken as typed, so leading or trailing
        // spaces count toward its length.
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Checks run in order and stop at the first failure, which shows a message and focuses the
        // offending input; for example a one-letter name fails here before the e-mail is looked
        // at.
        if (register && name.length() < 2) {
            showMessage(3, "Digite seu nome para criar a conta.", null);
            nameInput.requestFocus();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage(3, "Confira o e-mail. Ele deve ter um formato como nome@exemplo.com.", null);
            emailInput.requestFocus();
            return;
        }
        // Length rule applies only to registration; sign-in only needs a non-empty password, so a
        // 5-character password passes sign-in but fails registration.
        if (register && password.length() < 8) {
            showMessage(3, "Use uma senha com pelo menos 8 caracteres.", null);
            passwordInput.requestFocus();
            return;
        }
        if (!register && password.isEmpty()) {
            showMessage(3, "Digite sua senha.", null);
            passwordInput.requestFocus();
            return;
        }
        // Clears any earlier error before the loading message replaces it.
        showMessage(0, null, null);
        setLoading(register ? "Criando sua conta\u2026" : "Entrando\u2026", true);
        // linkCode and all three inputs travel with the task so the background flow can use the
        // link code and refer back to the fields.
        executor.execute(new LoginRunnable(AccountActivity.this, register, name, email, password, linkCode,
                nameInput, emailInput, passwordInput));
    }

    public final void onAccountReady() {
        // Rebuilds first, which now takes the signed-in branch; setLoading must come after it
        // because renderContent recreates the message area and progress bar.
        renderContent();
        setLoading("Conta conectada. Atualizando listas em segundo plano\u2026", true);
        final WeakReference<AccountActivity> weak = new WeakReference<>(AccountActivity.this);
        // The force flag is set before requestSync; the callback holds the activity only through a
        // WeakReference, so a sync in progress does not keep a closed screen alive.
        StateSync.forceSync = true;
        StateSync.requestSync(AccountActivity.this, new WeakRef(weak, 0), true);
        // A phone that signed in from a tv-login or pair link goes on to that link's question.
        if (!tvLoginCode.isEmpty()) showAuthorizeDialog();
        else if (!pairCode.isEmpty()) showPairDialog();
    }

    public final void showException(Throwable throwable) {
        // Stops loading and shows the text AppHelpers.userMessage derives from the throwable,
        // without a second line.
        setLoading(null, false);
        showMessage(3, AppHelpers.userMessage(throwable), null);
    }
}
