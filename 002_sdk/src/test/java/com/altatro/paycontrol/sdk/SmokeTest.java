package com.altatro.paycontrol.sdk;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Context c = RuntimeEnvironment.getApplication();
        com.altatro.paycontrol.stubs.AndroidKeyStoreProvider.install();
        PayControl pc = new PayControl(c);
        PCKey key = pc.importFromQRValue("201\nsys1\nuser1\n1\n00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff\n31.12.2099\n0\nhttp://127.0.0.1:1\nhttp://127.0.0.1:1");
        assertNotNull(key);
        assertEquals(0, key.store("k1", "secret1"));
        KeyInfo[] infos = PayControlHelper.loadAllKeys();
        assertEquals(1, infos.length);
        PCKey loaded = pc.importFromStorage(infos[0].getKeyID());
        final int[] r = {-1};
        loaded.submitPassword("secret1", new com.altatro.paycontrol.sdk.utils.PCSimpleCallback() {
            public void success() { r[0] = 0; }
            public void error(com.altatro.paycontrol.sdk.utils.PCError e) { r[0] = e.getType(); }
        });
        assertEquals(0, r[0]);
        System.out.println("PKG " + c.getPackageName() + " fp=" + pc.getFingerPrint(12));
        assertFalse(pc.isEmpty());
    }
}
