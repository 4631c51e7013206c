package com.cyroza.gentlemaps.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.util.Utils;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Context context;

	@Before
	public void noServer() {
		System.setProperty("paopao.server", AppDriver.NO_SERVER);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void resetApp() throws Exception {
		AppDriver.resetApp();
	}

	@Test
	public void firstRunCopiesTheDatabaseAndOpensTheLanguageScreenFromTheIntro() throws Exception {
		AppDriver.launch(new android.content.Intent(context, IntroActivity.class));
		LanguageActivity language = AppDriver.runUntil(LanguageActivity.class, 100);
		assertNotNull("language screen opened", language);
		assertEquals(LanguageActivity.FROM_INTRO,
				language.getIntent().getIntExtra(LanguageActivity.FROM_ACTIVITY, -1));
		SharedPreferences prefs = Utils.getSharedPreference(context);
		assertEquals("paopao_v1.db", prefs.getString("DATABASE_NAME", null));
		assertTrue(context.getDatabasePath("paopao_v1.db").length() > 0);
	}

	@Test
	public void withoutAFixTheMainScreenListsTheSpotsNearestFirstAfterTenSeconds() throws Exception {
		Utils.getSharedPreference(context).edit().putString("LANG_TYPE", "kr").commit();
		AlipayMainActivity main = AppDriver.openMain();
		assertNotNull("main screen opened", main);
		AppDriver.settle(110, 100);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		assertNotNull(list);
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		float last = -1;
		for (int i = 0; i < 10; i++) {
			SpotItem item = (SpotItem) list.getAdapter().getItem(i + list.getHeaderViewsCount());
			assertTrue(item.getDistance() >= last);
			last = item.getDistance();
		}
		assertEquals(37.575982f, Utils.getSharedPreference(context).getFloat("LAST_LATITUDE", 0), 1e-5);
	}
}
