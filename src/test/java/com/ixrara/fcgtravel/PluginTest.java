/*
 * Calls AgentsPlugin methods directly, against the server that setUp starts, and parses the JSON
 * strings they return. The tests cover the ad list filtered by type and cut to a size, weather by
 * city URL with a default city and null for an unknown one, and nearby totals and category URLs
 * that depend on the point. The plugin comes from the AgentsApplication that Robolectric runs.
 */
package com.ixrara.fcgtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private AgentsPlugin plugin;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startBackend();
		plugin = ((AgentsApplication) RuntimeEnvironment.getApplication()).getPlugin();
	}

	@Test
	public void adListHoldsOnlyTheAskedTypeUpToTheSize() throws Exception {
		JSONArray type2 = new JSONObject(plugin.getAdListByTypeAndSize(2, 20, "utf-8")).getJSONArray("data");
		// Type 2 with size 20 yields 3 ads. The same type with size 1 yields 1, so the size caps
		// the count, while type 1 yields only its own single ad.
		assertEquals(3, type2.length());
		assertEquals("南宁青秀山春游", type2.getJSONObject(1).getString("name"));
		assertEquals(7, type2.getJSONObject(1).getInt("cityId"));
		assertEquals(1, new JSONObject(plugin.getAdListByTypeAndSize(2, 1, "utf-8")).getJSONArray("data").length());
		JSONArray type1 = new JSONObject(plugin.getAdListByTypeAndSize(1, 20, "utf-8")).getJSONArray("data");
		assertEquals(1, type1.length());
		assertEquals("ad_banner_a.png", type1.getJSONObject(0).getString("path"));
	}

	@Test
	public void weatherOfEachKnownCityAndNullForAnUnknownOne() throws Exception {
		JSONObject nanning = new JSONObject(plugin.getWeather("utf-8",
				RuntimeEnvironment.getApplication().getString(R.string.nnWeatherUrl))).getJSONObject("weatherinfo");
		assertEquals("20℃", nanning.getString("temp1"));
		assertEquals("晴", nanning.getString("weather"));
		// Called with only the charset, getWeather returns the weather for 防城港.
		JSONObject home = new JSONObject(plugin.getWeather("utf-8")).getJSONObject("weatherinfo");
		assertEquals("防城港", home.getString("city"));
		assertEquals("25℃", home.getString("temp2"));
		// A city URL the server has no data for gives null rather than an exception.
		assertNull(plugin.getWeather("utf-8", RuntimeEnvironment.getApplication().getString(R.string.czWeatherUrl)));
	}

	@Test
	public void nearbyTotalsDependOnThePoint() throws Exception {
		JSONObject fcg = new JSONObject(plugin.searchAccessoryData(21.6867, 108.3547));
		assertEquals(5, fcg.getJSONObject("rows").getInt("foodsTotal"));
		assertEquals(0, fcg.getJSONObject("rows").getInt("bankTotal"));
		JSONObject nanning = new JSONObject(plugin.searchAccessoryData(22.8170, 108.3665));
		assertEquals(105, nanning.getJSONObject("rows").getInt("foodsTotal"));
		assertEquals(3, nanning.getJSONObject("rows").getInt("bankTotal"));
		// The category URL is getBaseUrl plus type and point. The point is printed as a double, so
		// 22.8170 appears as 22.817.
		assertEquals(plugin.getBaseUrl() + "webApp/accessory/list.do?type=bus&latitude=22.817&longitude=108.3665",
				nanning.getString("busUrl"));
	}
}
