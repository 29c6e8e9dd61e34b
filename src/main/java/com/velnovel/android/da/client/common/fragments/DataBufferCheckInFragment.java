/*
 * Shows the daily check-in screen: balance, day count, check-in buttons and a list of milestones,
 * with all data taken from the host activity's CheckInMilestoneCallbacks. onAttach captures that
 * listener and onViewCreated binds the views, builds the adapter from the filtered milestones and
 * wires the clicks. A one-time layout listener then marks the layout ready and prepares the coin
 * transition aimed at the balance icon. refreshView syncs the buttons and balance with the host.
 * When the host hands over a collected milestone, it starts coins flying from that row's collect
 * button, and onCoinArrived and onTransitionFinished step the balance text up to the final value.
 */
package com.velnovel.android.da.client.common.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.velnovel.android.da.R;
import com.velnovel.android.da.client.common.adapter.CheckInAdapter;
import com.velnovel.android.da.client.common.interfaces.CheckInMilestoneCallbacks;
import com.velnovel.android.da.client.common.interfaces.LifecycleCallbacks;
import com.velnovel.android.da.client.common.interfaces.MilestoneItemCallbacks;
import com.velnovel.android.da.client.common.view.CoinTransitionView;
import com.velnovel.android.da.client.common.view.RobotShineView;
import com.velnovel.android.da.common.sdk.entities.dataBuffer.CheckInMilestoneItem;
import com.velnovel.android.da.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the data buffer check-in milestones.
 */
public final class DataBufferCheckInFragment extends BaseFragment implements LifecycleCallbacks, MilestoneItemCallbacks
{
    private ViewGroup toolbar;
    private ViewGroup drawerIconContainer;
    private View containerView;
    private View progressView;
    /**
     * Host callbacks, set in onAttach and cleared in onDetach; package-visible so the click
     * listeners can reach them.
     */
    CheckInMilestoneCallbacks listener;
    private TextView balanceText;
    private TextView checkinDaysText;
    private View balanceCoinIcon;

    /**
     * The container that holds the check in milestone items.
     */
    private RecyclerView itemContainer;

    /**
     * The adapter which populates check in milestone icons.
     */
    private CheckInAdapter adapter;
    /**
     * Whether the tomorrow state (progress view and the other-time button) is showing; changed
     * only through setShowingTomorrow.
     */
    private boolean showingTomorrow;

    /**
     * Objects holding milestone data which may change UI.
     */
    private List<CheckInMilestoneItem> milestones;
    private Button checkInButton;
    private Button checkInAnotherTimeButton;
    private RobotShineView robotShineView;

    private CoinTransitionView coinTransitionView;

    /**
     * Set once the first full layout has happened, because the coin target position and the root
     * width are zero before that.
     */
    private boolean layoutReady;
    /**
     * Balance value shown during a coin animation, advanced by animationStep for each arrived
     * coin.
     */
    private float animatedBalance;
    private float animationStep;
    private int coinsPerStep;
    private int pointsRange;
    private int pointsMin;
    /**
     * Guards against starting a second coin animation while one is running; cleared by
     * onTransitionFinished and onPause.
     */
    private boolean animationStarted;

    public DataBufferCheckInFragment()
    {
        this.milestones = new ArrayList<>();
        this.layoutReady = false;
        this.showingTomorrow = false;
        this.animationStarted = false;
    }

    /**
     * Attaches UI and listener
     *
     * @param inflater           the LayoutInflater service to inflate views
     * @param container          parent view for R.layout.fragment_data_buffer_checkin
     * @param savedInstanceState A previous saved state to be restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_data_buffer_checkin, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        containerView = rootView.findViewById(R.id.container);
        progressView = rootView.findViewById(R.id.progress_checkin);
        balanceText = (TextView) rootView.findViewById(R.id.data_buffer_balance);
        checkinDaysText = (TextView) rootView.findViewById(R.id.checkin_days);
        robotShineView = (RobotShineView) rootView.findViewById(R.id.robot_shine);
        balanceCoinIcon = rootView.findViewById(R.id.balance_coin_icon);
        coinTransitionView = (CoinTransitionView) rootView.findViewById(R.id.coin_transition_overlay);
        itemContainer = (RecyclerView) rootView.findViewById(R.id.checkin_item_container);

        FragmentActivity activity = getActivity();
        List<CheckInMilestoneItem> items = loadMilestones();
        adapter = new CheckInAdapter(activity, items, this);
        // Runs only once, on the first complete layout: the listener removes itself, using the
        // older removal method before API 16.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout()
            {
                ViewTreeObserver obs = rootView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= 16)
                {
                    obs.removeOnGlobalLayoutListener(this);
                } else
                {
                    obs.removeGlobalOnLayoutListener(this);
                }
                layoutReady = true;
                startCoinAnimation();
            }
        });
        itemContainer.setAdapter(adapter);
        itemContainer.setLayoutManager(new LinearLayoutManager(getActivity()));

        drawerIconContainer = (ViewGroup) rootView.findViewById(R.id.drawer_icon_container);
        toolbar = (ViewGroup) rootView.findViewById(R.id.toolbar);

        drawerIconContainer.setOnClickListener(new DrawerIconClickListener(this));
        // listener is dereferenced here, so the host activity must implement
        // CheckInMilestoneCallbacks.
        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(toolbar, listener.getToolbarInsetsListener());

        checkInButton = (Button) rootView.findViewById(R.id.checkin_button);
        checkInAnotherTimeButton = (Button) rootView.findViewById(R.id.checkin_another_time_button);

        checkInButton.setOnClickListener(new CheckInClickListener(this));

        refreshView();
    }

    /**
     * Start the background rotating effect and configure animation speed
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (getActivity() == null)
        {
            return;
        }
        robotShineView.start(getActivity());
        robotShineView.setRotationSpeed(0.036f);
        // Also called from the layout listener; startCoinAnimation does nothing until layout is
        // ready and while the transition view is already set up, so whichever call comes later
        // does the set-up.
        startCoinAnimation();
    }

    /**
     * Stop the background rotating effect and ensure listeners and animations stop
     */
    @Override
    public void onPause()
    {
        super.onPause();
        robotShineView.stop();
        coinTransitionView.release();
        // Allows the next refreshView to start a new coin animation.
        animationStarted = false;
    }

    /**
     * Initialize the animation of coins transforming into points.
     */
    private void startCoinAnimation()
    {
        // The coins head for the centre of the balance coin icon in window coordinates; the last
        // argument is a third of the root view's width.
        if (!coinTransitionView.isInitialized() && layoutReady)
        {
            int[] balance_pt = new int[2];
            balanceCoinIcon.getLocationInWindow(balance_pt);

            coinTransitionView.initialize(getActivity(), this,
                0, 0, 0,
                balance_pt[0] + balanceCoinIcon.getWidth() / 2,
                balance_pt[1] + balanceCoinIcon.getHeight()/2,
                rootView.getWidth()/3.0f);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof CheckInMilestoneCallbacks)
        {
            listener = (CheckInMilestoneCallbacks) context;
        } else
        {
            // Only logs here; listener stays null.
            Logger.error("DBCheckInFragment", "Activity attaching this fragment should implement IDataBufferStoreActivity");
        }

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * Responds to changes in check in state and updates the entire fragment.
     */
    public void refreshView()
    {
        // Returns before touching any views or the listener while the fragment is not attached.
        if (!isAdded())
        {
            return;
        }
        // While a check-in is running the tomorrow state is shown; otherwise the buttons follow
        // whether today has already been checked in.
        boolean tomorrow = this.listener.isCheckInRunning();
        setShowingTomorrow(tomorrow);
        this.adapter.collecting = this.listener.isCollecting();
        if (!showingTomorrow)
        {
            if (!this.listener.isCheckedIn())
            {
                checkInButton.setVisibility(View.VISIBLE);
                checkInAnotherTimeButton.setVisibility(View.GONE);
            } else
            {
                checkInButton.setVisibility(View.GONE);
                checkInAnotherTimeButton.setVisibility(View.VISIBLE);
            }
            checkinDaysText.setText(Integer.toString(listener.getCheckInCount()));
        }

        // Milestones and the collect animation are refreshed only while no collection is in
        // progress.
        if (!this.adapter.collecting)
        {
            loadMilestones();

            CheckInMilestoneItem item = listener != null ? listener.takeCollectedMilestone() : null;

            if (item != null && !animationStarted && coinTransitionView != null)
            {
                // Example: with a balance of 120 and pointsMin of 50, the text starts at 70,
                // coinsPerStep is min(15, 50) = 15, and each coin adds 50 / 15 ≈ 3.33, giving 120
                // after 15 coins. With pointsMin of 10 there are 10 steps of 1.
                int end = this.listener.getBalance();
                pointsMin = item.getPointsMin();
                pointsRange = end - pointsMin;
                animatedBalance = pointsRange;
                coinsPerStep = Math.min(15, pointsMin);
                animationStep = 1.0f;
                if (pointsMin > coinsPerStep)
                {
                    animationStep = pointsMin/(float)coinsPerStep;
                }
                int[] pt = new int[2];

                boolean loc = false;

                // Looks only among the rows currently laid out as children; if the milestone's row
                // is not among them, loc stays false.
                for (int j = 0; j < itemContainer.getChildCount(); j++)
                {
                    RecyclerView.ViewHolder vh = itemContainer.getChildViewHolder(itemContainer.getChildAt(j));
                    if (vh instanceof CheckInAdapter.CheckInViewHolder)
                    {
                        if (((CheckInAdapter.CheckInViewHolder) vh).milestone.getCheckInMilestoneId() == item.getCheckInMilestoneId())
                        {
                            loc = true;
                            View v = itemContainer.getChildAt(j).findViewById(R.id.button_collect);
                            v.getLocationInWindow(pt);
                            // Moves the point from the collect button's top-left corner to its
                            // centre, where the coins start.
                            pt[0] += Math.round(v.getWidth() / 2);
                            pt[1] = pt[1] + Math.round(v.getHeight() / 2);
                            break;
                        }
                    }
                }
                if (loc)
                {
                    // Initialize the UI with the pre-animation state.
                    balanceText.setText(Integer.toString(pointsRange));
                    coinTransitionView.startTransition(coinsPerStep, pt[0], pt[1]);
                    animationStarted = true;
                } else
                {
                    // Without a matching row, the final balance is shown and no animation starts.
                    balanceText.setText(Integer.toString(end));
                }
            }
        }
        // During an animation the balance text is driven by onCoinArrived and onTransitionFinished
        // instead.
        if (!animationStarted)
        {
            int end = this.listener.getBalance();
            balanceText.setText(Integer.toString(end));
        }
        // Copies the host's day count into the adapter before redrawing every row.
        adapter.checkInCount = adapter.listener.getCheckInCount();
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies UI changes depending on the mode.
     *
     * @param showingTomorrow The local reference to showingTomorrow.
     */
    public void setShowingTomorrow(boolean showingTomorrow)
    {
        // Touches the views only when the mode changes, but always stores the new value.
        if (this.showingTomorrow != showingTomorrow)
        {
            // The other-time button shows with empty text in the tomorrow state, and with the
            // tomorrow caption otherwise.
            checkInAnotherTimeButton.setText(showingTomorrow ? "" : getString(R.string.DataBuffer_CheckIn_Tomorrow));
            checkInAnotherTimeButton.setVisibility(showingTomorrow ? View.VISIBLE : View.GONE);
            checkInButton.setVisibility(showingTomorrow ? View.GONE : View.VISIBLE);
            progressView.setVisibility(showingTomorrow ? View.VISIBLE : View.GONE);
        }

        this.showingTomorrow = showingTomorrow;
    }

    /**
     * Load up local milestones maintained by the fragment.
     *
     * @return A list of milestones provided by the host activity.
     */
    private List<CheckInMilestoneItem> loadMilestones()
    {
        // Without a listener, the existing list is returned unchanged.
        if (listener != null)
        {
            // Initialize state and container.
            if (milestones != null)
            {
                // The list is cleared and refilled in place, so the list object handed to the
                // adapter in onViewCreated is the one refreshed here.
                milestones.clear();
            } else
            {
                milestones = new ArrayList<>();
            }
            for (CheckInMilestoneItem item : listener.getMilestones())
            {
                // Load only the milestones without a variable reward.
                boolean includeItem = item.getType().equals("default") && !item.hasVariableReward();
                if (includeItem)
                {
                    milestones.add(item);
                }
            }
        }
        return milestones;
    }

    /**
     * Forwards a milestone event to the host activity.
     */
    @Override
    public void collectMilestone(CheckInMilestoneItem item)
    {
        // Pass this event up to the activity.
        if(listener != null)
        {
            listener.collectMilestone(item);
        }
    }

    /**
     * Return the current day index.
     *
     * @return The current day index, or 0 without a listener.
     */
    @Override
    public int getCheckInCount()
    {
        return listener != null ? listener.getCheckInCount() : 0;
    }

    /**
     * Adds one step per arrived coin; the ceiling shows the next whole number, so 73.33 shows as
     * 74.
     */
    @Override
    public void onCoinArrived()
    {
        // Increment the local animation value
        animatedBalance += animationStep;
        // Show the balance rounded up.
        balanceText.setText(String.valueOf((int)Math.ceil(animatedBalance)));
    }

    @Override
    public void onTransitionFinished()
    {
        // Last coin received, show final and reset animation state.
        balanceText.setText(String.valueOf(listener.getBalance()));
        // Lets refreshView show balances directly again and start a new animation.
        animationStarted = false;
    }

}
