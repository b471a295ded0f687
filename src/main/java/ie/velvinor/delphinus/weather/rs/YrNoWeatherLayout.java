/*
 * Custom view that shows a forecast as date-grouped blocks of period rows, with a last-updated
 * line and a tappable attribution link. Each constructor inflates the same layout into this view
 * and caches its child views and format strings through init, so render can be called again and
 * again afterwards. render clears earlier content and formats the update time. It then walks the
 * forecast table in order, opening a new block whenever a row's local date changes, and fills each
 * part through the two inflate helpers. show and hide only toggle visibility, and render ends by
 * making the view visible.
 */
package ie.velvinor.delphinus.weather.rs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.List;

import safetrx.R;

public class YrNoWeatherLayout extends RelativeLayout {

    private TextView heading;
    private LinearLayout forecastContainer;
    private TextView lastUpdated;
    private TextView attribution;
    private LayoutInflater layoutInflater;
    private String yrNoWindDescriptionPlaceholder;
    private TextView textForecast;
    private String lastUpdatedPlaceholder;

    public YrNoWeatherLayout(Context context) {
        super(context);
        init();
    }

    public YrNoWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YrNoWeatherLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.yrno_weather_layout, this, true);

        heading = (TextView) findViewById(R.id.heading);
        forecastContainer = (LinearLayout) findViewById(R.id.forecastContainer);
        lastUpdated = (TextView) findViewById(R.id.lastUpdated);
        // The layout's starting text is saved as a format string because the first render
        // overwrites the TextView, and later renders still need the original pattern.
        lastUpdatedPlaceholder = lastUpdated.getText().toString();
        attribution = (TextView) findViewById(R.id.attribution);
        yrNoWindDescriptionPlaceholder = getContext().getString(R.string.yrNowindDescriptionPlaceholder);
        textForecast = (TextView) findViewById(R.id.textForecast);
    }

    public void render(final YrNoWeatherData yrNoWeatherData) {

        YrNoTabularForecastItem item;
        LinearLayout forecastBlock = null;

        String forecastBlockDate = null;

        // Clearing the container removes blocks from an earlier render, so repeated calls do not
        // stack them up.
        forecastContainer.removeAllViews();

        lastUpdated.setText(String.format(lastUpdatedPlaceholder, DateTimeFormatter.yrNoDateToRSWeatherDate(yrNoWeatherData.getYrNoForecast().getLastUpdated(), yrNoWeatherData.getYrNoForecast().getTimezone())));

        List<YrNoTabularForecastItem> forecast = yrNoWeatherData.getYrNoForecast().getForecastTable();

        // A block is added to the container only when the next date starts or on the last row. For
        // rows dated A, A, B: row 0 opens block A and row 1 joins it. Row 2 sees B, attaches A and
        // opens B, and as the last row it also attaches B. An empty table adds no blocks.
        for (int n = 0; n < forecast.size(); n++) {

            item = forecast.get(n);

            // Seeding the running date from the first row gives the comparison below a value. The
            // still-null block then forces a block to be created on that first row.
            if (forecastBlockDate == null) {
                forecastBlockDate = DateTimeFormatter.yrNoDateToRSWeatherBlockDate(item.getFrom(), yrNoWeatherData.getYrNoForecast().getTimezone());
            }

            // Start a new day block when the date changes
            if (!forecastBlockDate.equals(DateTimeFormatter.yrNoDateToRSWeatherBlockDate(item.getFrom(), yrNoWeatherData.getYrNoForecast().getTimezone())) || forecastBlock == null) {
                forecastBlockDate = DateTimeFormatter.yrNoDateToRSWeatherBlockDate(item.getFrom(), yrNoWeatherData.getYrNoForecast().getTimezone());
                if (forecastBlock != null) {
                    forecastContainer.addView(forecastBlock);
                }
                forecastBlock = addNewPeriodBlockToForecastContainer(item, yrNoWeatherData.getYrNoForecast().getTimezone());
            }

            forecastBlock.addView(addNewBlockPeriodItem(item, yrNoWeatherData.getYrNoForecast().getTimezone()));

            if (n == forecast.size() - 1) {
                forecastContainer.addView(forecastBlock);
            }
        }

        // The attribution is underlined through HTML markup and coloured so it reads as a link.
        attribution.setText(Html.fromHtml("<u>" + yrNoWeatherData.getYrNoForecast().getAttribution() + "</u>"));
        attribution.setTextColor(ContextCompat.getColor(getContext(), R.color.safetrx_blue));
        attribution.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(yrNoWeatherData.getYrNoForecast().getAttributionUrl()));
                // FLAG_ACTIVITY_NEW_TASK lets the view start the browser even when its Context is
                // not an Activity, which Android otherwise refuses.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(browserIntent);
            }
        });

        this.show();
    }

    /**
     * Builds one row view, inflated with no parent so the caller decides where it goes. The wind
     * placeholder is filled with description, speed and direction in that order. The icon is
     * looked up by the full symbol code, suffix included, and if no drawable matches, the layout's
     * default image stays.
     */
    private LinearLayout addNewBlockPeriodItem(YrNoTabularForecastItem item, String timezone) {

        LinearLayout forecastElement = (LinearLayout)layoutInflater.inflate(R.layout.yrno_forecast_block_item, null, false);

        TextView period = (TextView) forecastElement.findViewById(R.id.period);
        period.setText(DateTimeFormatter.yrNoFromToDateToString(item.getFrom(), item.getTo(), timezone));

        TextView temperature = (TextView) forecastElement.findViewById(R.id.temperature);
        temperature.setText(item.getTemperature() + "\u00B0C");

        TextView cloud = (TextView) forecastElement.findViewById(R.id.cloud);
        cloud.setText(item.getSymbolName());

        TextView rainfall = (TextView) forecastElement.findViewById(R.id.rainfall);
        rainfall.setText(item.getRainfall() + "mm");

        TextView windDescription = (TextView) forecastElement.findViewById(R.id.windDescription);
        windDescription.setText(
                String.format(
                        yrNoWindDescriptionPlaceholder,
                        item.getWindDescription(),
                        item.getWindSpeed(),
                        item.getWindDirection()
                )
        );

        int resId = DelphinusApplication.getResourceIdentifier(getContext(), item.getSymbolVar(), "drawable");
        if (resId != 0) {
            ImageView imageView = forecastElement.findViewById(R.id.symbol);
            imageView.setImageResource(resId);
        }

        return forecastElement;
    }

    /**
     * Builds an empty block headed by the row's local date. The date uses the same formatting call
     * that render uses for grouping, so the header and the grouping agree.
     */
    private LinearLayout addNewPeriodBlockToForecastContainer(YrNoTabularForecastItem item, String timezone) {

        LinearLayout forecastBlock = (LinearLayout)layoutInflater.inflate(R.layout.yrno_forecast_block, null, false);

        TextView blockDate = forecastBlock.findViewById(R.id.blockDate);
        blockDate.setText(DateTimeFormatter.yrNoDateToRSWeatherBlockDate(item.getFrom(), timezone));

        return forecastBlock;
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    public void hide() {
        this.setVisibility(GONE);
    }
}
