/*
 * Shows parking lots around the map centre, together with a side menu and a bottom popup for the
 * lot that was tapped. Location fixes from the AMap location manager drive the blue dot and one
 * "me" marker. Each time the camera stops on a new centre, the lots are requested from the server.
 * responseListenerCarParkList turns the reply into mMarkerBeanList, sorts it and asks a second
 * endpoint for booking data by serveId, and that reply fills in fee text and free places before
 * the markers are redrawn. The seek bar sets indexTab, which picks the icon set. EventBus events
 * upload a push token, refresh the login header and recentre the map on a searched address.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrerix.android.qibutingche.adapter.CommonAdapter;
import com.evrerix.android.qibutingche.adapter.ViewHolder;
import com.evrerix.android.qibutingche.bean.MarkerBean;
import com.evrerix.android.qibutingche.bean.MenuBean;
import com.evrerix.android.qibutingche.event.GetuiEvent;
import com.evrerix.android.qibutingche.event.LoginEvent;
import com.evrerix.android.qibutingche.util.ErroUtil;
import com.evrerix.android.qibutingche.util.LogUtil;
import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location source and its own listener for camera, info window, map loaded
 * and marker events, so AMap calls these methods directly once setUpMap and initView have
 * registered it.
 */
public class MainActivity extends BaseActivity implements LocationSource,
        AMapLocationListener,// 定位监听
        View.OnClickListener,// 点击监听
        AMap.OnCameraChangeListener,// 地图监听
        AMap.InfoWindowAdapter,// 信息
        AMap.OnMapLoadedListener,// 地图加载监听
        AMap.OnInfoWindowClickListener,// 弹窗点击
        AMap.OnMarkerClickListener {// 标记点击监听
    /**
     * Null until initView takes it from mapView. Every marker, camera and projection call in this
     * class goes through it, so nothing map-related may run before initView.
     */
    private AMap aMap;
    /**
     * Needs the activity lifecycle forwarded to it (onCreate, onResume, onPause,
     * onSaveInstanceState, onDestroy), which the matching overrides below do.
     */
    private MapView mapView;
    private TextView text_address;// 中心点地址
    private DrawerLayout mDrawerLayout;
    private SeekBar bar;
    private ImageView img_user;// 左侧菜单头像
    private TextView text_login;// 左侧菜单登录

    // 初始化图标
    private ArrayList<Marker> markerList = new ArrayList<Marker>();
    /**
     * The single marker for the user's own position. addMarkerToMapForMoveMarker destroys the old
     * one before adding a new one, and it is kept out of markerList, so cleanMarker never removes
     * it.
     */
    private com.amap.api.maps2d.model.Marker mMarker;
    /**
     * City of the last location fix, handed to the search screen. It stays empty until the first
     * fix arrives.
     */
    private String localcity = "";
    /**
     * Selects the icon set in addMarkerToMap. Only setBar changes it, and it starts at 1 to match
     * thumb_bar_type_1, which initView puts on the bar.
     */
    private int indexTab = 1;
    
    // 初始化左侧菜单
    private ListView list_left_menu;
    /**
     * Opens the drawer through onClick.
     */
    private TextView btn_left_menu;
    /**
     * Filled with six entries in initView. Their order is the position that the item click
     * listener switches on.
     */
    private ArrayList<MenuBean> menuList = new ArrayList<MenuBean>();
    private LinearLayout ll_leftmenu;// 侧滑菜单
    private CommonAdapter<MenuBean> mCommonAdapter;
    /**
     * Becomes true once the camera has been sent to the stored default coordinate, so later
     * location fixes no longer move the camera there.
     */
    private boolean isDisplayDefaultCoordinate = false;// 是否展示出默认经纬度地址

    /**
     * Both start at 0, so the first camera stop sends a request. A stop at exactly the last centre
     * sends none.
     */
    double temp_latitude = 0, temp_longitude = 0;// 上次请求的中心点经纬度

    // 底部弹出菜单
    private PopupWindow menuPopMenu;
    /**
     * The popup controls are looked up once, when showMenu first builds the popup, and are reused
     * for every marker tapped afterwards.
     */
    private TextView btn_daohang_dh, btn_daohang_yuyue;
    private ImageView img_carpark;
    private TextView text_name, text_price, text_price_feetext,
            text_total_places, text_satus;
    /**
     * Content view of the popup. showMenu replaces its click listener on every call, so a tap on
     * it opens the lot tapped last.
     */
    private View view;

    /**
     * Set by activate and cleared by deactivate. onLocationChanged moves the dot and the "me"
     * marker only while it is non-null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Created lazily in activate and destroyed and nulled in deactivate, so each activation gets a
     * fresh manager.
     */
    private LocationManagerProxy mAMapLocationManager;
    /**
     * The marker whose popup is open. The navigation button reads its bean, and it stays null
     * until the first tap on a lot.
     */
    private Marker currentMarker = null;
    /**
     * Lots from the latest list reply. It is cleared and refilled by each list reply, updated in
     * place by the booking reply, and redrawn by setBar without a new request.
     */
    private ArrayList<MarkerBean> mMarkerBeanList = new ArrayList<MarkerBean>();
    /**
     * Written by searchObjectValueFromList with the index of its last match, and -1 until a match
     * occurs.
     */
    int indexOfMarkerList = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView and the field lookups, because the base class supplies
        // mMyApplication.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Paired with removeActivity in onDestroy.
        mMyApplication.addActivity(this);
        // A sticky registration delivers the latest sticky event of each handled type at once. A
        // push id, login or geocode result posted before this activity started still reaches
        // onEventMainThread.
        EventBus.getDefault().registerSticky(this);

        // 初始化
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate before initView calls getMap on it.
        mapView.onCreate(savedInstanceState);
        initView();
    }

    // **********************************Method（事件）********************************//
    public void onEventMainThread(GetuiEvent mGetuiEvent) {/**Id上传*/
    //**************************************************************************************//
    HashMap<String, String> hm = new HashMap<String, String>();
    // Form for registering the device's push token with the server.
    hm.put("key", mMyApplication.http_key);
    // An empty id in the event falls back to the token stored earlier under "getuiToken".
    hm.put("deviceToken", (mGetuiEvent.getId().equals("") ? SharedPreferencesUtil.getString(mMyApplication, "getuiToken"):mGetuiEvent.getId()));
    // A non-empty stored memberId counts as logged in everywhere in this class, so a member id is
    // sent only for a logged-in user.
    if(SharedPreferencesUtil.getString(mMyApplication, "memberId").length() > 0){
    hm.put("memberId", SharedPreferencesUtil.getString(mMyApplication, "memberId"));
    }
    hm.put("deviceId", mMyApplication.getDeviceId_2());// 设备ID
    // The reply handler only logs. Failures go to errorListener, which closes any dialog and shows
    // a message.
    httpRequestForPost(hm, mMyApplication.app_server_getui_token,
    "mMyApplication.app_server_getui_token", responseListenerGetuiToken(),
    errorListener());
    //**************************************************************************************//
    }

    // begin////////////////初始化field///////////////////////////
    public void initView() {
        // 初始化中心点地址
        text_address = (TextView) findViewById(R.id.text_address);
        // A tap on the address opens the search screen for the current city.
        text_address.setOnClickListener(this);

        // 初始化侧滑菜单
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Only onDrawerSlide acts: it dismisses the popup so the popup does not stay over the
        // drawer while the drawer opens.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int arg0) {

            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
                if (menuPopMenu != null) {
                    menuPopMenu.dismiss();
                }
            }

            @Override
            public void onDrawerOpened(View arg0) {

            }

            @Override
            public void onDrawerClosed(View arg0) {

            }
        });

        // 初始化地图控制器对象
        if (aMap == null) {
            // setUpMap and the listener calls below need aMap, so they stay inside this once-only
            // block.
            aMap = mapView.getMap();
            setUpMap();// 设置地图各位属性*
            aMap.setOnMarkerClickListener(this);// 标记点击监听*
            aMap.setOnInfoWindowClickListener(this);// 气泡点击监听*
            aMap.setInfoWindowAdapter(this);// 标记气泡样式设置
        }

        // 初始化seekbar
        bar = (SeekBar) findViewById(R.id.bar);
        // Only the release acts: setBar snaps the thumb to one of four stops and redraws the
        // markers for that mode. Dragging itself changes nothing.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                setBar(bar, bar.getProgress());
                LogUtil.Log("onStopTrackingTouch");
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                LogUtil.Log("onStartTrackingTouch");
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress,
                    boolean fromUser) {
            }
        });
        // 初始化bar样式
        Rect oldbound = bar.getThumb().getBounds();
        // The thumb drawable is replaced, but it stays centred on the old thumb's bounds.
        Drawable d = getResources().getDrawable(
                R.drawable.thumb_bar_type_1);
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        // Centring works like this: with old bounds 0..60 and a drawable 40 px wide, left = (0 +
        // 60 - 40) / 2 = 10, so the new bounds are 10..50. setBar repeats the same arithmetic for
        // each stop.
        int left = (oldbound.left + oldbound.right - width) / 2;
        int top = (oldbound.top + oldbound.bottom - height) / 2;
        Rect newbound = new Rect(left, top, left + width, top + height);
        d.setBounds(newbound);
        // The new thumb is the first-stop picture, which matches the initial indexTab of 1.
        bar.setThumb(d);

        // ///////侧滑菜单///////////////////////////
        ll_leftmenu = (LinearLayout) findViewById(R.id.ll_leftmenu);
        // The menu button and the list sit in the drawer's content, which is ll_leftmenu.
        btn_left_menu = (TextView) findViewById(R.id.btn_left_menu);// 按钮
        list_left_menu = (ListView) findViewById(R.id.list_left_menu);// 菜单
        img_user = (ImageView) findViewById(R.id.img_user);
        img_user.setOnClickListener(this);
        text_login = (TextView) findViewById(R.id.text_login);
        text_login.setOnClickListener(this);

        // 判断是否已经登录
        if (SharedPreferencesUtil.getString(mMyApplication, "memberId").length() > 0) {
            // initLogin loads the avatar and shows the stored phone number in place of the login
            // text.
            initLogin();
        } else {
            text_login.setText(R.string.login);
        }
        // Entries are added in order 0 to 5. Inserting one shifts every case in the click listener
        // below.
        MenuBean menu_1 = new MenuBean();
        menu_1.setIcon(R.drawable.icon_order);
        menu_1.setTitile("订单");
        menuList.add(menu_1);

        MenuBean menu_2 = new MenuBean();
        menu_2.setIcon(R.drawable.icon_account);
        menu_2.setTitile("账户");
        menuList.add(menu_2);

        MenuBean menu_3 = new MenuBean();
        menu_3.setIcon(R.drawable.icon_discount);
        menu_3.setTitile("优惠");
        menuList.add(menu_3);

        MenuBean menu_4 = new MenuBean();
        menu_4.setIcon(R.drawable.icon_share);
        menu_4.setTitile("分享");
        menuList.add(menu_4);

        MenuBean menu_5 = new MenuBean();
        menu_5.setIcon(R.drawable.icon_msg);
        menu_5.setTitile("消息");
        menuList.add(menu_5);

        MenuBean menu_6 = new MenuBean();
        menu_6.setIcon(R.drawable.icon_about);
        menu_6.setTitile("关于");
        menuList.add(menu_6);

        // convert fills each row with the entry's icon and title from layout_menu_item.
        mCommonAdapter = new CommonAdapter<MenuBean>(this, menuList,
                R.layout.layout_menu_item) {
            @Override
            public void convert(ViewHolder helper, MenuBean item) {
                // 设置菜单图标和标题
                //**************************************************************************************//
                helper.setImageResource(R.id.img_icon, item.getIcon());
                helper.setText(R.id.text_title, item.getTitile());
                //**************************************************************************************//
            }
        };
        // The adapter reads menuList, so all six entries must be added before this call.
        list_left_menu.setAdapter(mCommonAdapter);
        // 菜单点击事件（0.订单;1.账户;2.优惠;3.分享;4.消息;5.关于）
        list_left_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Cases 0 to 4 open their screen only for a logged-in user and otherwise open the
                // login screen. Case 5 opens for everyone.
                switch (position) {
                case 0:
                    if (SharedPreferencesUtil.getString(mMyApplication, "memberId")
                            .length() > 0) {
                        // 跳转到活动页面页面
                        Intent toActivityOrderList = new Intent(
                                MainActivity.this, ActivityOrderList.class);
                        startActivity(toActivityOrderList);
                    } else {
                        // 跳转到登陆页面
                        Intent toLogin = new Intent(MainActivity.this,
                                ActivityLogin.class);
                        MainActivity.this.startActivity(toLogin);
                    }
                    break;
                case 1:
                    if (SharedPreferencesUtil.getString(mMyApplication, "memberId")
                            .length() > 0) {
                        // 跳转到活动页面页面
                        Intent toActivityAccount = new Intent(MainActivity.this,
                                ActivityAccount.class);
                        startActivity(toActivityAccount);
                    } else {
                        // 跳转到登陆页面
                        Intent toLogin = new Intent(MainActivity.this,
                                ActivityLogin.class);
                        MainActivity.this.startActivity(toLogin);
                    }
                    break;
                case 2:
                    if (SharedPreferencesUtil.getString(mMyApplication, "memberId")
                            .length() > 0) {
                        // 跳转到活动页面页面
                        Intent toActivityDiscount = new Intent(MainActivity.this,
                                ActivityDiscount.class);
                        startActivity(toActivityDiscount);
                    } else {
                        // 跳转到登陆页面
                        Intent toLogin = new Intent(MainActivity.this,
                                ActivityLogin.class);
                        MainActivity.this.startActivity(toLogin);
                    }
                    break;
                case 3:
                    if (SharedPreferencesUtil.getString(mMyApplication, "memberId")
                            .length() > 0) {
                        // 跳转到活动页面页面
                        Intent toActivityShare = new Intent(MainActivity.this,
                                ActivityShare.class);
                        startActivity(toActivityShare);
                    } else {
                        // 跳转到登陆页面
                        Intent toLogin = new Intent(MainActivity.this,
                                ActivityLogin.class);
                        MainActivity.this.startActivity(toLogin);
                    }
                    break;
                case 4:
                    if (SharedPreferencesUtil.getString(mMyApplication, "memberId")
                            .length() > 0) {
                        // 跳转到活动页面页面
                        Intent toActivityMsg = new Intent(MainActivity.this,
                                ActivityMsg.class);
                        startActivity(toActivityMsg);
                    } else {
                        // 跳转到登陆页面
                        Intent toLogin = new Intent(MainActivity.this,
                                ActivityLogin.class);
                        MainActivity.this.startActivity(toLogin);
                    }
                    break;
                case 5:
                    // 跳转到活动页面页面
                    Intent toActivityAbout = new Intent(MainActivity.this,
                            ActivityAbout.class);
                    // The about screen gets its title and the page address kept in preferences
                    // under "aboutUrl".
                    toActivityAbout.putExtra("title", "关于");
                    toActivityAbout.putExtra("url", SharedPreferencesUtil.getString(mMyApplication, "aboutUrl"));
                    startActivity(toActivityAbout);
                    break;
                }
                // The drawer closes after any choice, the login redirect included.
                mDrawerLayout.closeDrawers();
            }
        });
        // Registered last, after the drawer and the list are ready.
        btn_left_menu.setOnClickListener(this);
    }

    // *********************************Method（无需手动调用）********************************//
    @Override
    public void onClick(View v) {

        // The activity layout, the side menu and the popup button all register this listener, so
        // one switch on the view id serves them all.
        switch (v.getId()) {
        case R.id.img_carpark://
            Intent toActivityAppointment = new Intent(MainActivity.this,
                    ActivityAppointment.class);
            startActivity(toActivityAppointment);
            break;
        case R.id.btn_left_menu:
            mDrawerLayout.openDrawer(ll_leftmenu);
            break;
        case R.id.text_address:
            // The application context is used to start the search screen, with the current city as
            // an extra.
            Intent toActivitySearch = new Intent(getApplicationContext(),
                    ActivitySearch.class);
            toActivitySearch.putExtra("city", localcity);
            startActivity(toActivitySearch);
            break;
        case R.id.img_user:
            // Both the avatar and the login text open the profile when logged in and the login
            // screen otherwise.
            if (SharedPreferencesUtil.getString(mMyApplication, "memberId").length() > 0) {
                Intent to = new Intent(mMyApplication, ActivityPersonInfo.class);
                startActivity(to);
            } else {
                Intent login = new Intent(mMyApplication, ActivityLogin.class);
                startActivity(login);
            }
            break;
        case R.id.text_login:
            if (SharedPreferencesUtil.getString(mMyApplication, "memberId").length() > 0) {
                Intent to = new Intent(mMyApplication, ActivityPersonInfo.class);
                startActivity(to);
            } else {
                Intent login = new Intent(mMyApplication, ActivityLogin.class);
                startActivity(login);
            }
            break;
        case R.id.btn_daohang_dh:// 点击了导航按钮
            // 根据地址获取信息
            MarkerBean mMarkerBean = (MarkerBean) currentMarker.getObject();
            // checkInstallAMapApp only tests whether the navigation app's data directory exists.
            if (checkInstallAMapApp()) {
                Intent toAMap = new Intent();
                toAMap.addCategory("android.intent.category.DEFAULT");
                // The navigation URI carries the lot's latitude and longitude from its bean.
                toAMap.setData(Uri
                        .parse("androidamap://navi?sourceApplication=appname&lat="
                                + mMarkerBean.getmLatLng().latitude
                                + "&lon="
                                + mMarkerBean.getmLatLng().longitude + "&dev=1&style=2"));
                // setPackage sends the intent to that navigation app only.
                toAMap.setPackage("com.autonavi.minimap");
                startActivity(toAMap);
            } else {
                // Without that app, a short toast is all that happens.
                Toast.makeText(mMyApplication, "请先安装高德地图", Toast.LENGTH_SHORT)
                        .show();
            }
            break;
        default:
            break;
        }
    }

    // 设置地图各位属性*****************************
    private void setUpMap() {
        // The dot for the user's own position uses location_marker_my instead of the default icon.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle
                .myLocationIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.location_marker_my));
        aMap.setMyLocationStyle(myLocationStyle);

        // With this activity as location source, AMap calls activate when it needs fixes and
        // deactivate when it stops.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 显示定位按钮（默认）
        aMap.setMyLocationEnabled(true);// 可触发定位并显示当前位置
        // 缩放到默认级别
        int defaultZoom = SharedPreferencesUtil.getInt(mMyApplication, "defaultZoom");
        // The starting zoom is read from preferences under "defaultZoom".
        aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom));

        // The camera listener is registered after the initial zoom move.
        aMap.setOnCameraChangeListener(this);// 地图移动状态监听
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle calls are forwarded to MapView, as it requires.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // deactivate stops updates and destroys the manager. A later activate creates a new one.
        deactivate();// 定位暂停
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets MapView keep its own state across recreation.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyApplication.removeActivity(this);
        // Stops event delivery, which was started by registerSticky in onCreate.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(this);
        // Map resources are released last.
        mapView.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no inflated items shows no options menu content.
        return true;
    }

    // implements（LocationSource, AMapLocationListener）***********************************************
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // ***********************添加当前用户（我）的图标********************/
        if (mListener != null && aLocation != null) {
            // Forwarding the fix to AMap's listener is what moves the built-in location dot.
            mListener.onLocationChanged(aLocation);// 显示系统小蓝点
            // The city is remembered for the search screen, and the fix's address replaces the
            // text in the address bar.
            localcity = aLocation.getCity();
            text_address.setText(aLocation.getAddress());
            // ******************添加当前位置标记点到地图****************************
            MarkerBean mMarkerBean = new MarkerBean();
            // setMe(true) lets onMarkerClick ignore taps on this marker.
            mMarkerBean.setMe(true);// 标志为当前位置
            mMarkerBean.setmLatLng(new LatLng(aLocation.getLatitude(), aLocation
                    .getLongitude()));
            // 添加当前位置标记点到地图(先把标记加载到界面)
            addMarkerToMapForMoveMarker(mMarkerBean);
        }
        // 首次定位后移动到默认坐标
        if (!isDisplayDefaultCoordinate) {
            // The stored value is "lng,lat", longitude first. For example, "10.5,20.25" gives Lng
            // 10.5 and Lat 20.25.
            String defaultCoordinate = SharedPreferencesUtil.getString(
                    mMyApplication, "defaultCoordinate");
            // An empty value or the text "null" leaves the flag false, so the check runs again on
            // every fix until a value is stored.
            if (defaultCoordinate != null && !defaultCoordinate.equals("null")
                    && !defaultCoordinate.equals("")) {
                double Lng = Double.parseDouble(defaultCoordinate.split(",")[0]);
                double Lat = Double.parseDouble(defaultCoordinate.split(",")[1]);
                LatLng mLatLng = new LatLng(Lat, Lng);
                // The move is animated over 1000 ms through changeCamera to zoom 18 with tilt 0
                // and bearing 30. The camera stop then triggers a lot request for that point.
                changeCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition(mLatLng, 18, 0,
                                30)), null);
                // The address is cleared because it described the device fix, not the default
                // point.
                text_address.setText("");
                // Set only here, so the camera jumps to the default point at most once per
                // activity.
                isDisplayDefaultCoordinate = true;
            }
        }

    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is kept even when a manager already exists, so AMap gets fixes through the
        // newest listener.
        mListener = listener;
        if (mAMapLocationManager == null) {
            // Fixes come back through onLocationChanged(AMapLocation), the overload above.
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            // 参数：定位provider、时间间隔、距离间隔（米）、定位监听者
            mAMapLocationManager.requestLocationData(
                    "lbs", -1, 15, this);
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Clearing the listener first makes any fix that still arrives skip the map updates in
        // onLocationChanged.
        mListener = null;
        if (mAMapLocationManager != null) {
            // Updates are removed before the manager is destroyed, and the field is nulled so
            // activate builds a fresh one.
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    // OnCameraChangeListener**************************************************************************
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // 移动图标
        if (mMarker != null) {
            // While the map moves, the "me" marker follows the camera target. It then marks the
            // centre that will be searched, not the device fix.
            mMarker.setPosition(cameraPosition.target);
        }
        // 关闭菜单窗口
        if (menuPopMenu != null && menuPopMenu.isShowing()) {
            // Any camera movement closes the lot popup, because its content may no longer match
            // what is on screen.
            menuPopMenu.dismiss();
        }
        // 刷新地图
        aMap.invalidate();
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // 移动图标
        if (mMarker != null) {
            // The marker is put on the final target before it bounces there.
            mMarker.setPosition(cameraPosition.target);
        }
        // 刷新地图
        aMap.invalidate();
        if (mMarker != null) {
            // jumpPoint drops the marker from 100 px above the target with a bounce.
            jumpPoint(mMarker, mMarker.getPosition());
        }

        LatLng mLatLng = cameraPosition.target;
        // The centre is logged at error level.
        Log.e("CameraPosition", mLatLng.toString());
        // 中心点变化时请求附近的停车场
        if ((temp_latitude != mLatLng.latitude)
                || (temp_longitude != mLatLng.longitude)) {
            // The dialog is closed by the list reply, the booking reply or errorListener.
            showProgressDialog("");
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("key", mMyApplication.http_key);
            // The centre is sent as "lng,lat,radius". A target of latitude 20.25 and longitude
            // 10.5 with radius 500 gives "10.5,20.25,500". Radius and size come from preferences.
            hm.put("center", mLatLng.longitude+","+mLatLng.latitude+","+SharedPreferencesUtil.getInt(mMyApplication, "parkingRadius"));
            // The maximum number of lots is read from preferences as an int and sent as text.
            hm.put("size", SharedPreferencesUtil.getInt(mMyApplication, "parkingSize")+"");
            hm.put("type", "status");// 图标类型
            // The reply is handled by responseListenerCarParkList.
            httpRequestForPost(hm, mMyApplication.app_server, "httpRequestForPostJson",
                    responseListenerCarParkList(), errorListener());
        }
        // The last centre is stored whether or not a request was sent, so the next stop is
        // compared with this one.
        temp_latitude = mLatLng.latitude;
        temp_longitude = mLatLng.longitude;
    }

    // +++++++++++++++Method（initMarker+Marker:getInfoContents,getInfoWindow,onMapLoaded,onInfoWindowClick,onMarkerClick）***************************************************
    // 添加点标签到地图
    @SuppressWarnings("deprecation")
    public void addMarkerToMap(MarkerBean mMarkerBean) {
        // Builds and adds one lot marker. Its icon depends on indexTab and on whether the lot has
        // a serveId.
        MarkerOptions mMarkerOptions = new MarkerOptions();
        // Markers are draggable, but no drag listener is registered here.
        mMarkerOptions.draggable(true);
        mMarkerOptions.position(mMarkerBean.getmLatLng());

        // 根据不同的情况显示不同的图标（1.价格；2.状态；3.难度；4.可预约）
        if (indexTab == 1) {
            // In mode 1, feeLevel 1, 2 and 3 pick the low, mid and high price icons, and any other
            // value gets the white icon.
            if (mMarkerBean.getFeelLevel() == 1) {
                // A lot counts as bookable when its serveId is non-null, non-empty and not the
                // text "null". Bookable lots get the composed bitmap with fee text and free
                // places, and the others get the plain icon.
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_price_low, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_price_low)));// 根据类型设置图标
                }
            } else if (mMarkerBean.getFeelLevel() == 2) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_price_mid, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_price_mid)));// 根据类型设置图标
                }
            } else if (mMarkerBean.getFeelLevel() == 3) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_price_high, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_price_high)));// 根据类型设置图标
                }
            } else {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_white, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_white)));// 根据类型设置图标
                }
            }
        } else if (indexTab == 2) {
            // In mode 2, the status text picks red, yellow or green. Any other status, or an empty
            // one, gets white.
            if (mMarkerBean.getStatus().equals("满")) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_red, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_red)));// 根据类型设置图标
                }
            } else if (mMarkerBean.getStatus().equals("忙")) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_yellow, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_yellow)));// 根据类型设置图标
                }
            } else if (mMarkerBean.getStatus().equals("空")) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_green, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_green)));// 根据类型设置图标
                }
            } else {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_white, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_white)));// 根据类型设置图标
                }
            }
        } else if (indexTab == 3) {
            // In mode 3, difficulty 3, 2 and 1 pick the hard, normal and easy icons, and any other
            // value, including 0 from a missing field, gets white.
            if (mMarkerBean.getDifficulty() == 3) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_difficulty_hard, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_difficulty_hard)));// 根据类型设置图标
                }
            } else if (mMarkerBean.getDifficulty() == 2) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_difficulty_normal, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_difficulty_normal)));// 根据类型设置图标
                }
            } else if (mMarkerBean.getDifficulty() == 1) {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_difficulty_easy, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_difficulty_easy)));// 根据类型设置图标
                }
            } else {
                if (mMarkerBean.getServeId() != null & !mMarkerBean.getServeId().equals("") & !mMarkerBean.getServeId().equals("null")) {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_white, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
                } else {
                    mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion_white)));// 根据类型设置图标
                }
            }
        } else if (indexTab == 4) {
            // In mode 4, every lot gets the generic pin composed with its fee text and free
            // places.
            mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(getBitMap(R.drawable.icon_postion, mMarkerBean.getFeetText(), mMarkerBean.getAvailablePlaces())));// 根据类型设置图标
        }

        // Mode 4 adds only bookable lots and skips the rest. Every other mode adds all lots.
        if (indexTab == 4) {
            if ((mMarkerBean.getServeId() != null) & (!mMarkerBean.getServeId().equals("")) & (!mMarkerBean.getServeId().equals("null"))) {
                // 添加点标记到地图
                Marker marker = aMap.addMarker(mMarkerOptions);
                // The bean is attached so that click handling, the info window and the popup can
                // read the lot back from the marker.
                marker.setObject(mMarkerBean);
                // markerList collects the markers so that cleanMarker can remove them before the
                // next redraw.
                markerList.add(marker);
            }
        } else {
            // 添加点标记到地图
            Marker marker = aMap.addMarker(mMarkerOptions);
            marker.setObject(mMarkerBean);
            markerList.add(marker);
        }

        // The map is refreshed after each marker is added.
        aMap.invalidate();// 刷新
    }

    // 添加当前用户点标签到地图
    public void addMarkerToMapForMoveMarker(MarkerBean mMarkerBean) {
        // Builds the "me" marker at the given position.
        MarkerOptions mMarkerOptions = new MarkerOptions();
        mMarkerOptions.draggable(true);
        mMarkerOptions.position(mMarkerBean.getmLatLng());
        // Uses the azure default pin instead of a bitmap, so it looks different from the lot
        // icons.
        mMarkerOptions.icon(BitmapDescriptorFactory
                .defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        // 添加点标记到地图
        if (mMarker != null) {
            // The previous marker is destroyed, so at most one "me" marker exists.
            mMarker.destroy();// 去掉上次的位置标记
        }
        // mMarker must point to the new marker, because the camera callbacks move it.
        mMarker = aMap.addMarker(mMarkerOptions);

        // The bean carries isMe true, which onMarkerClick checks.
        mMarker.setObject(mMarkerBean);
    }

    // 添加点标签列表到地图
    public void addMarkersToMap(ArrayList<MarkerBean> mMarkerBeanList) {
        // A null or empty list adds nothing and leaves the map as cleanMarker left it.
        if (mMarkerBeanList != null && mMarkerBeanList.size() > 0) {
            for (MarkerBean mMarkerBean : mMarkerBeanList) {
                // Each bean is drawn in list order. After the serveId sort, bookable lots come
                // last and are drawn on top.
                addMarkerToMap(mMarkerBean);
            }
        } else {
            return;
        }
    }

    /**
     * 标记跳动动画
     */
    public void jumpPoint(final Marker marker, final LatLng mLatLng) {
        // The Handler is created on the calling thread, and every animation frame is posted to it.
        // The callers here run on the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = aMap.getProjection();
        // The starting point is 100 screen pixels above the target, turned back into a LatLng. The
        // drop height is therefore the same on screen at any zoom.
        Point startPoint = proj.toScreenLocation(mLatLng);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        // The whole bounce takes 1500 ms.
        final long duration = 1500;

        // The bounce comes from BounceInterpolator, which overshoots and settles on 1 at the end
        // of its input.
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t comes from the elapsed share of the duration. After 750 ms the input is 0.5.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                // A linear blend between the two points: t = 0 is the starting point above, and t
                // = 1 is the target.
                double lng = t * mLatLng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * mLatLng.latitude + (1 - t)
                        * startLatLng.latitude;
                // Each frame sets the new position and refreshes the map.
                marker.setPosition(new LatLng(lat, lng));
                aMap.invalidate();// 刷新地图
                // A new frame is posted every 16 ms until the interpolated value reaches 1, at the
                // end of the 1500 ms.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });

    }

    @Override
    public View getInfoContents(Marker marker) {
        // Both info window callbacks inflate layout_mark_info and fill it the same way through
        // render.
        View infoWindow = getLayoutInflater().inflate(R.layout.layout_mark_info,
                null);
        render(marker, infoWindow);
        // 返回视图资源
        return infoWindow;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returns a full custom window built the same way as getInfoContents.
        View infoWindow = getLayoutInflater().inflate(R.layout.layout_mark_info,
                null);
        render(marker, infoWindow);
        // 返回视图资源
        return infoWindow;
    }

    // 自定义infoWindow窗口
    public void render(Marker marker, View view) {
        // The bean attached in addMarkerToMap supplies the text.
        MarkerBean mMarkerBean = (MarkerBean) marker.getObject();
        TextView tv = ((TextView) view.findViewById(R.id.text_price));// （价格）
        // The price field holds the lot's "feeText" from the list reply.
        tv.setText(mMarkerBean.getPrice());
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onInfoWindowClick(Marker arg0) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The marker id is logged for each tap.
        LogUtil.Log("markerId:" + marker.getId());
        // The location marker is no lot, so a tap on it opens no popup.
        if (((MarkerBean) marker.getObject()).isMe()) {
            return true;
        }
        currentMarker = null;
        // The tapped marker is kept for the navigation button in the popup.
        currentMarker = marker;
        showMenu(marker);
        // Returning true marks the tap as handled, so the popup replaces AMap's own reaction to a
        // marker tap.
        return true;
    }

    // 偏移动画
    private void changeCamera(CameraUpdate update, AMap.CancelableCallback callback) {
        // Every animated camera move in this class takes 1000 ms.
        aMap.animateCamera(update, 1000, callback);
    }

    // 生成带价格和车位数的标记图标
    public Bitmap getBitMap(int drawable, String text, int num) {
        // Composes the icon for a bookable lot. The window background goes at the top, the pin
        // drawable is centred under it, a circle image sits at each side, and fee and place text
        // are written on top.
        Bitmap circle = BitmapFactory.decodeResource(getResources(),
                R.drawable.yuan).copy(Bitmap.Config.ARGB_8888, true);
        // The circle image is decoded, copied to a mutable ARGB_8888 bitmap and copied again at
        // full size. The other two images go through the same steps.
        circle = Bitmap.createBitmap(circle, 0, 0, circle.getWidth(),
                circle.getHeight());

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawable)
                .copy(Bitmap.Config.ARGB_8888, true);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        
        Bitmap bitmap_window = BitmapFactory.decodeResource(getResources(),
                R.drawable.mark_info_bg).copy(Bitmap.Config.ARGB_8888, true);
        bitmap_window = Bitmap.createBitmap(bitmap_window, 0, 0, bitmap_window.getWidth(),
                bitmap_window.getHeight());

        // 创建一个bitmap
        Bitmap bitmap_window_new = Bitmap.createBitmap(
                bitmap_window.getWidth(),
                bitmap_window.getHeight() + bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // 创建一个和bitmap关联的画布
        Canvas canvas = new Canvas(bitmap_window_new);

        TextPaint textPaint = new TextPaint();

        // 画圆形
        canvas.drawBitmap(circle, 1, 1, textPaint);
        // The circles are drawn before the window, so the window covers them. They are drawn again
        // later on top of it.
        canvas.drawBitmap(circle, bitmap_window.getWidth()
                - circle.getWidth() -1, 1, textPaint);
        // 画窗口
        canvas.drawBitmap(bitmap_window, 0, 0, textPaint);
        // 画图标
        canvas.drawBitmap(bitmap, bitmap_window.getWidth() / 2
                - bitmap.getWidth() / 2, bitmap_window.getHeight(), textPaint);

        // 设置参数
        textPaint.setTextSize(35); // 设置字体大小
        // Size 35 and white apply only to the drawText calls below, because all the bitmaps above
        // are already drawn.
        textPaint.setColor(Color.WHITE);// 设置颜色

        // Null fee text means the booking reply has not filled this lot in yet, so placeholder
        // text is drawn instead of a price.
        if (text != null) {
            // 画价格
            String price_temp;
            // Only the part before the first "/" is shown, so "5/h" shows "5". Without a "/", or
            // with "/" as the first character, the free label is drawn.
            if (text.indexOf("/") > 0) {
            	price_temp = text.substring(0, text.indexOf("/"));
			}else{
				price_temp = "免费";
			}
            // The price starts 50 px to the right of one circle's width, at half the background's
            // height.
            canvas.drawText(price_temp, circle.getWidth() + 50,
                    bitmap_window.getHeight() / 2, textPaint);// 根据实际情况计算
        } else {
            // 画正在刷新
            canvas.drawText("正在刷新", circle.getWidth() + 4,
                    bitmap_window.getHeight() / 2, textPaint);// 根据实际情况计算
        }

        // 画圆形
        canvas.drawBitmap(circle, 10,
                (bitmap_window.getHeight() - 20 - circle.getHeight()) / 2,
                textPaint);
        // 画圆形
        canvas.drawBitmap(circle, bitmap_window.getWidth()
                - circle.getWidth() - 10,
                (bitmap_window.getHeight() - 20 - circle.getHeight()) / 2,
                textPaint);

        // 画剩余车位数
        canvas.drawText(num + "", num > 9 ? circle.getWidth() / 2 - 8
                : circle.getWidth() / 2, bitmap_window.getHeight() / 2,
                textPaint);
        // 画大约
        canvas.drawText("约", bitmap_window.getWidth()
                - circle.getWidth() + 9,
                bitmap_window.getHeight() / 2, textPaint);

        // When the result is returned, the free-place count is drawn near the left side, 8 px
        // further left when it is above 9 so that two digits fit, and the right-hand word is drawn
        // near the right edge.
        return bitmap_window_new;

    }

    public Bitmap getBitMap(int drawable) {
        // The plain icon for a lot without a serveId, decoded and copied into a mutable ARGB_8888
        // bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawable)
                .copy(Bitmap.Config.ARGB_8888, true);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        return bitmap;
    }

    // 清除数据点+++++++++++++++++++
    public void cleanMarker() {
        // Only the lot markers are destroyed. The "me" marker is not in this list and stays on the
        // map.
        for (Marker marker : markerList) {
            marker.destroy();
        }
        // The list is cleared so that the destroyed markers are not destroyed again next time.
        markerList.clear();
    }

    // 滑动状态栏

    public void setBar(SeekBar bar, int position) {
        // Snaps the released position to a stop. 0 to 19 gives mode 1 at 0, 20 to 59 gives mode 2
        // at 40, 60 to 99 gives mode 3 at 80, and 100 to 120 gives mode 4 at 120. Releasing at 55
        // therefore snaps to 40 and mode 2.
        if (position >= 0 & position < 20) {
            indexTab = 1;
            // Setting the progress here moves the thumb to the stop. The touch listener reacts
            // only when tracking stops, so this call does not run setBar again.
            bar.setProgress(0);

            // 初始化
            Rect oldbound = bar.getThumb().getBounds();
            Drawable d = getResources().getDrawable(R.drawable.thumb_bar_type_1);
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            int left = (oldbound.left + oldbound.right - width) / 2;
            int top = (oldbound.top + oldbound.bottom - height) / 2;
            Rect newbound = new Rect(left, top, left + width, top + height);
            d.setBounds(newbound);
            // The thumb picture changes with the stop, centred on the old bounds as in initView.
            bar.setThumb(d);
        } else if (position >= 20 & position < 60) {
            indexTab = 2;
            bar.setProgress(40);

            // 初始化
            Rect oldbound = bar.getThumb().getBounds();
            Drawable d = getResources().getDrawable(R.drawable.thumb_bar_type_3);
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            int left = (oldbound.left + oldbound.right - width) / 2;
            int top = (oldbound.top + oldbound.bottom - height) / 2;
            Rect newbound = new Rect(left, top, left + width, top + height);
            d.setBounds(newbound);
            bar.setThumb(d);
        } else if (position >= 60 & position < 100) {
            indexTab = 3;
            bar.setProgress(80);

            // 初始化
            Rect oldbound = bar.getThumb().getBounds();
            Drawable d = getResources().getDrawable(R.drawable.thumb_bar_type_2);
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            int left = (oldbound.left + oldbound.right - width) / 2;
            int top = (oldbound.top + oldbound.bottom - height) / 2;
            Rect newbound = new Rect(left, top, left + width, top + height);
            d.setBounds(newbound);
            bar.setThumb(d);
        } else if (position >= 100 & position <= 120) {
            indexTab = 4;
            bar.setProgress(120);

            // 初始化
            Rect oldbound = bar.getThumb().getBounds();
            Drawable d = getResources().getDrawable(R.drawable.thumb_bar_type_4);
            int width = d.getIntrinsicWidth();
            int height = d.getIntrinsicHeight();
            int left = (oldbound.left + oldbound.right - width) / 2;
            int top = (oldbound.top + oldbound.bottom - height) / 2;
            Rect newbound = new Rect(left, top, left + width, top + height);
            d.setBounds(newbound);
            bar.setThumb(d);
        }

        // 刷新标记
         cleanMarker();
         // The cached lots are redrawn with the new icon set, and no request is sent. A release
         // outside 0 to 120 still redraws them in the old mode.
         addMarkersToMap(mMarkerBeanList);
    }

       // 显示停车场信息弹窗
       public void showMenu(Marker marker) {
       // final, because the click listeners created below capture the bean.
       final MarkerBean mMarkerBean = (MarkerBean) marker.getObject();
       // The popup and its controls are built on the first tap only and reused for every later
       // lot.
       if (menuPopMenu == null) {
       view = View.inflate(this, R.layout.layout_bottom_tab_popwindow, null);
       // 控件初始化
       text_name = (TextView) view.findViewById(R.id.text_name);//（停车场名称）
       text_price = (TextView) view.findViewById(R.id.text_price);//（停车场标准价格）
       text_price_feetext = (TextView) view.findViewById(R.id.text_price_feetext);//（停车场优惠价格）
       text_total_places = (TextView) view.findViewById(R.id.text_total_places);//（停车场车位数）
       text_satus = (TextView) view.findViewById(R.id.text_satus);//（状态）
       img_carpark = (ImageView) view.findViewById(R.id.img_carpark);//（停车场图片）
       btn_daohang_dh = (TextView) view.findViewById(R.id.btn_daohang_dh);// （导航）
       // The navigation button goes through onClick, which reads currentMarker. The booking button
       // gets no listener here and is only enabled or disabled.
       btn_daohang_dh.setOnClickListener(this);
       btn_daohang_yuyue = (TextView) view.findViewById(R.id.btn_daohang_yuyue);// （预约）
        
       //气泡窗口
       menuPopMenu = new PopupWindow(this);
       menuPopMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
       menuPopMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
       // With no background, not focusable and no outside touch, the map stays usable while the
       // popup is open. Camera moves and the drawer slide dismiss it.
       menuPopMenu.setBackgroundDrawable(null);
       menuPopMenu.setFocusable(false);
       menuPopMenu.setOutsideTouchable(false);
       menuPopMenu.setContentView(view);
       }
       
       if(!menuPopMenu.isShowing()){
       // The popup is shown at the bottom of the window, with the bar as the anchor view. If it is
       // already open, only its fields are refilled.
       menuPopMenu.showAtLocation(bar, Gravity.BOTTOM, 0, 0);
       menuPopMenu.update();
       }
       
       // The thumbnail address is built from the lot's id and photo name, and the view is tagged
       // with it before the cache loads it.
       String img_url = mMyApplication.app_img_server+"?key="+mMyApplication.img_key+"&type=photo&id=" + mMarkerBean.getId() + "&file=" + mMarkerBean.getPhoto() + "&thumbnail=1";
       img_carpark.setTag(img_url);
       LogUtil.Log("img_url" + img_url);
       MyApplication.IMAGE_CACHE.get(img_url, img_carpark);
       text_name.setText(mMarkerBean.getName());
       text_price.setText("标准价：" + mMarkerBean.getPrice());
       text_satus.setText("状态：" + mMarkerBean.getStatus());
       // The same bookable test as in addMarkerToMap. Bookable lots show total and free places,
       // the discount price and an enabled booking button.
       if ((mMarkerBean.getServeId() != null)&&(mMarkerBean.getServeId().length() > 0)&&(!mMarkerBean.getServeId().equals("null"))) {
       text_total_places.setText("车位数：" + mMarkerBean.getTotalPlaces()+" | " + mMarkerBean.getAvailablePlaces());
       text_total_places.setEnabled(true);
       btn_daohang_yuyue.setEnabled(true);
       text_price_feetext.setText("优惠价：" + mMarkerBean.getFeetText());
       text_price_feetext.setEnabled(true);
       // A tap on the popup opens the lot details with the bean and free places, and stores the
       // lot's position on the application.
       view.setOnClickListener(new View.OnClickListener() {
        
       @Override
       public void onClick(View arg0) {
       Intent toActivityCarParkInfo = new Intent(MainActivity.this, ActivityCarParkInfo.class);
       toActivityCarParkInfo.putExtra("markerBean", mMarkerBean);
       toActivityCarParkInfo.putExtra("availablePlaces",
       mMarkerBean.getAvailablePlaces());// 传入剩余车位数
       MainActivity.this.startActivity(toActivityCarParkInfo);
       mMyApplication.LatLng_last = mMarkerBean.getmLatLng();
       }
       });
       
       } else {
       // Non-bookable lots show only the total, "none" as discount and a disabled booking button,
       // and a tap opens the details screen for lots without a serveId.
       text_total_places.setText("车位数：" + mMarkerBean.getTotalPlaces());
       text_total_places.setEnabled(true);
       btn_daohang_yuyue.setEnabled(false);
       text_price_feetext.setText("优惠价：无");
       text_price_feetext.setEnabled(false);
       view.setOnClickListener(new View.OnClickListener() {
        
       @Override
       public void onClick(View arg0) {
       Intent toActivityCarParkInfo = new Intent(MainActivity.this, ActivityCarParkInfoNoServeId.class);
       toActivityCarParkInfo.putExtra("markerBean", mMarkerBean);
       MainActivity.this.startActivity(toActivityCarParkInfo);
       }
       });
       }
       }

    public Response.Listener<String> responseListenerCarParkList() {
    return new Response.Listener<String>() {
    @Override
    public void onResponse(String response) {
    try {
    //**************************************************************************************//
    if ((response != null) & (!response.equals("")) & (!response.equals("[]"))) {
    LogUtil.Log(response);
    closeDialog();
    // 数据处理
    JSONArray result = new JSONArray(response);
    cleanMarker();//删除标签
    // The list is cleared together with the markers, so neither lots from an old centre nor
    // booking data for them remain.
    mMarkerBeanList.clear();//删除数据
    LogUtil.Log("停车场个数："+result.length());
    for (int i = 0; i < result.length(); i++) {
    // 封装对象
    JSONObject mJSONObject = result.optJSONObject(i);
    String LatLngs = mJSONObject.optString("coordinateAmap");
    // "coordinateAmap" is "lng,lat", longitude first. A lot without such a pair has no place on the map.
    if (LatLngs.split(",").length < 2) {
    continue;
    }
    // A part that is not a number throws NumberFormatException, which the JSONException catch
    // below does not handle.
    double Lng = Double.parseDouble(LatLngs.split(",")[0]);
    double Lat = Double.parseDouble(LatLngs.split(",")[1]);
    // 设置数据
    MarkerBean mMarkerBean = new MarkerBean();
    mMarkerBean.setId(mJSONObject.optString("id"));
    // Android's optString returns the text "null" for a JSON null, which is why every bookable
    // test also rejects that string.
    mMarkerBean.setServeId(mJSONObject.optString("serveId"));
    mMarkerBean.setmLatLng(new LatLng(Lat, Lng));
    mMarkerBean.setPrice(mJSONObject.optString("feeText"));
    mMarkerBean.setName(mJSONObject.optString("name"));
    mMarkerBean.setPhoto(mJSONObject.optString("photo"));
    // optInt gives 0 for a missing or non-numeric field, and 0 falls into the default icon
    // branches.
    mMarkerBean.setTotalPlaces(mJSONObject.optInt("totalPlaces"));
    mMarkerBean.setRoad_entrance(mJSONObject.optString("mainRoad"));
    mMarkerBean.setParking_time(mJSONObject.optString("parking_time"));
    mMarkerBean.setAddress(mJSONObject.optString("address"));
    mMarkerBean.setDifficulty(mJSONObject.optInt("difficulty"));
    mMarkerBean.setStatus(mJSONObject.optString("status"));
    mMarkerBean.setRecommendation(mJSONObject.optInt("recommendation"));
    mMarkerBean.setFeelLevel(mJSONObject.optInt("feeLevel"));
    mMarkerBean.setFeelLevelEx(mJSONObject.optInt("feeLevelEx"));
    // 添加到列表
    mMarkerBeanList.add(mMarkerBean);
    }
    
    if (mMarkerBeanList.size() > 1) {
    // Non-bookable lots sort first. Collections.sort is stable, so each group keeps the server's
    // order.
    Collections.sort(mMarkerBeanList, new SortByServeId());
    }
    
    // 加载当前停车场预约信息******************************
    HashMap<String, String> hm = new HashMap<String, String>();
    hm.put("key", mMyApplication.http_key);
    // Ids are appended as query parameters, for example "?id=7&id=9&" for serveIds 7 and 9.
    StringBuffer sb = new StringBuffer(mMyApplication.app_server_yuyue_price+"?");
    for (MarkerBean m : mMarkerBeanList) {
    if( (m.getServeId() != null)&(!m.getServeId().equals(""))&(!m.getServeId().equals("null")) ){
    sb.append("id="+m.getServeId()+"&");
    }
    }
    // A request is sent only when at least one id follows the "?". It then ends with an empty id
    // and the key, as in "?id=7&id=9&id=&key=K".
    if (sb.length() > (mMyApplication.app_server_yuyue_price.length() + 1)) {
    sb.append("id="+"&");
    sb.append("key="+mMyApplication.http_key);
    // The parameter map is null, so everything travels in the URL. The markers below are drawn at
    // once, and the booking reply draws them again.
    httpRequestForPost(null, sb.toString(),
    "app_server_yuyue_price", responseListenerCarParkInfoList(), errorListener());
    }
    
    // 添加标记到地图
    addMarkersToMap(mMarkerBeanList);
    } else {
    closeDialog();
    }
    } catch (JSONException e) {
    e.printStackTrace();
    // On a parse failure the dialog stays open and an error message is shown.
    showMsgErro("查询失败");
    }
    }
    };
    }

    public Response.Listener<String> responseListenerCarParkInfoList() {
    return new Response.Listener<String>() {
    @Override
    public void onResponse(String response) {
    // Booking data arrives after the list, keyed by serveId.
    LogUtil.Log("停车场预约信息 : " + response);
    // The dialog is closed before parsing, so it closes even when the reply is empty or broken.
    closeDialog();
    try {
    if ((response != null) & (!response.equals("")) & (!response.equals("[]"))) {
    // 数据处理
    JSONArray result = new JSONArray(response);
    // Each entry is matched to a lot through its serveId.
    for (int i = 0; i < result.length(); i++) {
    // 封装对象
    JSONObject mJSONObject = result.optJSONObject(i);
    String idTemp = mJSONObject.optString("id");
    // An id with no match, e.g. a lot of a list replaced since, gives -1 and is skipped.
    int index = searchObjectValueFromList(mMarkerBeanList, idTemp);// 查找当前id在集合的索引
    if (index < 0) {
    continue;
    }
    // The bean is updated in place, so the popup and icons read these values from the same
    // objects.
    mMarkerBeanList.get(index).setFeetText(mJSONObject.optString("feeText"));
    mMarkerBeanList.get(index).setAvailablePlaces(mJSONObject.optInt("availablePlaces"));
    mMarkerBeanList.get(index).setOpenTime(mJSONObject.optString("openTime"));
    mMarkerBeanList.get(index).setCloseTime(mJSONObject.optString("closeTime"));
    }
    // A full redraw replaces the placeholder icons with ones that show fee text and free places.
    cleanMarker();// 删除标签
    addMarkersToMap(mMarkerBeanList);// 添加标记到地图
    } else {
    closeDialog();
    }
    //**************************************************************************************//
    } catch (JSONException e) {
    // A parse failure is only printed, and the markers keep their earlier icons.
    e.printStackTrace();
    }
    }
    };
    }
    
    public Response.Listener<String> responseListenerGetuiToken() {
    return new Response.Listener<String>() {
    @Override
    public void onResponse(String response) {
    // A non-empty reply is only logged. An empty one closes the dialog.
    if ((response != null) & (!response.equals("")) & (!response.equals("[]"))) {
    LogUtil.Log(response);
    } else {
    closeDialog();
    }
    }
    };
    }
    
    @Override
    protected Response.ErrorListener errorListener() {
    return new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
    closeDialog();
    if (error.networkResponse != null) {
    showMsgErro(ErroUtil.Log(error.networkResponse));
    } else {
    showMsgErro("未知错误");
    }
    }
    };
    }
    
    // *************************辅助方法******************************

    public int searchObjectValueFromList(
    ArrayList<MarkerBean> mMarkerBeanList, String value) {
    // A linear scan that returns the first lot whose serveId equals value, or -1.
    int index = -1;
    for (int i = 0; i < mMarkerBeanList.size(); i++) {
    if (mMarkerBeanList.get(i).getServeId().equals(value)) {
    index = i;
    // The match is also kept in indexOfMarkerList.
    indexOfMarkerList = i;
    break;
    }
    }
    return index;
    }
    // 检查是否安装有高德地图
    public boolean checkInstallAMapApp() {
    // The app counts as installed when its data directory exists.
    File file = new File("/data/data/com.autonavi.minimap");
    if (!file.exists()) {
    return false;
    }
    return true;
    }
    
    // 排序
    class SortByServeId implements Comparator {
    @Override
    public int compare(Object object1, Object object2) {
    // A raw Comparator, so the elements are cast to MarkerBean.
    MarkerBean s1 = (MarkerBean) object1;
    MarkerBean s2 = (MarkerBean) object2;
    //**************************************************************************************//
    // Lots without a serveId come first, so the bookable ones are drawn over them.
    return Boolean.compare((s1.getServeId() != null) & (!s1.getServeId().equals(""))
    & (!s1.getServeId().equals("null")), (s2.getServeId() != null) & (!s2.getServeId().equals(""))
    & (!s2.getServeId().equals("null")));
    //**************************************************************************************//
    }
    }
    
    // 处理事件******
    public void onEventMainThread(LoginEvent  mLoginEvent) {/**登录，完善信息修改*/
    // After a login or profile edit, the avatar and phone number are reloaded from preferences.
    initLogin();
    }
    
    // 初始化头像+手机号
    public void initLogin() {
    // The avatar address is built from the key, the stored memberId and the stored icon name.
    String img_url = mMyApplication.app_server_icon + "?key="+ mMyApplication.http_key +"&id="
    + SharedPreferencesUtil.getString(mMyApplication, "memberId") + "&icon="
    + SharedPreferencesUtil.getString(mMyApplication, "icon");
    img_user.setTag(img_url);
    // The cached entry for this address is removed before it is requested again for img_user.
    MyApplication.IMAGE_CACHE.remove(img_url);
    MyApplication.IMAGE_CACHE.get(img_url, img_user);
    // After login, the stored phone number takes the place of the login text.
    text_login.setText(SharedPreferencesUtil.getString(mMyApplication, "tel"));
    }
    
    public void onEventMainThread(GeocodeAddress mGeocodeAddress) {
    // The searched address is shown, and the camera animates there at zoom 18. When it stops,
    // onCameraChangeFinish requests the lots around it.
    text_address.setText(mGeocodeAddress.getFormatAddress());
    changeCamera(
    CameraUpdateFactory.newCameraPosition(new CameraPosition(
    new LatLng(mGeocodeAddress.getLatLonPoint().getLatitude(),
    mGeocodeAddress.getLatLonPoint()
    .getLongitude()), 18, 0, 30)), null);
    }
}
