/*
 * Handles a compose request: on resume it runs ComposeWorker on a new thread, and when a pick
 * returns through onActivityResult it starts ShowMee2 with an upload titled with the recipient
 * list from the launching intent. If AppHD is not ready, it opens AppHD and closes instead.
 */
package ee.belnoren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import org.sipdroid.sipua.R;

public class Compose extends Activity {

	final Context context = this;
	
	Handler handler = new ComposeHandler(this);

	boolean handled;
	String pending;
	
	String extractAddress(String address) {
		// unwrap "<...>" and "mailto:" until a plain address is left
		while(true) {
			while(address.contains("<") && address.contains(">") && address.lastIndexOf("<") < address.lastIndexOf(">"))
				address = address.substring(address.lastIndexOf("<") + 1, address.indexOf(">", address.lastIndexOf("<")));
			if(!MailTo.isMailTo(address))
				return address;
			address = MailTo.parse(address).getTo();
		}
	}
	
	String getEmailAddresses() {
		String res = null;
		// Several EXTRA_EMAIL entries are cleaned one by one and joined with commas, e.g.
		// "a@x,b@y"; without that extra the address comes from the data URI's last path segment,
		// or its scheme-specific part when it has no path.
		if(getIntent().hasExtra(Intent.EXTRA_EMAIL)) {
			for(String email : getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL)) {
				if(res == null)
					res = extractAddress(email);
				else
					res += "," + extractAddress(email);
			}
		} else {
			Uri uri = getIntent().getData();
			String part = uri.getLastPathSegment();
			if(part == null)
				part = uri.getSchemeSpecificPart();
			res = extractAddress(part);
		}
		return res;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick only finishes; otherwise the returned URI's scheme-specific part
		// becomes the file to upload.
		if (resultCode != RESULT_CANCELED) {
			String filename = data.getData().getSchemeSpecificPart();
			Intent intent = new Intent(this, ShowMee2.class);

			intent.putExtra("filename", filename);
			intent.putExtra("title", getEmailAddresses());
			intent.putExtra("type", "upload");

			startService(intent);
			setResult(RESULT_FIRST_USER);
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!AppHD.isReady(this)) {
			startActivity(new Intent(this, AppHD.class));
			finish();
		} else {
			setContentView(R.layout.compose);
	
			findViewById(android.R.attr.theme).setVisibility(View.VISIBLE);
			findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!isFinishing())
			new Thread(new ComposeWorker(this)).start();
	}
	
}
