/*
 * Displays the EULA for reading only: it fills the title with the client name and shows the same
 * version string at the top and bottom of the layout, with no accept step or login.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import safetrx.R;

public class EULAViewerActivity extends AppCompatActivity
{
	private TextView txt_eulaTitle;

	private TextView txt_eulaVersionTop;
	private TextView txt_eulaVersionBottom;

	private void initializeView()
	{
		txt_eulaTitle = (TextView) findViewById(R.id.txt_eulaTitle);
		txt_eulaVersionTop = (TextView) findViewById(R.id.txt_eulaVersionTop);
		txt_eulaVersionBottom = (TextView) findViewById(R.id.txt_eulaVersionBottom);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_viewer);
		 
		initializeView();

		// The title is built as on the acceptance screen: the client name fills eulaTitle's
		// placeholder and the result is rendered as HTML.
		Spanned spanned = Html.fromHtml(String.format(getString(R.string.eulaTitle), getString(R.string.client)));
		txt_eulaTitle.setText(spanned);
		txt_eulaVersionTop.setText(getString(R.string.eulaVersion));
		txt_eulaVersionBottom.setText(getString(R.string.eulaVersion));
	}
}
