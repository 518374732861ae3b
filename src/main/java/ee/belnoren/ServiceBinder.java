/*
 * A Binder that holds the ShowMee2 instance for clients bound in the same process.
 */
package ee.belnoren;

import android.os.Binder;

public class ServiceBinder extends Binder {

	final ShowMee2 service;

	public ServiceBinder(ShowMee2 service) {
		this.service = service;
	}

}
