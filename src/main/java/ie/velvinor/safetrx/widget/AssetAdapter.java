/*
 * Adapter that builds an AssetRow for each asset in the list.
 */
package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ie.velvinor.delphinus.domain.Asset;

import java.util.List;

public class AssetAdapter  extends ArrayAdapter<Asset> {

    public AssetAdapter(Context context, int resource) {
        super(context, resource);
    }

    public AssetAdapter(Context context, int resource, List<Asset> assets) {
        super(context, resource, assets);

    }

    public AssetAdapter(Context context, int resource, Asset[] assets) {
        super(context, resource, assets);
    }


    public AssetAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AssetAdapter(Context context, int resource, int textViewResourceId, List<Asset> assets) {
        super(context, resource, textViewResourceId, assets);
    }

    public AssetAdapter(Context context, int resource, int textViewResourceId, Asset[] assets) {
        super(context, resource, textViewResourceId, assets);
    }

    /**
     * Builds a new AssetRow on every call and ignores convertView, so rows are never recycled.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AssetRow row;
        row = new AssetRow(getContext(), getItem(position));
        // Only the first row keeps its top divider, so adjacent rows do not draw doubled lines.
        if (position > 0) {
            row.hideTopDivider();
        }
        return row;
    }
}
