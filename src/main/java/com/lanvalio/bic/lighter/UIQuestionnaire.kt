/*
 * Runs a multi-screen questionnaire held by QuestionnaireModel and, once the last screen is
 * passed, uploads the answers. The model's screen and question observers call bind. For a new
 * screen, bind rebuilds the question list; for a changed question, it adds or updates that
 * question's view and its dependents on the same screen. After each bind it refreshes the next
 * button and the progress bar. Next and back, from the buttons or the system back key, step
 * through screens in the model. Past the last screen, onNext shows the loading screen and calls
 * sendQuestionnaire, and the cloud listener turns the outcome into a LoadingModel state. Before
 * the first screen, onPrevious returns to the welcome screen and unloads the questionnaire. While
 * this screen is shown, the window's soft input mode is set to adjust-pan, and the earlier mode is
 * restored on destroy.
 */
package com.lanvalio.bic.lighter

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.NavHostFragment

import com.lanvalio.appkit.Log
import com.lanvalio.appkit.UIBase
import com.lanvalio.appkit.UIUtils
import com.lanvalio.bic.lighter.cloud.CloudEventListener
import com.lanvalio.bic.lighter.cloud.CloudManager
import com.lanvalio.bic.lighter.cloud.CloudQuestion
import com.lanvalio.bic.lighter.cloud.CloudQuestionScreen
import com.lanvalio.bic.lighter.databinding.QuestionnaireBinding
import com.lanvalio.bic.lighter.model.LoadingModel
import com.lanvalio.bic.lighter.model.Providers
import com.lanvalio.bic.lighter.model.QuestionObserver
import com.lanvalio.bic.lighter.model.QuestionnaireModel
import com.lanvalio.bic.lighter.model.QuestionnaireScreenObserver
import com.lanvalio.bic.lighter.model.UIErrorModel
import com.lanvalio.bic.lighter.view.QuestionnaireChoices
import com.lanvalio.bic.lighter.view.QuestionnaireInput
import com.lanvalio.bic.lighter.view.QuestionnaireSatisfaction

import java.io.File

import kotlin.math.roundToInt

class UIQuestionnaire : UIBase() {

    private var _ui: QuestionnaireBinding? = null

    /**
     * Set once in onCreate; the three models come from Providers.of(this), and the cloud manager
     * comes from CloudManager.getInstance.
     */
    private var cloudManager: CloudManager? = null
    private var errorModel: UIErrorModel? = null
    private var loadingModel: LoadingModel? = null
    private var mView: View? = null
    private var questionnaireModel: QuestionnaireModel? = null

    private val ui: QuestionnaireBinding
        get() = _ui!!

    companion object {
        private const val DTAG = "UIQuestionnaire"

        /**
         * Keys for getBoolean, getInt, putBoolean and putInt: whether the window's soft input mode
         * has been saved, and the saved mode itself.
         */
        private const val SAVE_INSTANCE_INPUT_CHANGED = "com.lanvalio.bic.lighter.UIQuestionnaire.input_changed"
        private const val SAVE_INSTANCE_INPUT_BACKUP = "com.lanvalio.bic.lighter.UIQuestionnaire.input_backup"
    }

    /**
     * Maps upload results onto LoadingModel: success gives SUCCEEDED, and each of the four failure
     * callbacks gives FAILED, but only when extra is a File. Failures with any other extra leave
     * the state unchanged.
     */
    private val mCloudEventListener: CloudEventListener = object : CloudEventListener {
        override fun onAwsUploadSuccess(f: File) {
            if (loadingModel != null) {
                loadingModel!!.setState(LoadingModel.State.SUCCEEDED)
            }
        }

        override fun onInvalidCredentials(extra: Any) {
            if (extra is File) {
                if (loadingModel != null) {
                    loadingModel!!.setState(LoadingModel.State.FAILED)
                }
            }
        }

        override fun onServerAuthFailure(extra: Any) {
            if (extra is File) {
                if (loadingModel != null) {
                    loadingModel!!.setState(LoadingModel.State.FAILED)
                }
            }
        }

        override fun onServerTimeout(extra: Any) {
            if (extra is File) {
                if (loadingModel != null) {
                    loadingModel!!.setState(LoadingModel.State.FAILED)
                }
            }
        }

        override fun onServerError(extra: Any) {
            if (extra is File) {
                if (loadingModel != null) {
                    loadingModel!!.setState(LoadingModel.State.FAILED)
                }
            }
        }
    }

    /**
     * Enabled from creation, so while it stays registered the system back key runs onPrevious and
     * never the default back behaviour.
     */
    private val mBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onPrevious()
            }
        }

    /**
     * Null questions are logged and ignored; any other question is rebound along with its
     * same-screen dependents.
     */
    private val questionObserver = QuestionObserver { question: CloudQuestion? ->
        Log.i(DTAG, "Changed -> $question")
        if (question != null) {
            bind(question)
        }
    }

    private val screenObserver = QuestionnaireScreenObserver { screen: CloudQuestionScreen? ->
        bind(screen!!)
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.btnBack -> onPrevious()
            R.id.btnNext -> onNext()
        }
    }

    /**
     * A touch on the overlay hides the keyboard of every text input; returning false leaves the
     * touch unconsumed, so normal handling still receives it.
     */
    private val mEditTextTouchListenerHack = View.OnTouchListener { _, _ ->
        hideKeyboard()
        false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(DTAG, "onCreate()")
        cloudManager = CloudManager.getInstance(requireContext())

        val provider = Providers.of(this)
        errorModel = provider.get(UIErrorModel::class.java)
        loadingModel = provider.get(LoadingModel::class.java)
        questionnaireModel = provider.get(QuestionnaireModel::class.java)

        // Registered with the fragment as lifecycle owner, so the callback is active only while
        // the fragment is started and is removed when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this, mBackPressedCallback
        )

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(DTAG, "onCreateView()")
        _ui = QuestionnaireBinding.inflate(inflater, container, false)
        mView = ui.root

        val toolbar = mView!!.findViewById<View>(R.id.toolbar)
        // Pushes the toolbar's top margin down by the status bar height, measured with the
        // container's context.
        UIUtils.offsetMarginTop(toolbar, UIUtils.getStatusBarHeight(container!!.context))

        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.i(DTAG, "onViewCreated()")

        ui.overlay.setOnTouchListener(mEditTextTouchListenerHack)
        ui.btnNext.setOnClickListener(clickListener)
        ui.btnBack.setOnClickListener(clickListener)

        if (questionnaireModel != null) {
            questionnaireModel!!
                .observe(this, screenObserver)
            questionnaireModel!!
                .observe(this, questionObserver)
        }

    }

    override fun onResume() {
        super.onResume()

        Log.i(DTAG, "onResume()")

        val activity = activity
        if (activity != null) {
            val window = activity.window
            // The original mode is saved only on the first resume; without this check, a later
            // resume would overwrite the saved mode with ADJUST_PAN.
            if (!hasChangedInputMode()) {
                val attributes = window.attributes
                putBoolean(SAVE_INSTANCE_INPUT_CHANGED, true)
                putInt(SAVE_INSTANCE_INPUT_BACKUP, attributes.softInputMode)
            }
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }

        // Registered on every resume and removed only in onDestroy.
        CloudManager.register(mCloudEventListener)
    }

    override fun onDestroy() {
        hideKeyboard()

        val activity = activity
        if (activity != null) {
            // The mode is restored only if a saved mode exists.
            if (hasChangedInputMode()) {
                activity.window.setSoftInputMode(getBackupInputMode())
            }
        }

        CloudManager.unregister(mCloudEventListener)
        super.onDestroy()
    }

    /**
     * All question views are removed first so that no views from the previous screen stay in the
     * list; each question on the new screen is then bound in turn.
     */
    private fun bind(screen: CloudQuestionScreen) {
        Log.i(DTAG, "Binding $screen")
        ui.questions.removeAllViews()
        ui.title.text = screen.title

        for (question in screen) {
            bind(question)
        }
    }

    private fun bind(question: CloudQuestion) {
        Log.i(DTAG, "Binding $question")

        // Types 2 and 3 get a choices view, 1 and 4 a text input, and 5 a satisfaction view; any
        // other type is only logged and gets no view.
        when (question.type) {
            2,
            3 -> bindChoice(question)
            1 -> {
                bindTextInput(question)
            }
            4 -> {
                bindTextInput(question)
            }
            5 -> {
                bindSatisfaction(question)
            }
            else -> {
                Log.i(DTAG, "Unknown question type -> " + question.type)
            }
        }

        val next = ui.btnNext
        // The next button is re-checked after every question bind, so answering the last open
        // question enables it straight away.
        next.isEnabled = questionnaireModel!!.allCurrentQuestionsAnswered()

        if (questionnaireModel!!.isOnLastScreen) {
            ui.btnNext.setText(R.string.SEND)
        } else {
            ui.btnNext.setText(R.string.wizard_next)
        }

        // Dependents on the same screen are rebound so that their visibility follows the answer
        // just given, and this repeats for their own dependents. Dependents on other screens are
        // left until that screen is bound.
        val deps = question.dependents

        for (dep in deps) {
            if (dep.screen == question.screen) {
                Log.i(DTAG, "Binding dependent -> $dep")
                bind(dep)
            }
        }

        bindProgress(questionnaireModel!!.progress)
    }

    /**
     * ClipDrawable levels run from 0 to 10000, so progress is expected to be between 0 and 1; for
     * example, 0.25 gives level 2500, which shows a quarter of the bar.
     */
    private fun bindProgress(progress: Float) {
        val progressBar = ui.progress
        val drawable = progressBar.getDrawable() as LayerDrawable
        val level = drawable.findDrawableByLayerId(R.id.progress_custom_horizontal_level)
        if (level is ClipDrawable) {
            level.setLevel((10000 * progress).roundToInt())
        }
    }

    /**
     * Looks for a child view tagged with this question. If none is found, a new view is created,
     * bound to the model and the question, and appended to the list. In either case, the view is
     * shown only when hasDependenciesAnswered is true and is otherwise GONE.
     */
    private fun bindChoice(question: CloudQuestion) {
        var choices = ui.questions.findViewWithTag<QuestionnaireChoices?>(question)

        if (choices == null) {
            choices = QuestionnaireChoices(requireContext());
            choices.bind(questionnaireModel, question)
            ui.questions.addView(choices)
        }

        choices.visibility = if (question.hasDependenciesAnswered()) View.VISIBLE else View.GONE
    }

    /**
     * Same find-or-create pattern as bindChoice, for text-input questions.
     */
    private fun bindTextInput(question: CloudQuestion) {
        var input: QuestionnaireInput? = ui.questions.findViewWithTag<QuestionnaireInput>(question)

        if (input == null) {
            input = QuestionnaireInput(requireContext())
            input.bind(questionnaireModel, question)
            ui.questions.addView(input)
        }

        input.visibility = if (question.hasDependenciesAnswered()) View.VISIBLE else View.GONE
    }

    /**
     * Same find-or-create pattern as bindChoice, for satisfaction questions.
     */
    private fun bindSatisfaction(question: CloudQuestion) {
        var satisfaction = ui.questions.findViewWithTag<QuestionnaireSatisfaction?>(question)

        if (satisfaction == null) {
            satisfaction = QuestionnaireSatisfaction(requireContext())
            satisfaction.bind(questionnaireModel, question)

            ui.questions.addView(satisfaction)
        }

        satisfaction.visibility = if (question.hasDependenciesAnswered()) View.VISIBLE else View.GONE
    }

    private fun onNext() {
        Log.i(DTAG, "Request to show next questionnaire screen")
        // A true result means the model moved to another screen, and screenObserver will bind it;
        // otherwise the questionnaire is finished and the upload starts.
        if (questionnaireModel != null && questionnaireModel!!.loadNextScreen()) {
            return
        }

        // Used by the error screen's retry: it puts the loading state back to STARTED and sends
        // the questionnaire again.
        val retryRunnable = Runnable {
            if (loadingModel != null) {
                loadingModel!!.setState(LoadingModel.State.STARTED)
            }

            if (cloudManager != null) {
                cloudManager!!.sendQuestionnaire()
            }
        }

        // Handed to LoadingModel along with the meta. It sets up the error model with the network
        // error text, UILoading as both the previous and next screen, and the retry above, then
        // navigates to UIError.
        val onDoneRunnable = Runnable{
            errorModel!!
                .reset()
                .withTitle(R.string.BIC_ERROR_TITLE)
                .withMessage(R.string.BIC_ERROR_NETWORK_MESSAGE)
                .withPrevUI(R.id.UILoading)
                .withNextUI(R.id.UILoading)
                .withRetryRunnable(retryRunnable)

            NavHostFragment.findNavController(this)
                .navigate(R.id.UIError);
        }


        // The state is reset and set to STARTED before navigating and before sending, so the
        // loading screen opens in that state and the listener's SUCCEEDED or FAILED always comes
        // after it.
        loadingModel!!
            .reset()
            .setMeta(
                R.string.BIC_DATA_COLLECTION_IN_PROGRESS,
                R.id.UIQuestionnaire,
                R.id.UILighterDataCollectionDone,
                onDoneRunnable)
            .setState(LoadingModel.State.STARTED)

        NavHostFragment.findNavController(this).navigate(
            R.id.UILoading,
            null,
            UIMainNavigator.getNavOptionsBuilder()
                .setPopExitAnim(R.anim.slide_out_left)
                .build())

        if (cloudManager != null) {
            cloudManager!!.sendQuestionnaire()
        }
    }

    private fun onPrevious() {
        Log.i(DTAG, "Request to show previous questionnaire screen")
        // A true result means an earlier screen was loaded; otherwise the user is before the first
        // screen and leaves the questionnaire.
        if (questionnaireModel != null && questionnaireModel!!.loadPreviousScreen()) {
            return
        }

        NavHostFragment.findNavController(this).navigate(
            R.id.UIWelcome,
            null,
            UIMainNavigator.getNavOptionsBuilder()
                .setExitAnim(R.anim.slide_out_right)
                .setEnterAnim(R.anim.slide_in_left)
                .build())

        // The questionnaire is unloaded after navigating back to the welcome screen.
        if (cloudManager != null) {
            cloudManager!!.unloadQuestionnaire()
        }
    }

    private fun hasChangedInputMode(): Boolean {
        return getBoolean(SAVE_INSTANCE_INPUT_CHANGED)
    }

    private fun getBackupInputMode(): Int {
        return getInt(SAVE_INSTANCE_INPUT_BACKUP)
    }

    /**
     * Only QuestionnaireInput children have a soft keyboard to hide; all other children are
     * skipped.
     */
    private fun hideKeyboard() {
        for (i in 0 until ui.questions.childCount) {
            val v = ui.questions.getChildAt(i)

            if (v is QuestionnaireInput) {
                v.hideSoftInputFromWindow()
            }
        }
    }
}
