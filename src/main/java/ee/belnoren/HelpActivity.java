/*
 * Shows the help screen: four string resources are joined, their {tos_link} and {pp_link}
 * placeholders replaced by the terms and privacy URLs, and the result rendered as HTML with
 * clickable links.
 */
package ee.belnoren;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Locale;

import org.sipdroid.sipua.R;

public class HelpActivity extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		TextView text = findViewById(R.id.help_text);
		
		text.setText(Html.fromHtml(
				(getString(R.string.summary)
				+ getString(R.string.email)
				+ getString(R.string.help_text)
				+ getString(R.string.terms)
			).replace("{tos_link}", getTosUrl()).replace("{pp_link}", getPrivacyUrl())));

		text.setMovementMethod(LinkMovementMethod.getInstance());
		
	}
	
	public static String getTosUrl() {
		return buildUrl(Locale.getDefault(), "/terms");
	}
	
	public static String getPrivacyUrl() {
		return buildUrl(Locale.getDefault(), "/privacy");
	}

	/**
	 * Appends the path and ".html" to the fixed site base, so "/terms" yields the base followed by
	 * "/terms.html".
	 */
	private static String buildUrl(Locale l, String path) {
		return "http://app-site.example" + path + ".html";
	}

}
