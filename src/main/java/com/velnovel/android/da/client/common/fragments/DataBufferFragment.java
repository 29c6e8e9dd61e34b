package com.velnovel.android.da.client.common.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.activity.DataBufferCheckInActivity;
import com.velnovel.android.da.client.common.activity.DataBufferGateActivity;
import com.velnovel.android.da.client.common.activity.DataBufferInfoPageActivity;
import com.velnovel.android.da.client.common.activity.DataBufferStoreActivity;
import com.velnovel.android.da.client.common.data.TrackingEvent;
import com.velnovel.android.da.client.common.interfaces.EmptyMarker;
import com.velnovel.android.da.client.common.interfaces.GateStateCallbacks;
import com.velnovel.android.da.client.common.interfaces.LifecycleCallbacks;
import com.velnovel.android.da.client.common.utils.PageTracker;
import com.velnovel.android.da.client.common.view.CoinTransitionView;
import com.velnovel.android.da.client.common.view.CustomTextView;
import com.velnovel.android.da.client.common.view.DataBufferCountingTextView;
import com.velnovel.android.da.client.common.view.RobotFaceView;
import com.velnovel.android.da.client.common.view.RobotShineView;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.GateStateEnum;
import com.velnovel.android.da.common.util.AppUtil;
import com.velnovel.android.da.common.util.Logger;

import java.util.Locale;

/**
 * Summary screen for the data buffer. It shows the balance and the robot, and plays coin and robot
 * sequences driven by the host's GateStateCallbacks. Views are used only after the first global
 * layout; a refresh asked for before that is replayed once, when layout arrives.
 */
public final class DataBufferFragment extends BaseFragment implements EmptyMarker, LifecycleCallbacks {

    /* Phases for the robot to say */
    private enum RobotPhase {
        COLLECTED(3),
        UNGATED(2),
        PURCHASED(1);
        /**
         * Number of steps in the phase. startRobotPhase passes it as the first index to
         * playRobotPhase, and the index then counts down. COLLECTED plays indices 3, 2, 1 and then
         * one closing tick at 0.
         */
        int pointsValue;
        private RobotPhase(int pointsValue) {
            this.pointsValue = pointsValue;
        }
    }

    /*************************************************************************************
     *
     * Fields
     *
     *************************************************************************************/
    private View rootView20;

    /* Current gate state */
    GateStateEnum gateState;

    /* App state flags */
    boolean robotLoading = false;
    private boolean bonusLoading = false;
    boolean animating = false;

    /* Robot phrase animation fields */
    private RobotPhase phase;
    private int delay = 0;
    private int remainingTicks = 0;

    /* Booleans to track whether view is ready for use. Value is false until
       OnGlobalLayoutListener fires. */
    private boolean viewReady = false;

    /* Set when a refresh was requested before the layout was ready */
    private boolean pendingRefresh = false;

    /* Robot face */
    int collectable = 0;
    RobotFaceView robotFace;
    int[] faceIndices;
    int[] helloStrings;

    /* Robot shine */
    RobotShineView robotShine;

    /* Coin transition */
    private CoinTransitionView coinTransition;

    /* Drawer opening animation & related icons */
    private ViewGroup drawerIconContainer;
    private ViewGroup toolbar;

    /* Whole Buffer value fields */
    private int animSteps;
    private int earnedCoins;
    /**
     * Coins added to the displayed balance for each arriving coin. refreshViews sets it again
     * before every coin transition.
     */
    private float coinStep = 1.0f;

    /**
     * A float, so onCoinArrived can round up any fraction with Math.ceil.
     */
    private float displayedCoins;
    private int balance;

    /* Robot mediation and delayed variables */
    final static private int maxClicks = 5;
    /**
     * Also serves as the length of the tap-counting window in onMessageRequest, not only as a
     * greeting delay.
     */
    final static private long greetingDelay = 2000; /* 2s */
    final static private long angryDelay = 5000; /* 5s */
    final static private long talkDelay = 4000; /* 4s */
    /**
     * Used while angry. It has the opposite sign and ten times the magnitude of the normal speed
     * 0.036 that onResume and resetRunnable set.
     */
    final static private float shineSpeed = -0.36f;
    boolean angry = false;
    /**
     * -1 means no click window is open. Any positive time means one is, because currentTimeMillis
     * is never negative.
     */
    long clickWindowStart = -1;
    Handler clickHandler = new Handler();
    int clickCount = 0;
    final Handler delayHandler = new Handler();


    // Setup View for inflation and setup layout inflater.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView20 = inflater.inflate(R.layout.fragment_data_buffer, container, false);
        return rootView20;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /* Find & cache references to views */
        robotFace = (RobotFaceView) rootView20.findViewById(R.id.robot_face);
        robotShine = (RobotShineView) rootView20.findViewById(R.id.robot_shine);
        coinTransition = (CoinTransitionView) rootView20.findViewById(R.id.coin_transition_overlay);
        lifeTimeContainer = rootView20.findViewById(R.id.life_time_container);
        totalCoinsText = (TextView) rootView20.findViewById(R.id.text_total_coins);
        storeLabel = (CustomTextView) rootView20.findViewById(R.id.store_label);
        balanceText = (DataBufferCountingTextView) rootView20.findViewById(R.id.data_buffer_balance);
        balanceCoinIcon = rootView20.findViewById(R.id.balance_coin_icon);
        robotProgress = view.findViewById(R.id.progress_circular_robot);
        bonusProgress = view.findViewById(R.id.progress_circular_bonus);
        bonusButtonCaption = (TextView) view.findViewById(R.id.bonus_button_caption);
        bonusIcon = view.findViewById(R.id.bonus_button_icon);
        /* Set listener on root view to know when views are initialized */
        rootView20.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                /* Remove the listener to prevent multiple callbacks */
                ViewTreeObserver observer = rootView20.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from API 16; older releases have just
                // the deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    observer.removeGlobalOnLayoutListener(this);
                }

                /* Everything gets a chance once we know views are available */
                viewReady = true;
                // A refresh requested before layout is run here. The listener is already removed,
                // so this happens at most once.
                if (pendingRefresh) {
                    refreshViews();
                }
            }
        });

        /* Drawer UI related fields */
        drawerIconContainer = (ViewGroup) rootView20.findViewById(R.id.drawer_icon_container);
        toolbar = (ViewGroup) rootView20.findViewById(R.id.toolbar);
        drawerIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onDrawerIconClicked();
            }
        });

        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(toolbar, host.getToolbarInsetsListener());

        /* Button references & listeners */
        gateButton = (Button) rootView20.findViewById(R.id.gate_button);
        storeButton = (Button) rootView20.findViewById(R.id.store_button);
        bonusButton = (LinearLayout) rootView20.findViewById(R.id.bonus_button);

        /* Activate the robot when click happens */
        robotFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMessageRequest(greetingDelay);

                /* Report when robot face is clicked. */
                PageTracker.trackEvent(getActivity(), TrackingEvent.RobotFaceClicked);
            }
        });

        gateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Relies on updateGateState having assigned gateState. A switch on a null enum
                // throws NullPointerException.
                switch(gateState) {
                    case Available:
                        Intent a = new Intent(getActivity(), DataBufferCheckInActivity.class);
                        startActivity(a);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        break;

                    /* If calling upon a pending gate state, return to gate page */
                    default:
                        Intent gateIntent = new Intent(getActivity(), DataBufferGateActivity.class);
                        startActivity(gateIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        break;

                }
            }
        });

        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch(gateState) {
                    case Available:
                        Intent a = new Intent(getActivity(), DataBufferStoreActivity.class);
                        startActivity(a);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        break;

                    /* All other states treat the store button as a help button */
                    default:

                        Intent intent = new Intent(getActivity(), DataBufferInfoPageActivity.class);
                        intent.putExtra("info.page.type", DataBufferInfoPageActivity.InfoPageType.PointsSystem);

                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        break;

                }
            }
        });

        balanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Report when coin balance is clicked. */
                PageTracker.trackEvent(getActivity(), TrackingEvent.ToolbarCoinsBalance);

                /* Show points system (no matter the state) */
                Intent intent = new Intent(getActivity(), DataBufferInfoPageActivity.class);
                intent.putExtra("info.page.type", DataBufferInfoPageActivity.InfoPageType.PointsSystem);

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
            }
        });

        bonusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch(gateState) {
                    
                    /* Collection is only allowed if data buffer is available */
                    case Available:
                        // Collecting shows the bonus spinner and hands off to host.collectBonus. The
                        // spinner stays until updateGateState calls setBonusLoading(false). The
                        // break sits inside the if so that every other case falls into default.
                        if (collectable > 0 && host != null) {
                            PageTracker.trackEvent(getActivity(), TrackingEvent.CollectCoins);
                            setBonusLoading(true);
                            host.collectBonus();
                            break;
                        }
                        /*
                         * If there the bonus button should not be clickable
                         * (buffer not available or nothing to collect) - then
                         * continue to fall through so that the help button is
                         * presented to the user.
                         */


                    /* On all other pages - treat the bonus button as a help button */
                    default:

                        Intent intent = new Intent(getActivity(), DataBufferInfoPageActivity.class);
                        intent.putExtra("info.page.type", DataBufferInfoPageActivity.InfoPageType.PointsSystem);

                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, 0);
                        break;

                }
            }
        });

        /* Robot face default animation index order */
        faceIndices = new int[] {4, 0, 2, 5, 1};

        helloStrings = new int[] {
                R.string.DataBuffer_RobotFace_Hello,
                R.string.DataBuffer_RobotFace_FreeData,
                R.string.DataBuffer_RobotFace_CheckIn_Everyday,
                R.string.DataBuffer_RobotFace_GoodLuck,
        };

        // Runs last so that every view field and both arrays above are set before it or
        // refreshViews touch them.
        updateGateState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            robotFace.activity = getActivity();
            robotFace.callback = this;
            if (robotFace.animationThread == null) {
                robotFace.animationThread = robotFace.new RedrawThread((byte) 0);
            }
            /* The thread may already be running */
            try {
                // Thread.start throws for any thread started before, whether it is still running
                // or already finished. The exception is only logged, so the shine below still
                // starts.
                robotFace.animationThread.start();
            } catch (IllegalThreadStateException e) {
                Log.w("RobotFaceView", String.format(Locale.US, "IllegalThreadStateException: %s", e.getMessage()));
            }
            robotShine.start(getActivity());
            robotShine.setRotationSpeed(0.036f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        /* Reset normal state for the robot */
        animating = false;

        /* Release the robot and coins asset for screen pause */
        robotFace.release();
        // Any refreshRunnable tick already posted to delayHandler is removed here. A phase cut off
        // by a pause therefore never reaches onRobotPhaseFinished.
        delayHandler.removeCallbacks(refreshRunnable);
        robotShine.stop();
        coinTransition.stop();
    }

    /*************************************************************************************
     *
     * Fragment LifeCycle Events
     *
     *************************************************************************************/
    GateStateCallbacks host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof GateStateCallbacks) {
            host = (GateStateCallbacks) context;
        } else {
            Logger.error("DataBufferFragment", "Activity attaching this fragment should implement IDataBufferActivity");
        }
    }

    @Override
    public void onDetach() {
        // From here host is null. Only updateGateState, the bonus click and the end of a robot
        // phase check for that.
        super.onDetach();

        /* Detach host from fragment */
        host = null;

        /* Clean up any assets used by robot and coins */
        robotFace.release();
        robotShine.stop();
        coinTransition.stop();
    }

    @Override
    public void onCoinArrived() {
        /* Update movement of the balance only */
        displayedCoins += coinStep;
        // With whole-number steps the ceil just prints the int. For example, a start of 60 with
        // step 2 shows 62, 64, 66 and so on.
        balanceText.setText(String.valueOf((int) Math.ceil(displayedCoins)));
    }

    /**
     * coinStep comes from integer division, so the count can stop short. 40 coins over 15 steps of
     * 2 show only 30 more, and this line jumps to the exact balance.
     */
    @Override
    public void onTransitionFinished() {
        /* Forcefully set the balance to value */
        balanceText.setText(String.valueOf(balance));
    }

    /*************************************************************************************
     *
     * Control of the beautiful animation
     *
     *************************************************************************************/

    /**
     * Called to reset the state of the fragment
     */
    private void refreshViews() {
        /* Abort if the view isn't ready */
        if (viewReady) {

            /* Reset fields associated with fragment functionality */
            loadBalanceValues();
            updateTotalCoins();

            /* Reset the bonus button caption */
            if (collectable > 0) {
                bonusButtonCaption.setText(getString(R.string.DataBuffer_Summary_Button_Collect, collectable));
                bonusIcon.setVisibility(View.VISIBLE);
            } else {
                bonusButtonCaption.setText(String.format("%s,%s",
                        getString(R.string.DataBuffer_Summary_Button_AllCollected),
                        getString(R.string.DataBuffer_Summary_TryAgainTomorrow)));
                bonusIcon.setVisibility(View.GONE);
            }
            /* Don't do anything if the coin animation is in progress */
            if (!animating) {

                // host.getLastSeenGateState() is called only when gateState is Available, because of
                // short-circuit evaluation. If it then returns something other than Available, the
                // else branch below treats the gate as just unlocked.
                if (gateState != GateStateEnum.Available || host.getLastSeenGateState() == GateStateEnum.Available) {

                    /* Set store badge number and balance text on the left panel */
                    int bufferSize = host.takeBonusPoints();
                    if (bufferSize > 0) {

                        // balance already includes the buffer. With a balance of 100 and a buffer
                        // of 40, the text starts at 60 and the coins carry it up to 100.
                        int startBalance = balance - bufferSize;
                        earnedCoins = bufferSize;

                        /* Coin computation with linear approximation */
                        animSteps = Math.min(15, earnedCoins);
                        displayedCoins = startBalance;

                        /* Case for messed up calc */
                        if (earnedCoins <= animSteps) {
                            coinStep = 1;
                        } else {
                            // Integer division. 40 earned gives 40 / 15 = 2 per coin, and
                            // onTransitionFinished makes up the remainder.
                            coinStep = earnedCoins / animSteps;
                        }

                        balanceText.setText(String.valueOf(startBalance));
                        updateStoreBadge(0);

                        if (!coinTransition.isRunning() && viewReady) {
                            int[] bonusButtonLoc = new int[2];
                            bonusButton.getLocationInWindow(bonusButtonLoc);

                            int[] balanceCoinIconLoc = new int[2];
                            balanceCoinIcon.getLocationInWindow(balanceCoinIconLoc);

                            // Coordinates are window coordinates. getLocationInWindow gives the
                            // top-left corner, so half the width and height is added to reach the
                            // centre. For example, a button at x=100 with width 200 starts at
                            // x=200 with radius 50.
                            coinTransition.start(getActivity(),
                                    this,

                                    /* Start x, y coordinates */
                                    bonusButtonLoc[0] + (bonusButton.getWidth() / 2),
                                    bonusButtonLoc[1] + (bonusButton.getHeight() / 2),

                                    /* Initial coin holder radius */
                                    bonusButton.getWidth() / 4.0f,

                                    /* End x, y coordinates */
                                    balanceCoinIconLoc[0] + (balanceCoinIcon.getWidth() / 2),
                                    balanceCoinIconLoc[1] + (balanceCoinIcon.getHeight() / 2),

                                    /* Spread in points around the start point*/
                                    rootView20.getWidth() / 3.0f);
                        }
                        /* Start a sequence to share the news about collection */
                        startRobotPhase(RobotPhase.COLLECTED);
                    }

                    /* Showing no layering effect */
                    else {

                        /* Check if user has purchased an item */
                        if (host.takeRedeemSuccess()) {
                            // Shows 0 so that step 1 of PURCHASED can count the text up from 0 to
                            // balance.
                            balanceText.setText("0");
                            updateStoreBadge(0);
                            startRobotPhase(RobotPhase.PURCHASED);
                        }

                        /* User has not purchased anything */
                        else {
                            // Starts no phase, so animating stays false and onRobotPhaseFinished
                            // is not called on this path.
                            showBalance(false);
                        }

                    }

                } else {
                    /* If the gate has been unlocked just now */
                    updateStoreBadge(host.getAffordableItemCount(balance));
                    balanceText.setText(String.valueOf(balance));
                    // UNGATED plays two steps: an expression, then the welcome text.
                    startRobotPhase(RobotPhase.UNGATED);
                }
            }
        } else {
           // Replayed by the global layout listener once viewReady turns true.
           pendingRefresh = true;
        }
    }

    /*************************************************************************************
     *
     * Views
     *
     *************************************************************************************/

    private View robotProgress;
    private View bonusProgress;

    private TextView totalCoinsText;
    private View lifeTimeContainer;
    private CustomTextView storeLabel;
    private DataBufferCountingTextView balanceText;
    private View balanceCoinIcon;

    private LinearLayout bonusButton;
    private TextView bonusButtonCaption;
    private View bonusIcon;
    private Button gateButton;
    private Button storeButton;


    /**
     * Set the state of the robot face loading animation
     * @param isLoading true to display face loading animation
     */
    private void setRobotLoading(boolean isLoading) {
        // Visibility is touched only when the state changes. The flag is still written every time.
        if (robotLoading != isLoading) {
            /* Change the visibility of the appropriate views */
            robotProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        robotLoading = isLoading;
    }

    /**
     * Set the state of the bonus button loading animation
     * @param isLoading true to display bonus loading animation
     */
    public void setBonusLoading(boolean isLoading) {
        if (bonusLoading != isLoading) {
            /* Change the visibility of the appropriate views */
            bonusProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // The caption and icon give way to the spinner while loading and come back together
            // afterwards.
            bonusButtonCaption.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            bonusIcon.setVisibility(isLoading ? View.GONE : View.VISIBLE);

        }
        bonusLoading = isLoading;
    }

    /**
     * Use the local gate state to update the views within the fragment
     */
    public void updateGateState() {
        /* Can't change the state if the fragment isn't attached */
        if (!isAdded()) {
            return;
        }

        /* Abort this operation if the host activity isn't attached */
        if (host == null) {
            return;
        }

        /* Get the current gate state */
        gateState = host.getGateState();

        switch (gateState) {
            case Available:
                lifeTimeContainer.setVisibility(View.VISIBLE);
                balanceCoinIcon.setVisibility(View.VISIBLE);
                balanceText.setVisibility(View.VISIBLE);
                bonusButton.setVisibility(View.VISIBLE);

                // While a sync or redeem runs, the numbers are replaced with "..." placeholders until
                // a later call when neither runs.
                if (host.isSyncOrRedeemRunning()) {
                    /* While updating gate state show loading with faked numbers */
                    setRobotLoading(true);

                    /* Set invalid loading numbers */
                    totalCoinsText.setText("...");
                    balanceText.setText("...");
                    updateStoreBadge(0);

                    /* Set the robot to show pondering animation */
                    robotFace.showTextAnimated("", 0);

                } else {
                    setRobotLoading(false);
                    // This must come before refreshViews. Ending the bonus loading makes the icon
                    // visible, and refreshViews then hides it again when nothing is collectable.
                    setBonusLoading(false);

                    /* Execute this condition if no queued dialog is showing */
                    if (!host.isDialogShowing()) {
                        refreshViews();
                    }
                }
                storeButton.setText(getString(R.string.DataBuffer_Summary_Store_Button));
                gateButton.setText(getString(R.string.DataBuffer_Summary_CheckIn_Caption));
                break;

            /* All other states */
            default:
                // INVISIBLE rather than GONE keeps the space these views take, so the layout does
                // not shift between states.
                lifeTimeContainer.setVisibility(View.INVISIBLE);
                balanceCoinIcon.setVisibility(View.INVISIBLE);
                balanceText.setVisibility(View.INVISIBLE);
                setRobotLoading(false);
                updateStoreBadge(0);
                bonusButton.setVisibility(View.INVISIBLE);
                gateButton.setText(getString(R.string.DataBuffer_Summary_Gate_Button));
                storeButton.setText(getString(R.string.DataBuffer_Summary_Help_Button));
                break;
        }
    }

    /**
     * Zero or less hides the badge, which is why callers pass 0 to clear it.
     */
    private void updateStoreBadge(int i) {
        if (i > 0) {
            storeLabel.setText(String.valueOf(i));
            storeLabel.setVisibility(View.VISIBLE);
        } else {
            storeLabel.setVisibility(View.GONE);
        }
    }

    private void updateTotalCoins() {
        totalCoinsText.setText(Integer.toString(host.getTotalBalance()));
    }

    private void loadBalanceValues() {
        balance = host.getBalance();
        collectable = host.getBonusBalance();
    }


    /*************************************************************************************
     *
     * Internals for animation management
     *
     *************************************************************************************/

    private Runnable resetRunnable;

    /**
     * Shares one runnable, so at most one reset is pending. Each call cancels the previous one,
     * and the latest delay wins.
     */
    private void scheduleRobotReset(long delayDuration) {
        if (resetRunnable == null) {
            resetRunnable = new Runnable() {
                @Override
                public void run() {
                    angry = false;
                    robotFace.startRandomAnimation();
                    robotShine.setRotationSpeed(0.036f);
                }
            };
        } else {
            clickHandler.removeCallbacks(resetRunnable);
        }
        clickHandler.postDelayed(resetRunnable, delayDuration);
    }

    private void showBalance(boolean showExpression) {
        if (!showExpression) {
            robotFace.startAnimation(0);
        } else {
            robotFace.startRandomAnimation();
        }
        updateStoreBadge(host.getAffordableItemCount(balance));
        balanceText.setText(String.valueOf(balance));
    }

    /**
     * animating blocks robot taps and phase starts in refreshViews until the closing tick of this
     * phase clears it.
     */
    private void startRobotPhase(RobotPhase robotPhase) {
        animating = true;
        phase = robotPhase;
        remainingTicks = phase.pointsValue;
        playRobotPhase(remainingTicks);
    }

    /**
     * Plays one step of the current phase, then either posts refreshRunnable after the step's
     * delay or ends the phase. For COLLECTED(3) the calls go 3, 2, 1 (each posting the next), then
     * 0. No case matches 0, so delay stays 0, balance is shown, animating clears and the host is
     * told.
     */
    private void playRobotPhase(int index) {
        delay = 0;

        switch (phase) {
            case COLLECTED:
                switch (index) {
                    case 3:
                        // Waits for the coin flight sized by animSteps, plus 1s, before the robot
                        // speaks.
                        delay = coinTransition.getAnimationDuration(animSteps) + 1000;
                        break;
                    case 2:
                        // The badge uses the balance still held from refreshViews. The host values
                        // are reloaded only after it.
                        updateStoreBadge(host.getAffordableItemCount(balance));
                        loadBalanceValues();
                        updateTotalCoins();
                        delay = robotFace.showText(String.format(Locale.US, getString(R.string.DataBuffer_RobotFace_Earned), earnedCoins));
                        delay += 2000;
                        break;
                    case 1:
                        delay = robotFace.showExpressionRandomly(1);
                        delay += 2000;
                        break;
                }
                break;

            case PURCHASED:
                switch (index) {
                    case 1:
                        int textDelay = robotFace.showText(getString(R.string.DataBuffer_RobotFace_Congrats));
                        int countDelay;
                        /* Count the balance up from zero unless a count is already running */
                        if (!balanceText.isCounting) {
                            balanceText.targetValue = balance;
                            balanceText.isCounting = true;
                            balanceText.animator = ValueAnimator.ofInt(0, balance);
                            balanceText.animator.setInterpolator(balanceText.interpolator);
                            balanceText.animator.setDuration(3000L);
                            balanceText.animator.addUpdateListener(balanceText.getAnimatorUpdateListener());
                            balanceText.animator.addListener(balanceText.getAnimatorListener());
                            balanceText.animator.start();
                            // Matches the 3000 ms animator duration above. When a count is already
                            // running, only the text time is waited for.
                            countDelay = 3000;
                        } else {
                            countDelay = 0;
                        }
                        delay = Math.max(countDelay, textDelay);
                        delay += 2000;
                        break;
                }
                break;

            case UNGATED:
                switch (index) {
                    case 2:
                        delay = robotFace.showExpressionRandomly(2);
                        delay += 2000;
                        break;
                    case 1:
                        delay = robotFace.showText(getString(R.string.DataBuffer_RobotFace_Welcome));
                        delay += 2000;
                        break;

                }
                break;
        }

        /* Don't want to run again for the last animation phase */
        if (remainingTicks == 0) {
            // The closing tick must never post again, whatever the step returned. Otherwise the
            // phase would loop on index 0.
            delay = 0;
        } else {
            remainingTicks--;
        }

        if (delay > 0) {
            delayHandler.postDelayed(refreshRunnable, delay);
        } else {
            showBalance(true);
            animating = false;

            if (host != null) {
                host.saveLastSeenGateState();
            }
        }
    }

    /**
     * Taps that arrive while loading, animating or angry are ignored and not counted. The first
     * tap opens a window of `delay` ms without counting itself. Five more taps inside that window
     * (six in all) make the robot angry for 5s.
     */
    private void onMessageRequest(final long delay) {
        /* No action allowed while loading */
        if (robotLoading || animating) {
            return;
        }

        /* Robot in angry state */
        if (angry) {
            return;
        }

        /* Repeated clicks in time-window translates to more clicks */
        if (clickWindowStart > 0) {
            // Only taps after the opening one increment the count.
            ++clickCount;
            new StringBuilder().append("click: ").append(clickCount);

            /* Activate angry mode */
            if (clickCount >= maxClicks) {
                // Cuts off any running face animation so the angry expression shows at once.
                if (robotFace.animating) {
                    robotFace.reset();
                }
                angry = true;

                /* Show angry expression */
                robotFace.showExpressionAnimated(6, 0);
                robotShine.setRotationSpeed(shineSpeed);
                scheduleRobotReset(angryDelay);
            }
        } else {
            /* Start a new click session */
            clickWindowStart = System.currentTimeMillis();
            // Closes the window and zeroes the count `delay` ms after the first tap, whether or
            // not anger was reached.
            clickHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickWindowStart = -1;
                    clickCount = 0;
                }
            }, delay);
        }

        /* Don't do anything while the mood is angry */
        if (angry) {
            return;
        }

        if (robotFace.animating) {
            robotFace.reset();
        }

        // Even odds between a face expression and a greeting string.
        if (Math.random() > 0.5) {
            int selectedIndex = AppUtil.randomInRange(0, faceIndices.length);
            robotFace.showExpressionRandomly(faceIndices[selectedIndex]);
        } else {
            int selectedIndex = AppUtil.randomInRange(0, helloStrings.length);
            robotFace.showText(getString(helloStrings[selectedIndex]));
        }

        // Each accepted tap pushes the return to the idle animation 4s past that tap.
        scheduleRobotReset(talkDelay);
    }

    /**
     * One shared instance drives every phase step. It advances only while animating is still true.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                playRobotPhase(remainingTicks);
            }
        }
    };

}
