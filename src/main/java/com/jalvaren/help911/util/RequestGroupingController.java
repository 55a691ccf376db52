/*
 * Drives a searchable ListView of service requests: it builds grouped rows from the services a
 * subclass returns for the selected endpoint, binds them to a RequestGroupAdapter, and can load
 * data off the main thread. initialize must run first, because it stores the views, context and
 * default group names that the other methods use. Each search edit is passed to the adapter's
 * filter, and an empty search first rebuilds the list through updateButtons and updateList.
 * Subclasses supply the services, the headers, the empty-list handling and activity finishing
 * through the abstract hooks.
 */
package com.jalvaren.help911.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.CityService;
import com.jalvaren.help911.model.ExtendedRequestMetadata;
import com.jalvaren.help911.model.RequestItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class RequestGroupingController {
  private Context context;
  private EditText searchBox;
  private ListView listView;
  private List<RequestItem> items = new ArrayList<RequestItem>();
  private RequestGroupAdapter adapter;
  private String[] defaultGroups;
  private List<View> controlButtons;
  private ApiEndPoint selectedApiEndPoint;
  private List<ApiEndPoint> apiEndPointList;
  private TextView emptyView;
  private RequestGroupAdapterExtension adapterExtension;

  /**
   * Same as the full overload with no adapter extension.
   */
  public void initialize(EditText searchBox, final ListView listView, Context context, String[] defaultGroups, List<View> controlButtons, ApiEndPoint servicesInfo, TextView emptyView, List<ApiEndPoint> apiEndPointList) {
    initialize(searchBox, listView, context, defaultGroups, controlButtons, servicesInfo, emptyView, apiEndPointList, null);
  }

  public void initialize(EditText searchBox, final ListView listView, Context context, String[] defaultGroups, List<View> controlButtons, ApiEndPoint servicesInfo, TextView emptyView, List<ApiEndPoint> apiEndPointList, RequestGroupAdapterExtension adapterExtension) {
    this.context = context;
    this.defaultGroups = defaultGroups;
    this.listView = listView;
    this.searchBox = searchBox;
    this.controlButtons = controlButtons;
    this.selectedApiEndPoint = servicesInfo;
    this.apiEndPointList = apiEndPointList;
    this.emptyView = emptyView;
    this.adapterExtension = adapterExtension;

    Utils.installSearchBox(searchBox, context, new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // When the search is empty, switchListMode rebinds a new adapter, so the adapter is read
        // from listView afterwards and the filter runs on the fresh one; listView must already
        // hold a RequestGroupAdapter for the cast.
        String searchText = s.toString().trim();
        if (searchText.length() == 0) {
          switchListMode();
        }
        RequestGroupAdapter adapter = (RequestGroupAdapter) listView.getAdapter();
        adapter.getFilter().filter(searchText);
      }
    });
  }

  /**
   * Builds a new adapter on every call, using the adapterExtension and selectedApiEndPoint current
   * at that moment; getItem reads from this adapter.
   */
  public void setAdapter(List<RequestItem> items, Context context) {
    this.items = items;
    adapter = new RequestGroupAdapter(context, items, adapterExtension, selectedApiEndPoint);
    listView.setAdapter(adapter);
  }

  /**
   * True only when some endpoint reports isDefault() false; a null or empty list gives false.
   */
  private boolean hasAnyNonDefaultJurisdiction(List<ApiEndPoint> endPointList) {
    if (endPointList == null || endPointList.isEmpty())
      return false;

    for (ApiEndPoint endPoint : endPointList) {
      if (!endPoint.isDefault())
        return true;
    }
    return false;
  }

  private void switchListMode() {
    updateButtons();
    updateList();
  }

  public boolean handleMoveBack() {
    return false;
  }

  public void moveBack() {
    finishActivity();
  }

  protected abstract void finishActivity();

  protected abstract void updateHeaderText(String headerText);

  /**
   * Shows the search box and each control button, then clears the header through the subclass
   * hook.
   */
  public void updateButtons() {
    searchBox.setVisibility(View.VISIBLE);
    for (View button : controlButtons) {
      button.setVisibility(View.VISIBLE);
    }
    updateHeaderText("");
  }

  /**
   * When there are no services, items is left as it was and onServicesEmpty decides, possibly
   * through setItems; onListUpdated also runs before setAdapter, so any items it sets are still
   * bound.
   */
  public void updateList() {
    List<CityService> userSelectedServices = getServices( selectedApiEndPoint );
    if (userSelectedServices != null && !userSelectedServices.isEmpty()) {
      List<RequestItem> result = buildGroupedRequestGroups(userSelectedServices, defaultGroups);
      setItems(result);
    } else {
      onServicesEmpty();
    }
    onListUpdated();
    setAdapter(items, context);
  }

  /**
   * Services with a blank group or one of the default groups share DEFAULT_GROUP_NAME; that bucket
   * is removed from the map so it is emitted first, under the localized "general" heading and
   * after the endpoint sub-header.
   */
  private List<RequestItem> buildGroupedRequestGroups(List<CityService> items, String[] customDefaultGroups) {
    Map<String, List<CityService>> serviceGroups = CollectionUtilites.groupBy(items, new ServiceGroupKeyAccessor(customDefaultGroups));

    List<CityService> general = serviceGroups.remove(ServiceGroupKeyAccessor.DEFAULT_GROUP_NAME);

    List<RequestItem> result = new ArrayList<RequestItem>();
    addSelectedOrDefaultSubHeader(result);
    if (general != null)
      addGrouped(context.getString(com.jalvaren.help911.core.R.string.general), general, result);

    // With no general bucket and at most one named group, that group is listed flat without a
    // heading; for example, if every service is in "Roads", the rows come with no "Roads" header,
    // but one ungrouped service adds both a general header and a "Roads" header. The remaining
    // groups follow the map's entry order.
    boolean forceNoGroups = general == null && serviceGroups.size() < 2;

    for (Map.Entry<String, List<CityService>> group : serviceGroups.entrySet()) {
      if (forceNoGroups) {
        addNonGrouped(group.getValue(), result);
      } else {
        addGrouped(group.getKey(), group.getValue(), result);
      }
    }
    return result;
  }

  protected abstract void onListUpdated();

  protected abstract void onServicesEmpty();

  protected abstract void addDefaultSubHeader( List<RequestItem> result );

  /**
   * The rows for the other endpoints are returned, not added to result; only header rows go into
   * result. If other endpoints exist, the selected name is added as a sub-header only when
   * apiEndPointAlerts is set. If none exist, the selected-or-default header is used. A null
   * apiEndPointList yields an empty list.
   */
  protected List<RequestItem> appendServicesInfoList( List<RequestItem> result, boolean apiEndPointAlerts ) {
    final List<RequestItem> remainingApiEndPoints = new ArrayList<>();
    if( apiEndPointList != null ) {
      for( ApiEndPoint endpoint: apiEndPointList ) {
        if( !endpoint.equals( selectedApiEndPoint ) ) {
          RequestItem requestItem = new RequestItem( endpoint.getName(), endpoint );
          requestItem.setServiceList( true );
          remainingApiEndPoints.add( requestItem );
        }
      }
    }

    if( !remainingApiEndPoints.isEmpty() ) {
      // Endpoints are compared with equals, so every entry equal to the selected one is left out.
      if( apiEndPointAlerts && selectedApiEndPoint != null ) {
        addSubHeader( result );
      }
    } else {
      if( selectedApiEndPoint != null ) {
        addSelectedOrDefaultSubHeader( result );
      }
    }

    return remainingApiEndPoints;
  }

  /**
   * A null selection adds nothing; a default endpoint gets the subclass header, and any other
   * endpoint gets its name as a sub-header.
   */
  private void addSelectedOrDefaultSubHeader(List<RequestItem> result) {
    if( selectedApiEndPoint != null ) {
      if( selectedApiEndPoint.isDefault() ) {
        addDefaultSubHeader( result );
      } else {
        addSubHeader( result );
      }
    }
  }

  /**
   * Callers check selectedApiEndPoint for null before calling this.
   */
  private void addSubHeader(List<RequestItem> result) {
    RequestItem requestItem = new RequestItem( selectedApiEndPoint.getName(), null, null );
    requestItem.setSubHeader( true );
    result.add( requestItem );
  }

  /**
   * Each service becomes one row wrapping an ExtendedRequestMetadata.
   */
  private void addNonGrouped(Collection<CityService> values, Collection<RequestItem> result) {
    for (CityService service : values) {
      result.add(new RequestItem(new ExtendedRequestMetadata(service), null, null));
    }
  }

  /**
   * A heading row holding the group name comes before that group's services.
   */
  private void addGrouped(String group, Collection<CityService> values, Collection<RequestItem> result) {
    result.add(new RequestItem(group, null));
    addNonGrouped(values, result);
  }

  /**
   * Only swaps the reference; the list shows it once setAdapter runs.
   */
  protected void setItems(List<RequestItem> items) {
    this.items = items;
  }

  protected abstract List<CityService> getServices( ApiEndPoint serviceInfo );

  /**
   * setAdapter or reset must have run first, since adapter is null until then.
   */
  public RequestItem getItem(int position) {
    return adapter.getItem(position);
  }

  public ApiEndPoint getSelectedApiEndPoint() {
    return selectedApiEndPoint;
  }

  public void setSelectedApiEndPoint( ApiEndPoint selectedApiEndPoint ) {
    this.selectedApiEndPoint = selectedApiEndPoint;
  }

  public void setApiEndPointList(List<ApiEndPoint> apiEndPointList) {
    this.apiEndPointList = apiEndPointList;
  }

  /**
   * Binds an empty adapter, which clears the list.
   */
  public void reset(Context context) {
    setAdapter(new ArrayList<RequestItem>(0), context);
  }

  /**
   * Each constructor sets one field and leaves the other null; a loader that returns null yields
   * neither a result nor an exception.
   */
  public static class DataLoadResult<R> {
    private R result;
    private Exception exception;

    public DataLoadResult(R result) {
      this.result = result;
    }

    public DataLoadResult(Exception exception) {
      this.exception = exception;
    }

    public R getResult() {
      return result;
    }

    public Exception getException() {
      return exception;
    }
  }

  /**
   * loadResult runs on the background thread, and one of processLoadResult or onException runs
   * afterwards on the UI thread.
   */
  public interface DataLoader<R> {
    public R loadResult() throws Exception;

    public void processLoadResult( R result );

    public void onException( Exception exception );
  }

  /**
   * The context from initialize must be a ScreenGroup; emptyText is shown in place of the list
   * while loading.
   */
  public <R> void reloadList(int emptyText, DataLoader<R> dataLoader) {
    showEmptyView(emptyText, null);
    new DataLoaderTask<R>(dataLoader, (ScreenGroup) context).execute();
  }

  /**
   * Hides the list and search box; a null listener clears any click handler set earlier.
   */
  public void showEmptyView( int emptyText, View.OnClickListener onClickListener ) {
    listView.setVisibility( View.GONE );
    emptyView.setText( emptyText );
    emptyView.setVisibility( View.VISIBLE );
    emptyView.setOnClickListener(onClickListener);
    searchBox.setVisibility( View.GONE );
  }

  private class DataLoaderTask<R> extends AsyncTask<Void, Object, DataLoadResult<R>> {
    private DataLoader<R> dataLoader;
    private ScreenGroup activity;

    private DataLoaderTask(DataLoader<R> dataLoader, ScreenGroup activity) {
      this.dataLoader = dataLoader;
      this.activity = activity;
    }

    @Override
    protected DataLoadResult<R> doInBackground(Void... params) {
      try {
        // Any Exception is carried back instead of thrown, so onPostExecute can route it to
        // onException.
        return new DataLoadResult<R>(dataLoader.loadResult());
      } catch (Exception e) {
        return new DataLoadResult<R>(e);
      }
    }

    @Override
    protected void onPostExecute(DataLoadResult<R> result) {
      // If the activity is finishing or destroyed, the views stay in the loading state and neither
      // callback runs.
      if( !activity.isFinishing() && !activity.isDestroyed() ) {
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        searchBox.setVisibility(View.VISIBLE);

        if( result.getException() != null ) {
          dataLoader.onException(result.getException());
        } else {
          dataLoader.processLoadResult(result.getResult());
        }
      }
    }
  }

  public List<ApiEndPoint> getApiEndPointList() {
    return apiEndPointList;
  }
}
