package com.briririo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensProductScreenWithProductsAndMoreRows() {
		WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		ProductActivity product = Host.startNext(welcome, 8000);
		assertTrue(welcome.isFinishing());

		ListView products = product.findViewById(R.id.product_lv);
		assertEquals(2, products.getAdapter().getCount());
		assertEquals(product.getString(R.string.ir_remote), ((TextView) products.getAdapter()
				.getView(0, null, products).findViewById(R.id.product_item_name_tv)).getText().toString());
		ListView more = product.findViewById(R.id.more_lv);
		assertEquals(8, more.getAdapter().getCount());
	}
}
