/*
 * Custom view that shows an FMIForecasts: a header with the current conditions, followed by one
 * block of hourly rows per calendar day. init inflates the layout and caches child views and label
 * formats, and it runs from every constructor before render can be used. render takes the first
 * map entry as now, fills the header, then builds blocks day by day through addForecastBlock. Each
 * of those calls returns the start of the next day, or null when the map runs out. forecastExists
 * is shared state: setWeatherSymbol sets it, and addForecastBlock reads it right after to leave
 * out rows that have no symbol.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import safetrx.R;

public class FMIWeatherLayout extends RelativeLayout {

    private static final String NAN = "NaN";
    private TextView location;
    private TextView headerDate;
    private ImageView headerPressureImage;
    private ImageView headerWindDir;
    private TextView headerTemperature;
    private TextView headerPressure;
    private TextView headerHumidity;
    private TextView headerPrecipitationAmount;
    private TextView headerPrecipitationOneHr;
    private TextView headerWindSpeed;
    private TextView waveHeight;
    private TextView wavePeriod;
    private TextView waveDirection;
    private String pressureLabel;
    private String humidityLabel;
    private String precipitationAmountLabel;
    private String precipitation1HrLabel;
    private String windSpeedLabel;
    private LinearLayout blocksContainer;
    /**
     * Reflects only the most recent setWeatherSymbol call and is read directly after it.
     */
    private boolean forecastExists;
    private LayoutInflater layoutInflater;
    private LinearLayout waveDataContainer;

    public FMIWeatherLayout(Context context) {
        super(context);
        init();
    }

    public FMIWeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMIWeatherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.fmi_weather_layout, this, true);
        blocksContainer = (LinearLayout) findViewById(R.id.blocksContainer);

        // These labels serve as String.format patterns, each filled with one value in render and
        // addForecastBlock.
        pressureLabel = getResources().getString(R.string.pressureLabel);
        humidityLabel = getResources().getString(R.string.humidityLabel);
        precipitation1HrLabel = getResources().getString(R.string.precipitationOneHrLabel);
        precipitationAmountLabel = getResources().getString(R.string.precipitationAmountLabel);
        windSpeedLabel = getResources().getString(R.string.windSpeedLabel);

        location = (TextView) findViewById(R.id.location);
        headerDate = (TextView) findViewById(R.id.headerDate);
        headerPressureImage = (ImageView) findViewById(R.id.headerPressureImage);
        headerWindDir = (ImageView) findViewById(R.id.headerWindDir);
        headerTemperature = (TextView) findViewById(R.id.headerTemperature);
        waveHeight = (TextView) findViewById(R.id.waveHeight);
        wavePeriod = (TextView) findViewById(R.id.wavePeriod);
        waveDirection = (TextView) findViewById(R.id.waveDirection);
        waveDataContainer = (LinearLayout) findViewById(R.id.waveDataContainer);
        headerPressure = (TextView) findViewById(R.id.headerPressure);
        headerWindSpeed = (TextView) findViewById(R.id.headerWindSpeed);
        headerHumidity = (TextView) findViewById(R.id.headerHumidity);
        headerPrecipitationAmount = (TextView) findViewById(R.id.headerPrecipitationAmount);
        headerPrecipitationOneHr = (TextView) findViewById(R.id.headerPrecipitationOneHr);
    }

    /**
     * Needs a non-empty forecast map: the first entry is read with next(), which throws on an
     * empty map.
     */
    public void render(FMIForecasts forecasts) {
        location.setText(forecasts.getLocation());
        headerDate.setText(DateTimeFormatter.fmiDateToHeaderDisplayDate(forecasts.getTimestamp()));

        Map<Date, FMIForecast> forecastMap = forecasts.getForecasts();
        // Both iterators walk the same map, so this value and the key below belong to the same
        // entry; with the TreeMap from add this is the earliest time.
        FMIForecast nowForecast = forecastMap.values().iterator().next();
        Date nowDate = forecastMap.keySet().iterator().next();

        Calendar today = Calendar.getInstance();
        today.setTime(nowDate);

        // Formats in the device's default time zone. The same hour drives dayOrNight and the row
        // times, so header and rows agree.
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        String time = hourFormat.format(nowDate);
        int pictureRes = dayOrNight(time);

        setWeatherSymbol(pictureRes, nowForecast.getWeatherSymbol3(), headerPressureImage);

        headerWindDir.animate().rotation(nowForecast.getCorrectedFloatWindDirection());
        // Splitting on the dot keeps the integer part without rounding: "12.7" shows 12°C and
        // "-0.3" shows -0°C.
        headerTemperature.setText(String.format("%s°C", nowForecast.getTemperature().split("\\.")[0]));
        headerPressure.setText(String.format(pressureLabel, nowForecast.getPressure()));
        headerWindSpeed.setText(String.format(windSpeedLabel, nowForecast.getWindSpeedMs()));
        headerHumidity.setText(String.format(humidityLabel, nowForecast.getHumidity().split("\\.")[0]));
        headerPrecipitationOneHr.setText(String.format(precipitation1HrLabel, nowForecast.getPrecipitation1Hr()));
        headerPrecipitationAmount.setText(String.format(precipitationAmountLabel, nowForecast.getPrecipitationAmount()));

        // Any one wave value is enough to show the wave panel; otherwise the panel is removed from
        // the layout.
        if (nowForecast.hasWaveForecast()) {
            waveDataContainer.setVisibility(View.VISIBLE);
            waveHeight.setText(nowForecast.getWaveHeight() + "m");
            wavePeriod.setText(nowForecast.getWavePeriod() + "s");
            waveDirection.setText(nowForecast.getWaveDirection() + "°");
        } else {
            waveDataContainer.setVisibility(View.GONE);
        }

        // Cleared first so that a second render does not stack blocks under the old ones.
        blocksContainer.removeAllViews();

        // zeroCalendar changes today in place to midnight of the first forecast day. The first
        // block is titled hourly and holds that day's rows. For example, entries at 15:00 and
        // 18:00 on day 1 and 00:00 on day 2 give two rows in the first block and return day 2 at
        // midnight.
        Calendar forecastDate = zeroCalendar(today);
        forecastDate = addForecastBlock(forecastDate, forecastMap, getResources().getString(R.string.hourly));
        SimpleDateFormat dayNamFormat = new SimpleDateFormat("EEEE, MMMM dd");
        // Ends when a block finds no later day in the map and returns null.
        while (forecastDate != null) {
            forecastDate = addForecastBlock(forecastDate, forecastMap, dayNamFormat.format(forecastDate.getTime()));
        }

        show();
    }

    /**
     * Builds a drawable name from the prefix and the symbol with a trailing dot and zeros removed.
     * For example, "2.0" at 14:00 gives day_2 and at 22:00 gives night_2. When the symbol is "NaN"
     * the image is left as it was and only the flag is cleared.
     */
    private void setWeatherSymbol(final int dayOrNight, final String weatherSymbol, final ImageView imageView) {
        if (!NAN.equals(weatherSymbol)) {
            forecastExists = true;
            imageView.setImageResource(DelphinusApplication.getResourceIdentifier(getContext(), (dayOrNight == 0 ? "day_" : "night_") +
                    weatherSymbol.replaceAll("\\.0*$", ""), "drawable"));
        } else {
            forecastExists = false;
        }
    }

    /**
     * Returns 1 for night, meaning hours 0 to 5 and 21 to 23, and 0 otherwise. For example,
     * "05:59" gives 1, "06:00" gives 0 and "21:00" gives 1.
     */
    private int dayOrNight(String time) {
        String[] hourMin = time.split(":");
        return (Integer.parseInt(hourMin[0]) < 6 || Integer.parseInt(hourMin[0]) >= 21) ? 1 : 0;
    }

    /**
     * Walks the sorted keys from the start. It skips days before fromCalendar, adds a row for each
     * entry on that day, and stops at the first later day, returning its midnight. It returns null
     * if the map ends first. Each call walks the map again from the beginning.
     */
    private Calendar addForecastBlock(Calendar fromCalendar, Map<Date, FMIForecast> forecastMap, String forecastName) {

        LinearLayout forecastDay = (LinearLayout) layoutInflater.inflate(R.layout.fmi_weather_block, null, false);
        TextView forecastDayName = (TextView) forecastDay.findViewById(R.id.blockTitle);
        forecastDayName.setText(forecastName);

        Calendar nextCalendar = null;
        Set<Date> forecastDays = forecastMap.keySet();
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");

        for (Date date : forecastDays) {
            Calendar forecastDate = Calendar.getInstance();
            forecastDate.setTime(date);
            // Truncated to midnight so that the checks below compare whole days, not times.
            forecastDate = zeroCalendar(forecastDate);

            if (forecastDate.before(fromCalendar)) continue;
            if (forecastDate.after(fromCalendar)) {
                nextCalendar = forecastDate;
                break;
            }

            LinearLayout forecastRow = (LinearLayout) layoutInflater.inflate(R.layout.fmi_weather_row, null, false);
            FMIForecast forecast = forecastMap.get(date);

            ((TextView) forecastRow.findViewById(R.id.hour)).setText(hourFormat.format(date));
            int pictureRes = dayOrNight(hourFormat.format(date));

            ImageView weatherIcon = ((ImageView) forecastRow.findViewById(R.id.weatherIcon));
            // Sets forecastExists, which decides below whether this row is kept.
            setWeatherSymbol(pictureRes, forecast.getWeatherSymbol3(), weatherIcon);

            ((TextView) forecastRow.findViewById(R.id.temperature)).setText(String.format("%s°C", forecast.getTemperature().split("\\.")[0]));
            ((ImageView) forecastRow.findViewById(R.id.windDirection)).animate().rotation(forecast.getCorrectedFloatWindDirection());
            ((TextView) forecastRow.findViewById(R.id.windSpeed)).setText(String.format(windSpeedLabel, forecast.getWindSpeedMs()));
            ((TextView) forecastRow.findViewById(R.id.precipitationAmount)).setText(forecast.getPrecipitationAmount() + "mm");
            ((TextView) forecastRow.findViewById(R.id.precipitationOneHr)).setText(forecast.getPrecipitation1Hr() + "mm/h");

            // A row whose symbol is "NaN" is filled but not added.
            if (forecastExists) {
                forecastDay.addView(forecastRow);
            }
        }

        // The block and its title are added even when every row was left out.
        blocksContainer.addView(forecastDay);
        return nextCalendar;
    }

    /**
     * Changes the passed calendar itself and returns the same object, so callers holding that
     * reference see midnight too.
     */
    private Calendar zeroCalendar(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
