package com.dorrilor.studyplanalerts;

import android.os.Bundle;

public class MainActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the launcher shows the planner's home page with its My Study Plan button
		getIntent().putExtra("url", "http://" + hostname);
		super.onCreate(savedInstanceState);
	}
}
