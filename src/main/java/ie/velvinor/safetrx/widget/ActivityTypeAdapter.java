/*
 * Spinner adapter that shows each activity type's name in one display language. The collapsed
 * spinner and its open drop-down both use getActivityView, so they look the same. The language is
 * worked out again on every call: the device locale is kept only if it matches the defaultLanguage
 * resource, and English is used otherwise.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.safetrx.domain.Activity;

import safetrx.R;

public class ActivityTypeAdapter extends ArrayAdapter<Activity> {
    private ViewHolder viewHolder;
    private int layoutResource;
    private String defaultLanguage;
    private String language;

    public ActivityTypeAdapter(Context context, int layoutResource, Activity[] activityTypes) {
        super(context, layoutResource, activityTypes);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getActivityView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getActivityView(position, convertView, parent);
    }

    private View getActivityView(int position, View convertView, ViewGroup parent) {
        defaultLanguage = getContext().getResources().getString(R.string.defaultLanguage);
        language = DelphinusApplication.getInstance(getContext()).getLocale().getLanguage();
        // Any locale other than the configured default becomes "en".
        if (!language.equals(defaultLanguage))
            language = "en";

        View row;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder();

            // The inflated layout's root must itself be a TextView, or this cast fails.
            viewHolder.itemView = (TextView) row;
            row.setTag(viewHolder);
        } else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }

        Activity activity = getItem(position);
        // When the item is null, a recycled row keeps the text it already had.
        if (activity != null) {
            viewHolder.itemView.setText(activity.byLanguage(language));
        }

        return row;
    }

    private static class ViewHolder {
        private TextView itemView;
    }
}
