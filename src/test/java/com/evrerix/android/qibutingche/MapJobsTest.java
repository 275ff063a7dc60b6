package com.evrerix.android.qibutingche;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.evrerix.android.qibutingche.bean.MarkerBean;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-8: the map with its lots, marker styles, the lot popup, lot details, address search. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapJobsTest.ShadowPlaces.class)
public class MapJobsTest extends AppTest {
	/** Places the geocoding service knows: name, latitude, longitude, formatted address. */
	static final Object[][] PLACES = { { "西单北大街", 39.9100, 116.3745, "北京市西城区西单北大街" },
			{ "王府井", 39.9140, 116.4110, "北京市东城区王府井大街" } };

	/** The platform geocoder behind the location and geocoding stand-ins, over PLACES in 北京市. */
	@Implements(Geocoder.class)
	public static class ShadowPlaces {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
			Object[] near = PLACES[0];
			for (Object[] p : PLACES) {
				if (Math.hypot((double) p[1] - lat, (double) p[2] - lng) < Math.hypot((double) near[1] - lat,
						(double) near[2] - lng)) {
					near = p;
				}
			}
			listener.onGeocode(List.of(address(near)));
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			List<Address> found = new ArrayList<>();
			for (Object[] p : PLACES) {
				if (name.startsWith("北京市") && name.contains((String) p[0])) {
					found.add(address(p));
				}
			}
			listener.onGeocode(found);
		}

		private static Address address(Object[] p) {
			Address a = new Address(Locale.CHINA);
			a.setLocality("北京市");
			a.setAddressLine(0, (String) p[3]);
			a.setLatitude((double) p[1]);
			a.setLongitude((double) p[2]);
			return a;
		}
	}

	private final List<ActivityController<?>> started = new ArrayList<>();
	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	private AMap map;

	@After
	public void closeScreens() {
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
	}

	/** MainActivity with the splash's preferences, after the first fix has moved it to the default coordinate. */
	private void openMapWithLots() throws Exception {
		withKey();
		SharedPreferencesUtil.saveInt(app, "parkingSize", 20);
		SharedPreferencesUtil.saveInt(app, "parkingRadius", 2000);
		SharedPreferencesUtil.saveInt(app, "defaultZoom", 16);
		SharedPreferencesUtil.saveString(app, "defaultCoordinate", "116.397,39.908");
		mainController = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		started.add(mainController);
		main = mainController.get();
		map = ((MapView) main.findViewById(R.id.map)).getMap();
		fix(39.9140, 116.4110);
		waitForLots(8);
	}

	private void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** The lot markers MainActivity keeps on its map. */
	@SuppressWarnings("unchecked")
	static List<Marker> lots(MainActivity main) throws Exception {
		Field f = MainActivity.class.getDeclaredField("markerList");
		f.setAccessible(true);
		return (List<Marker>) f.get(main);
	}

	/** Waits until n lots are drawn, each bookable one with its booking price merged. */
	private void waitForLots(int n) throws Exception {
		waitUntil(() -> {
			List<Marker> lots = lots(main);
			if (lots.size() != n) {
				return false;
			}
			for (Marker m : lots) {
				MarkerBean b = (MarkerBean) m.getObject();
				if (!b.getServeId().isEmpty() && b.getFeetText() == null) {
					return false;
				}
			}
			return true;
		});
	}

	private Marker lot(String name) throws Exception {
		for (Marker m : lots(main)) {
			if (((MarkerBean) m.getObject()).getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	static final int[] ICONS = { R.drawable.icon_postion, R.drawable.icon_postion_white, R.drawable.icon_postion_red,
			R.drawable.icon_postion_yellow, R.drawable.icon_postion_green, R.drawable.icon_postion_price_low,
			R.drawable.icon_postion_price_mid, R.drawable.icon_postion_price_high,
			R.drawable.icon_postion_difficulty_easy, R.drawable.icon_postion_difficulty_normal,
			R.drawable.icon_postion_difficulty_hard };

	/** Which icon a marker shows: "plain NAME", or "price NAME" for the icon with price and places. */
	static String icon(MainActivity main, Marker marker) {
		Bitmap shown = marker.getIcons().get(0).getBitmap();
		MarkerBean b = (MarkerBean) marker.getObject();
		for (int d : ICONS) {
			String name = main.getResources().getResourceEntryName(d);
			if (shown.sameAs(main.getBitMap(d))) {
				return "plain " + name;
			}
			if (shown.sameAs(main.getBitMap(d, b.getFeetText(), b.getAvailablePlaces()))) {
				return "price " + name;
			}
		}
		return "unknown";
	}

	private String icon(String lot) throws Exception {
		return icon(main, lot(lot));
	}

	@Test
	public void job4MapAndNearbyLots() throws Exception {
		openMapWithLots();
		// The first fix took the camera to the default coordinate and loaded the lots around it.
		LatLng centre = map.getCameraPosition().target;
		assertEquals(39.908, centre.latitude, 0.0005);
		assertEquals(116.397, centre.longitude, 0.0005);
		TextView address = main.findViewById(R.id.text_address);
		assertEquals("", address.getText().toString());
		List<String> names = new ArrayList<>();
		String bookable = "";
		for (Marker m : lots(main)) {
			names.add(((MarkerBean) m.getObject()).getName());
			bookable += ((MarkerBean) m.getObject()).getServeId().isEmpty() ? 0 : 1;
		}
		assertEquals(8, new java.util.HashSet<>(names).size());
		// Lots without booking come first, so the bookable ones are drawn over them.
		assertTrue(bookable, bookable.matches("0+1+"));
		assertTrue(names.toString(), names.contains("西单北大街停车场") && names.contains("前门东侧停车场")
				&& !names.contains("朝阳门外停车场"));
		MarkerBean xidan = (MarkerBean) lot("西单北大街停车场").getObject();
		assertEquals("12元/小时", xidan.getPrice());
		assertEquals("10元/小时", xidan.getFeetText());
		assertEquals(40, xidan.getAvailablePlaces());
		assertNull(((MarkerBean) lot("南长街路侧停车位").getObject()).getFeetText());
		// A late booking reply for a lot no longer listed changes none of the lots.
		main.responseListenerCarParkInfoList().onResponse("[{\"id\":\"S99\",\"feeText\":\"1元/小时\"}]");
		for (Marker m : lots(main)) {
			assertNotEquals("1元/小时", ((MarkerBean) m.getObject()).getFeetText());
		}
		// A lot without a coordinate is left off the map.
		main.responseListenerCarParkList().onResponse("[{\"id\":\"1\"},{\"id\":\"2\",\"coordinateAmap\":\"116.4,39.9\"}]");
		assertEquals("2", ((MarkerBean) lots(main).get(0).getObject()).getId());
		assertEquals(1, lots(main).size());

		// Locating asks for one fix: a later fix adds no second my-location marker.
		Field f = MainActivity.class.getDeclaredField("mMarker");
		f.setAccessible(true);
		Marker me = (Marker) f.get(main);
		assertTrue(((MarkerBean) me.getObject()).isMe());
		fix(39.9101, 116.3746);
		idle(500);
		assertSame(me, f.get(main));
		assertEquals("", address.getText().toString());
		// Back on the map, the my-location button locates again: the new pin replaces the old one.
		mainController.pause().resume();
		map.setMyLocationEnabled(true);
		fix(39.9101, 116.3746);
		waitUntil(() -> f.get(main) != me);
		assertNull(me.getIcons());

		// Without a default coordinate the fix's address stays on screen.
		SharedPreferencesUtil.saveString(app, "defaultCoordinate", "");
		MainActivity second = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		TextView located = second.findViewById(R.id.text_address);
		waitUntil(() -> located.getText().toString().equals("北京市西城区西单北大街"));
		assertTrue(((MarkerBean) ((Marker) f.get(second)).getObject()).isMe());
	}

	@Test
	public void job5MarkerStyles() throws Exception {
		openMapWithLots();
		SeekBar bar = main.findViewById(R.id.bar);
		assertEquals("price icon_postion_price_high", icon("西单北大街停车场"));

		slide(bar, 45);
		assertEquals(40, bar.getProgress());
		assertEquals("price icon_postion_red", icon("王府井百货地下停车场"));
		assertEquals("plain icon_postion_yellow", icon("南长街路侧停车位"));

		slide(bar, 70);
		assertEquals(80, bar.getProgress());
		assertEquals("price icon_postion_difficulty_hard", icon("王府井百货地下停车场"));
		assertEquals("price icon_postion_difficulty_easy", icon("南池子立体停车楼"));

		slide(bar, 110);
		assertEquals(120, bar.getProgress());
		assertEquals(6, lots(main).size());
		assertNull(lot("南长街路侧停车位"));
		assertEquals("price icon_postion", icon("正义路地下车库"));

		slide(bar, 5);
		assertEquals(0, bar.getProgress());
		assertEquals(8, lots(main).size());
		assertEquals("plain icon_postion_price_low", icon("南长街路侧停车位"));
	}

	/** The user lets go of the seek bar at progress. */
	private void slide(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
		idle(100);
	}

	@Test
	public void job6LotPopup() throws Exception {
		openMapWithLots();
		// The location pin is no lot: a tap on it opens no popup.
		Field f = MainActivity.class.getDeclaredField("mMarker");
		f.setAccessible(true);
		main.onMarkerClick((Marker) f.get(main));
		assertNull(shadowOf(app).getLatestPopupWindow());
		main.onMarkerClick(lot("西单北大街停车场"));
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		String shown = texts(popup.getContentView());
		for (String s : new String[] { "西单北大街停车场", "标准价：12元/小时", "优惠价：10元/小时", "车位数：300 | 40", "状态：忙" }) {
			assertTrue(shown, shown.contains(s));
		}
		popup.getContentView().findViewById(R.id.btn_daohang_dh).performClick();
		assertEquals("请先安装高德地图", ShadowToast.getTextOfLatestToast());
		popup.getContentView().performClick();
		Intent details = nextStarted(ActivityCarParkInfo.class);
		assertEquals("1004", ((MarkerBean) details.getParcelableExtra("markerBean")).getId());
		assertEquals(40, details.getIntExtra("availablePlaces", 0));
		// The lot keeps its position through a parcel, as between screens on a device.
		Parcel parcel = Parcel.obtain();
		((MarkerBean) details.getParcelableExtra("markerBean")).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(new LatLng(39.91, 116.3745), MarkerBean.CREATOR.createFromParcel(parcel).getmLatLng());

		// A lot without booking: the same popup refilled, opening the details without serveId.
		main.onMarkerClick(lot("南长街路侧停车位"));
		shown = texts(popup.getContentView());
		assertTrue(shown, shown.contains("南长街路侧停车位") && shown.contains("优惠价：无") && shown.contains("车位数：35\n"));
		popup.getContentView().performClick();
		details = nextStarted(ActivityCarParkInfoNoServeId.class);
		assertEquals("1005", ((MarkerBean) details.getParcelableExtra("markerBean")).getId());
	}

	private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/** The intent the popup sends for a lot. */
	private Intent detailsIntent(Class<?> screen, String id, String serveId, String photo, String feeText, int places) {
		MarkerBean bean = new MarkerBean();
		bean.setId(id);
		bean.setServeId(serveId);
		bean.setPhoto(photo);
		bean.setFeetText(feeText);
		Intent intent = new Intent(app, screen);
		intent.putExtra("markerBean", bean);
		if (places >= 0) {
			intent.putExtra("availablePlaces", places);
		}
		return intent;
	}

	@Test
	public void job7LotDetails() throws Exception {
		withKey();
		ActivityCarParkInfo info = open(ActivityCarParkInfo.class,
				detailsIntent(ActivityCarParkInfo.class, "1004", "S04", "p1004.jpg", "10元/小时", 40));
		ImageView photo = info.findViewById(R.id.img_carpark);
		waitUntil(() -> texts(info).contains("可预约时间区间") && photo.getDrawable() instanceof BitmapDrawable);
		String shown = texts(info);
		for (String s : new String[] { "停车场名称\n西单北大街停车场", "停车场地址\n北京市西城区西单北大街120号", "总车位｜可预约车位\n300｜40",
				"标准价格\n12元/小时", "优惠价格\n10元/小时", "停车难度\n普通", "可预约时间区间\n08:00至22:00" }) {
			assertTrue(shown, shown.contains(s));
		}
		info.findViewById(R.id.btn_yuyue).performClick();
		Intent booking = nextStarted(ActivityAppointment.class);
		assertEquals("S04", ((MarkerBean) booking.getParcelableExtra("markerBean")).getServeId());
		// A lot reply without a coordinate is listed all the same.
		info.responseListenerCarParkInfo().onResponse("[{\"id\":\"1004\",\"name\":\"无坐标停车场\"}]");
		waitText(info, "停车场名称\n无坐标停车场");

		ActivityCarParkInfoNoServeId plain = open(ActivityCarParkInfoNoServeId.class,
				detailsIntent(ActivityCarParkInfoNoServeId.class, "1005", "", "p1005.jpg", null, -1));
		waitUntil(() -> texts(plain).contains("状态\n忙"));
		shown = texts(plain);
		assertTrue(shown, shown.contains("南长街路侧停车位") && shown.contains("总车位\n35") && shown.contains("停车难度\n困难"));
		plain.responseListenerCarParkInfo().onResponse("[{\"id\":\"1005\",\"name\":\"无坐标停车场\"}]");
		waitText(plain, "停车场名称\n无坐标停车场");

		// A lot the server no longer has.
		ActivityCarParkInfoNoServeId gone = open(ActivityCarParkInfoNoServeId.class,
				detailsIntent(ActivityCarParkInfoNoServeId.class, "9999", "", "x.jpg", null, -1));
		waitUntil(() -> texts(gone).contains("对象不存在"));
	}

	@Test
	public void job8AddressSearch() throws Exception {
		openMapWithLots();
		main.findViewById(R.id.text_address).performClick();
		Intent intent = nextStarted(ActivitySearch.class);
		assertEquals("北京市", intent.getStringExtra("city"));
		mainController.pause().stop();
		ActivitySearch search = open(ActivitySearch.class, intent);
		EditText field = search.findViewById(R.id.et_search);
		search.findViewById(R.id.btn_search).performClick();
		assertTrue(texts(search).contains("请输入地址"));
		field.setText("火星路");
		search.findViewById(R.id.btn_search).performClick();
		waitUntil(() -> texts(search).contains("没有找到该地址"));
		field.setText("西单北大街");
		search.findViewById(R.id.btn_search).performClick();
		waitUntil(search::isFinishing);
		mainController.restart().resume();
		TextView address = main.findViewById(R.id.text_address);
		assertEquals("北京市西城区西单北大街", address.getText().toString());
		// The camera went there and loaded the lots around it.
		waitForLots(2);
		assertNotNull(lot("西单北大街停车场"));
		assertNotNull(lot("南长街路侧停车位"));
	}

	/** A lot as MainActivity builds it from the nearby-lot reply. */
	private static MarkerBean bean(String serveId, int feeLevel, String status, int difficulty) {
		MarkerBean b = new MarkerBean();
		b.setId("r" + serveId + feeLevel + status + difficulty);
		b.setName(b.getId());
		b.setServeId(serveId);
		b.setmLatLng(new LatLng(39.9, 116.39));
		b.setFeelLevel(feeLevel);
		b.setStatus(status);
		b.setDifficulty(difficulty);
		b.setFeetText("7元/小时");
		b.setAvailablePlaces(12);
		return b;
	}

	/** The icon MainActivity draws for the lot in the style set at the seek-bar stop, or null when none. */
	private String drawn(int stop, MarkerBean lot) throws Exception {
		main.setBar(main.findViewById(R.id.bar), stop);
		main.cleanMarker();
		main.addMarkerToMap(lot);
		List<Marker> lots = lots(main);
		return lots.isEmpty() ? null : icon(main, lots.get(0));
	}

	@Test
	public void ruleMarkerStyleChosenPerLot() throws Exception {
		openMapWithLots(); // loaded first, so no late reply redraws the lots tried one by one below
		// price level (stop 0): 1 low, 2 mid, 3 high, anything else white
		assertEquals("price icon_postion_price_low", drawn(0, bean("S1", 1, "空", 1)));
		assertEquals("plain icon_postion_price_mid", drawn(0, bean("", 2, "空", 1)));
		assertEquals("plain icon_postion_price_high", drawn(0, bean("null", 3, "空", 1)));
		assertEquals("price icon_postion_white", drawn(0, bean("S1", 0, "空", 1)));
		// status (stop 40): 满 red, 忙 yellow, 空 green, anything else white
		assertEquals("price icon_postion_red", drawn(40, bean("S1", 1, "满", 1)));
		assertEquals("plain icon_postion_yellow", drawn(40, bean("", 1, "忙", 1)));
		assertEquals("price icon_postion_green", drawn(40, bean("S1", 1, "空", 1)));
		assertEquals("plain icon_postion_white", drawn(40, bean("", 1, "", 1)));
		// difficulty (stop 80): 1 easy, 2 normal, 3 hard, anything else white
		assertEquals("plain icon_postion_difficulty_easy", drawn(80, bean("", 1, "空", 1)));
		assertEquals("price icon_postion_difficulty_normal", drawn(80, bean("S1", 1, "空", 2)));
		assertEquals("price icon_postion_difficulty_hard", drawn(80, bean("S1", 1, "空", 3)));
		assertEquals("price icon_postion_white", drawn(80, bean("S1", 1, "空", 0)));
		// bookable only (stop 120): lots with a serveId, always with price and places
		assertEquals("price icon_postion", drawn(120, bean("S1", 3, "满", 3)));
		assertNull(drawn(120, bean("", 1, "空", 1)));
		assertNull(drawn(120, bean("null", 1, "空", 1)));
	}
}
