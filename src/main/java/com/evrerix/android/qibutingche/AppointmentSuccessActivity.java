/*
 * Shows a booking code both as text and as a QR image sized to the screen width, with back and
 * navigation buttons. The code arrives as the "qrcode" intent extra and is read before initView,
 * whose views the later steps need. The navigation button hands the application's last stored
 * coordinates to an external map app by package name, or shows a toast when that app's data
 * directory is absent.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerix.android.qibutingche.qrcode.QRCodeUtil;

import java.io.File;

public class AppointmentSuccessActivity extends BaseActivity implements View.OnClickListener {
    private TextView btn_back;
    private ImageView iv_qrcode;
    private TextView text_qrcode;
    private TextView btn_navigation;
    /**
     * Starts at 600 and is replaced by the display width once a code is present; in this class
     * only the layout params use it.
     */
    int width = 600;// 二维码图片大小
    String qrcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application object; onDestroy removes it again, so the
        // two calls must stay paired.
        mMyApplication.addActivity(this);
        setContentView(R.layout.activity_appintment_success);
        qrcode = getIntent().getStringExtra("qrcode");
        initView();
        text_qrcode.setText(qrcode);
        // With no extra, the text view is set to null, no QR image is drawn, and the image view
        // keeps the size from the layout file.
        if (qrcode == null)
            return;
        // 将编码的二维码图片显示出来
        QRCodeUtil code = new QRCodeUtil();
        code.createQRImage(qrcode, iv_qrcode);

        WindowManager wm = getWindowManager();
	    width = wm.getDefaultDisplay().getWidth();
	    // On a display 1080 pixels wide, the image view becomes 1080 × 1080.
	    RelativeLayout.LayoutParams lp = 
				new RelativeLayout.LayoutParams(width,width); //二维码宽高设为屏幕宽度
	    	iv_qrcode.setLayoutParams(lp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyApplication.removeActivity(this);
    }

    public void initView() {
        btn_back = (TextView) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.appintment_success);
        iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
        text_qrcode = (TextView) findViewById(R.id.text_qrcode);
        btn_navigation = (TextView) this.findViewById(R.id.btn_navigation);
        btn_navigation.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_navigation:    
    		if(checkInstallAMapApp()){
		    Intent toAMap = new Intent();
		    toAMap.addCategory(Intent.CATEGORY_DEFAULT);
			// The coordinates come from the application's LatLng_last field, and setPackage sends
			// the intent to that one app only.
			toAMap.setData(Uri.parse("androidamap://navi?sourceApplication=appname"
			+"&lat="+mMyApplication.LatLng_last.latitude+"&lon="+mMyApplication.LatLng_last.longitude
			+"&dev=1&style=2"));
			toAMap.setPackage("com.autonavi.minimap");
			startActivity(toAMap);
    		}else{
    			Toast.makeText(mMyApplication, "请先安装高德地图", Toast.LENGTH_SHORT).show();
    		}
                break;
            case R.id.btn_back:
                finish();
                break;

            default:
                break;
        }
    }


    /**
     * Returns true only when that package's data directory exists on the device filesystem.
     */
    public boolean checkInstallAMapApp() {
       File file = new File("/data/data/com.autonavi.minimap");
       return file.exists();
}
}
