package com.obvotix.page.person;

import com.obvotix.adapter.PersonCarTypeAdapter;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;

/**
 * 车辆品牌选择: brands with their index rows; the adapter returns the chosen model and finishes.
 */
public class PersonCarTypeSelectedActivity extends BaseActivity {

	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_person_cartype);
	}

	@Override
	public void initConrol() {
		// This sets the title bar text for the brand list.
		setStatusTitle("品牌选择");
	}

	@Override
	public void initData() {
		// Brands are queried synchronously here, before the list is shown.
		findListViewById(R.id.lv_person_cartype).setAdapter(
				new PersonCarTypeAdapter(mCtx, new PersonService().queryCarBrands()));
	}
}
