package ee.belnoren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.sipdroid.sipua.R;

/**
 * The settings screen: this device's own address and the relay server.
 */
public class AppHD extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The worker reconnects with the new settings.
		if (isReady(this)) {
			startService(new Intent(this, ShowMee.class));
			ShowMee.stopWorker();
		}
	}

	public static boolean isReady(Context context) {
		return !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("address", null));
	}

	/**
	 * Opens a socket to the relay of the "server" setting (host:port) and sends the line.
	 */
	public static Socket connect(Context context, String line) throws IOException {
		String server = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("server", context.getString(R.string.default_server));
		int colon = server.lastIndexOf(':');
		Socket socket = new Socket(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
		OutputStream out = socket.getOutputStream();
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return socket;
	}

}
