package com.lanvalio.bic.lighter

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import com.lanvalio.bic.lighter.cloud.CloudManager
import com.lanvalio.bic.lighter.cloud.CloudQuestionnaire
import com.lanvalio.bic.lighter.model.LoadingModel
import com.lanvalio.bic.lighter.model.Providers
import com.lanvalio.bic.lighter.model.QuestionnaireModel
import com.lanvalio.bic.lighter.model.QuestionnaireObserver
import com.lanvalio.cache.CacheDataStatus

/**
 * Controller dedicated to control the Quest/Quiz/Questionnaire UI flow.
 */

class UIQuestionnaireCtl(val ui: Fragment, private val navCtl: NavController) {

  companion object {
    private const val DTAG = "UIQuestionnaireCtl"
  }

  /**
   * The handler uses the main looper, so the delayed loader update always runs on the main thread.
   */
  private val mHandler = Handler(Looper.getMainLooper())
  /**
   * requireContext and requireActivity throw IllegalStateException, so this controller must be
   * built while the fragment is attached.
   */
  private val mCloudManager = CloudManager.getInstance(ui.requireContext())
  private val mQuestionnaireModel = Providers.of(ui.requireActivity()).get(QuestionnaireModel::class.java)
  private val mLoadingModel = Providers.of(ui.requireActivity()).get(LoadingModel::class.java)

  /**
   * Observer logging the loader state changes.
   */
  private val mLoadingObserver = Observer<LoadingModel.State> { status ->
    Log.i(DTAG, "Loader state -> $status")
  }

  /**
   * Observer used to track the state of the current questionnaire, check if there's one, ...
   */
  private val mQuestionnaireObserver: QuestionnaireObserver =
    object : QuestionnaireObserver {

      // Null and other statuses are ignored, and the observer stays registered until a fetch
      // succeeds or fails.
      override fun onChanged(status: CacheDataStatus<CloudQuestionnaire>?) {
        Log.i(DTAG, "New questionnaire state -> $status")

        // Has it been a success?
        if (status != null && status.isFetchSuccess) {
          val firstScreenOpt = status.data.firstScreen

          // Choose the next UI depending on whether the questionnaire has screens
          if (firstScreenOpt.isPresent) {
            Log.i(DTAG, "Questionnaire available")
            mLoadingModel.setNextUI(R.id.UIQuestionnaireStart)

            // Start from the first screen
            Log.i(DTAG, "Current Screen -> ${firstScreenOpt.get()}")
            mQuestionnaireModel.setCurrent(firstScreenOpt.get())
          } else {
            // Empty path
            Log.i(DTAG, "Questionnaire is empty")
            mLoadingModel.setNextUI(R.id.UIQuestionnaireEmpty)
          }

          // End the loader after a short delay
          mHandler.postDelayed({ mLoadingModel.setState(LoadingModel.State.SUCCEEDED) }, 700)
          // SUCCEEDED is posted to run 700 ms later. Both observers are removed here first, so
          // later questionnaire updates never choose the next UI again.
          mQuestionnaireModel.removeObserver(this)
          mLoadingModel.removeObserver(mLoadingObserver)
        } else if (status != null && status.isError) {
          mQuestionnaireModel.removeObserver(this)
          mLoadingModel.removeObserver(mLoadingObserver)
        }
      }
    }

  /**
   * The steps run in this order: reset the loader, unload the questionnaire, observe, fetch, then
   * navigate to the loading screen.
   */
  fun start() {
    Log.i(DTAG, "Request to start Questionnaire...")

    // Reset a loading before restarting again
    mLoadingModel.reset()
      .setMeta(R.string.BIC_CLOUD_CONNECTING_TITLE, ui.id, R.id.UIQuestionnaireStart, null)
      .setState(LoadingModel.State.STARTED)

    // Drop the questionnaire currently loaded in the CloudManager
    mCloudManager.unloadQuestionnaire()

    // Track the loader and questionnaire states
    mLoadingModel.observeState(ui.requireActivity(), mLoadingObserver)
    // The activity is the owner, so this observation outlives the calling fragment until the
    // fetch's success or failure removes it.
    mQuestionnaireModel.observe(ui.requireActivity(), mQuestionnaireObserver)

    // Fetch the questionnaire from the cloud
    mCloudManager.fetchQuestionnaire()

    // Transition to a loading window
    navCtl.navigate(R.id.UILoading)
  }

}
