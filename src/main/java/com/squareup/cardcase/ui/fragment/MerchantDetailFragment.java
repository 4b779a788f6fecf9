/*
 * Shows one merchant's card screen and drives the user's check-in (tab) with that merchant.
 * onCreateView reads the merchant from the arguments and builds the check-in view, the auto-tab
 * control and the detail rows. It then applies the requested show style. Tab state arrives from a
 * bound TabMonitorService binder through two listeners: a global one that adopts a tab for this
 * merchant when none is tracked, and a merchant one that keeps currentTab and sets how often it is
 * polled. currentTab is shared by those listeners, the open and close callbacks and the
 * resume-time sync. onResume registers the image, card-sync, wifi and tab listeners, and onPause
 * removes them.
 */
package com.squareup.cardcase.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.Authenticator;
import com.squareup.cardcase.CardCaseMerchants;
import com.squareup.cardcase.CardSyncManager;
import com.squareup.cardcase.NetworkCardSyncManager;
import com.squareup.cardcase.R;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.cardcase.ui.CardOptionsMenu;
import com.squareup.cardcase.ui.CheckInOutView;
import com.squareup.cardcase.ui.CloseTab;
import com.squareup.cardcase.ui.LightSectionBackground;
import com.squareup.cardcase.ui.MerchantDetailActivity;
import com.squareup.cardcase.ui.MerchantDetailActivity.ShowStyle;
import com.squareup.cardcase.ui.MerchantDetailFragmentActivity;
import com.squareup.cardcase.ui.OpenTab;
import com.squareup.cardcase.ui.PaymentDetailActivity;
import com.squareup.cardcase.ui.TwitterActivity;
import com.squareup.cardcase.ui.account.TabsCapability;
import com.squareup.core.location.GeoVector;
import com.squareup.fragment.SquareFragment;
import com.squareup.holocompat.HoloSwitch;
import com.squareup.location.CoreLocations;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.tab.AutoTabControl;
import com.squareup.tab.TabListener;
import com.squareup.tab.TabMonitorService;
import com.squareup.tab.TabMonitorServiceBinder;
import com.squareup.tab.TabUtil;
import com.squareup.ui.ServiceLifecyclePlugin;
import com.squareup.user.Account;
import com.squareup.user.UserImage;
import com.squareup.util.Objects;
import com.squareup.util.Strings;

import java.util.concurrent.TimeUnit;

/**
 * Implements three listener interfaces so that check-in view, user image and card sync callbacks
 * all land on this fragment.
 */
public class MerchantDetailFragment extends SquareFragment
        implements CheckInOutView.Listener, UserImage.Listener, CardSyncManager.Listener {
    /**
     * Argument key for the serialized merchant, written by buildLoadingArguments and read back in
     * onCreateView.
     */
    private static final String EXTRA_MERCHANT = "extra-merchant";

    /**
     * Polling intervals returned by MerchantTabListener.getFrequency: 60 s with no tab (or a tab
     * neither open nor processing), 10 s while open and 2 s while processing.
     */
    static final long NO_CHECKIN_POLLING_RATE = TimeUnit.SECONDS.toMillis(60);
    static final long CHECKED_IN_POLLING_RATE = TimeUnit.SECONDS.toMillis(10);
    static final long CHECKED_IN_VERY_FAST_POLLING_RATE = TimeUnit.SECONDS.toMillis(2);

    /**
     * Describes one detail row: its icon, its label and the title for the screen it opens.
     * optionItemClicked starts the intent when one is set; otherwise launchFragment hosts
     * fragmentClass.
     */
    private static class OptionItem {
        private int imageResId;
        private int rowTitleResId;
        private int activityTitleResId;
        private Intent intent;
        private Class<? extends SquareFragment> fragmentClass;

        private OptionItem(int imageResId, int rowTitleResId, int activityTitleResId,
                Class<? extends SquareFragment> fragmentClass) {
            this(imageResId, rowTitleResId, activityTitleResId, fragmentClass, null);
        }

        private OptionItem(int imageResId, int rowTitleResId, int activityTitleResId, Intent intent) {
            this(imageResId, rowTitleResId, activityTitleResId, null, intent);
        }

        /**
         * The two shorter constructors delegate here, each passing null for the target it does not
         * take.
         */
        private OptionItem(int imageResId, int rowTitleResId, int activityTitleResId,
                Class<? extends SquareFragment> fragmentClass, Intent intent) {
            this.imageResId = imageResId;
            this.rowTitleResId = rowTitleResId;
            this.activityTitleResId = activityTitleResId;
            this.fragmentClass = fragmentClass;
            this.intent = intent;
        }
    }

    @Inject private Authenticator authenticator;
    @Inject private CardSyncManager cardSyncManager;
    @Inject private UserImage userImage;
    @Inject private CardCaseBitmaps bitmaps;
    @Inject private TabsCapability tabsCapability;
    @Inject private TabService tabService;
    @Inject private AutoTabControl.Factory autoTabControlFactory;
    @Inject private CardOptionsMenu.Factory optionsFactory;
    @Inject private Provider<OpenTab> openTab;
    @Inject Provider<CloseTab> closeTab;
    @Inject private TabUtil tabUtil;

    /**
     * Null until the service plugin delivers a binder through setBinder, so the tab code checks it
     * before use.
     */
    private TabMonitorServiceBinder binder;
    CheckInOutView checkInOutView;
    /**
     * The tab shown for this merchant; null means no check-in. It is set by updateTabFromBinder,
     * both listeners and the open callback, and cleared by unhookTab.
     */
    Tab currentTab;
    TabListener merchantTabListener;
    TabListener globalTabListener;

    User merchant;
    private CardOptionsMenu cardOptionsMenu;

    private OptionItem merchantInfoOption;
    private View panel;
    private BroadcastReceiver wifiStateReceiver;
    private AutoTabControl autoTabControl;
    private TextView incentiveRow;
    /**
     * Latest card list from cardsUpdated; still null until the first callback, yet it is already
     * passed to updateMenuItems and UpdateCardDetails before then.
     */
    private CardCaseMerchants merchants;
    /**
     * True while a check-in started in ANIMATE_TO_CANCEL_MODE is pending. While it is set,
     * onResume skips updateTabUI, which with a null currentTab would reset the animated view to
     * canceled. Both open callbacks clear it.
     */
    private boolean animatingToCancel;

    public static MerchantDetailFragment newInstance(User merchant, ShowStyle showStyle) {

        // The merchant is dereferenced throughout view setup and updateUi, so null is rejected up
        // front.
        if (merchant == null) {
            throw new IllegalArgumentException("User must not be null");
        }

        MerchantDetailFragment fragment = new MerchantDetailFragment();
        Bundle extras = buildLoadingArguments(merchant, showStyle);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Builds the argument Bundle this fragment reads: the merchant under EXTRA_MERCHANT and the
     * show style under "show-style-extra".
     */
    public static Bundle buildLoadingArguments(User merchant, ShowStyle showStyle) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_MERCHANT, merchant);
        extras.putSerializable("show-style-extra", showStyle);
        return extras;
    }

    public MerchantDetailFragment() {
        // Enable action bar options
        super.setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments hold the merchant given at creation. A fresher copy from
        // refreshMerchantDetails is written to the activity intent instead, so a recreated view
        // starts from the original until the next refresh.
        merchant = (User) getArguments().getSerializable(EXTRA_MERCHANT);

        panel = inflater.inflate(R.layout.merchant_detail_fragment, container, false);
        Resources r = getResources();
        panel.findViewById(R.id.check_in_container).setBackgroundDrawable(new LightSectionBackground(r));
        panel.findViewById(R.id.detail_rows_container).setBackgroundDrawable(new LightSectionBackground(r));

        // Enable home capability in the action bar
        getSquareActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardOptionsMenu = optionsFactory.create(getSquareActivity());

        checkInOutView = (CheckInOutView) panel.findViewById(R.id.check_in_out_view);
        // The check-in view is seeded with the signed-in user and the current location; later
        // locations arrive via onLocationChanged.
        checkInOutView.init(this, authenticator.getUser(), getLocation(), bitmaps, tabUtil);

        incentiveRow = (TextView) panel.findViewById(R.id.incentive_row);
        incentiveRow.setBackgroundDrawable(new LightSectionBackground(r));

        // The auto-tab control owns the check-in container, its help text and its switch.
        // updateUi, the wifi receiver and location provider changes re-lay it out.
        autoTabControl = autoTabControlFactory.create(
                panel.findViewById(R.id.check_in_container),
                (TextView) panel.findViewById(R.id.auto_checkin_help),
                (HoloSwitch) panel.findViewById(R.id.auto_checkin_switch));

        // Binds TabMonitorService; the binder arrives asynchronously through setBinder.
        addPlugin(buildTabServicePlugin());

        checkInOutView.setMerchant(merchant);
        cardOptionsMenu.updateMenuItems(merchant, merchants);

        // Built before the switch because openTab's success callback pushes into
        // merchantTabListener.
        buildTabListeners();

        // Example: ANIMATE_TO_CANCEL_MODE opens a tab and animates, then rewrites the style to
        // OPEN_TAB_MODE so a recreated view just shows check-in mode.
        switch (getShowStyle()) {
            case ANIMATE_TO_CANCEL_MODE:
                animatingToCancel = true;
                openTab(merchant);
                checkInOutView.animateToCancelMode();
                // This updates the state so that if the user rotates
                // we won't re animate to cancel mode
                getArguments().putSerializable("show-style-extra", ShowStyle.OPEN_TAB_MODE);
                getActivity().getIntent().putExtra("show-style-extra", ShowStyle.OPEN_TAB_MODE);
                break;
            case CANCEL_MODE:
                checkInOutView.showCancelMode();
                break;
            case OPEN_TAB_MODE:
                checkInOutView.showCheckInMode();
                break;
            case LOADING_MODE:
                // LOADING_MODE is a precondition violation for this fragment.
                throw new IllegalStateException("MDF doesn't handle LOADING_MODE!");
        }
        return panel;
    }

    @Override public void onResume() {
        super.onResume();

        // Re-syncs currentTab with the binder, which may still be bound from before the pause, and
        // re-adds the merchant listener that onPause removed.
        updateTabFromBinder();
        if (currentTab != null && binder != null) {
            // Asks the service to refresh the tracked tab now instead of waiting for the next
            // poll.
            binder.forceRefreshTab(currentTab);
        }

        // These registrations are undone in onPause, so they are active only while the fragment is
        // resumed.
        userImage.addListener(this);
        cardSyncManager.listenForCardUpdates(this);

        refreshMerchantDetails();
        updateUi();
        // Skipped while the cancel animation is pending so the animated view isn't overwritten.
        if (!animatingToCancel) {
            updateTabUI();
        }

        // A fresh receiver is registered on each resume and unregistered in onPause. It re-lays
        // out the auto-tab control whenever wifi state changes.
        wifiStateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                autoTabControl.updateLayout();
            }
        };
        getActivity().registerReceiver(wifiStateReceiver,
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    @Override public void onPause() {
        super.onPause();

        // Reverses the listener registrations; the merchant listener is registered per tab, so it
        // is removed using currentTab.
        if (binder != null) {
            binder.removeListener(globalTabListener);
            if (currentTab != null) {
                binder.removeListener(currentTab, merchantTabListener);
            }
        }
        cardSyncManager.removeListener(this);
        userImage.removeListener(this);

        if (wifiStateReceiver != null) {
            getActivity().unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    private ShowStyle getShowStyle() {
        Bundle arguments = getArguments();
        // Without a stored style, the screen defaults to plain check-in mode.
        if (arguments.containsKey("show-style-extra")) {
            return (ShowStyle) arguments.getSerializable("show-style-extra");
        }
        return ShowStyle.OPEN_TAB_MODE;
    }

    private void buildTabListeners() {
        this.merchantTabListener = new MerchantTabListener();
        this.globalTabListener = new GlobalTabListener();
    }

    /**
     * Fetches fresh card details for this merchant from the server and applies them when the
     * response arrives.
     */
    private void refreshMerchantDetails() {
        cardSyncManager.updateCard(
                new NetworkCardSyncManager.UpdateCardDetails(merchant.getId(), merchants, tabService) {
                    @Override protected void onCardDetailResponse(User user) {
                        // The response can arrive after the fragment is detached; isAdded keeps it
                        // from touching views then.
                        if (user != null && isAdded()) {
                            merchant = user;

                            FragmentActivity activity = getActivity();

                            if (activity != null && activity.getIntent() != null) {
                                // Stores the refreshed merchant on the activity intent under the
                                // shared merchant key; the UI is redrawn only when that intent
                                // exists.
                                activity.getIntent().putExtra("com.squareup.cardcase.ui.MERCHANT", user);
                                updateUi();
                            }
                        }
                    }
                });
    }

    public void updateUi() {
        // Applies the current merchant to every section. Example for the incentive row: the
        // account has an incentive and the merchant can't accept incentive payments, so the row is
        // visible and shows the unavailable text. If the account has no incentive, the row is gone
        // regardless.
        Account account = Account.forUser(authenticator.getUser());
        boolean userHasIncentive = account.getIncentive() != null;
        incentiveRow.setText(merchant.canAcceptIncentivePayments()
                ? R.string.merchant_incentive_available : R.string.merchant_incentive_unavailable);
        incentiveRow.setVisibility(userHasIncentive ? View.VISIBLE : View.GONE);
        incentiveRow.setTextColor(merchant.getCardColor());

        getSquareActivity().getSupportActionBar().setTitle(merchant.getName());
        panel.findViewById(R.id.background_color_panel).setBackgroundColor(merchant.getCardColor());
        checkInOutView.setMerchant(merchant);
        autoTabControl.onMerchantCard(merchant, account);
        configureDetailRows();
    }

    /**
     * Maps tab state to the check-in view. Null gives checkInCanceled with no toast. Canceled adds
     * a toast. Open shows checked in. Processing shows checked in only if not already shown. Any
     * other state opens the payment detail screen for that tab.
     */
    private void updateTabUI() {
        if (currentTab == null || currentTab.isCanceled()) {
            if (currentTab != null) {
                Toast.makeText(getActivity(), R.string.tab_canceled_toast, Toast.LENGTH_SHORT)
                        .show();
            }
            checkInOutView.checkInCanceled(currentTab);
            return;
        }
        if (currentTab.isOpen()) {
            checkInOutView.checkedIn(currentTab);
        } else if (currentTab.isProcessing()) {
            if (!checkInOutView.isCheckedIn()) {
                checkInOutView.checkedIn(currentTab);
            } // Otherwise we are already on the right screen
        } else {
            PaymentDetailActivity.show(getActivity(), currentTab.getId());
        }
    }

    /**
     * configureDetailRow only ever makes rows visible. Rows appear for more info, a non-blank menu
     * URL and a non-blank Twitter handle, and the visits row is always shown.
     */
    private void configureDetailRows() {
        // When there is no more info, merchantInfoOption stays as it was (null on first use), and
        // map or icon clicks then do nothing.
        if (PlaceDetailsInfoFragment.hasMoreInfo(merchant)) {
            merchantInfoOption = new OptionItem(R.drawable.expandedcard_more_info,
                    R.string.merchant_info, R.string.info, PlaceDetailsInfoFragment.class);
            configureDetailRow(R.id.more_info_row, merchantInfoOption);
        }

        if (!Strings.isBlank(merchant.getMenuUrl())) {
            final OptionItem optionItem = new OptionItem(R.drawable.expandedcard_items,
                    R.string.merchant_items, R.string.merchant_items, MerchantItemsFragment.class);
            configureDetailRow(R.id.items_for_sale_row, optionItem);
        }

        if (!Strings.isBlank(merchant.getTwitter())) {
            Intent intent = new Intent(getActivity(), TwitterActivity.class);
            intent.putExtra("com.squareup.cardcase.ui.MERCHANT", merchant);
            final OptionItem optionItem =
                    new OptionItem(R.drawable.expandedcard_twitter, R.string.merchant_twitter,
                            R.string.merchant_twitter, intent);

            configureDetailRow(R.id.tweets_row, optionItem);
        }

        final OptionItem optionItem2 = new OptionItem(R.drawable.expandedcard_payments_made,
                R.string.merchant_visits, R.string.merchant_visits, VisitsHistoryFragment.class);
        configureDetailRow(R.id.past_purchases_row, optionItem2);
    }

    /**
     * Makes the row visible and sets its left icon and label. The click listener captures this
     * OptionItem, so each call replaces the previous handler.
     */
    private View configureDetailRow(int rowId, final OptionItem optionItem) {
        TextView row = (TextView) panel.findViewById(rowId);
        row.setVisibility(View.VISIBLE);
        row.setCompoundDrawablesWithIntrinsicBounds(optionItem.imageResId, 0, 0, 0);
        row.setText(optionItem.rowTitleResId);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                optionItemClicked(optionItem);
            }
        });
        return row;
    }

    private ServiceLifecyclePlugin<TabMonitorServiceBinder> buildTabServicePlugin() {
        return new ServiceLifecyclePlugin<TabMonitorServiceBinder>(getActivity(),
                TabMonitorService.class, TabMonitorServiceBinder.class,
                new ServiceLifecyclePlugin.Bound<TabMonitorServiceBinder>() {
                    // Each binder change, bound or not, is forwarded to setBinder.
                    public void onBinderChanged(TabMonitorServiceBinder newBinder) {
                        setBinder(newBinder);
                    }
                });
    }

    /**
     * On a new binder, the global listener is attached and the tab is resynced; a null binder only
     * clears the field.
     */
    protected void setBinder(TabMonitorServiceBinder binder) {
        this.binder = binder;
        if (binder != null) {
            binder.addListener(globalTabListener);
            updateTabFromBinder();
        }
    }

    /**
     * First looks up the tab already tracked by id. If the binder still has it, the merchant
     * listener is re-attached and that tab is pushed. Otherwise the binder's open tab for this
     * merchant is adopted. When neither exists but a tab was tracked, its listener is removed
     * before onTabUpdated(null) clears currentTab and shows the canceled state without a toast.
     */
    private void updateTabFromBinder() {
        if (binder != null && merchant != null) {
            Tab tab = null;
            if (currentTab != null) {
                tab = binder.getTab(currentTab.getId());
                if (tab != null) {
                    binder.addListener(tab, merchantTabListener);
                    merchantTabListener.onTabUpdated(tab);
                    return;
                }
            }

            tab = binder.getOpenTabForMerchant(merchant);
            if (tab != null) {
                currentTab = tab;
                binder.addListener(tab, merchantTabListener);
                merchantTabListener.onTabUpdated(tab);
            } else if (currentTab != null) {
                binder.removeListener(currentTab, merchantTabListener);
                merchantTabListener.onTabUpdated(null);
            }
        }
    }

    /**
     * A null optionItem does nothing.
     */
    private void optionItemClicked(OptionItem optionItem) {
        // Rows with an intent start it directly; everything else, including null, goes to
        // launchFragment, which ignores null.
        if (optionItem != null && optionItem.intent != null) {
            startActivity(optionItem.intent);
        } else {
            launchFragment(optionItem);
        }
    }

    private void launchFragment(OptionItem optionItem) {
        if (optionItem != null) {
            // The host activity receives the fragment class, the title resource and the merchant
            // as extras; MerchantItemsFragment reads the merchant under this same key.
            Intent intent = new Intent(getActivity(), MerchantDetailFragmentActivity.class);
            intent.putExtra("FRAGMENT_CLASS", optionItem.fragmentClass);
            intent.putExtra("TITLE_ID", optionItem.activityTitleResId);
            intent.putExtra("com.squareup.cardcase.ui.MERCHANT", merchant);
            startActivity(intent);
        }
    }

    @Override public void onLocationChanged(Location newLocation) {
        checkInOutView.updateLocation(newLocation);
    }

    public void onLocationProviderStatusChanged() {
        autoTabControl.updateLayout();
    }

    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu actions are delegated along with the current card list, which may still be null.
        return cardOptionsMenu.handleMenuClick(getActivity(), menuItem, merchants);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        cardOptionsMenu.createMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        // Menu items are re-evaluated against the merchant and card list before each display.
        cardOptionsMenu.updateMenuItems(merchant, merchants);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the new card list and passes it to the menu, the auto-tab control and the check-in
     * view.
     */
    @Override public void cardsUpdated(CardCaseMerchants merchants) {
        this.merchants = merchants;
        cardOptionsMenu.updateMenuItems(merchant, merchants);
        autoTabControl.cardsUpdated(merchants);
        checkInOutView.setMerchants(merchants);
    }

    @Override public void updateCard(User merchant) {
        // do nothing
    }

    /**
     * Map and icon clicks both open the merchant info row's screen.
     */
    @Override public void mapClicked(User merchant) {
        optionItemClicked(merchantInfoOption);
    }

    @Override public void merchantIconClicked(User merchant) {
        optionItemClicked(merchantInfoOption);
    }

    @Override public void openTabAmountClicked(User merchant) {
        // Uses currentTab directly; the check-in view offers this click while showing a tab.
        PaymentDetailActivity.show(getActivity(), currentTab.getId());
    }

    @Override public void checkInClicked(User merchant) {
        openTab(merchant);
    }

    @Override public void tooFarClicked(User merchant) {
        // Computes the distance from the current location to the merchant and shows it in miles in
        // a short toast.
        GeoVector vector = CoreLocations.vectorBetween(getLocation(), merchant.getLocation());
        String msg = getString(R.string.tab_too_far, vector.formatMiles());
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override public void cancelClicked(User merchant, final Tab openedTab) {
        closeTab(openedTab);
    }

    /**
     * On success, a tab that has running items goes to the payment detail screen for currentTab;
     * otherwise the check-in view is reset. On failure, the view returns to cancel mode and the
     * binder refreshes the tab's real state.
     */
    private void closeTab(final Tab openedTab) {
        closeTab.get().close(openedTab, new CloseTab.SuccessListener() {
            @Override public void onTabClosed(Tab closedTab) {
                if (openedTab.isRunningWithItems()) {
                    // The tab might have some runningWithItems - which is going to need to be handled
                    PaymentDetailActivity.show(getActivity(), currentTab.getId());
                } else {
                    unhookTab(closedTab);
                }
            }

            @Override public void onTabClosingError(Tab tab) {
                MerchantDetailFragment.this.checkInOutView.showCancelMode();
                Toast.makeText(getActivity(), R.string.canceling_tab_failed, Toast.LENGTH_LONG)
                     .show();
                binder.forceRefreshTab(tab);
            }
        });
    }

    /**
     * Clears the tracked tab and shows the canceled state; the merchant listener stays registered
     * with the binder.
     */
    private void unhookTab(Tab closedTab) {
        currentTab = null;
        checkInOutView.checkInCanceled(closedTab);
    }

    /**
     * With tabs disabled, the intent is marked ANIMATE_TO_CANCEL_MODE before the enable flow
     * starts for result, so the check-in resumes on return.
     */
    private void openTab(User merchant) {
        if (!tabsCapability.areTabsEnabled()) {
            getSquareActivity().getIntent()
                               .putExtra("show-style-extra", ShowStyle.ANIMATE_TO_CANCEL_MODE);
            tabsCapability.enableTabsStrictForResult(getSquareActivity(),
                    MerchantDetailActivity.REQUEST_CODE_ENABLE_TABS);
            return;
        }

        // On success, the new tab is adopted, pushed to the UI and registered for polling when a
        // binder exists. On error, the view reverts to check-in mode with a toast.
        openTab.get().open(merchant.getId(), false, new OpenTab.SuccessListener() {
            @Override public void onTabOpened(Tab newTab) {
                animatingToCancel = false;
                currentTab = newTab;
                merchantTabListener.onTabUpdated(currentTab);
                if (binder != null) {
                    binder.addListener(newTab, merchantTabListener);
                }
            }

            @Override public void onTabOpenedError(String merchantId) {
                animatingToCancel = false;
                checkInOutView.showCheckInMode();
                Toast.makeText(getActivity(), R.string.opening_tab_failed, Toast.LENGTH_LONG)
                     .show();
            }
        }, getActivity());
    }

    @Override public void onUserImageUpdated(Bitmap newImage) {
        checkInOutView.updateUserImage(newImage);
    }

    /**
     * Handles tab updates for this merchant screen only
     */
    private class MerchantTabListener implements TabListener {
        /**
         * Polling speed follows tab state. Example: a processing tab gives
         * CHECKED_IN_VERY_FAST_POLLING_RATE, 2000 ms; an open one gives 10000 ms.
         */
        @Override public long getFrequency() {
            return currentTab == null
                    ? NO_CHECKIN_POLLING_RATE
                    : (currentTab.isProcessing()
                            ? CHECKED_IN_VERY_FAST_POLLING_RATE
                            : (currentTab.isOpen()
                                    ? CHECKED_IN_POLLING_RATE
                                    : NO_CHECKIN_POLLING_RATE));
        }

        @Override public void onTabUpdated(Tab tab) {
            // The tab is stored even when detached, so the state is current when the view next
            // updates; UI work happens only while added.
            currentTab = tab;
            if (isAdded()) {
                updateTabUI();
            }
        }

        @Override public void onTabForgotten(Tab t) {
            // If this tab has been forgotten, then update the UI to reflect that.
            checkInOutView.checkInCanceled(t);
        }
    }

    /**
     * Listens to all Tab updates and when it finds the merchant of interest, adds the merchant
     * listener to handle future updates for it
     */
    private class GlobalTabListener implements TabListener {
        @Override public long getFrequency() {
            return 0; // Never get updates off the polling cycle
        }

        /**
         * Adopts a tab only when none is tracked and its merchant id matches this screen's
         * merchant; from then on the merchant listener handles it.
         */
        @Override public void onTabUpdated(Tab tab) {
            if (currentTab == null) {
                // Objects.equal compares the two ids even if either is null.
                if (Objects.equal(tab.getMerchant().getId(), merchant.getId())) {
                    currentTab = tab;
                    checkInOutView.checkedIn(tab);
                    if (binder != null) {
                        binder.addListener(currentTab, merchantTabListener);
                    }
                }
            }
        }

        @Override public void onTabForgotten(Tab t) {
            /* do nothing - merchant listener handles it */
        }
    }

}
