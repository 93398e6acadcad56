package com.lanvalio.bic.lighter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.NavHostFragment
import com.lanvalio.appkit.Log
import com.lanvalio.appkit.UIBase
import com.lanvalio.appkit.UIUtils
import com.lanvalio.bic.lighter.databinding.QuestionnaireEmptyBinding
import com.lanvalio.bic.lighter.model.Providers
import com.lanvalio.bic.lighter.model.QuestionnaireModel

/**
 * This UI shows, when the questionnaire is empty, and no questions / screens are available to display for the user.
 */

class UIQuestionnaireEmpty : UIBase() {

  companion object {
    private const val DTAG = "UIQuestionnaireEmpty"
  }

  // UI instance
  private var _ui: QuestionnaireEmptyBinding? = null

  // Questionnaire model used to get the correct answer, questions, ...
  private lateinit var questionnaireModel: QuestionnaireModel

  /**
   * The back callback is registered with this fragment as owner, so it only acts while the
   * fragment is started and is dropped when it is destroyed.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log.i(DTAG, "onCreate()")

    // Initialize questionnaire model for the global state
    questionnaireModel = Providers.of(this).get(QuestionnaireModel::class.java)

    // Go back to the welcome screen on back press
    requireActivity().onBackPressedDispatcher.addCallback(this, mBackPressedCallback)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?): View? {
    Log.i(DTAG, "onCreateView()")

    // Create new UI
    _ui = QuestionnaireEmptyBinding.inflate(inflater, container, false)

    // Offset the toolbar below the status bar
    val view = ui.root
    val tbar = view.findViewById<View>(R.id.toolbar)
    // container!! throws if the view is inflated without a parent container.
    UIUtils.offsetMarginTop(tbar, UIUtils.getStatusBarHeight(container!!.context))
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    Log.i(DTAG, "onViewCreated()")
    // Here btnStart leads back to the welcome screen, the same as a back press.
    ui.btnStart.setOnClickListener { onPrevious() }
  }

  override fun onResume() {
    super.onResume()
    Log.i(DTAG, "onResume()")
  }

  override fun onDestroy() {
    Log.i(DTAG, "onDestroy()")
    super.onDestroy()
  }

  /**
   * The callback is enabled from creation, so back press never pops the stack from this screen and
   * always goes to UIWelcome.
   */
  private val mBackPressedCallback: OnBackPressedCallback =
    object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        onPrevious()
      }
    }

  private fun onPrevious() {
    val navCtl = NavHostFragment.findNavController(this)
    // The animations slide out to the right and in from the left, so the move looks like going
    // backward.
    val navOpts = UIMainNavigator.getNavOptionsBuilder()
      .setExitAnim(R.anim.slide_out_right)
      .setEnterAnim(R.anim.slide_in_left)
      .build()
    navCtl.navigate(R.id.UIWelcome, null, navOpts)
  }

  /**
   * This throws NullPointerException if read before onCreateView sets the binding.
   */
  private val ui: QuestionnaireEmptyBinding
    get() = _ui!!

}
