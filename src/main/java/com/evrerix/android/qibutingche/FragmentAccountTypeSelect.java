/*
 * Shows a choice of account kinds as four tappable rows and routes a tap to the next step.
 * onCreateView inflates the layout and hands it to initView, which looks up the rows and registers
 * this fragment as their shared click listener; onClick then dispatches on the tapped view's id.
 */
package com.evrerix.android.qibutingche;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrerix.android.qibutingche.fragment.BaseFragment;

public class FragmentAccountTypeSelect extends BaseFragment implements View.OnClickListener {
    private LinearLayout ll_account_xyk;
    private LinearLayout ll_account_yl;
    private LinearLayout ll_account_alipay;
    private LinearLayout ll_account_wechat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_account_type_select, container, false);
        initView(ll);
        return ll;
    }

    public void initView(View v) {
        ll_account_xyk=(LinearLayout) v.findViewById(R.id.ll_account_xyk);
        ll_account_yl=(LinearLayout) v.findViewById(R.id.ll_account_yl);
        ll_account_alipay=(LinearLayout) v.findViewById(R.id.ll_account_alipay);
        ll_account_wechat=(LinearLayout) v.findViewById(R.id.ll_account_wechat);
        ll_account_xyk.setOnClickListener(this);
        ll_account_yl.setOnClickListener(this);
        ll_account_alipay.setOnClickListener(this);
        ll_account_wechat.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only ll_account_xyk and ll_account_yl have cases, so taps on ll_account_alipay and
        // ll_account_wechat reach default and do nothing.
        switch (v.getId()) {
            // The cast below requires the host activity to be an ActivityAccountAddForRegister;
            // any other host throws ClassCastException when this row is tapped.
            case R.id.ll_account_xyk:
                ((ActivityAccountAddForRegister) getActivity()).switchToAccountAddForXyk();
                break;
            case R.id.ll_account_yl:
                Intent toActivityAccountAddForUnionPay = new Intent(app, ActivityAccountAddForUnionPay.class);
                startActivity(toActivityAccountAddForUnionPay);
                break;
            default:
                break;
        }
    }
}
