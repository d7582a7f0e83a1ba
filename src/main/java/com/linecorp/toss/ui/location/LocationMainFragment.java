/*
 * Shows the user's local media items grouped into location clusters in a list, re-clustering them
 * whenever the scale, the item set or a pull-to-refresh asks for it. ScaleChangeAsyncTask reads
 * items from the application's media manager, clusters them at the current tossScale's Google zoom
 * level off the main thread and hands the result to the adapter, hiding the content behind a
 * progress view and then sliding it back in. PullToRefreshTask does the same load after refreshing
 * the manager, but without the progress view. tossScale is shared by both tasks and by the
 * sub-activity launches, and it is kept across recreation through the saved state. Item events
 * that arrive while the fragment is not resumed set isNeedInitialize, and onResume then runs the
 * re-cluster.
 */
package com.linecorp.toss.ui.location;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.TossNetworkStatus;
import com.linecorp.toss.core.LocalMediaItemManager;
import com.linecorp.toss.core.clustering.ClusterResult;
import com.linecorp.toss.core.clustering.SimpleClusterManager;
import com.linecorp.toss.core.clustering.TossScale;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.util.DeviceUtils;
import com.linecorp.toss.support.util.NetworkUtils;
import com.linecorp.toss.ui.CircularPagerFragment;
import com.linecorp.toss.ui.InitialLocalItemEvent;
import com.linecorp.toss.ui.ItemDeleteEvent;
import com.linecorp.toss.ui.LocationClusteredItemHolder;
import com.linecorp.toss.ui.activity.LocationMapActivity;
import com.linecorp.toss.ui.activity.LocationTimeLineActivity;
import com.linecorp.toss.ui.activity.MainActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.PullToRefreshScrollListener;
import com.linecorp.toss.ui.common.QuickReturnListViewOnScrollListener;
import com.linecorp.toss.ui.common.widget.TossScaleBar;
import com.linecorp.toss.ui.common.widget.TossSwipeRefreshLayout;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LocationMainFragment extends CircularPagerFragment {

  private static final String LOG_TAG = LocationMainFragment.class.getSimpleName();
  /**
   * Slide duration in milliseconds for the no-connection bar, used both to show and to hide it.
   */
  private static final long NO_CONNECTION_BAR_DURATION = 250;
  private static final String SCALE_STATE_KEY = "scaleState";

  private View noConnectionLayout;
  private View noLocationAvailableLayout;
  private View contentLayout;
  private View progressLayout;
  private TossSwipeRefreshLayout swipeRefreshLayout;
  /**
   * Current clustering scale. restoreScale sets it to TOWN when nothing was saved, and only the
   * scale bar changes it afterwards. Both tasks read it from their background thread.
   */
  private TossScale tossScale;
  private ListView listView;
  private View scaleBarLayout;
  private View emptyView;
  private TossScaleBar tossScaleBar;
  private LocationListAdapter adapter;
  /**
   * Set when an initial-items event arrives while the fragment is not resumed. It is cleared only
   * when a ScaleChangeAsyncTask reaches onPostExecute, so a cancelled task leaves onResume to
   * retry.
   */
  private boolean isNeedInitialize;
  /**
   * Spacer inside the list header, shown and hidden together with scaleBarLayout by
   * changeVisibility.
   */
  private View scaleDummyView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter is built in onCreate, so there is one per fragment instance rather than one per
    // view; onActivityCreated attaches it to the list.
    adapter = new LocationListAdapter(getActivity(), R.layout.location_row_item);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_location, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    contentLayout = view.findViewById(R.id.content_layout);
    swipeRefreshLayout = (TossSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
    listView = (ListView) view.findViewById(android.R.id.list);
    emptyView = view.findViewById(android.R.id.empty);
    scaleBarLayout = view.findViewById(R.id.scale_bar_layout);
    tossScaleBar = (TossScaleBar) scaleBarLayout.findViewById(R.id.scale_seek_bar);
    noLocationAvailableLayout = view.findViewById(R.id.no_location_available_layout);
    progressLayout = view.findViewById(R.id.location_progress);
    noConnectionLayout = view.findViewById(R.id.no_connection_layout);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Must run before anything reads tossScale, including the tasks and the sub-activity launches.
    restoreScale(savedInstanceState);
    // Starts the bar shifted up by one scale-bar height, which is the hidden position.
    // showNoConnectionBarView slides it to 0, and hideNoConnectionBarView returns it to this
    // offset.
    noConnectionLayout.setTranslationY(-getResources().getDimension(R.dimen.location_scalebar_height));
    swipeRefreshLayout.setColorSchemeResources(R.color.toss_color, R.color.my_toss_color, R.color.toss_color, R.color.my_toss_color);

    // Inflated against listView so its layout params suit a list. It is added as non-selectable,
    // and before setAdapter, which older ListView versions require.
    View dummyHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.location_dummy_header, listView, false);
    scaleDummyView = dummyHeaderView.findViewById(R.id.scale_dummy_header);
    listView.addHeaderView(dummyHeaderView, null, false);
    listView.setAdapter(adapter);

    // bindEvent casts the host to MainActivity, so this fragment only works inside that activity.
    bindEvent();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isNeedInitialize) {
      new ScaleChangeAsyncTask().execute();
    }
  }

  @Override
  protected AbsListView.OnScrollListener getExternalScrollListener() {
    int headerHeight = getResources().getDimensionPixelSize(R.dimen.location_scalebar_height);
    // The quick-return listener moves scaleBarLayout with list scrolling, up to -headerHeight, the
    // same height used to hide the no-connection bar. It is wrapped together with
    // swipeRefreshLayout.
    final QuickReturnListViewOnScrollListener quickReturnListViewOnScrollListener = new QuickReturnListViewOnScrollListener(QuickReturnListViewOnScrollListener.QuickReturnType.HEADER, scaleBarLayout, -headerHeight, null, 0);
    return new PullToRefreshScrollListener(quickReturnListViewOnScrollListener, swipeRefreshLayout);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // tossScale travels as a Serializable and is read back by restoreScale.
    outState.putSerializable(SCALE_STATE_KEY, tossScale);
  }

  @Subscribe
  public void listenNetworkStatusChange(TossNetworkStatus status) {
    // Any status other than AVAILABLE shows the bar.
    if (TossNetworkStatus.AVAILABLE == status) {
      hideNoConnectionBarView();
    } else {
      showNoConnectionBarView();
    }
  }

  @Subscribe
  public void initialLocalItem(InitialLocalItemEvent initialLocalItemEvent) {
    if (initialLocalItemEvent == null) {
      return;
    }
    // Clusters right away when visible. Otherwise the work is deferred to onResume, so views are
    // not updated while the fragment is paused.
    if (isResumed()) {
      new ScaleChangeAsyncTask().execute();
    } else {
      isNeedInitialize = true;
    }

  }

  @Subscribe
  public void deleteItem(ItemDeleteEvent event) {
    // Re-posts an InitialLocalItemEvent, which this fragment also receives in initialLocalItem, so
    // a deletion triggers a full re-cluster.
    EventBusProvider.getInstance().post(new InitialLocalItemEvent());
  }

  @Override
  protected AbsListView getListView() {
    return listView;
  }

  private void restoreScale(Bundle savedInstanceState) {
    // Falls back to TOWN both when there is no saved state and when the saved value is null.
    if (savedInstanceState != null) {
      tossScale = (TossScale) savedInstanceState.getSerializable(SCALE_STATE_KEY);
    }
    if (tossScale == null) {
      tossScale = TossScale.TOWN;
    }
  }

  private void bindEvent() {
    tossScaleBar.setOnTouchListener(new View.OnTouchListener() {
      // This field initializer runs when bindEvent creates the listener, so the pager lookup
      // happens once.
      ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // While a finger is on the scale bar, the ViewPager is told not to intercept, so dragging
        // along the bar does not swipe pages. Interception is re-enabled on up, cancel or outside.
        // Returning false still lets the bar handle the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          viewPager.requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          viewPager.requestDisallowInterceptTouchEvent(false);
        }
        return false;
      }
    });

    tossScaleBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // Posting runs the scale change after the current click dispatch has finished.
        view.post(new Runnable() {
          @Override
          public void run() {
            TossScale newScale = tossScale;
            // Positions 0 to 3 map to TOWN, CITY, STATE and COUNTRY, and each click is logged. Any
            // other position keeps the current scale. For example, tapping position 2 while on
            // TOWN sets STATE and starts a re-cluster, while tapping 2 again does nothing because
            // the scale has not changed.
            if (position == 0) {
              Ace.client().nClick("location", "loc*a", "loc*a.1km", "");
              newScale = TossScale.TOWN;
            } else if (position == 1) {
              Ace.client().nClick("location", "loc*a", "loc*a.10km", "");
              newScale = TossScale.CITY;
            } else if (position == 2) {
              Ace.client().nClick("location", "loc*a", "loc*a.100km", "");
              newScale = TossScale.STATE;
            } else if (position == 3) {
              Ace.client().nClick("location", "loc*a", "loc*a.1000km", "");
              newScale = TossScale.COUNTRY;
            }

            if (tossScale != newScale) {
              tossScale = newScale;
              new ScaleChangeAsyncTask().execute();
            }
          }
        });
      }
    });

    swipeRefreshLayout.setOnRefreshListener(new TossSwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        new PullToRefreshTask().execute();
      }
    });
  }

  @Subscribe
  public void startSubActivity(LocationEvent event) {
    LocationEvent.EventType eventType = event.getEventType();
    if (LocationEvent.EventType.MOVE_TO_MAP == eventType) {
      // The map activity receives the TossScale value itself as an extra, while the timeline
      // activity receives its Google zoom level. In both cases the clustered item goes through the
      // static LocationClusteredItemHolder.setData instead of the intent.
      LocationClusteredItem clusteredItem = (LocationClusteredItem) event.getData();

      Intent intent = new Intent(getActivity(), LocationMapActivity.class);
      intent.putExtra("google_map_zoom_level", tossScale);
      LocationClusteredItemHolder.setData(clusteredItem);
      startActivity(intent);
      getActivity().overridePendingTransition(R.anim.right_in, R.anim.scale_down_and_fadeout);
    } else if (LocationEvent.EventType.MOVE_TO_LOCATION_TIMELINE == eventType) {
      LocationClusteredItem clusteredItem = (LocationClusteredItem) event.getData();
      Intent intent = new Intent(getActivity(), LocationTimeLineActivity.class);
      intent.putExtra("TOSS_ZOOM", tossScale.getGoogleZoomLevel());
      LocationClusteredItemHolder.setData(clusteredItem);
      startActivity(intent);
      getActivity().overridePendingTransition(R.anim.right_in, R.anim.scale_down_and_fadeout);
    }
  }

  private ClusterResult clusteringItems(TossScale tossScale, List<LocalMediaItem> items) {
    // A new manager is created on every call, so no clustering state carries over between runs.
    // The parameter shadows the field, and both tasks pass the field.
    SimpleClusterManager clusterManager = new SimpleClusterManager();
    clusterManager.addItems(items);
    ClusterResult result = clusterManager.cluster(tossScale.getGoogleZoomLevel());
    return result;
  }

  private void checkReachable() {
    if (NetworkUtils.isAvailableNetwork(getActivity())) {
      hideNoConnectionBarView();
    } else {
      showNoConnectionBarView();
    }
  }

  public void showNoConnectionBarView() {
    // The animation starts by itself, without a start() call.
    noConnectionLayout.animate().translationY(0).setDuration(NO_CONNECTION_BAR_DURATION);
  }

  public void hideNoConnectionBarView() {
    noConnectionLayout.animate().translationY(-getResources().getDimension(R.dimen.location_scalebar_height)).setDuration(NO_CONNECTION_BAR_DURATION);
  }

  private void changeVisibility(ClusterResult result) {
    // Empty is checked first and takes precedence. If there are no clusters, only the empty view
    // shows. If only items without a location exist, the list shows with the no-location notice
    // and no scale bar. Otherwise the list, the scale bar and its spacer show.
    if (result.isEmpty()) {
      listView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      scaleBarLayout.setVisibility(View.GONE);
      scaleDummyView.setVisibility(View.GONE);
      noLocationAvailableLayout.setVisibility(View.GONE);
    } else if (result.hasOnlyNoLocationItems()) {
      listView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      scaleBarLayout.setVisibility(View.GONE);
      scaleDummyView.setVisibility(View.GONE);
      noLocationAvailableLayout.setVisibility(View.VISIBLE);
    } else {
      listView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      scaleBarLayout.setVisibility(View.VISIBLE);
      scaleDummyView.setVisibility(View.VISIBLE);
      noLocationAvailableLayout.setVisibility(View.GONE);
    }
  }

  private class ScaleChangeAsyncTask extends AsyncTask<Void, Void, ClusterResult> {
    private LocalMediaItemManager localMediaItemManager;
    /**
     * Share of the screen height used in computeTargetY as the starting offset of the content
     * slide.
     */
    private static final float HEIGHT_RATIO = 0.3f;

    public ScaleChangeAsyncTask() {
      localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
    }

    @Override
    protected void onPreExecute() {
      // The content is hidden, made transparent and pushed down before loading, so animateBack can
      // fade it in and slide it up to its place.
      progressLayout.setVisibility(View.VISIBLE);
      contentLayout.setVisibility(View.GONE);
      checkReachable();
      contentLayout.setAlpha(0f);
      contentLayout.setTranslationY(computeTargetY());
    }

    @Override
    protected ClusterResult doInBackground(Void... params) {
      // Runs off the main thread and reads tossScale at this moment; a later scale change starts
      // its own task.
      List<LocalMediaItem> items = localMediaItemManager.getItems();
      ClusterResult result = clusteringItems(tossScale, items);
      return result;
    }

    @Override
    protected void onPostExecute(ClusterResult result) {
      changeVisibility(result);
      adapter.changeData(tossScale, result);
      isNeedInitialize = false;
      // Scrolling to the top makes the new clusters start from the first row.
      scrollToTop(true);
      animateBack();
    }

    @Override
    protected void onCancelled() {
      // A cancelled load still brings the content back, so the screen is not left on the progress
      // view.
      animateBack();
    }

    private float computeTargetY() {
      // Example: a screen 1920 px high with a 150 px navigation bar gives 1920 × 0.3 − 150 = 426
      // px of starting offset.
      int screenHeight = DeviceUtils.getScreenHeight(getActivity());
      float gnbHeight = getResources().getDimension(R.dimen.common_navigation_height);
      return (screenHeight * HEIGHT_RATIO - gnbHeight);
    }

    private void animateBack() {
      // When the fade begins, the content becomes visible and the progress view goes away.
      contentLayout.animate().alpha(1f).translationY(0f).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          contentLayout.setVisibility(View.VISIBLE);
          progressLayout.setVisibility(View.GONE);
        }
      });
    }
  }

  private class PullToRefreshTask extends AsyncTask<Void, Void, ClusterResult> {
    private LocalMediaItemManager localMediaItemManager;
    private long startTime;

    public PullToRefreshTask() {
      localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
    }

    @Override
    protected void onPreExecute() {
      // nanoTime is used because it is monotonic, so the elapsed time below cannot be skewed by
      // clock changes.
      startTime = System.nanoTime();
      checkReachable();
    }

    @Override
    protected ClusterResult doInBackground(Void... params) {
      // Refreshing the manager before reading is what sets this task apart from
      // ScaleChangeAsyncTask. It also shows no progress view and does not scroll.
      localMediaItemManager.refresh();
      List<LocalMediaItem> items = localMediaItemManager.getItems();
      ClusterResult result = clusteringItems(tossScale, items);
      return result;
    }

    @Override
    protected void onPostExecute(ClusterResult result) {
      changeVisibility(result);
      adapter.changeData(tossScale, result);
      // Converts nanoseconds to milliseconds. Example: a 500 ms load keeps the indicator for
      // another 1500 ms, while a 2500 ms load hides it at once.
      long elapsedTime = ((System.nanoTime() - startTime) / 1000 / 1000);
      // keep the refresh indicator visible for at least 2 seconds
      long remainAnimationTime = 2000 - elapsedTime;
      if (remainAnimationTime > 0) {
        // The Handler is created in onPostExecute on the main thread, so the delayed hide runs
        // there too.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            swipeRefreshLayout.setRefreshing(false);
          }
        }, remainAnimationTime);
      } else {
        swipeRefreshLayout.setRefreshing(false);
      }
    }
  }
}
