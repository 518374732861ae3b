/*
 * The upload side of TransferTask. transfer sends a PUT line with the file's byte length, the
 * bundle's title and the file's base name. It then streams exactly that many bytes through the
 * upload NetworkWatcher and requires the relay's reply line to be OK. Any other reply throws, and
 * TransferTask treats that as a failure to retry after a signal.
 */
package ee.belnoren;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Sends the file of its newest bundle to the relay, for the addresses in its title.
 */
public class UploadTask extends TransferTask {

	public UploadTask(ShowMee2 service) {
		super(service, 243);
		ShowMee2.uploadNotifier = new NetworkWatcher(service, "ee.belnoren.up");
	}

	@Override
	boolean signaled() {
		boolean signaled = ShowMee2.uploadSignaled;
		ShowMee2.uploadSignaled = false;
		return signaled;
	}

	@Override
	void transfer(Bundle b) throws IOException {
		File file = new File(b.getString("filename"));
		// The length is read before the file is opened. A missing file gives 0 here, and
		// FileInputStream then throws FileNotFoundException, which is an IOException.
		long length = file.length();
		try (InputStream in = new FileInputStream(file);
				Socket socket = AppHD.connect(service, "PUT " + length + " " + b.getString("title") + " " + file.getName())) {
			ShowMee2.uploadNotifier.copy(in, socket.getOutputStream(), length);
			if (!"OK".equals(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine()))
				throw new IOException("not stored");
		}
	}

}
