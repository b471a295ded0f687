/*
 * Builds the on-screen weather page from an IEMetReport. init inflates a fixed template into this
 * RelativeLayout and keeps its blockContainer, and each of the three constructors calls init.
 * render then clears that container and appends, in order: a warnings header, one block per
 * weather warning, the sea-area heading, one block per coast, an optional coastal-report block
 * with its entries, and an optional inland-lake heading with one block per lake. Last, render
 * makes the view visible. Timestamps pass through format, which rewrites parseable strings into a
 * short readable form.
 */
package ie.velvinor.delphinus.weather.ie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import safetrx.R;

public class IEMetWeatherLayout extends RelativeLayout {

  private LayoutInflater layoutInflater;

  /**
   * Holds every generated block; render empties it first, so repeated calls replace content rather
   * than stack it.
   */
  private LinearLayout blockContainer;
  /**
   * Incoming timestamp pattern with a trailing zone, and its display counterpart; both use the
   * default locale and time zone, so the displayed time is in the device's zone.
   */
  private SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
  private SimpleDateFormat outDateFormat = new SimpleDateFormat("MMM d, yyyy, HH:mm");

  public IEMetWeatherLayout(Context context) {
    super(context);
    init();
  }

  public IEMetWeatherLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public IEMetWeatherLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    this.layoutInflater =
      (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot true adds the template as a child of this view, so findViewById below can
    // locate blockContainer inside it.
    this.layoutInflater.inflate(R.layout.ie_met_weather, this, true);

    blockContainer = (LinearLayout) findViewById(R.id.blockContainer); 
  }

  public void render(IEMetReport report) {
    blockContainer.removeAllViews();

    // Blocks are inflated against this view for layout parameters but with attachToRoot false,
    // leaving placement to the explicit addView on blockContainer.
    LinearLayout warningHeaderLayout =
      (LinearLayout) layoutInflater.inflate(R.layout.ie_met_weather_header, this, false);
    blockContainer.addView(warningHeaderLayout);

    IEMetWeatherWarningReport warningReport = report.getWeatherWarningsReport();
    // Warning blocks appear only when the report has a warning list with at least one entry; the
    // header block above is added regardless.
    if (warningReport != null
        && warningReport.getWeatherWarnings() != null
        && !warningReport.getWeatherWarnings().isEmpty()) {
      List<IEMetWeatherWarning> warnings = warningReport.getWeatherWarnings();
      IEMetWeatherWarning ieMetWeatherWarning;
      for (int i = 0; i < warnings.size(); i++) {
        ieMetWeatherWarning = warnings.get(i);

        LinearLayout warningLayout =
          (LinearLayout) layoutInflater.inflate(R.layout.ie_met_warning, this, false);

        TextView tv = (TextView) warningLayout.findViewById(R.id.warningTitle);
        tv.setText(ieMetWeatherWarning.getName());

        tv = (TextView) warningLayout.findViewById(R.id.warningAwarenessLevel);
        tv.setText(ieMetWeatherWarning.getLevel());

        tv = (TextView) warningLayout.findViewById(R.id.warningIssuedAt);
        tv.setText(format(ieMetWeatherWarning.getIssuedAt()));

        // Do we have a header?
        if (ieMetWeatherWarning.getHeader() != null
            && ieMetWeatherWarning.getHeader().length() > 0) {
          // The header view is switched to visible only for a non-empty header; each warning block
          // is freshly inflated, so nothing from an earlier render carries over.
          tv = (TextView) warningLayout.findViewById(R.id.warningHeader);
          tv.setVisibility(VISIBLE);
          tv.setText(ieMetWeatherWarning.getHeader());
        }

        tv = (TextView) warningLayout.findViewById(R.id.warningText);
        tv.setText(ieMetWeatherWarning.getText());

        blockContainer.addView(warningLayout);
      }
    }

    // The sea-area report, its situation and its outlook are dereferenced without checks, so
    // render needs all three to be non-null.
    IEMetSeaAreaReport seaAreaReport = report.getSeaAreaReport();

    LinearLayout forecastLayout =
      (LinearLayout) layoutInflater.inflate(R.layout.ie_met_sea_area_heading, this, false);

    TextView tv = (TextView) forecastLayout.findViewById(R.id.seaAreaTitle);
    tv.setText(seaAreaReport.getTitle());

    tv = (TextView) forecastLayout.findViewById(R.id.seaAreaIssuedAt);
    tv.setText(format(seaAreaReport.getIssued()));

    tv = (TextView) forecastLayout.findViewById(R.id.seaAreaValidUntil);
    tv.setText(format(seaAreaReport.getUntil()));

    tv = (TextView) forecastLayout.findViewById(R.id.galeWarning);
    tv.setText(seaAreaReport.getGale());

    tv = (TextView) forecastLayout.findViewById(R.id.smallCraftWarning);
    tv.setText(seaAreaReport.getSmallCraft());

    tv = (TextView) forecastLayout.findViewById(R.id.swellWarning);
    tv.setText(seaAreaReport.getSwell());

    IEMetSituation situation = seaAreaReport.getSituation();
    tv = (TextView) forecastLayout.findViewById(R.id.metSituationLabel);
    tv.setText(situation.getHead());

    tv = (TextView) forecastLayout.findViewById(R.id.metSituation);
    tv.setText(situation.getText());

    IEMetOutlook outlook = seaAreaReport.getOutlook();
    tv = (TextView) forecastLayout.findViewById(R.id.outlookLabel);
    // Joins the outlook head and its formatted time with a space; a missing time leaves the head
    // followed by a trailing space.
    tv.setText(outlook.getHead() + " " + format(seaAreaReport.getOutlook().getTime()));

    tv = (TextView) forecastLayout.findViewById(R.id.outlook);
    tv.setText(outlook.getText());

    blockContainer.addView(forecastLayout);

    // Coasts
    IEMetCoast coast;
    for (int i = 0; i < seaAreaReport.getCoasts().size(); i++) {
      coast = (IEMetCoast) seaAreaReport.getCoasts().get(i);

      LinearLayout coastLayout =
        (LinearLayout) layoutInflater.inflate(R.layout.ie_met_coast_block, this, false);

      tv = (TextView) coastLayout.findViewById(R.id.title);
      tv.setText(coast.getArea());

      tv = (TextView) coastLayout.findViewById(R.id.forecastWind);
      tv.setText(coast.getWind());

      tv = (TextView) coastLayout.findViewById(R.id.forecastWeather);
      tv.setText(coast.getWeather());

      tv = (TextView) coastLayout.findViewById(R.id.forecastVisibility);
      tv.setText(coast.getVisibility());

      blockContainer.addView(coastLayout);
    }

    // Coastal Reports
    IEMetCoastalReport coastalReport = report.getCoastalReport();
    // Shown only when a coastal report exists with at least one entry; entries go into the block's
    // own reportEntryContainer, and the block joins blockContainer after they are filled.
    if (coastalReport != null && !coastalReport.getReports().isEmpty()) {

      LinearLayout reportLayout =
        (LinearLayout) layoutInflater.inflate(R.layout.ie_met_coastal, this, false);

      tv = (TextView) reportLayout.findViewById(R.id.coastalTitle);
      tv.setText(coastalReport.getTitle());

      tv = (TextView) reportLayout.findViewById(R.id.coastalValidUntil);
      tv.setText(format(coastalReport.getValidTime()));

      LinearLayout reportEntryContainer =
        (LinearLayout) reportLayout.findViewById(R.id.reportEntryContainer);

      for (int i = 0; i < coastalReport.getReports().size(); i++) {
        IEMetCoastalReport.Report entry = (IEMetCoastalReport.Report) coastalReport.getReports().get(i);
        LinearLayout entryLayout =
          (LinearLayout) layoutInflater.inflate(R.layout.ie_met_coast_report_entry, this, false);

        tv = (TextView) entryLayout.findViewById(R.id.label);
        tv.setText(entry.getLabel());

        tv = (TextView) entryLayout.findViewById(R.id.text);
        tv.setText(entry.getText());

        reportEntryContainer.addView(entryLayout);
      }

      blockContainer.addView(reportLayout);
    }

    // Inland Lakes
    IEMetInlandLakeReport inlandLakeReport = report.getInlandLakeReport();
    // Same presence rule as the coastal report: nothing is added for a null report or an empty
    // lake list.
    if (inlandLakeReport != null && !inlandLakeReport.getInlandLakes().isEmpty()) {

      LinearLayout lakeHeadingLayout =
        (LinearLayout) layoutInflater.inflate(R.layout.ie_met_inland_lake_heading, this, false);

      tv = (TextView) lakeHeadingLayout.findViewById(R.id.inlandLakeTitle);
      tv.setText(inlandLakeReport.getTitle());

      tv = (TextView) lakeHeadingLayout.findViewById(R.id.inlandLakeIssuedAt);
      tv.setText(format(inlandLakeReport.getIssuedTime()));

      tv = (TextView) lakeHeadingLayout.findViewById(R.id.metSituationLabel);
      tv.setText(inlandLakeReport.getHead());

      tv = (TextView) lakeHeadingLayout.findViewById(R.id.metSituation);
      tv.setText(inlandLakeReport.getText());

      blockContainer.addView(lakeHeadingLayout);

      IEMetInlandLake inlandLake;
      for (int i = 0; i < inlandLakeReport.getInlandLakes().size(); i++) {
        inlandLake = (IEMetInlandLake) inlandLakeReport.getInlandLakes().get(i);

        LinearLayout lakeLayout =
          (LinearLayout) layoutInflater.inflate(R.layout.ie_met_inland_lake_block, this, false);

        tv = (TextView) lakeLayout.findViewById(R.id.title);
        // Line breaks are stripped from the lake area so the title reads as one line; getArea must
        // be non-null here.
        tv.setText(inlandLake.getArea().replace("\n", ""));

        tv = (TextView) lakeLayout.findViewById(R.id.lakeWind);
        tv.setText(inlandLake.getWind());

        tv = (TextView) lakeLayout.findViewById(R.id.lakeWeather);
        tv.setText(inlandLake.getWeather());

        tv = (TextView) lakeLayout.findViewById(R.id.lakeVisibility);
        tv.setText(inlandLake.getVisibility());

        tv = (TextView) lakeLayout.findViewById(R.id.lakeWindsOvernight);
        tv.setText(inlandLake.getWindsOvernight());

        tv = (TextView) lakeLayout.findViewById(R.id.lakeOutlook);
        tv.setText(inlandLake.getOutlook());

        blockContainer.addView(lakeLayout);
      }
    }

    // Visibility is set only after every block is built, so an exception part way through leaves
    // the view's visibility unchanged.
    this.show();
  }
  
  public void show() {
    this.setVisibility(VISIBLE);
  }

  public void hide() {
    // GONE also removes the view from layout, unlike INVISIBLE.
    this.setVisibility(GONE);
  }

  /**
   * Returns an empty string for null and the reformatted time when the input parses. Otherwise it
   * prints the stack trace and returns the input unchanged, so a plain word passes through as is.
   */
  private String format(String input) {
    String output = input;
    if (input == null) {
      return "";
    }
    try {
      output = outDateFormat.format(inDateFormat.parse(input));
    }
    catch (ParseException e) {
      e.printStackTrace();
    }
    return output;
  }
}
