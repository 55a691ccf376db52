/*
 * A row in a filterable list of request choices. A row can be a group header (a group name only),
 * a request under a parent category, or a named emergency number (built with an empty group), and
 * it can be flagged as a service-list entry that shows its endpoint's name. The search filter
 * calls contains and matches the cached lower-case name, then the metadata. A long description can
 * be cut to a clickable "view more" text, and both the cut and the decision to cut are cached
 * after their first use.
 */
package com.jalvaren.help911.model;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Utils;

public class RequestItem {

	private String group;
	private ExtendedRequestMetadata request;
	private boolean serviceList;

	private String lowercaseName;

	private boolean empty = false;

	private ApiEndPoint apiEndPoint;

	private boolean subHeader;


	private Boolean textTruncated;
	private SpannableString truncatedDescription;

	public RequestItem(ExtendedRequestMetadata metadata, String parentCategory, ApiEndPoint apiEndPoint) {
		this.group = parentCategory;
		this.request = metadata;
		this.apiEndPoint = apiEndPoint;
	}
	public RequestItem(String groupName, ApiEndPoint apiEndPoint) {
		this.group = groupName;
		this.apiEndPoint = apiEndPoint;
	}

	public RequestItem(String name, String emergencyNumber, ApiEndPoint apiEndPoint) {
		// The empty group means isGroup is false for these rows.
		this(new ExtendedRequestMetadata(name, emergencyNumber), "", apiEndPoint);
	}

	public String getGroup() {
		return group;
	}

	public ExtendedRequestMetadata getRequest() {
		return request;
	}

	public String getName() {
		if (isServiceList()) {
			// For service-list rows the endpoint name wins over the request and group names. This
			// branch needs apiEndPoint to be non-null.
			return apiEndPoint.getName();
		}
		if (request != null) {
			return request.getName();
		}
		return group;
	}

	public boolean isGroup() {
		// True for any row with a non-blank group, which includes request rows built with a parent
		// category.
		return Utils.isNotBlank(group);
	}

	public boolean isServiceList() {
		return serviceList;
	}

	public void setServiceList(boolean serviceList) {
		this.serviceList = serviceList;
	}

	public boolean contains(CharSequence constraint) {
		// the name is compared in lower case
		if (getLowercaseName().contains(constraint)) {
			return true;
		}

		if (request != null) {
			if (request.matches(constraint)) {
				return true;
			}
		}

		return false;
	}

	private String getLowercaseName() {
		// The name is computed once. A later setServiceList call does not update the cached value,
		// and a null name is cached as "", which matches only an empty constraint.
		if (lowercaseName == null) {
			final String name = getName();
			if (name == null) {
				lowercaseName = "";
			} else {
				lowercaseName = name.toLowerCase();
			}
		}
		return lowercaseName;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public ApiEndPoint getApiEndPoint() {
		return apiEndPoint;
	}

	public boolean isSubHeader() {
		return subHeader;
	}

	public void setSubHeader(boolean subHeader) {
		this.subHeader = subHeader;
	}

	public boolean isAnnouncement(){
		// True only for a row with no group, no endpoint and a request, and then only if the
		// metadata marks it as an announcement.
		return !isGroup() && apiEndPoint == null && request !=null? request.isAnnouncement() : false;
	}

	public boolean isTextTruncated(final int maxLength) {
		// The answer is cached for the first maxLength given, and later calls with a different
		// length get the same answer.
		if (textTruncated == null) {
			textTruncated = shouldTruncateText(maxLength);
		}
		return textTruncated;
	}

	public SpannableString getTruncatedText(final int maxLength, final Context context) {
		if (truncatedDescription == null) {
			// Needs a request whose description is longer than maxLength, which isTextTruncated
			// confirms. For example, maxLength 5 with "Call the police" gives "Call ... " (9
			// chars), and the link span starts at 9.
			final String text = request.getDescription().substring(0, maxLength) + "... ";
			final String viewMore = context.getString(R.string.view_more);
			final SpannableString spannableString = new SpannableString(text + viewMore);
			final int start = text.length();
			final int end = text.length() + viewMore.length();
			spannableString.setSpan(new UnderlineSpan(), start, end, 0);
			spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, 0);
			// This is cached once, so a later maxLength or context has no effect.
			truncatedDescription = spannableString;
		}
		return truncatedDescription;
	}

	private Boolean shouldTruncateText(final int maxLength) {
        return request != null && request.getDescription() != null && request.getDescription().length() > maxLength;
    }
}
