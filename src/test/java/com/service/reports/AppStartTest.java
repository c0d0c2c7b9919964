package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void stringIdsKeepTheNumbersTheCodeNames() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MyApplication);
        // 0x7f0e0066 is app_name in R$string.java; the code uses such numbers directly.
        assertEquals("app_name", context.getResources().getResourceEntryName(0x7f0e0066));
        assertEquals(context.getString(R.string.app_name), context.getString(0x7f0e0066));
    }
}
