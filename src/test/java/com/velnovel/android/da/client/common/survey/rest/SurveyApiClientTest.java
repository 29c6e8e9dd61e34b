package com.velnovel.android.da.client.common.survey.rest;

import static org.junit.Assert.assertEquals;

import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.client.common.survey.model.Answer;
import com.velnovel.android.da.client.common.survey.rest.model.post.AnswerPostData;
import com.velnovel.android.da.client.common.survey.rest.model.response.QuestionResponse;
import com.velnovel.android.da.common.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The survey API is asked at the backend named by the server_base_url setting. */
@RunWith(RobolectricTestRunner.class)
public class SurveyApiClientTest {

    @Test
    public void questionsAreFetchedAndAnswersPostedAtTheBackend() throws Exception {
        DeviceHost host = DeviceHost.boot();
        try {
            String deviceId = host.sync.fetchPreference("guid", "");
            SurveyApiClient client = new SurveyApiClient(host.app);
            QuestionResponse questions = client.apiService.fetchQuestions(AppUtil.buildSignedToken(deviceId), deviceId,
                    null, "en", "com.example.android.da", "MyDataManager");
            assertEquals(200, questions.getStatus());
            assertEquals("How do you use mobile data most?", questions.getQuestions().get(0).getQuestion());

            Answer answer = new Answer(questions.getQuestions().get(0).getId());
            answer.setAnswer(new String[]{"Video"});
            AnswerPostData post = new AnswerPostData();
            post.setsID(1);
            post.setDeviceID(deviceId);
            post.setAnswers(new Answer.AnswerList());
            post.getAnswers().add(answer);
            assertEquals(200, client.apiService.postAnswers(AppUtil.buildSignedToken(deviceId), post, "android", deviceId).getStatus());
            assertEquals(1, host.backend.getSurveyAnswers(deviceId).size());
            // A completed survey is not offered again.
            assertEquals(410, client.apiService.fetchQuestions(AppUtil.buildSignedToken(deviceId), deviceId,
                    null, "en", "com.example.android.da", "MyDataManager").getStatus());
        } finally {
            host.shutdown();
        }
    }
}
