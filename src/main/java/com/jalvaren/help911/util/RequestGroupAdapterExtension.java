/*
 * Lets callers supply their own request row holder type and adjust each row the adapter fills.
 */
package com.jalvaren.help911.util;

import android.view.View;

import com.jalvaren.help911.model.RequestItem;

public interface RequestGroupAdapterExtension<V extends RequestGroupAdapter.ViewHolder> {
    V createRequestViewHolder(final View convertView);
    void processItem(V requestViewHolder, final RequestItem currRequest);
}
