package ie.velvinor.safetrx.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.safetrx.activities.ManageSingleAssetActivity;

import safetrx.R;

/**
 * One asset in a list. Releasing a touch on it opens ManageSingleAssetActivity for that asset.
 */
public class AssetRow extends LinearLayout {

    public AssetRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AssetRow(Context context) {
        super(context);
    }

    public AssetRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor fills in the row and attaches the touch listener. The three view
     * constructors leave it empty and inert.
     */
    public AssetRow(final Context context, final Asset asset) {
        super(context);
        init(context, asset);
    }

    private void init(final Context context, final Asset asset) {

        // The layout is inflated with attachToRoot true, so its children stack vertically inside
        // this row. asset_row must contain assetName and a view tagged "chevron".
        this.setOrientation(VERTICAL);

        // Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.asset_row, this, true);

        // Populate the Asset Name
        TextView assetNameView = (TextView) this.findViewById(R.id.assetName);
        // asset must not be null here.
        assetNameView.setText(asset.getAssetName());

        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Respond to Action Events
                switch (motionEvent.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        // When the touch starts toggle the chevron image
                        // for the group we are on to indicate that the
                        // action is running.
                        IconTextView chevron = (IconTextView) AssetRow.this.findViewWithTag("chevron");
                        // Update the chevron view
                        chevron.setText("{icm-chevron-on}");
                        // Consume the down event so the rest of the gesture is delivered
                        return true;
                    // CANCEL shares the chevron reset with UP, but only UP navigates. A gesture
                    // taken over by a scrolling parent opens nothing.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // When the touch ends reset the chevron for the
                        // group we are on to off the image
                        chevron = (IconTextView) AssetRow.this.findViewWithTag("chevron");
                        // Update the chevron view
                        chevron.setText("{icm-chevron}");

                        // Change activity when the touch ended
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            Intent intent = new Intent(AssetRow.this.getContext(), ManageSingleAssetActivity.class);
                            // The key must match the one ManageSingleAssetActivity reads the asset
                            // from.
                            intent.putExtra("safetrx.EXTRA_ASSET", asset);
                            AssetRow.this.getContext().startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false after DOWN was consumed still lets the parent list see these
                // events.
                return false;
            }
        });
    }

    /**
     * Relies on asset_row containing a view with id topDivider. Without it, findViewById returns
     * null and this line throws.
     */
    public void hideTopDivider() {
        View divider = findViewById(R.id.topDivider);
        divider.setVisibility(GONE);
    }
}
