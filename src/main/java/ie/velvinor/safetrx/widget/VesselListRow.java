/*
 * A vertical row built in code for one Vessel. It inflates vessel_list_row into itself, shows the
 * vessel name, and shows a checklist indicator when the vessel has one. A touch listener lights
 * the chevron icon on press, restores it on release or cancel, and on release opens
 * ManageVesselsWebActivity with the vessel's reference id. Only the Vessel constructor calls init.
 * The other three constructors leave the row without content or listener.
 */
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

import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.safetrx.activities.ManageVesselsWebActivity;

import safetrx.R;

public class VesselListRow extends LinearLayout {
    public VesselListRow(Context context) {
        super(context);
    }

    public VesselListRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VesselListRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VesselListRow(final Context context, final Vessel vessel) {
        super(context);

        init(context, vessel);
    }

    private void init(final Context context, final Vessel vessel) {
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.vessel_list_row, this, true);

        TextView vesselNameTextView = (TextView) this.findViewById(R.id.vesselName);
        vesselNameTextView.setText(vessel.getName());

        // The indicator is only ever made visible here. Its hidden state comes from the layout.
        if (vessel.hasChecklist()) {
            this.findViewById(R.id.checklistIndicator).setVisibility(VISIBLE);
        }

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // Returning true only for ACTION_DOWN is what lets the release reach this
                // listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((IconTextView) VesselListRow.this.findViewWithTag("chevron")).setText("{icm-chevron-on}");
                        // consume the down event so that the following up event is delivered
                        ret = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        ((IconTextView) VesselListRow.this.findViewWithTag("chevron")).setText("{icm-chevron}");
                        // On release the activity starts without any check of where the finger was
                        // lifted. The vessel is passed under the "safetrx.EXTRA_VESSEL_ID" extra.
                        Intent intent = new Intent(VesselListRow.this.getContext(), ManageVesselsWebActivity.class);
                        intent.putExtra("safetrx.EXTRA_VESSEL_ID", vessel.getReferenceId());
                        VesselListRow.this.getContext().startActivity(intent);
                        break;
                    // A cancelled gesture only restores the icon, without opening anything.
                    case MotionEvent.ACTION_CANCEL:
                        ((IconTextView) VesselListRow.this.findViewWithTag("chevron")).setText("{icm-chevron}");
                        break;
                }
                return ret;
            }
        });
    }

    public void hideTopDivider() {
        findViewById(R.id.topDivider).setVisibility(GONE);
    }

    /**
     * Sets the lit chevron icon. Only a later touch release or cancel sets the plain icon again.
     */
    public void chevronOn() {
        ((IconTextView)findViewWithTag("chevron")).setText("{icm-chevron-on}");
    }
}
