/*
 * Collects a bank card number and, on submit, stores the trimmed text in the hosting
 * ActivityAccountAddForUnionPay's bankCardNum before calling its switchToStepB. A blank entry
 * shows an error instead, and the field is not checked further.
 */
package com.evrerix.android.qibutingche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerix.android.qibutingche.fragment.BaseFragment;

public class FragmentAccountAddForUnionPayInput extends BaseFragment implements View.OnClickListener {
	
	private EditText input_card;
	private TextView btn_submit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_add_account_union_input, container, false);
		initView(view);
		return view;
	}

	public void initView(LinearLayout view) {
		input_card = (EditText) view.findViewById(R.id.input_card);
		btn_submit = (TextView) view.findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			// Only emptiness after trimming is tested. "  6222 " is stored as "6222", while spaces
			// alone are rejected with the card-number error.
			if(input_card.getText().toString().trim().length() > 0){
				((ActivityAccountAddForUnionPay)getActivity()).bankCardNum = input_card.getText().toString().trim();
				((ActivityAccountAddForUnionPay)getActivity()).switchToStepB();
			}else{
				((ActivityAccountAddForUnionPay)getActivity()).showMsgErro("请填写正确的银行卡号！");
			}
			break;
		}
	}
}
