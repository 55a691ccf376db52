/*
 * Shows RequestItem entries as one of three row kinds: an upper-cased subheader, a non-empty group
 * header, or a request row that may be a service list entry, a request with optional time, or an
 * empty group. Each new row inflates all three layouts together into one ViewAndHolderGroup tagged
 * on every view, and getView picks the member that matches the item. An optional
 * RequestGroupAdapterExtension supplies the request row's holder and adjusts each non-subheader
 * row after the adapter fills it. Filtering matches text against a private unfiltered copy and
 * republishes the matches into the adapter's own list.
 */
package com.jalvaren.help911.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.model.ApiEndPoint;
import com.jalvaren.help911.model.ExtendedRequestMetadata;
import com.jalvaren.help911.model.RequestItem;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewHolder")
public class RequestGroupAdapter extends ArrayAdapter<RequestItem> {
    /**
     * Unfiltered items, kept in a list separate from the one ArrayAdapter shows, so clear() and
     * add() in publishResults never shrink the source the filter searches.
     */
    private final List<RequestItem> allItems;
    private final Context context;
    private final RequestGroupAdapterExtension extension;
    private final ApiEndPoint apiEndPoint;
    /**
     * Created lazily by getFilter and reused afterwards.
     */
    private Filter customFilter;

    public RequestGroupAdapter(@NonNull Context context, List<RequestItem> listObjects, RequestGroupAdapterExtension extension, ApiEndPoint apiEndPoint) {
        // The resource id -1 is never inflated because getView is overridden; filterNulls runs
        // twice so the displayed list and allItems are two distinct lists.
        super(context, -1, filterNulls(listObjects));
        this.allItems = filterNulls(listObjects);
        this.context = context;
        this.extension = extension;
        this.apiEndPoint = apiEndPoint;
    }

    /**
     * Copies the non-null items into a new ArrayList, so listObjects itself must not be null; the
     * ArrayList type also lets publishResults cast results.values back.
     */
    private static ArrayList<RequestItem> filterNulls(List<RequestItem> listObjects) {
        ArrayList<RequestItem> list = new ArrayList<>();
        for (RequestItem objct : listObjects) {
            if (objct != null) {
                list.add(objct);
            }
        }
        return list;
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final RequestItem currRequest = getItem(position);
        if (Log.isLoggable("currRequest", Log.DEBUG)) {
            Log.d("currRequest", currRequest.getName());
        }
        // creates/uses a view based on the RequestItem
        // - Sub Header, GroupHeader, or Request information
        final Activity activity = (Activity)context;
        ViewAndHolderGroup viewAndHolderGroup = null;
        // A recycled row is reused only if it is the exact view its group would pick for this
        // item; for example, a recycled group header given a subheader item yields the subheader
        // view, which differs, so a fresh set of three views is inflated.
        if (convertView == null) {
            viewAndHolderGroup = createViewAndHolderGroup(activity);
        } else {
            // check existing view to ensure we use correct View based on RequestItem type
            viewAndHolderGroup = (ViewAndHolderGroup)convertView.getTag();
            ViewAndHolder matching = viewAndHolderGroup.chooseFor(currRequest);
            if (convertView != matching.view) {
                viewAndHolderGroup = createViewAndHolderGroup(activity);
            }
        }

        ViewAndHolder viewAndHolder = viewAndHolderGroup.chooseFor(currRequest);
        ViewHolder holder = viewAndHolder.viewHolder;

        // This adapter sets these fields only on the subheader holder, so in practice the colors
        // are applied only when the chosen row is a subheader.
        if (holder.subHeaderTitle != null) {
            holder.subHeaderTitle.setTextColor(activity.getResources().getColor(R.color.jurisdiction_subheader_title));
        }
        if (holder.subHeaderView != null) {
            holder.subHeaderView.setBackgroundColor(activity.getResources().getColor(R.color.subheader_background));
        }

        // update appearance
        if (currRequest.isSubHeader()) {
            // Sub Header
            holder.subHeaderTitle.setText(currRequest.getName() == null ? "" : currRequest.getName().toUpperCase());
        } else {
            // General Request / Group Header
            final boolean isEmptyGroup = currRequest.isEmpty();
            // Matches chooseFor: a group with items uses the group layout, and everything else in
            // this branch uses the request layout.
            if (currRequest.isGroup() && (!isEmptyGroup)) {
                holder.tvRequestItem.setText(currRequest.getGroup());
            } else {
                holder.tvRequestItem.setText(currRequest.getName());
                // Recycled request rows keep visibility from earlier items, so each path sets the
                // visibility of every view it relies on; the type icon and arrow start hidden
                // here.
                holder.itemType.setVisibility(View.GONE);
                holder.rightArrow.setVisibility(View.GONE);
                // An empty group shows only its name.
                if (isEmptyGroup) {
                    holder.tvDescription.setVisibility(View.GONE);
                    holder.tvRequestTime.setVisibility(View.GONE);
                } else {
                    if (!currRequest.isGroup()) {
                        // Service list entries show the endpoint description clipped to three
                        // lines, with no time and no arrow.
                        if (currRequest.isServiceList()) {
                            holder.tvDescription.setVisibility(View.VISIBLE);
                            holder.tvDescription.setText(currRequest.getApiEndPoint().getDescription());
                            holder.tvDescription.setMaxLines(3);
                            holder.tvRequestTime.setVisibility(View.GONE);
                        } else {
                            holder.rightArrow.setVisibility(View.VISIBLE);
                            holder.tvRequestTime.setVisibility(View.VISIBLE);
                            holder.tvRequestItem.setVisibility(View.VISIBLE);
                            ExtendedRequestMetadata request = currRequest.getRequest();
                            // An empty or null description hides the field instead of leaving
                            // stale text from a recycled row.
                            if (!TextUtils.isEmpty(request.getDescription())) {
                                holder.tvDescription.setVisibility(View.VISIBLE);
                                holder.tvDescription.setText(request.getDescription());
                            } else {
                                holder.tvDescription.setVisibility(View.GONE);
                            }
                            // Non-alert requests show the description up to 200 lines and no time;
                            // alerts show their date string with a three-line description.
                            if (!request.isAlert()) {
                                holder.tvRequestTime.setVisibility(View.GONE);
                                holder.tvDescription.setMaxLines(200);
                            } else {
                                holder.tvRequestTime.setVisibility(View.VISIBLE);
                                holder.tvDescription.setMaxLines(3);
                                holder.tvRequestTime.setText(request.getDateAsString());
                            }
                        }
                    }
                }
            }
            // Runs after the adapter's own settings so the extension can override them; it is
            // called for group headers and request rows but not for subheaders.
            if (null != extension) {
                extension.processItem(holder, currRequest);
            }
        }
        return viewAndHolder.view;
    }

    /**
     * Inflates the subheader, group header and request layouts without a parent and pairs each
     * view with its holder.
     */
    private ViewAndHolderGroup createViewAndHolderGroup(Activity activity) {
        LayoutInflater vi = activity.getLayoutInflater();

        // sub header view / view holder
        View subHeaderView = vi.inflate(R.layout.request_item_subheader, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.subHeaderTitle = subHeaderView.findViewById(R.id.subHeaderTitle);
        viewHolder.subHeaderView = subHeaderView;
        subHeaderView.setTag(viewHolder);

        // group/general views
        View groupView = vi.inflate(R.layout.request_item_group, null);
        ViewHolder groupViewHolder = new ViewHolder();
        groupViewHolder.tvRequestItem = groupView.findViewById(R.id.tv_request_item);
        groupView.setTag(groupViewHolder);

        View requestView = vi.inflate(R.layout.request_item, null);
        // When an extension is present it creates the request holder, so it can add fields of its
        // own; the standard fields are then filled in on that holder.
        ViewHolder requestViewHolder = createViewHolder(requestView);
        requestViewHolder.tvRequestItem = requestView.findViewById(R.id.tv_request_item);
        requestViewHolder.tvDescription = requestView.findViewById(R.id.tv_description);
        requestViewHolder.itemType = requestView.findViewById(R.id.itemType);
        requestViewHolder.rightArrow = requestView.findViewById(R.id.right_arrow);
        requestViewHolder.tvRequestTime = requestView.findViewById(R.id.tv_request_time);

        ViewAndHolderGroup viewAndHolderGroup = new ViewAndHolderGroup(
                new ViewAndHolder(requestView, requestViewHolder),
                new ViewAndHolder(groupView, groupViewHolder),
                new ViewAndHolder(subHeaderView, viewHolder)
        );
        // All three views share one tag so getView can recover the whole group from whichever of
        // them is recycled.
        requestView.setTag(viewAndHolderGroup);
        groupView.setTag(viewAndHolderGroup);
        subHeaderView.setTag(viewAndHolderGroup);
        return viewAndHolderGroup;
    }

    private ViewHolder createViewHolder(final View convertView) {
        if (null==extension)
            return new RequestGroupAdapter.ViewHolder();
        else
            return extension.createRequestViewHolder(convertView);
    }

    @Override
    public Filter getFilter() {
        // Built on first use, so every caller shares one filter instance.
        if (null == customFilter) {
            customFilter = new RequestGroupFilter();
        }
        return customFilter;
    }

    /**
     * A holder has only the fields of its own layout set; the rest stay null.
     */
    static public class ViewHolder {
        public TextView tvRequestItem;
        public TextView tvDescription;
        public ImageView itemType;
        public ImageView rightArrow;
        public TextView tvRequestTime;
        public TextView subHeaderTitle;
        public View subHeaderView;
    }

    private static class ViewAndHolderGroup {

        /**
         * The three rows inflated together; only the one chooseFor returns is displayed for a
         * given item.
         */
        ViewAndHolder requestViewHolder, groupViewHolder, subHeaderViewHolder;

        private ViewAndHolderGroup(
                ViewAndHolder requestViewHolder, ViewAndHolder groupViewHolder,
                ViewAndHolder subHeaderViewHolder) {
            this.requestViewHolder = requestViewHolder;
            this.groupViewHolder = groupViewHolder;
            this.subHeaderViewHolder = subHeaderViewHolder;
        }

        public ViewAndHolder chooseFor(RequestItem currRequest) {
            // Checked in this order: a subheader wins, then a non-empty group; a group with no
            // entries, like a plain request, falls to the request row.
            if (currRequest.isSubHeader()) {
                return subHeaderViewHolder;
            } else if (currRequest.isGroup() && !currRequest.isEmpty()) {
                return groupViewHolder;
            } else {
                return requestViewHolder;
            }
        }
    }

    private static class ViewAndHolder {

        View view;
        ViewHolder viewHolder;

        public ViewAndHolder(View view, ViewHolder viewHolder) {
            this.view = view;
            this.viewHolder = viewHolder;
        }
    }

    class RequestGroupFilter extends Filter {
        // Invoked in a worker thread to filter the data according to the
        // constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The lowered text is what each item's contains check receives.
            String cnstString = constraint.toString().toLowerCase();
            List<RequestItem> filtered = new ArrayList<>();
            // With text, group headers are always dropped and subheaders always kept, so a search
            // that matches no request still lists every subheader.
            if (constraint.length() > 0) {
                for (RequestItem currentItem : allItems) {
                    if (!currentItem.isGroup()) {
                        if (currentItem.isSubHeader()
                                || currentItem.contains(cnstString)) {
                            filtered.add(currentItem);
                        }
                    }
                }
            } else {
                if (filtered.isEmpty()) {
                    // An empty constraint restores every item by passing allItems itself;
                    // publishResults copies it into the adapter's list and leaves allItems
                    // untouched.
                    filtered = allItems;
                }
            }
            results.count = filtered.size();
            results.values = filtered;
            return results;
        }

        // Invoked in the UI thread to publish the filtering results in the
        // user interface.
        @SuppressLint("NotifyDataSetChanged")
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            // Zero matches leave the list cleared and mark the data invalid instead of changed.
            if (results.count > 0) {
                ArrayList<RequestItem> filtered = (ArrayList<RequestItem>) results.values;
                for (final RequestItem currentItem : filtered) {
                    add(currentItem);
                }
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
