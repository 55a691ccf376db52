/*
 * Shows the details of one serializable service request in a shared detail layout. The request is
 * restored from saved state or the launching intent under the "AlertRequest" key, and the screen
 * finishes with a toast when no request is found. onCreate sets the header title and back button,
 * fills text attributes from the abstract getters, then passes the report image view to the
 * subclass. Each attribute maps to views tagged with its name plus "_label" and "_value". A
 * non-blank value is written into matching TextViews under the main content, and a blank one hides
 * both views.
 */
package com.jalvaren.help911.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.ui.ViewVisitor;
import com.jalvaren.help911.util.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseServiceInfoActivity<T extends Serializable> extends FragmentActivity {

    public static final String ATTRIBUTE_DESCRIPTION = "description";
    protected static final String SERVICE_REQUEST_PARAM = "AlertRequest";
    /**
     * The pattern gives the weekday name, abbreviated month, day, year, then a 12-hour time with
     * an AM/PM marker. This one static instance is shared by every instance, and
     * initTextAttributes changes its time zone before each use.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
            "EEEE, MMM dd, yyyy 'at' hh:mm a");
    protected ViewGroup mainView;
    private T request;
    // indicates if we are on the first shown attribute, its padding is cleared
    private boolean firstAttribute;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_details);
        mainView = (ViewGroup) findViewById(R.id.main_content);

        // Saved state is checked first, so a recreated activity reuses the request written by
        // onSaveInstanceState instead of the intent extra. The cast to T is unchecked.
        if (savedInstanceState != null) {
            request = (T) savedInstanceState.getSerializable(SERVICE_REQUEST_PARAM);
        } else {
            request = (T) getIntent().getSerializableExtra(SERVICE_REQUEST_PARAM);
        }
        // The return is needed because finish() does not stop the rest of onCreate. Without it,
        // the views would be filled from a null request.
        if (request == null) {
            Utils.showToast(this, R.string.failed_to_load_screen);
            finish();
            return;
        }

        // This must be reset before initTextAttributes runs, so that the first non-blank attribute
        // gets its padding cleared.
        firstAttribute = true;

        // show header title and populate values
        TextView titleLabel = (TextView) findViewById(R.id.header_title);
        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setText(getHeaderTitle());

        final BaseServiceInfoActivity<T> thisActivity = this;
        // setup finish button
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thisActivity.finish();
            }
        });

        // populate text fields
        initTextAttributes();
        // load image if existing
        loadImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the request across recreation so onCreate can read it back under the same key.
        outState.putSerializable(SERVICE_REQUEST_PARAM, request);
    }

    protected T getRequest() {
        return request;
    }

    protected abstract String getServiceStatus();

    protected abstract String getServiceCaseId();

    protected abstract String getServiceTitle();

    protected abstract String getServiceDescription();

    protected abstract String getServiceAddress();

    protected abstract String getServiceStatusNotes();

    protected abstract String getServiceRequestedDateTimeStr();

    protected abstract Calendar getServiceRequestedDateTime();

    protected abstract String getServiceCode();

    protected abstract String getHeaderTitle();

    /**
     * Call order decides which attribute counts as first. If the title is blank and the
     * description is not, the description value loses its padding.
     */
    protected void initTextAttributes() {
        setAttribute("title", getServiceTitle());
        setAttribute(ATTRIBUTE_DESCRIPTION, getServiceDescription());
        setAttribute("address", getServiceAddress());
        setAttribute("status_notes", getServiceStatusNotes());
        setAttribute("status", getServiceStatus());
        setAttribute("case_id", getServiceCaseId());
        setAttribute("service_code", getServiceCode());

        String requestedDatetime = null;
        Calendar cal = getServiceRequestedDateTime();
        // A Calendar wins over the string form, and the string is used only when the Calendar is
        // null. If both are null, "submitted" gets null and its label and value are hidden.
        if (getServiceRequestedDateTimeStr() != null || cal != null) {
            if (cal != null) {
                // format in the service's time zone
                DATE_TIME_FORMAT.setTimeZone(cal.getTimeZone());
                requestedDatetime = DATE_TIME_FORMAT.format(cal.getTime());
            } else {
                requestedDatetime = getServiceRequestedDateTimeStr();
            }
        }
        setAttribute("submitted",requestedDatetime);
    }

    protected abstract void loadImage(ImageView toolbarImage);

    private void loadImage() {
        ImageView toolbarImage = (ImageView) findViewById(R.id.report_image);
        loadImage(toolbarImage);
    }

    protected String getValueTag(String attribute) {
        return attribute + "_value";
    }

    protected String getLabelTag(String attribute) {
        return attribute + "_label";
    }

    /**
     * Tags are built by suffixing: "status" becomes "status_label" and "status_value". The whole
     * mainView tree is visited, so every view carrying the tag is affected.
     */
    protected void setAttribute(String attributeTag, String attributeValue) {
        final String labelTag = getLabelTag(attributeTag);
        final String valueTag = getValueTag(attributeTag);

        // set the attribute value, or hide label and value when blank
        if (StringUtils.isNotBlank(attributeValue)) {
            // The overriding visitor clears padding on each view matching the value tag, not only
            // on TextViews. The flag is cleared after the visit, so only one attribute is treated
            // this way per onCreate.
            if (firstAttribute) {
                // use overriden padding of zero for first attribute only
                ViewUtil.visitViewAndChildren(mainView,
                        new UpdateTextByTagViewVisitor(attributeValue, valueTag) {
                            @Override
                            protected void doAction(View view) {
                                view.setPadding(0, 0, 0, 0);
                                super.doAction(view);
                            }
                        });
                firstAttribute = false;
            } else {
                ViewUtil.visitViewAndChildren(mainView,
                        new UpdateTextByTagViewVisitor(attributeValue, valueTag));
            }
        } else {
            ViewUtil.visitViewAndChildren(mainView,
                    new ViewUtil.UpdateVisibilityByTagViewVisitor(View.GONE, labelTag, valueTag));
        }
        // Runs for blank and non-blank values alike, after the views have been updated or hidden.
        postProcessAttribute(attributeTag, attributeValue, labelTag, valueTag);
    }

    protected ViewGroup getMainView() {
        return mainView;
    }

    /**
     * Sub classes can override this method to perform some post-processing after an attribute is
     * set.
     *
     * @param attributeTag the attribute variable name.
     * @param attributeValue th attribute value.
     * @param labelTag the attribute label tag used to populate the label field.
     * @param valueTag the attribute value tag used to populate the value field.
     */
    protected void postProcessAttribute(String attributeTag, String attributeValue,
            String labelTag, String valueTag) {
        // do nothing here
    }

    /**
     * Matches views by tag through the parent visitor. Of the matched views, only TextViews
     * receive the text, and the others are left unchanged.
     */
    private static class UpdateTextByTagViewVisitor extends ViewVisitor.TagMatcherViewVisitor {

        private String text;

        public UpdateTextByTagViewVisitor(String text, Object tag) {
            super(tag);
            this.text = text;
        }

        @Override
        protected void doAction(View view) {
            if (view instanceof TextView) {
                ((TextView) view).setText(this.text);
            }
        }
    }

}
