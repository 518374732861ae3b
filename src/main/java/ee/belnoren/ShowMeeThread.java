/*
 * The loop of ShowMee's worker thread. While running is true, it connects with a HELLO line
 * carrying the saved address. Each line the relay sends then starts ShowMee2 with a download
 * intent that uses the line as both filename and title. When the connection fails or ends,
 * waitAndReschedule runs before the next pass.
 */
package ee.belnoren;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the relay connection for this device's address and starts a download for each file
 * name the relay pushes.
 */
public class ShowMeeThread extends Thread {

	final ShowMee service;

	public ShowMeeThread(ShowMee service) {
		this.service = service;
	}

	@Override
	public void run() {
		while (service.running) {
			try {
				String address = PreferenceManager.getDefaultSharedPreferences(service).getString("address", "");
				ShowMee.socket = AppHD.connect(service, "HELLO " + address);
				// Reset only after a connect succeeds, so consecutive connect failures keep adding
				// to the count.
				service.retryCount = 0;
				BufferedReader in = new BufferedReader(new InputStreamReader(ShowMee.socket.getInputStream(), StandardCharsets.UTF_8));
				String name;
				while ((name = in.readLine()) != null)
					service.startService(new Intent(service, ShowMee2.class)
							.putExtra("type", "download").putExtra("filename", name).putExtra("title", name));
			} catch (IOException e) {
			}
			service.waitAndReschedule();
		}
		// Cleared only when the loop exits after running has turned false.
		ShowMee.worker = null;
	}

}
