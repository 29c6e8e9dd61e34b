package com.velnovel.android.da.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velnovel.android.da.DeviceHost;
import com.velnovel.android.da.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A survey from the server, answered question by question. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    private DeviceHost host;

    @Before
    public void boot() throws Exception {
        host = DeviceHost.boot();
        host.sync.acceptTermsOfService(true);
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    private static void tap(SurveyActivity survey, String option) {
        ListView list = (ListView) survey.findViewById(R.id.question_fragment_container).findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (option.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(option + " not in " + DeviceHost.texts(survey));
    }

    @Test
    public void aServerSurveyIsAnsweredQuestionByQuestionAndMarkedCompleted() throws Exception {
        SurveyActivity survey = host.launch(SurveyActivity.class, new Intent().putExtra("survey.id.key", 1));
        assertTrue(DeviceHost.texts(survey).contains("How do you use mobile data most?"));

        tap(survey, "Social apps");
        host.settle();
        assertTrue(DeviceHost.texts(survey).contains("How much do you pay for your plan each month?"));
        View next = survey.findViewById(R.id.next_btn);
        tap(survey, "Under 50");
        next.performClick();
        host.settle();
        assertTrue(DeviceHost.texts(survey).contains("Which rewards would you like?"));

        tap(survey, "Coupons");
        tap(survey, "Coupons");
        assertFalse(next.isEnabled());
        tap(survey, "Mobile data");
        next.performClick();
        host.settle();
        survey.findViewById(R.id.close_survey).performClick();
        host.settle();

        List<JsonObject> answers = host.backend.getSurveyAnswers(host.sync.fetchPreference("guid", ""));
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).toString().contains("Mobile data"));
        assertTrue(host.sync.isSurveyCompleted(1));
    }

    @Test
    public void aQuestionOfAnUnsupportedTypeIsLeftOutAndTheNextOneIsShown() throws Exception {
        SurveyActivity survey = host.launch(SurveyActivity.class, new Intent().putExtra("survey.id.key", 2));
        tap(survey, "At home");
        host.settle();
        assertTrue(DeviceHost.texts(survey).contains("Where do you use mobile data most?"));

        View next = survey.findViewById(R.id.next_btn);
        next.performClick();
        host.settle();
        assertTrue(DeviceHost.texts(survey).contains("Which apps use the most data?"));
    }

    @Test
    public void notificationsAreOnAgainWhenASurveyPausedWhileLoadingIsLeft() throws Exception {
        host.sync.enableOrDisableNotifications(true);
        List<Runnable> loading = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<SurveyActivity> screen = Robolectric.buildActivity(SurveyActivity.class,
                new Intent().putExtra("survey.id.key", 1)).setup();
        screen.pause();
        ShadowPausedAsyncTask.reset();
        screen.resume();
        host.settle();
        SurveyActivity survey = screen.get();
        assertTrue(DeviceHost.texts(survey).contains("How do you use mobile data most?"));

        survey.onBackPressed();
        host.settle();
        assertTrue(survey.isFinishing());
        assertEquals("true", host.sync.fetchPreference("notifications_enabled", ""));
    }
}
