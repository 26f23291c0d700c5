/*
 * Contract for an adapter scanner that reports the adapters it finds to its Listener.
 */
package com.quamevan.hhc;

import java.util.List;

public interface AdapterScanner {
	interface Listener {
		void onScanFinish(List<? extends Adapter> devices);
	}

	void scan();
	void stop();
    void onResume();

    void onPause();
}
