/*
 * Custom RelativeLayout that shows a DWD forecast as a vertical stack of inflated blocks. Every
 * constructor inflates its own layout into itself and caches the inflater, the block container and
 * the issued-at format string. render rebuilds the stack from a forecast and makes the view
 * visible, while show and hide only toggle visibility.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.List;

import safetrx.R;

public class DWDWeatherLayout extends RelativeLayout {

    /**
     * Holds the generated blocks; render clears it first, so a repeated render replaces the blocks
     * rather than appending to them.
     */
    LinearLayout blockContainer;

    /**
     * Format string from resources whose placeholder receives the issue date converted for
     * display.
     */
    private String issuedAtPlaceholder;

    private LayoutInflater layoutInflater;

    public DWDWeatherLayout(Context context) {
        super(context);
        this.init();
    }

    public DWDWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public DWDWeatherLayout(Context context, AttributeSet attrs, int st) {
        super(context, attrs, st);
        this.init();
    }

    private void init() {
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes this view the parent of the inflated content, which is why
        // findViewById below can find blockContainer.
        layoutInflater.inflate(R.layout.dwd_weather_layout, this, true);

        blockContainer = (LinearLayout) findViewById(R.id.blockContainer);

        issuedAtPlaceholder = getContext().getResources().getString(R.string.issuedAtLabel);
    }

    /**
     * Expects a forecast for which DWDForecast.isValid holds, because it reads index 0 of the
     * report and forecast lists without checks. Blocks are added in order: a header, the general
     * section with issue date, validity end and situation text, then one block per area forecast.
     */
    public void render(final DWDForecast result) {

        blockContainer.removeAllViews();
        // Add a header
        LinearLayout headerLayout = (LinearLayout) layoutInflater.inflate(R.layout.dwd_weather_header_layout, this, false);
        blockContainer.addView(headerLayout);
        // Add the general section.
        LinearLayout generalLayout = (LinearLayout) layoutInflater.inflate(R.layout.dwd_general_situation_layout, this, false);
        ((TextView)generalLayout.findViewById(R.id.issuedAt)).setText(
                String.format(
                        issuedAtPlaceholder,
                        DateTimeFormatter.dwdWeatherDateToDisplayDate(result.getIssued())
                )
        );
        WeatherReport report = result.getWeatherReport().get(0);
        WeatherForecast forecast = report.getWeatherForecasts().get(0);
        ((TextView)generalLayout.findViewById(R.id.validUntil)).setText(forecast.getUntil());
        ((TextView)generalLayout.findViewById(R.id.generalSituation)).setText(report.getSituation());
        blockContainer.addView(generalLayout);
        // Add a block for each area.
        List<Forecast> forecasts = result.getWeatherReport().get(0).getWeatherForecasts().get(0).getForecasts();
        for(int i=0; i<forecasts.size(); ++i) {
            Forecast areaForecast = forecasts.get(i);
            LinearLayout forecastLayout = (LinearLayout) layoutInflater.inflate(R.layout.dwd_forecast_layout, this, false);
            ((TextView)forecastLayout.findViewById(R.id.area)).setText(areaForecast.getArea());
            ((TextView)forecastLayout.findViewById(R.id.text)).setText(areaForecast.getText());
            blockContainer.addView(forecastLayout);
        }
        // Makes the layout visible even if it was hidden or invisible before.
        show();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE also frees the layout's space, unlike the INVISIBLE that DWDWeatherPresenter.close
        // sets.
        setVisibility(GONE);
    }
}
