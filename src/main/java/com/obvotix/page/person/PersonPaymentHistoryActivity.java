/*
 * Loads the user's payment history from PersonService and shows it in a list. initData creates the
 * adapter over arrayPaymentHistory and starts loadDataFromServer, which appends a non-empty
 * result, reveals the no-history text on an empty one, and shows the reload bar when the result is
 * not a list. Tapping the reload bar hides it, shows the loading image and calls
 * loadDataFromServer again.
 */
package com.obvotix.page.person;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.adapter.PersonPaymentHistoryAdapter;
import com.obvotix.entity.PaymentHistory;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;

import java.util.ArrayList;

public class PersonPaymentHistoryActivity extends BaseActivity {

	ListView lvpayment_history;
	TextView txvpayment_history_nohistory;
	PersonService personService;
	ArrayList<PaymentHistory> arrayPaymentHistory;
	PersonPaymentHistoryAdapter adapterPayment;

	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_payment_history);
	}

	@Override
	public void initConrol() {

		setStatusTitle("缴费记录");
		lvpayment_history = findListViewById(R.id.lvpayment_history);
		txvpayment_history_nohistory = findTextViewById(R.id.txvpayment_history_nohistory);
		setOnReload(txvReload_onClicked());
	}

	@Override
	public void initData() {
		personService = new PersonService();
		arrayPaymentHistory = new ArrayList<PaymentHistory>();

		adapterPayment = new PersonPaymentHistoryAdapter(mCtx, arrayPaymentHistory);
		lvpayment_history.setAdapter(adapterPayment);
		loadDataFromServer();
	}

	private View.OnClickListener txvReload_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setReloadBarVisibily(View.GONE);
				showLoadingImg();
				loadDataFromServer();
			}
		};
	}

	/**
	 * 读取服务器数据
	 */
	private void loadDataFromServer() {

		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... arg0) {
				return personService.queryPaymentHistory();
			}

			@Override
			public void onMainExecute(Object result) {
				// The loading image is hidden first so it goes away on every outcome, failure
				// included.
				hiddenLoadingImg();
				if (result instanceof ArrayList) {
					ArrayList<PaymentHistory> arrayPhs = (ArrayList<PaymentHistory>) result;
					// An empty list leaves the adapter untouched and shows the no-history text
					// instead of rows.
					if (arrayPhs.size() == 0) {
						txvpayment_history_nohistory.setVisibility(View.VISIBLE);
					} else {
						// Rows are appended rather than replacing the list.
						arrayPaymentHistory.addAll(arrayPhs);
						adapterPayment.notifyDataSetChanged();
					}
				} else {
					setReloadBarVisibily(View.VISIBLE);
				}

			}
		}, false);

	}
}
