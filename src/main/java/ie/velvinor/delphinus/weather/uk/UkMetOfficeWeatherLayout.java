package ie.velvinor.delphinus.weather.uk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import safetrx.R;

public class UkMetOfficeWeatherLayout extends RelativeLayout {

    /**
     * Compared by calling equals on this constant, so a null sw value simply means no warning.
     */
    public static final String STRONG_WINDS_WARNING_IN_EFFECT_INDICATOR = "1";

    private LayoutInflater layoutInflater;
    private LinearLayout blockContainer;

    /**
     * Parses the raw validFrom and validTo values; outDateFormat turns them into a "weekday day
     * month year at HHmm UTC" form. Both formats use the default locale and time zone.
     */
    private SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat outDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy 'at' HHmm 'UTC'");

    public UkMetOfficeWeatherLayout(Context context) {
        super(context);
        // All three constructors run init, so the child layout exists however the view is created.
        init();
    }

    public UkMetOfficeWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UkMetOfficeWeatherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated layout becomes a child of this view; render depends
        // on blockContainer being found in it.
        layoutInflater.inflate(R.layout.uk_met_weather, this, true);
        blockContainer = (LinearLayout) findViewById(R.id.blockContainer);
    }

    public void render(UkMetOfficeReport report) {
        LinearLayout newBlock;
        TextView titleView;
        // Clearing first makes each render replace the previous content instead of appending to
        // it.
        blockContainer.removeAllViews();
        // With attachToRoot false the view gets layout params from this parent but is not
        // attached; it is added to blockContainer explicitly below.
        newBlock = (LinearLayout) layoutInflater.inflate(R.layout.uk_met_weather_heading, this, false);

        TextView textView = (TextView) newBlock.findViewById(R.id.heading);
        textView.setText(report.getTitle());

        textView = (TextView) newBlock.findViewById(R.id.validity);
        // The validity view's own layout text serves as a format string with two placeholders, for
        // the from and to dates. This works on every render because the heading is inflated fresh
        // each time, so the template has not yet been overwritten.
        textView.setText(String.format(textView.getText().toString(), printDisplayDate(report.getValidFrom()), printDisplayDate(report.getValidTo())));

        textView = (TextView) newBlock.findViewById(R.id.generalSituation);
        textView.setText(report.getGeneralSituation());

        blockContainer.addView(newBlock);

        // A null getBlocks renders no blocks, and every block needs both forecast and outlook.
        for (int i = 0; report.getBlocks() != null && i < report.getBlocks().size(); i++) {
            // The list is re-read on each pass, so the null check in the loop condition guards
            // every access.
            UkMetOfficeReportBlock block = report.getBlocks().get(i);
            newBlock = (LinearLayout) layoutInflater.inflate(R.layout.uk_met_weather_block, this, false);
            titleView = (TextView) newBlock.findViewById(R.id.title);
            titleView.setText(block.getH());

            // Styling is applied before the other fields are set; it touches only the title view
            // and the warning view.
            if (STRONG_WINDS_WARNING_IN_EFFECT_INDICATOR.equals(block.getSw())) {
                setStrongWindWarning(newBlock, titleView);
            }

            textView = (TextView) newBlock.findViewById(R.id.forecastTitle);
            // The forecast title comes from the item's tx tag.
            textView.setText(block.getForecast().getTitle());

            textView = (TextView) newBlock.findViewById(R.id.forecastWind);
            textView.setText(block.getForecast().getW());

            textView = (TextView) newBlock.findViewById(R.id.forecastSeastate);
            textView.setText(block.getForecast().getSs());

            textView = (TextView) newBlock.findViewById(R.id.forecastWeather);
            textView.setText(block.getForecast().getWt());

            textView = (TextView) newBlock.findViewById(R.id.forecastVisibility);
            textView.setText(block.getForecast().getV());


            textView = (TextView) newBlock.findViewById(R.id.outlookTitle);
            textView.setText(block.getOutlook().getTitle());

            textView = (TextView) newBlock.findViewById(R.id.outlookWind);
            textView.setText(block.getOutlook().getW());

            textView = (TextView) newBlock.findViewById(R.id.outlookSeastate);
            textView.setText(block.getOutlook().getSs());

            textView = (TextView) newBlock.findViewById(R.id.outlookWeather);
            textView.setText(block.getOutlook().getWt());

            textView = (TextView) newBlock.findViewById(R.id.outlookVisibility);
            textView.setText(block.getOutlook().getV());

            blockContainer.addView(newBlock);
        }

        newBlock = (LinearLayout) layoutInflater.inflate(R.layout.uk_met_weather_block, this, false);
        UkMetOfficeB60ReportBlock b60Block = report.getB60ReportBlock();
        titleView = (TextView) newBlock.findViewById(R.id.title);
        // The title is taken from vu, not from h.
        titleView.setText(b60Block.getVu());

        textView = (TextView) newBlock.findViewById(R.id.validity);
        textView.setText(b60Block.getValidity());

        textView = (TextView) newBlock.findViewById(R.id.generalSituation);
        textView.setText(b60Block.getGn());

        if (STRONG_WINDS_WARNING_IN_EFFECT_INDICATOR.equals(b60Block.getSw())) {
            setStrongWindWarning(newBlock, titleView);
        }

        textView = (TextView) newBlock.findViewById(R.id.forecastTitle);
        // A string resource replaces the forecast item's own title for this block.
        textView.setText(R.string.defaultForecastLabel);

        textView = (TextView) newBlock.findViewById(R.id.forecastWind);
        textView.setText(b60Block.getForecast().getW());

        textView = (TextView) newBlock.findViewById(R.id.forecastSeastate);
        textView.setText(b60Block.getForecast().getSs());

        textView = (TextView) newBlock.findViewById(R.id.forecastWeather);
        textView.setText(b60Block.getForecast().getWt());

        textView = (TextView) newBlock.findViewById(R.id.forecastVisibility);
        textView.setText(b60Block.getForecast().getV());


        textView = (TextView) newBlock.findViewById(R.id.outlookTitle);
        textView.setText(b60Block.getOutlook().getTitle());

        textView = (TextView) newBlock.findViewById(R.id.outlookWind);
        textView.setText(b60Block.getOutlook().getW());

        textView = (TextView) newBlock.findViewById(R.id.outlookSeastate);
        textView.setText(b60Block.getOutlook().getSs());

        textView = (TextView) newBlock.findViewById(R.id.outlookWeather);
        textView.setText(b60Block.getOutlook().getWt());

        textView = (TextView) newBlock.findViewById(R.id.outlookVisibility);
        textView.setText(b60Block.getOutlook().getV());

        // The bk blocks never touch this view, so it stays as the layout defines it everywhere
        // except the b60 block.
        newBlock.findViewById(R.id.b60BlockHeading).setVisibility(View.VISIBLE);
        blockContainer.addView(newBlock);


        textView = (TextView) findViewById(R.id.copyright);
        textView.setText(report.getCopyright());

        // Makes the view visible again even if close had hidden it.
        show();
    }

    /**
     * Reveals the block's strongWindsWarning view and restyles the title with white text on a
     * rounded warning background.
     */
    private void setStrongWindWarning(View newBlock, TextView titleView) {
        // Setting the background resource resets the padding, so keep the original values
        int bottom = titleView.getPaddingBottom();
        int top = titleView.getPaddingTop();
        int right = titleView.getPaddingRight();
        int left = titleView.getPaddingLeft();

        newBlock.findViewById(R.id.strongWindsWarning).setVisibility(View.VISIBLE);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundResource(R.drawable.uk_met_warning_rounded_bg);

        // Puts back the padding read before the background change, so warning titles line up with
        // the others.
        titleView.setPadding(left, top, right, bottom);
    }

    /**
     * Returns "" for null. If parsing fails, it returns the raw string unchanged after printing
     * the stack trace. SimpleDateFormat.parse reads from the start of the string and ignores text
     * after the matched pattern.
     */
    private String printDisplayDate(String dateString) {
        String formatted = dateString;
        if (dateString == null) {
            return "";
        }
        try {
            formatted = outDateFormat.format(inDateFormat.parse(dateString));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return formatted;
    }

    public void show() {
        // The view is hidden with GONE, so it takes no layout space until shown.
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }


}
