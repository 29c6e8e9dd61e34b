/*
 * Runs a survey whose questions come from a server. Once the engine connection is up, it turns
 * notifications off, reads the device id preference and starts a background fetch of the
 * questions. The fetch result builds a SurveyWizard that supplies one fragment per question. The
 * Next button moves forward through the wizard's history, following per-option jumps, and back
 * navigation pops that history. At the end, the answers are packed into answerPostData and an end
 * page is shown. A successful submitAnswers records a completed survey, restores the earlier
 * notification state and closes the activity; onPause cancels pending tasks and onResume restarts
 * them.
 */
package com.velnovel.android.da.client.common.activity;

import android.animation.Animator;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.survey.SurveyCallback;
import com.velnovel.android.da.client.common.survey.SurveyWizard;
import com.velnovel.android.da.client.common.survey.exception.QuestionException;
import com.velnovel.android.da.client.common.survey.fragment.EndFragment;
import com.velnovel.android.da.client.common.survey.model.Answer;
import com.velnovel.android.da.client.common.survey.model.AnswerOption;
import com.velnovel.android.da.client.common.survey.model.Question;
import com.velnovel.android.da.client.common.survey.rest.SurveyApiClient;
import com.velnovel.android.da.client.common.survey.rest.model.post.AnswerPostData;
import com.velnovel.android.da.client.common.survey.rest.model.response.BaseResponse;
import com.velnovel.android.da.client.common.survey.rest.model.response.QuestionResponse;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.view.AnimatingProgressBar;
import com.velnovel.android.da.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.da.common.sdk.entities.CompletedSurvey;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.LocationUtils;
import com.velnovel.android.da.common.util.Logger;

import retrofit.RetrofitError;

public class SurveyActivity extends UsageViewBaseActivity implements SurveyCallback {
	static final String TAG = SurveyActivity.class.getSimpleName();

	String deviceId;

	private SurveyApiClient surveyApi;

	/**
	 * private member variables
	 */
	private AsyncTask fetchTask;
	private AsyncTask submitTask;
	private boolean started;

	/**
	 * Each flag is set on the UI thread when its task's result is delivered. A cancelled task runs
	 * onCancelled instead and leaves its flag false, which is how onResume tells an interrupted
	 * task from a finished one.
	 */
	private volatile boolean fetchDone = false;
	private volatile boolean submitDone = false;
	/**
	 * Set by either background task on a RetrofitError and read by both onCancelled handlers to
	 * decide whether to show the error toast.
	 */
	private boolean networkError;

	String endPageText;

	String region;

	/**
	 * -1 means no id arrived in the extras or the saved state; onConnectedToEngine only fetches
	 * when the id is zero or more.
	 */
	int surveyId = -1;
	/**
	 * Copied into surveyState.finished when the fetched survey starts.
	 */
	private boolean allowSkip = false;
	/**
	 * Holds the notification setting that finishSurvey restores. The known flag makes sure only
	 * the first value read is kept, because after this screen turns notifications off, any later
	 * read would report them as off.
	 */
	private boolean notificationsWereEnabled;
	private boolean notificationsStateKnown;

	/**
	 * UI Elements
	 */
	SurveyWizard surveyState;

	private CustomTypeFaceButton nextButton;
	private TextView skipText;
	AnimatingProgressBar progressBar;
	private View loadingView;
	private TextView loadingText;
	private ViewGroup buttonWrapper;

	/** Fragment that is currently shown */
	public Fragment currentFragment;

	/** Answers collected for submission */
	public AnswerPostData answerPostData;

	/**
	 * Activity lifecycle callbacks
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_survey);

		Bundle extras = getIntent().getExtras();

		started = true;

		// Restoring the saved setting before the engine reconnects keeps the user's original value
		// instead of the already-disabled one.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("survey.notifications.enabled")) {
			notificationsWereEnabled = savedInstanceState.getBoolean("survey.notifications.enabled");
			notificationsStateKnown = true;
		}

		if (extras != null) {
			// Without this extra, surveyId stays -1, and onConnectedToEngine shows an error and
			// finishes.
			if (extras.containsKey("survey.id.key")) {
				surveyId = extras.getInt("survey.id.key");
			}

			if (extras.containsKey("survey.end.page.text")) {
				endPageText = extras.getString("survey.end.page.text");
			}
		}
		nextButton = (CustomTypeFaceButton) findViewById(R.id.next_btn);

		skipText = (TextView) findViewById(R.id.txt_skip);
		progressBar = (AnimatingProgressBar) findViewById(R.id.progress);

		loadingView = findViewById(R.id.progress_circular);
		loadingText = (TextView) loadingView
				.findViewById(R.id.progress_description);

		buttonWrapper = (ViewGroup) findViewById(R.id.button_wrapper);

		// All survey controls stay hidden until a fetch succeeds; onAnswerStateChanged reveals the
		// Next button later.
		nextButton.setVisibility(View.INVISIBLE);
		skipText.setVisibility(View.GONE);
		progressBar.setVisibility(View.INVISIBLE);
		buttonWrapper.setVisibility(View.GONE);
		surveyApi = new SurveyApiClient(this);
	}

	@Override
	protected final void onConnectedToEngine() {
		super.onConnectedToEngine();

		// The base call may complete without a connection, and every step below uses the engine.
		if (!isConnectedToEngine()) {
			return;
		}

		// Once a fetch has delivered, whether it succeeded or failed, later reconnections must not
		// fetch again or rebuild the survey.
		if (fetchDone) {
			return;
		}

		// Notifications are switched off while the survey runs. The returned value becomes the
		// state restored in finishSurvey, but only the first time.
		boolean wasEnabled = syncEnableOrDisableNotifications(false);
		if (!notificationsStateKnown) {
			notificationsWereEnabled = wasEnabled;
			notificationsStateKnown = true;
		}

		// The "guid" preference, empty by default, is sent as the device id with both the fetch
		// and the submit requests.
		String newDeviceId = syncFetchPreference("guid",
				"");
		if (deviceId == null || deviceId.compareTo(newDeviceId) != 0) {
			deviceId = newDeviceId;
		}

		/*
		 * hook in to survey api, initializing the fragment list and showing the
		 * first question
		 */
		if (surveyId >= 0) {
			fetchSurvey();
		} else {
			showError();
			finishSurvey(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the spinner and cancels any pending or running task. Because a cancelled task
		// skips onPostExecute, its done flag stays false so onResume can start it again.
		setLoading(false, null);

		if (isTaskActive(fetchTask)) {
			fetchTask.cancel(true);
		}
		if (isTaskActive(submitTask)) {
			submitTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restart a task that was interrupted before it completed
		if (fetchTask != null && !fetchDone
				&& (fetchTask.isCancelled()
						|| !fetchTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
			// Fetch takes priority over submit. Only a task that is not RUNNING, or that the pause
			// cancelled, is replaced, so a live task is never duplicated.
			fetchSurvey();
		} else if (submitTask != null && !submitDone
				&& !submitTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// Posts the same answerPostData that showNextQuestion built when the end page was
			// reached.
			submitAnswers();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The notification state is written only once it is known, so onCreate's containsKey check
		// still separates unknown from false.
		outState.putInt("survey.id.key", surveyId);
		if (notificationsStateKnown) {
			outState.putBoolean("survey.notifications.enabled", notificationsWereEnabled);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("survey.id.key")) {
				surveyId = savedInstanceState.getInt("survey.id.key");
			}

		}
	}

	/**
	 * Activity class functions
	 */
	public final void finishSurvey(boolean doSave) {

		// doSave is true only after the server accepts the answers. It stores a CompletedSurvey
		// with this id and the current time, and tracks SubmitSurvey.
		if (doSave) {
			CompletedSurvey completedSurvey = new CompletedSurvey();
			completedSurvey.setSurveyId(surveyId);
			completedSurvey.setTimestamp(System.currentTimeMillis());
			syncCreateCompletedSurvey(completedSurvey);
			PageTracker.trackEvent(this, TrackingEvent.SubmitSurvey);
		}
		// Runs on every exit path, saved or not, before the activity finishes.
		syncEnableOrDisableNotifications(notificationsWereEnabled);
		finish();
	}

	/**
	 * Replace a displayed {@link Fragment}
	 *
	 * @param questionFragment
	 *            The new fragment
	 * @param addToBackStack
	 *            Whether the transaction goes on the back stack
	 */
	private void showFragment(Fragment questionFragment,
			boolean addToBackStack) {
		// currentFragment is remembered so that a failed submit can display it again.
		currentFragment = questionFragment;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.question_fragment_container,
				currentFragment);
		// Only the first question goes on the back stack; goBack handles going back through the
		// questions itself.
		if (addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Moves on to the question that follows the current answer, or to the end
	 * page once the last question has been answered.
	 */
	private void showNextQuestion() {
		int nextIndex;
		// The next index is chosen in one of three ways: the end of the whole survey, a jump set
		// by the option that was picked, or the index after the top of history. For example, with
		// history top 3 and a picked option whose nextQId is not found, the next index is 4.
		Question current = surveyState.currentQuestion;
		// -100 marks the end of the survey
		if (current.isLastQuestion()) {
			// Marks the end page as reached, so that goBack then finishes instead of stepping
			// back.
			surveyState.active = true;
			nextIndex = -100;
		} else if (current.hasNextQId()) {
			int nextQuestionId = -1;
			boolean reachedEnd = false;
			// Only the first entry of the answer array is compared with the option values, so only
			// the first selection decides a jump.
			for (AnswerOption option : current.getOption()) {
				String[] answer = current.getAnswer().getAnswer();
				if (!option.getValue().equals(answer[0])) {
					continue;
				}
				if (option.isLastQuestion()) {
					reachedEnd = true;
					break;
				}
				// A missing nextQId becomes -1 and goes through the same index lookup.
				nextQuestionId = option.getNextQId() == null ? -1 : option.getNextQId().intValue();
				break;
			}
			if (reachedEnd) {
				nextIndex = -100;
			} else {
				nextIndex = surveyState.indexOfQuestion(nextQuestionId);
				// If the lookup gives a negative index, the survey falls back to the question
				// after the top of history, which goBack treats as the current question.
				if (nextIndex < 0) {
					nextIndex = surveyState.history.peek() + 1;
				}
			}
		} else {
			nextIndex = surveyState.history.peek() + 1;
		}

		// At the end, progress is set to 100 and the post body is built from the answer of each
		// question index in history.
		if (nextIndex == -100) {
			progressBar.setProgress(100);
			answerPostData = new AnswerPostData();
			Answer.AnswerList answers = new Answer.AnswerList();
			for (int index : surveyState.history) {
				answers.add(surveyState.questions.get(index).getAnswer());
			}
			answerPostData.setAnswers(answers);
			answerPostData.setsID(surveyId);
			answerPostData.setLanguage(getString(R.string.iso639LanguageCode));
			answerPostData.setRegion(region);
			answerPostData.setDeviceID(deviceId);
			answerPostData.setSdkBundleId("com.example.android.da");
			answerPostData.setSdkPublisherId("MyDataManager");
			// The end page uses the custom text from the intent extra when one was given, and is
			// not added to the back stack.
			showFragment(endPageText == null ? EndFragment.newInstance()
					: EndFragment.newInstance(endPageText), false);
		} else {
			try {
				showFragment(surveyState.createFragment(nextIndex), false);
				updateProgress();
			} catch (QuestionException e) {
				Logger.errorWithException(TAG, "Error while creating next question", e);
				showError();
			}
		}
	}

	final void updateProgress() {
		float newProgress;
		float currentProgress;

		// maxValue is the furthest index reached. ratio is maxValue / (questionCount - 1), for
		// example 3/4 with 5 questions. At the furthest question, progress is ratio*100 = 75.
		// After going back, for example to history {0,3,1} with size 3, it becomes
		// (0.25/(5-2)+0.75)*100 ≈ 83.
		currentProgress = progressBar.getProgress();

		// highest question index reached so far
		int maxValue = surveyState.history.peek();
		for (int index : surveyState.history) {
			if (index > maxValue) {
				maxValue = index;
			}
		}

		// With a single question the divisor is zero, float 0/0 gives NaN, and the int cast below
		// turns that into 0.
		float ratio = maxValue * 1.0f / (surveyState.questionCount - 1);
		if (maxValue == surveyState.history.peek()) {
			newProgress = ratio * 100.0f;
		} else {
			newProgress = ((1.0f - ratio) / (surveyState.questionCount - (surveyState.history
					.size() - 1)) + ratio) * 100.0f;
		}

		// currentProgress was read from the same bar at the start of this method, so unless the
		// bar changes in between, this sets newProgress truncated to an int.
		progressBar.setProgress((int) (newProgress - progressBar.getProgress() + currentProgress));
	}

	@Override
	public final void onAnswerStateChanged(boolean hasAnswers) {
		nextButton.setEnabled(hasAnswers);
		// For single-select questions, performClick runs the Next listener and moves on at once.
		if (hasAnswers) {
			/* If it's a list, go on to the next page automatically */
			if (surveyState.currentQuestion.getInputType().equals(
					Question.QuestionType.singleselect)) {
				nextButton.performClick();
			} else if (nextButton.getVisibility() != View.VISIBLE) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// get the center for the clipping circle
					int cx = (nextButton.getLeft() + nextButton.getRight()) / 2;
					int cy = (nextButton.getTop() + nextButton.getBottom()) / 2;

					// get the final radius for the clipping circle
					int finalRadius = Math.max(nextButton.getWidth(),
							nextButton.getHeight());

					// create the animator for this view (the start radius is
					// zero)
					Animator anim = ViewAnimationUtils.createCircularReveal(
							nextButton, cx, cy, 0, finalRadius);

					// make the view visible and start the animation
					nextButton.setVisibility(View.VISIBLE);
					anim.start();
				} else {
					nextButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public final void onSelectionCleared() {
		// Only hides the button; its enabled state is left as it was.
		nextButton.setVisibility(View.INVISIBLE);
	}

	public final void setLoading(boolean loading, String loadingString) {
		if (loading) {
			loadingView.setVisibility(View.VISIBLE);
			// A null label shows as empty text.
			loadingText
					.setText(loadingString != null ? loadingString
							: "");
		} else {
			loadingView.setVisibility(View.GONE);
		}
	}

	public final void showError() {
		Toast.makeText(this, getString(R.string.Survey_Error_Occurred),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * PENDING and RUNNING count as active; FINISHED or null do not.
	 */
	private static boolean isTaskActive(AsyncTask t) {
		if (t == null) {
			return false;
		}

		return (t.getStatus().equals(AsyncTask.Status.RUNNING) || t.getStatus()
				.equals(AsyncTask.Status.PENDING));
	}

	/**
	 * Remote server communication functions/tasks
	 */
	private void fetchSurvey() {
		// The language code from resources is the task's only parameter. Each call replaces
		// fetchTask with a new task.
		fetchTask = new FetchSurveyTask().execute(getString(R.string.iso639LanguageCode));
	}

	public final void submitAnswers() {
		// Posts whatever answerPostData currently holds. showNextQuestion fills it when the end is
		// reached.
		submitTask = new SubmitAnswerTask().execute(answerPostData);
	}

	private final class FetchSurveyTask extends
			AsyncTask<String, Integer, QuestionResponse> {

		private FetchSurveyTask() {
		}

		@Override
		protected final QuestionResponse doInBackground(String... params) {
			// Exactly one parameter is expected; any other count returns null, which onPostExecute
			// treats as a failed fetch.
			if (params.length != 1) {
				return null;
			}
			QuestionResponse response = null;

			String localeCode = params[0];
			try {
				response = surveyApi.apiService.fetchQuestions(
						AppUtil.buildSignedToken(deviceId), deviceId,
						surveyId, localeCode,
						"com.example.android.da", "MyDataManager");
				// Any status other than 200 yields null, so onPostExecute shows an error and
				// finishes.
				if (response.getStatus() != 200) {
					return null;
				}
			}
			catch (RetrofitError e) {
				Logger.errorWithException(TAG, "Error while fetching survey", e);
				networkError = true;
				Logger.errorWithException(TAG, "Error while binding device", e);
				// After a network error, the survey is finished from the background thread unless
				// it is already finishing. response stays null and is returned.
				if (!isFinishing()) {
					finishSurvey(false);
				}
			}
			return response;
		}

		@Override
		protected final void onPostExecute(QuestionResponse response) {
			super.onPostExecute(response);

			// Set whatever the result, so later engine reconnections never fetch again.
			fetchDone = true;

			if (response != null && response.getQuestions() != null
					&& response.getQuestions().size() != 0) {

				Question.QuestionList questions = response.getQuestions();
				/* inputs are now loaded, so do the same for the fragments */

				String debugLocale = syncFetchPreference(
						"debug_survey_region", "");

				String detectedLocale = null;

				// Region lookup order: the debug preference if it is set, then the SIM country,
				// then the country of the last network location, then the last GPS location. A
				// result such as "de" becomes "DE", and if nothing is found the region is null.
				if (TextUtils.isEmpty(debugLocale)) {
					/* try to get location out of TelephonyManager */
					TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					if (telMan != null) {
						detectedLocale = telMan.getSimCountryIso();
					}

					if (detectedLocale == null || detectedLocale.isEmpty()) {
						/* try to get from last known location */
						LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
						if (locationManager != null) {
							Location loc = locationManager
									.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (loc != null) {
								detectedLocale = LocationUtils
										.getCountryFromLocation(
												SurveyActivity.this, loc);

								if (detectedLocale == null
										|| detectedLocale.isEmpty()) {
									/* try gps */
									loc = locationManager
											.getLastKnownLocation(LocationManager.GPS_PROVIDER);
									if (loc != null) {
										detectedLocale = LocationUtils
												.getCountryFromLocation(
														SurveyActivity.this, loc);
									}
								}
							}
						}
					}

					if (detectedLocale != null && !detectedLocale.isEmpty()) {
						debugLocale = detectedLocale.toUpperCase();
					} else {
						debugLocale = null;
					}
				}
				region = debugLocale;

				surveyState = new SurveyWizard(SurveyActivity.this, questions,
						region);

				// Validity is judged on the wizard's own question list, not on the raw response.
				boolean isSurveyValid = surveyState.questions.size() != 0;

				if (isSurveyValid) {
					surveyState.finished = allowSkip;

					/* Associate button with listener events */
					nextButton.setEnabled(true);
					nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showNextQuestion();
						}

					});

					progressBar.setMax(100);
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);
					
					try {
						// The first question goes on the back stack; tracking StartSurvey and the
						// first progress update follow only if the fragment could be built.
						showFragment(surveyState.createFragment(0), true);
						PageTracker.trackEvent(SurveyActivity.this,
								TrackingEvent.StartSurvey);
						updateProgress();
					} catch (QuestionException e) {
						Logger.errorWithException(TAG, "Error while starting survey", e);
						showError();
						finishSurvey(false);
					}
				} else {
					Logger.warn(TAG, "Survey invalid!");
					showError();
					finishSurvey(false);
				}
				// The spinner is hidden on every branch, including the failures that call
				// finishSurvey.
				setLoading(false, null);
			} else {
				setLoading(false, null);
				showError();
				finishSurvey(false);
			}
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			// A cancel caused only by onPause is silent; the toast appears only if a network error
			// was recorded.
			if (networkError) {
				showError();
			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request, so the spinner appears first.
			setLoading(true, getString(R.string.Survey_Fetching_Survey));
		}

	}

	private final class SubmitAnswerTask extends
			AsyncTask<AnswerPostData, Integer, BaseResponse> {

		private SubmitAnswerTask() {
		}

		@Override
		protected final BaseResponse doInBackground(AnswerPostData... params) {
			// params[0] is the answerPostData passed in by submitAnswers.
			AnswerPostData data = params[0];
			BaseResponse response = null;
			try {
				response = surveyApi.apiService.postAnswers(
						AppUtil.buildSignedToken(deviceId), data,
						"android", deviceId);
			}
			catch (RetrofitError error) {
				Logger.errorWithException(TAG, "Error while posting answers", error);
				networkError = true;
			}
			return response;
		}

		@Override
		protected final void onPostExecute(BaseResponse result) {
			super.onPostExecute(result);

			submitDone = true;

			setLoading(false, null);
			// Only status 200 counts as success. A null result, from a network error, is treated
			// the same as a rejected one.
			if (result != null && result.getStatus() == 200) {
				finishSurvey(true);
			} else {
				showError();
				// Shows currentFragment again, which after the end is reached is the end page.
				showFragment(currentFragment, false);
			}
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			if (networkError) {
				showError();
			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			setLoading(true, getString(R.string.Survey_Submitting_Survey));
		}
	}

	@Override
	protected final void setupNavigation() {
		// The navigation drawer is both disabled and locked on this screen.
		setDrawerEnabled(false);
		lockDrawer();
	}

	@Override
	protected final void refreshDrawer() {

	}

	@Override
	protected final boolean isMenuEnabled() {
		return false;
	}

	@Override
	protected final boolean shouldRefreshOnUsage() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back steps through the survey history instead of popping fragments.
		goBack();
	}

	private void goBack() {
		if (surveyState != null) {
			if (surveyState.active) {// The survey has already reached its end
				finishSurvey(false);
			} else {
				// -300 means there is no previous question
				int prevQuestion = -300;
				if (surveyState.history != null
						&& surveyState.history.size() != 0) {
					// With one entry, popping it leaves no previous question and the survey
					// finishes. With more entries, the current index is popped and then the
					// previous one, for example history [0,2,5] pops 5 and then 2 and shows
					// question 2.
					if (surveyState.history.size() == 1) {
						surveyState.history.pop();
						prevQuestion = -300;
					} else {
						surveyState.history.pop(); // drop the current question
						prevQuestion = surveyState.history.pop(); // the previous
																	// question
					}

				}
				if (prevQuestion == -300) {
					finishSurvey(false);
					return;
				}
				try {
					showFragment(surveyState.createFragment(prevQuestion),
							false);
					updateProgress();
				} catch (QuestionException e) {
					Logger.errorWithException(TAG, "Error while creating next question", e);
					showError();
				}
			}
		} else { // Survey not loaded yet
			// Before the fetched survey exists, back keeps its default behaviour.
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = false;

		switch (item.getItemId()) {
		// The action bar's up button behaves like back.
		case android.R.id.home:
			goBack();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
}
